/*
 * Drives DescansoService through a whole rest. With the trip begun six minutes earlier, one
 * loop_descanso tick makes the driver fit to rest, plays and releases a notification tone, and
 * broadcasts the change. iniciar_descanso then records a rest with the current GPS coordinates,
 * and a freshly created service ticking over that rest closes it with the end coordinates. A
 * second test binds DescansoActivity to the same service and checks that pressing the button too
 * early only asks the driver to wait. Services and screens are kept in fields so parar can tear
 * them down after each test.
 */
package com.lorvilio.lorvilio;

import android.content.*;
import android.media.RingtoneManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.text.SimpleDateFormat;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8: the rest becomes due after the work time, is taken and ends. */
@RunWith(RobolectricTestRunner.class)
public class DescansoTest extends ComViagem {
    ServiceController<DescansoService> servico;
    ActivityController<DescansoActivity> tela;

    @After
    public void parar() {
        // Walks the screen through its remaining lifecycle and destroys the service, so neither
        // outlives the test.
        if (tela != null) tela.pause().stop().destroy();
        if (servico != null) servico.destroy();
    }

    static String haSeisMinutos() {
        // 360000 ms is 6 minutes, one more than the five the test name gives for the work time,
        // formatted as the trip's start is stored.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 360000));
    }

    DescansoService criar() {
        // Destroying the previous service first lets a second call stand for a restart: the new
        // instance starts from the database, not from the old one's fields.
        if (servico != null) servico.destroy();
        servico = Robolectric.buildService(DescansoService.class).create();
        return servico.get();
    }

    @Test
    public void aposCincoMinutosFicaAptoDescansaEConclui() {
        MainActivity.mViagem.inicio = haSeisMinutos();
        // Gives the default notification sound a 300 ms duration, so idling the main looper for
        // 400 ms later runs the tone past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> tons = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, tom) -> tons.add(tom));
        DescansoService s = criar();
        s.loop_descanso();
        assertTrue(s.apto_ao_descanso() && MainActivity.apto_ao_descanso);
        assertEquals(ShadowMediaPlayer.State.STARTED, tons.get(0).getState()); // the tone plays
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, tons.get(0).getState()); // and is released
        List<Intent> avisos = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, the one the tick just sent.
        Intent aviso = avisos.get(avisos.size() - 1);
        assertEquals(Aux.BROADCAST_DESCANSO, aviso.getAction());
        assertTrue(aviso.getBooleanExtra("apto_ao_descanso", false));

        MyLocationListener.latitude = -23.5;
        MyLocationListener.longitude = -46.6;
        s.iniciar_descanso();
        Descanso d = db.get_ultimo_descanso(viagem);
        assertEquals(Descanso.TipoStatus.DESCANSANDO, d.status);
        assertEquals(-23.5, d.latiyi, 0);
        assertEquals(-46.6, d.longxi, 0);

        // A restarted service resumes the rest, begun 6 minutes ago, and its tick ends it.
        d.datahorai = haSeisMinutos();
        // Saved back so the next service reads the earlier start from the database.
        db.gravar_descanso(d);
        MyLocationListener.latitude = -23.4;
        MyLocationListener.longitude = -46.5;
        criar().loop_descanso();
        d = db.getDescanso(d.id);
        assertEquals(Descanso.TipoStatus.CONCLUIDO, d.status);
        assertEquals(-23.4, d.latiyf, 0);
        assertEquals(-46.5, d.longxf, 0);
        assertFalse(MainActivity.apto_ao_descanso);
    }

    @Test
    public void botaoAntesDoTempoPedeParaAguardar() {
        DescansoService s = criar();
        s.loop_descanso();
        // Makes the activity's bindService for DescansoService receive this instance's binder, so
        // the screen talks to the service already ticked.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DescansoService.class),
                new ComponentName(app, DescansoService.class), s.onBind(null));
        tela = Robolectric.buildActivity(DescansoActivity.class).setup();
        Telas.idle();
        Telas.clicar(tela.get(), R.string.btn_iniciar_descanso);
        assertEquals("Aguarde", ShadowToast.getTextOfLatestToast());
        // Id 0 means no rest was recorded.
        assertEquals(0, db.get_ultimo_descanso(viagem).id);
    }
}

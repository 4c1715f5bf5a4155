/*
 * Drives the main screen under Robolectric. It works through static state that persists across
 * screens: MainActivity.mViagem holds the current trip, MyLocationListener.kmtotal holds the
 * distance count, and MainActivity.mJulieta holds the julieta. Each test clears data, grants the
 * permissions the screen and its services check, and stores a driver. The tests then follow a trip
 * through start, counters, rest broadcast and end, then restore an open trip on a new screen, and
 * finally check the warnings from trip buttons when there is no trip or no julieta.
 */
package com.lorvilio.lorvilio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the main screen, the trip it holds and the services it starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void iniciar() {
        Dados.limpar();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Granted up front so permission checks do not stop the screen or keep the location and
        // rest services from being started.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dados.motorista(app);
    }

    /**
     * Returns the class name targeted by a service or activity intent.
     */
    private String servico(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void iniciaViagemMostraContadoresEEncerraParandoODescanso() {
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tela.get();
        assertTrue(Dados.texto(main, R.id.textViewMotorista).contains("João da Silva"));
        assertEquals(app.getString(R.string.msg_sem_viagem), Dados.texto(main, R.id.textViewViagem));

        main.findViewById(R.id.btnIniciarViagem).performClick();
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NovaViagemActivity.class.getName(), pedido.getComponent().getClassName());
        // Set to a nonzero value so the assert after the result proves that starting a trip resets
        // it to 0.
        MyLocationListener.kmtotal = 5000;
        // false gives a trip without a julieta, as the last test's msg_sem_julieta check shows.
        Viagem v = Dados.viagem(app, false);
        // Stands in for NovaViagemActivity returning: the trip id is passed as a string under vId.
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("vId", String.valueOf(v.id)));

        assertEquals(v.id, MainActivity.mViagem.id);
        assertEquals(0.0, MyLocationListener.kmtotal, 0);
        // Services are started in this order: Rastreador first, then DescansoService.
        assertEquals(Rastreador.class.getName(), servico(shadowApp.getNextStartedService()));
        assertEquals(DescansoService.class.getName(), servico(shadowApp.getNextStartedService()));
        assertTrue(Dados.texto(main, R.id.textViewViagem).contains("Linha Serra Azul"));
        // The trip's line has two producers and none have been served yet.
        assertEquals("Produtores atendidos: 0 de 2", Dados.texto(main, R.id.textViewContadores));

        LeiteDbHelper db = new LeiteDbHelper(app);
        Coleta c = new Coleta(MainActivity.mViagem);
        c.idprodutor = 101;
        c.volume = 1500;
        db.addColeta(c, app);
        // The stored collection only reaches the screen after statistics are recomputed into
        // mViagem and the screen is paused and resumed.
        MainActivity.mViagem = db.atualizar_statistica_viagem(MainActivity.mViagem);
        tela.pause().resume();
        assertEquals("Produtores atendidos: 1 de 2", Dados.texto(main, R.id.textViewContadores));
        // Either separator is accepted because the thousands grouping depends on the test locale.
        assertTrue(Dados.texto(main, R.id.textViewVolumeTotal).contains("1,500")
                || Dados.texto(main, R.id.textViewVolumeTotal).contains("1.500"));

        app.sendBroadcast(new Intent(Aux.BROADCAST_DESCANSO).putExtra("apto_ao_descanso", true));
        // The broadcast is delivered on the main looper, so it must be idled before the rest
        // notice is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewDescanso).getVisibility());

        main.findViewById(R.id.btnEncerrarViagem).performClick();
        pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EncerrarViagemActivity.class.getName(), pedido.getComponent().getClassName());
        // Clears the trip before the result arrives, as the closing screen would leave it, so the
        // screen treats the trip as ended.
        MainActivity.mViagem = new Viagem();
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("vId", String.valueOf(v.id)));
        // Ending the trip stops the rest service and hides the rest notice.
        assertEquals(DescansoService.class.getName(), servico(shadowApp.getNextStoppedService()));
        assertEquals(View.GONE, main.findViewById(R.id.textViewDescanso).getVisibility());
    }

    @Test
    public void recriadaComViagemAbertaRestauraEReiniciaOsServicos() {
        Viagem v = Dados.viagem(app, true);
        // Clearing again after the trip is saved leaves the new screen to find the open trip by
        // itself, which the next asserts on mViagem and mJulieta check.
        Dados.limpar();
        Dados.motorista(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(v.id, MainActivity.mViagem.id);
        assertEquals("JUL0001", MainActivity.mJulieta.placa);
        assertEquals(Rastreador.class.getName(), servico(shadowApp.getNextStartedService()));
        assertEquals(DescansoService.class.getName(), servico(shadowApp.getNextStartedService()));

        main.findViewById(R.id.btnTransferir).performClick();
        assertEquals(TrasnferirActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnColetas).performClick();
        // The collections screen receives the trip id under idv.
        assertEquals(v.id, shadowOf(main).getNextStartedActivity().getIntExtra("idv", 0));
        main.findViewById(R.id.btnIniciarViagem).performClick();
        // With a trip already open, starting another only shows a toast and opens nothing.
        assertEquals(app.getString(R.string.msg_viagem_aberta), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void acoesDeViagemSemViagemOuSemJulietaAvisam() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int botao : new int[]{R.id.btnNovaColeta, R.id.btnNovaJustificativa, R.id.btnTransferir,
                R.id.btnDescanso, R.id.btnEncerrarViagem, R.id.btnColetas, R.id.btnJustificativas}) {
            // Reset on each pass so every button's own toast is checked, not one left by the
            // previous button.
            ShadowToast.reset();
            main.findViewById(botao).performClick();
            assertEquals(app.getString(R.string.msg_sem_viagem), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // A trip without a julieta: the trip checks now pass, but transferring still needs a
        // julieta.
        Dados.viagem(app, false);
        main.findViewById(R.id.btnTransferir).performClick();
        assertEquals(app.getString(R.string.msg_sem_julieta), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

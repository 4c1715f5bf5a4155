/*
 * Checks how the open trip is closed. MainActivity's button opens EncerrarViagemActivity, whose
 * confirm menu item reads the final km, date and time. On success the screen marks the trip
 * closed, stops Rastreador and returns the trip id, and MainActivity then stops DescansoService
 * and shows no trip. The second test feeds invalid inputs one after another and checks that each
 * is refused with a toast while the trip, the services and the screens stay as they were.
 */
package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J10: closing the open trip from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EncerrarViagemTest extends ComViagem {
    /**
     * Day-first date; one test switches it to year-first to make it unreadable.
     */
    String dataFim = "15/03/2024";

    /**
     * Each call builds a new screen from the same intent, fills the three fields and presses
     * confirm.
     */
    EncerrarViagemActivity confirmar(Intent abrir, String kmFim) {
        EncerrarViagemActivity e = Robolectric.buildActivity(EncerrarViagemActivity.class, abrir).setup().get();
        ((EditText) e.findViewById(R.id.edtKmFim)).setText(kmFim);
        ((EditText) e.findViewById(R.id.edtDataFim)).setText(dataFim);
        ((EditText) e.findViewById(R.id.edtHoraFim)).setText("17:45");
        shadowOf(e).clickMenuItem(R.id.action_confirmar);
        return e;
    }

    String parado() {
        // Each call takes the next stopped service from the app's queue, so successive calls see
        // the stops in order; null means nothing was stopped.
        Intent i = shadowOf(app).getNextStoppedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void kmFimValidoEncerraAViagemEParaOsServicos() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnEncerrarViagem).performClick();
        Intent abrir = shadowOf(main).getNextStartedActivity();
        // 45300 metres, read back as kmestimado 45.3.
        MyLocationListener.kmtotal = 45300;
        EncerrarViagemActivity e = confirmar(abrir, "1150");

        Viagem v = db.getViagem(viagem.id);
        assertEquals(2, v.status);
        assertEquals(1150, v.kmFim, 0);
        assertEquals(45.3, v.kmestimado, 1e-9);
        // 15/03/2024 with 17:45 is stored as year-month-day hour:minute.
        assertEquals("2024-03-15 17:45", v.fim);
        assertEquals(0, MainActivity.mViagem.id);
        assertEquals(Rastreador.class.getName(), parado());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals(String.valueOf(viagem.id), shadowOf(e).getResultIntent().getStringExtra("vId"));
        assertTrue(e.isFinishing());

        // The result is handed to the main screen explicitly, since the two activities are built
        // separately.
        shadowOf(main).receiveResult(abrir, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        assertEquals(DescansoService.class.getName(), parado());
        assertEquals(app.getString(R.string.msg_sem_viagem), Dados.texto(main, R.id.textViewViagem));
    }

    @Test
    public void kmFimVazioIlegivelOuIgualAoInicialEDataIlegivelSaoRecusados() {
        Intent abrir = new Intent(app, EncerrarViagemActivity.class);
        Activity vazio = confirmar(abrir, "");
        assertEquals(app.getString(R.string.msg_digite_kmfim), ShadowToast.getTextOfLatestToast());
        Activity ilegivel = confirmar(abrir, ".");
        assertEquals(app.getString(R.string.msg_digite_kmfim), ShadowToast.getTextOfLatestToast());
        // 1000 is the same as the starting km, and that is refused as not greater.
        Activity igual = confirmar(abrir, "1000");
        assertEquals(app.getString(R.string.msg_kmfim_menor), ShadowToast.getTextOfLatestToast());
        dataFim = "2024-03-15";
        Activity data = confirmar(abrir, "1150");
        assertEquals(app.getString(R.string.msg_data_hora_invalida), ShadowToast.getTextOfLatestToast());
        // Status stays 1, where a successful close gives 2.
        assertEquals(1, db.getViagem(viagem.id).status);
        assertEquals(viagem.id, MainActivity.mViagem.id);
        assertNull(parado());
        assertFalse(vazio.isFinishing() || ilegivel.isFinishing() || igual.isFinishing() || data.isFinishing());
    }
}

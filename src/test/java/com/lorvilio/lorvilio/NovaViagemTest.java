/*
 * Tests starting a trip on NovaViagemActivity under Robolectric. The scanner is made installable
 * and GPS is switched on before the screen is built. Truck and julieta QR results, and the chosen
 * line, are fed back through onActivityResult, then the menu confirms with a start km. The order
 * of refusals shows the order of checks: truck, julieta when switched on, line, km, then GPS, with
 * nothing stored until all pass.
 */
package com.lorvilio.lorvilio;

import android.app.*;
import android.content.*;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J3: starting a trip from the truck and julieta QR codes, the line and the start km. */
@RunWith(RobolectricTestRunner.class)
public class NovaViagemTest {

    /**
     * A truck QR payload: vehicle id 1 with plate ABC1234 and one tank (id 11, number 1, capacity
     * 5000).
     */
    static final String CAMINHAO = "{\"c\":{\"id\":1,\"p\":\"ABC1234\"},\"l\":[{\"id\":11,\"n\":1,\"cap\":5000.0}]}";
    /**
     * The julieta payload in the same shape: vehicle id 2 with one tank of 4000.
     */
    static final String JULIETA = "{\"c\":{\"id\":2,\"p\":\"JUL0001\"},\"l\":[{\"id\":21,\"n\":1,\"cap\":4000.0}]}";
    Application app = RuntimeEnvironment.getApplication();
    LeiteDbHelper db = new LeiteDbHelper(app);
    NovaViagemActivity tela;

    @Before
    public void iniciar() {
        Dados.limpar();
        Dados.motorista(app);
        // The scan intent needs an installed scanner package.
        Telas.instalarLeitor();
        gps(true);
        tela = Robolectric.buildActivity(NovaViagemActivity.class).setup().get();
    }

    /**
     * Switches the GPS provider that the confirmation checks.
     */
    void gps(boolean ligado) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, ligado);
    }

    /** Taps the "Ler QR Code" button under raiz (truck: the first one) and returns the scan. */
    void ler(int raiz, String qr) {
        Telas.botao(tela.findViewById(raiz), app.getString(R.string.btn_ler_qrcode)).performClick();
        IntentForResult p = shadowOf(tela).getNextStartedActivityForResult();
        // Scanning uses the ZXing SCAN action, and its text comes back under SCAN_RESULT.
        assertEquals("com.google.zxing.client.android.SCAN", p.intent.getAction());
        tela.onActivityResult(p.requestCode, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    void linha() {
        Telas.clicar(tela, R.string.btn_selecionar_linha);
        IntentForResult p = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(SelecionarLinhaActivity.class.getName(), p.intent.getComponent().getClassName());
        tela.onActivityResult(p.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("id", "1").putExtra("nome", "Linha Serra Azul"));
    }

    /**
     * Toggles the julieta switch, which shows or hides the julieta scan area and whether a julieta
     * is required.
     */
    void julieta() { tela.findViewById(R.id.swjulieta).performClick(); }

    void confirmar(String km) {
        ((EditText) tela.findViewById(R.id.edtKmInicio)).setText(km);
        // Clears older toasts so the recusa check reads this confirmation's message.
        ShadowToast.reset();
        Telas.menu(tela, R.id.action_confirmar);
    }

    void recusa(int mensagem) {
        // Confirms with an empty km, so each earlier missing item is reported before the km is
        // checked.
        confirmar("");
        assertEquals(app.getString(mensagem), ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
        assertTrue(db.getAllViagens().isEmpty());
    }

    @Test
    public void caminhaoJulietaLinhaEKmIniciamAViagem() {
        ler(android.R.id.content, CAMINHAO);
        julieta();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.escolha_julieta).getVisibility());
        ler(R.id.escolha_julieta, JULIETA);
        linha();
        confirmar("1234.5");

        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        Viagem v = db.getViagemAberta();
        assertEquals(String.valueOf(v.id), shadowOf(tela).getResultIntent().getStringExtra("vId"));
        assertEquals(v.id, MainActivity.mViagem.id);
        assertEquals("7 1 2 1", v.idColetador + " " + v.idCaminhao + " " + v.idJulieta + " " + v.idLinha);
        assertEquals(1234.5, v.kmInicio, 0);
        // Start time is stored as year-month-day hours:minutes; the value is shown if the match
        // fails.
        assertTrue(v.inicio, v.inicio.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The truck's tank from the QR code is saved with its 5000 capacity.
        assertEquals(5000, db.getAllTanquesCaminhao(1).get(0).capacidade, 0);
    }

    @Test
    public void semCaminhaoJulietaLinhaKmOuGpsNadaESalvo() {
        recusa(R.string.msg_informe_caminhao);
        ler(android.R.id.content, CAMINHAO);
        // A scan that is not JSON clears the truck already read, and the plate field shows
        // qr_error.
        ler(android.R.id.content, "não é json"); // a bad scan drops the earlier truck
        assertEquals("qr_error", Dados.texto(tela, R.id.edtPlacaCaminhao));
        recusa(R.string.msg_informe_caminhao);
        ler(android.R.id.content, CAMINHAO);
        julieta();
        recusa(R.string.msg_informe_julieta);
        // Switching the julieta off again removes that requirement.
        julieta();
        recusa(R.string.msg_informe_linha);
        linha();
        recusa(R.string.msg_digite_kminicio);

        gps(false);
        confirmar("1000");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With everything else valid and GPS off, a dialog mentions GPS and no trip is saved.
        assertTrue(d.isShowing() && shadowOf(d).getMessage().toString().contains("GPS"));
        assertTrue(db.getAllViagens().isEmpty());
    }
}

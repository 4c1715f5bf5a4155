/*
 * Exercises registering a milk collection under Robolectric, using the db, viagem and app provided
 * by ComViagem. Screens are built by hand and their results are fed back into NovaColetaActivity
 * through onActivityResult, so each picker runs in isolation. The helpers fill the form, save it
 * through the menu and a confirmation dialog, then answer later dialogs. The tests cover the
 * stored collection and its receipt, producers outside the line taken as contingency, unreadable
 * date or coordinates, repeat and above-average checks, and tank capacity limits.
 */
package com.lorvilio.lorvilio;

import android.app.*;
import android.content.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5: registering a collection with the producer picker, the tank screen and the form. */
@RunWith(RobolectricTestRunner.class)
public class NovaColetaTest extends ComViagem {

    /**
     * The marker that a contingency collection carries in its stored espelho and in the printed
     * text.
     */
    static final String CONTINGENCIA = "(C) COLETA DE CONTINGENCIA";

    @Before
    public void gps() {
        // Fixes the position the form records; the first test expects these values in latiy and
        // longx.
        MyLocationListener.latitude = -23.5; // a GPS fix
        MyLocationListener.longitude = -46.6;
    }

    static void campo(Activity t, int id, String valor) {
        ((EditText) t.findViewById(id)).setText(valor);
    }

    /**
     * Fills the ruler reading, temperature and sample bottle with the values the first test reads
     * back.
     */
    static void medidas(Activity t) {
        campo(t, R.id.edtRegua, "85.5");
        campo(t, R.id.edtTemperatura, "4.2");
        campo(t, R.id.edtFrasco, "17");
    }

    /**
     * Delivers a tank result directly under request code 110, without opening the tank screen,
     * with the first opening's volume in v1.
     */
    static void tanque(NovaColetaActivity t, double v1) { // SelecionaTanqueActivity's result
        t.onActivityResult(110, Activity.RESULT_OK, new Intent().putExtra("v1", v1));
    }

    /**
     * A form ready to save: producer code, tank volume and measurements. The date and coordinates
     * keep the screen's defaults.
     */
    NovaColetaActivity preenchida(String produtor, double v1) {
        NovaColetaActivity t = Robolectric.buildActivity(NovaColetaActivity.class).setup().get();
        campo(t, R.id.edtCodProdutor, produtor);
        tanque(t, v1);
        medidas(t);
        return t;
    }

    static AlertDialog dialogo() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Idles after the click so the work behind the dialog button has run before the test checks
     * its effects.
     */
    static void responder(int botao) {
        dialogo().getButton(botao).performClick();
        Telas.idle();
    }

    /** Menu "salvar", then "Sim" in the confirmation. */
    static void salvar(Activity t) {
        ShadowToast.reset();
        Telas.menu(t, R.id.action_nova_coleta);
        // Checks that the menu opened the save confirmation before it is accepted.
        assertEquals(t.getString(R.string.salvar_coleta_titulo), shadowOf(dialogo()).getTitle().toString());
        responder(BUTTON_POSITIVE);
    }

    /**
     * Only the collections of the test trip, so collections stored under other trip ids are not
     * counted.
     */
    List<Coleta> coletas() { return db.getAllColetas(viagem.id); }

    static void pagina(SelecionaTanqueActivity t) {
        WebView wv = t.findViewById(R.id.webViewCaminhao);
        // Fires onPageFinished by hand so the screen's page-loaded work runs, which the tests
        // depend on.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///android_asset/caminhao.html");
    }

    @Test
    public void produtorTanqueEMedidasGravamAColetaEAbremOComprovante() {
        NovaColetaActivity tela = Robolectric.buildActivity(NovaColetaActivity.class).setup().get();
        tela.findViewById(R.id.edtNomeProdutor).performClick();
        IntentForResult p = shadowOf(tela).getNextStartedActivityForResult();
        SelecionarProdutorActivity sel = Robolectric.buildActivity(SelecionarProdutorActivity.class, p.intent).setup().get();
        ListView lista = sel.findViewById(R.id.listViewProdutores);
        // Only the two producers on the trip's line are listed.
        assertEquals(2, lista.getAdapter().getCount()); // the trip's line only
        // A long press on the first row is the selection that returns producer 101.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(0, null, lista), 0, 0);
        tela.onActivityResult(p.requestCode, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertEquals("101 Antônio Pereira", Dados.texto(tela, R.id.edtCodProdutor) + " " + Dados.texto(tela, R.id.edtNomeProdutor));

        Telas.clicar(tela, R.string.btn_selecionar_tanque);
        p = shadowOf(tela).getNextStartedActivityForResult();
        SelecionaTanqueActivity tq = Robolectric.buildActivity(SelecionaTanqueActivity.class, p.intent).setup().get();
        pagina(tq);
        campo(tq, R.id.editTextBoca1, "1200");
        Telas.menu(tq, R.id.action_confirmar_selecao_tanque);
        tela.onActivityResult(p.requestCode, shadowOf(tq).getResultCode(), shadowOf(tq).getResultIntent());
        medidas(tela);
        salvar(tela);
        // A second confirmation follows: with no earlier collections the producer's average is 0,
        // so any volume counts as above it.
        responder(BUTTON_POSITIVE); // no history: above the average of 0

        Coleta c = coletas().get(0);
        // v1 of 1200 with nothing in the second opening gives a volume of 1200. The measurements
        // and the fixed GPS position are stored as entered.
        assertEquals("101 1200.0 1200.0 85.5 4.2 17 -23.5 -46.6", c.idprodutor + " " + c.v1 + " " + c.volume
                + " " + c.regua + " " + c.temperatura + " " + c.frasco + " " + c.latiy + " " + c.longx);
        assertEquals(c.tipoStatus.COLETADA, c.status);
        assertEquals(viagem.ids, c.idvs); // the trip's web id, none yet
        assertTrue(tela.isFinishing());
        Intent imprimir = shadowOf(tela).getNextStartedActivity();
        assertEquals(ImprimirActivity.class.getName(), imprimir.getComponent().getClassName());
        // The receipt screen gets the stored collection's id under cId and the text to print under
        // imprimir.
        assertEquals(c.id, imprimir.getIntExtra("cId", 0));
        assertTrue(imprimir.getStringExtra("imprimir").contains("Antonio Pereira")); // printer: no accents
        assertFalse(imprimir.getStringExtra("imprimir").contains(CONTINGENCIA));
    }

    @Test
    public void produtorForaDaLinhaSoEntraComoContingenciaEDesconhecidoNao() {
        // Code 999 matches no producer, so the name field shows the not-registered text.
        NovaColetaActivity tela = preenchida("999", 500);
        assertEquals("Produtor Não Cadastrado", Dados.texto(tela, R.id.edtNomeProdutor));
        salvar(tela);
        assertEquals("Produtor não cadastrado.", ShadowToast.getTextOfLatestToast());
        // An unknown producer is refused with a toast only, with no contingency question left
        // open.
        assertFalse(dialogo().isShowing());

        // Producer 201 is known but not on the trip's line, so saving asks whether to take it as a
        // contingency.
        campo(tela, R.id.edtCodProdutor, "201");
        salvar(tela);
        assertEquals("Produtor não está nesta linha.", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.coleta_contingencia_titulo), shadowOf(dialogo()).getTitle().toString());
        // Declining the contingency stores nothing.
        responder(BUTTON_NEGATIVE);
        assertTrue(coletas().isEmpty());

        salvar(tela);
        responder(BUTTON_POSITIVE); // contingency
        responder(BUTTON_POSITIVE); // above the average of 0
        assertTrue(coletas().get(0).espelho.contains(CONTINGENCIA));
        assertTrue(shadowOf(tela).getNextStartedActivity().getStringExtra("imprimir").contains(CONTINGENCIA));
    }

    @Test
    public void dataOuCoordenadaIlegivelRecusaSemGravar() {
        NovaColetaActivity tela = preenchida("101", 500);
        // A date written with dashes cannot be read and is refused before anything is stored.
        campo(tela, R.id.edtDataColeta, "15-03-2024");
        salvar(tela);
        assertEquals(app.getString(R.string.msg_data_hora_invalida), ShadowToast.getTextOfLatestToast());
        campo(tela, R.id.edtDataColeta, "15/03/2024");
        // A lone minus sign is not a number, so the coordinates are refused.
        campo(tela, R.id.edtLatitude, "-");
        salvar(tela);
        assertEquals(app.getString(R.string.msg_coordenadas_invalidas), ShadowToast.getTextOfLatestToast());
        assertTrue(coletas().isEmpty());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void produtorJaColetadoERecusadoEVolumeAcimaDaMediaPergunta() {
        // 101 is already collected on this trip. 102 has 1000 on another trip id, which gives it
        // an average of 1000 without counting it here.
        Telas.coleta(viagem, viagem.id, 101, 1000, 0);
        Telas.coleta(viagem, viagem.id + 1, 102, 1000, 0); // an earlier trip
        NovaColetaActivity tela = preenchida("101", 800);
        salvar(tela);
        // A second collection for the same producer on the same trip is refused, so the count
        // stays at 1.
        assertEquals(app.getString(R.string.msg_coleta_ja_realizada), ShadowToast.getTextOfLatestToast());
        assertEquals(1, coletas().size());

        campo(tela, R.id.edtCodProdutor, "102");
        // 1300 is 1.3 times the average of 1000, so saving asks and shows the average in brackets.
        tanque(tela, 1300);
        salvar(tela);
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains("[1000.0]"));
        responder(BUTTON_NEGATIVE);
        assertEquals(1, coletas().size());

        // 1250 is exactly 1.25 times 1000 and saves without a question, so the question starts
        // only above that ratio.
        tanque(tela, 1250); // 1.25 x the average: no question
        salvar(tela);
        assertTrue(tela.isFinishing());
        assertEquals(1250, coletas().get(1).volume, 0);
    }

    @Test
    public void tanquesMostramOColetadoEBloqueiamOuPerguntamAcimaDaCapacidade() {
        // 4500 already in tank 1, whose capacity is 5000, shows as 90 percent.
        Telas.coleta(viagem, viagem.id, 101, 4500, 0);
        SelecionaTanqueActivity t = Robolectric.buildActivity(SelecionaTanqueActivity.class,
                new Intent(app, SelecionaTanqueActivity.class).putExtra("idv", viagem.id)).setup().get();
        pagina(t);
        assertEquals("90%", Dados.texto(t, R.id.txtBoca1Percentual));
        assertEquals(View.VISIBLE, t.findViewById(R.id.ll_boca2).getVisibility());
        assertTrue(Dados.texto(t, R.id.textViewVolumeColetado).contains(Aux.formataVolume(4500.0)));

        // 4500 plus 1600 is 6100, more than the capacity of 5000 plus the 1000 margin, so the
        // dialog offers no confirm button and the screen stays open.
        campo(t, R.id.editTextBoca1, "1600"); // 6100 > 5000 + 1000: blocked
        Telas.menu(t, R.id.action_confirmar_selecao_tanque);
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains("Superada a capacidade do tanque [1]"));
        assertNotEquals(View.VISIBLE, dialogo().getButton(BUTTON_POSITIVE).getVisibility());
        assertFalse(t.isFinishing());

        // 4500 plus 1200 is 5700, above the 5000 capacity but within the margin, so the dialog
        // asks and a yes returns v1 of 1200.
        campo(t, R.id.editTextBoca1, "1200"); // 5700: asks
        Telas.menu(t, R.id.action_confirmar_selecao_tanque);
        assertFalse(t.isFinishing());
        responder(BUTTON_POSITIVE);
        assertTrue(t.isFinishing());
        assertEquals(1200, shadowOf(t).getResultIntent().getDoubleExtra("v1", 0), 0);
    }
}

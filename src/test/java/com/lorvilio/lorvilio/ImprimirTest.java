/*
 * Opens ImprimirActivity with a collection id (cId), a justification id (jId) or neither, and
 * checks the receipt text it shows and how printing behaves without a usable printer. With no
 * printer saved, the screen opens ConfigurarActivity. With one saved in the impressora
 * preferences, it asks to enable Bluetooth when the adapter is off, and printing still warns that
 * the printer is not paired.
 */
package com.lorvilio.lorvilio;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12: the receipt screen and its printer. */
@RunWith(RobolectricTestRunner.class)
public class ImprimirTest extends ComViagem {

    ImprimirActivity abrir(String extra, int id) {
        Intent i = new Intent(app, ImprimirActivity.class);
        // A null extra leaves the intent without an id, which the screen treats as nothing to
        // print.
        if (extra != null) i.putExtra(extra, id);
        return Robolectric.buildActivity(ImprimirActivity.class, i).setup().get();
    }

    @Test
    public void coletaMostraOComprovanteESemImpressoraAbreAConfiguracao() {
        ImprimirActivity a = abrir("cId", coleta(viagem.id, 101).id);
        String texto = Dados.texto(a, R.id.editTextComprovante);
        assertTrue(texto.contains("COMPROVANTE DE COLETA DE LEITE"));
        assertTrue(texto.contains("Antonio Pereira"));
        assertEquals(ConfigurarActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_imprimir); // back without setting a printer
        assertTrue(ShadowToast.showedToast("Impressora não pareada."));
    }

    @Test
    public void justificativaTemOutroComprovanteESemConteudoFecha() {
        ImprimirActivity a = abrir("jId", justificativa().id);
        assertTrue(Dados.texto(a, R.id.editTextComprovante).contains("COMPROVANTE DE JUSTIFICATIVA"));
        ImprimirActivity vazio = abrir(null, 0);
        assertEquals("Erro sem conteúdo para imprimir.", ShadowToast.getTextOfLatestToast());
        assertTrue(vazio.isFinishing());
    }

    @Test
    public void comImpressoraPedeOBluetoothEAvisaSeNaoPareada() {
        // commit writes synchronously, so the screen built next already sees the saved printer.
        app.getSharedPreferences("impressora", 0).edit()
                .putString("devNome", "MPT-II").putString("devEndereco", "00:11:22:33:44:55").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ImprimirActivity a = abrir("cId", coleta(viagem.id, 101).id);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        // Asking for Bluetooth is the only activity started; the configuration screen is not
        // opened since a printer is saved.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).clickMenuItem(R.id.action_imprimir);
        assertTrue(ShadowToast.showedToast("Impressora não pareada."));

        ShadowToast.reset();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a phone with no Bluetooth
        // A second collection, producer 102, for the new screen.
        ImprimirActivity semBt = abrir("cId", coleta(viagem.id, 102).id);
        shadowOf(semBt).clickMenuItem(R.id.action_imprimir);
        assertTrue(ShadowToast.showedToast("Impressora não pareada."));
    }
}

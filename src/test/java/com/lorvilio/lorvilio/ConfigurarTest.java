/*
 * Robolectric tests of ConfigurarActivity. Saving writes the printer name and Bluetooth address to
 * the "impressora" preferences and closes the screen, and a second instance shows them again
 * together with the version and the same installation id. Exporting leaves a byte-for-byte copy of
 * lorvilio.db in the app's external Pictures folder.
 */
package com.lorvilio.lorvilio;

import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** J13: printer settings, version, installation id and the database export. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurarTest extends ComViagem {

    @Test
    public void salvarGuardaAImpressoraQueVoltaNaProximaAbertura() {
        ConfigurarActivity a = Robolectric.setupActivity(ConfigurarActivity.class);
        ((EditText) a.findViewById(R.id.edtImpressora)).setText("MPT-II");
        ((EditText) a.findViewById(R.id.edtBluetooth)).setText("00:11:22:33:44:55");
        Telas.clicar(a, R.string.btn_salvar);
        SharedPreferences p = app.getSharedPreferences("impressora", 0);
        assertEquals("MPT-II", p.getString("devNome", ""));
        assertEquals("00:11:22:33:44:55", p.getString("devEndereco", ""));
        // isFinishing shows that saving closes the screen.
        assertTrue(a.isFinishing());

        ConfigurarActivity b = Robolectric.setupActivity(ConfigurarActivity.class);
        assertEquals("MPT-II", Dados.texto(b, R.id.edtImpressora));
        assertEquals("00:11:22:33:44:55", Dados.texto(b, R.id.edtBluetooth));
        assertTrue(Dados.texto(b, R.id.textViewVersao).contains("1.13"));
        String id = Dados.texto(a, R.id.txtinstalacaoid);
        // The pattern accepts any label before a lowercase UUID at the end of the text.
        assertTrue(id.matches(".*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Both screens must show one id, read from the same INSTALACAO file or its static copy.
        assertEquals(id, Dados.texto(b, R.id.txtinstalacaoid));
    }

    @Test
    public void exportarCopiaOBancoParaAsImagens() throws Exception {
        Telas.clicar(Robolectric.setupActivity(ConfigurarActivity.class), R.string.btn_exportar);
        File copia = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "lorvilio.db");
        // Compares the whole files, so any difference in content fails the test.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("lorvilio.db").toPath()),
                Files.readAllBytes(copia.toPath()));
    }
}

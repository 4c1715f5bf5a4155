/*
 * Tests the line list on SelecionarLinhaActivity against the local server started by ServidorStub.
 * The helper atualizar refreshes through the menu and waits until the list has the expected count
 * and the progress bar is hidden, since the download runs in the background. Reading the database
 * then checks the stored lines, producers and each line's producer order. Tapping a row returns
 * the line. Other tests cover refreshing with the server down and restarted, and a route order
 * already stored.
 */
package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J4: refreshing the lines from the server stand-in and choosing one. */
@RunWith(RobolectricTestRunner.class)
public class SelecionarLinhaTest {

    ServidorStub servidor;
    LeiteDbHelper db = new LeiteDbHelper(RuntimeEnvironment.getApplication());
    SelecionarLinhaActivity tela;

    @Before
    public void iniciar() throws Exception {
        Dados.limpar();
        Dados.motorista(RuntimeEnvironment.getApplication());
        servidor = ServidorStub.iniciar();
    }

    @After
    public void parar() throws Exception {
        servidor.parar();
    }

    void atualizar(int linhas) throws Exception {
        // The screen is built once per test and reused, so a second refresh acts on the same list.
        if (tela == null) tela = Robolectric.buildActivity(SelecionarLinhaActivity.class).setup().get();
        ListView lista = tela.findViewById(R.id.listView);
        Telas.menu(tela, R.id.action_atualizar);
        // Both conditions are needed: the count alone can match before the refresh has finished
        // and hidden its progress bar.
        Dados.esperar(() -> lista.getAdapter().getCount() == linhas
                && tela.findViewById(R.id.progresso_get_linhas).getVisibility() == View.GONE);
    }

    /**
     * Producer ids for a line in the order the database returns them, which is the route order the
     * asserts check.
     */
    List<Integer> rota(int linha) {
        List<Integer> ids = new ArrayList<>();
        for (Produtor p : db.getProdutoresLinha(linha)) ids.add(p.id);
        return ids;
    }

    @Test
    public void atualizarGuardaLinhasProdutoresERotaEOToqueDevolveALinha() throws Exception {
        atualizar(2);
        assertEquals("10 Linha Serra Azul", db.getLinha(1).cod + " " + db.getLinha(1).nome);
        assertEquals(Arrays.asList(101, 102, 103), rota(1));
        assertEquals(Arrays.asList(201, 202), rota(2));
        // Producer 102 is stored with code P102 and matriz 101, as sent by the server.
        assertEquals("P102 101", db.getProdutor(102).cod + " " + db.getProdutor(102).matriz);

        ListView lista = tela.findViewById(R.id.listView);
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        Intent r = shadowOf(tela).getResultIntent();
        // The line id comes back as the string 1, with the line's name.
        assertEquals("1", r.getStringExtra("id"));
        assertEquals("Linha Serra Azul", r.getStringExtra("nome"));
    }

    @Test
    public void semServidorAListaFicaEAProximaAtualizacaoFunciona() throws Exception {
        // A line stored before the server stops keeps the list at one row after a failed refresh.
        db.add_ou_update_linha(new Linha(1, 10, "Linha Serra Azul"));
        servidor.parar();
        atualizar(1);
        assertTrue(rota(1).isEmpty());
        // The new process has its own port, and iniciar repoints the URLs at it. The field is
        // replaced, so parar stops this process.
        servidor = ServidorStub.iniciar();
        atualizar(2);
    }

    /** Fails today (see report): a route order already stored is never updated. */
    @Test
    public void atualizarCorrigeAOrdemDaRotaGuardada() throws Exception {
        Dados.produtor(db, 101, "Antônio Pereira", 0);
        db.add_ou_update_percurso(new Percurso(9, 1, 101));
        atualizar(2);
        assertEquals(Arrays.asList(101, 102, 103), rota(1));
    }
}

/*
 * Walks the history screens. The first row of the trip list opens the trip's detail with its id,
 * and the detail's buttons open the collection and justification lists. A click on a collection,
 * or a long click on a justification, opens ImprimirActivity with that record's id. lista builds a
 * screen and idles so its list is filled, and proxima takes the next started activity and checks
 * its class.
 */
package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11: from the trip list to a trip's detail, and from its collections and justifications to the receipt. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest extends ComViagem {

    ListView lista(Class<? extends Activity> tela, int id, Intent abrir) {
        Activity a = Robolectric.buildActivity(tela, abrir).setup().get();
        Telas.idle();
        return a.findViewById(id);
    }

    Intent proxima(Class<?> tela) {
        // Reads from the app rather than one activity, so it sees intents started by any screen
        // built here.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(tela.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void linhasAbremDetalheEComprovantes() {
        shadowOf(lista(ListarViagensActivity.class, R.id.listViewListarViagens, null)).performItemClick(0);
        Intent detalhe = proxima(DetalheViagemActivity.class);
        assertEquals(viagem.id, detalhe.getIntExtra("vId", 0));
        Activity d = Robolectric.buildActivity(DetalheViagemActivity.class, detalhe).setup().get();
        assertTrue(Dados.texto(d, R.id.textViewDetalhe).contains("Linha Serra Azul"));

        Coleta c = coleta(viagem.id, 101);
        // A collection of another trip, which the list must leave out, hence a count of 1.
        coleta(viagem.id + 1, 102);
        d.findViewById(R.id.btnColetas).performClick();
        ListView coletas = lista(ListarColetasActivity.class, R.id.listViewListarColetas, proxima(ListarColetasActivity.class));
        assertEquals(1, coletas.getAdapter().getCount());
        shadowOf(coletas).performItemClick(0);
        assertEquals(c.id, proxima(ImprimirActivity.class).getIntExtra("cId", 0));

        Justificativa j = justificativa();
        d.findViewById(R.id.btnJustificativas).performClick();
        ListView js = lista(ListarJustificativasActivity.class, R.id.listViewListarJustificativas,
                proxima(ListarJustificativasActivity.class));
        // Calls the long-click listener directly with the first row.
        js.getOnItemLongClickListener().onItemLongClick(js, js.getChildAt(0), 0, 0);
        assertEquals(j.id, proxima(ImprimirActivity.class).getIntExtra("jId", 0));
    }
}

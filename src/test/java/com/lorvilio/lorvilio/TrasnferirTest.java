/*
 * Robolectric tests of the transfer screen: each test starts from cleared data with a driver and a
 * trip, records a collection with truck tank volumes, turns on origin and destination switches,
 * presses the transfer button, then reads the collection back from the database and checks labels
 * or toasts.
 */
package com.lorvilio.lorvilio;

import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** J7: moving the trip's collected volumes from the truck tanks to the julieta. */
@RunWith(RobolectricTestRunner.class)
public class TrasnferirTest {

    LeiteDbHelper db = new LeiteDbHelper(RuntimeEnvironment.getApplication());
    Viagem viagem;

    @Before
    public void iniciar() {
        Dados.limpar();
        Dados.motorista(RuntimeEnvironment.getApplication());
        viagem = Dados.viagem(RuntimeEnvironment.getApplication(), true);
    }

    TrasnferirActivity transferir(int... chaves) {
        TrasnferirActivity t = Robolectric.buildActivity(TrasnferirActivity.class).setup().get();
        // Switches are clicked in the given order before the transfer button is pressed.
        for (int id : chaves) t.findViewById(id).performClick();
        // Clearing old toasts means only a toast raised by the transfer click is seen by the
        // assertions.
        ShadowToast.reset();
        Telas.clicar(t, R.string.btn_transferir);
        return t;
    }

    @Test
    public void tanque1DoCaminhaoVaiParaOTanque1DaJulieta() {
        Coleta c = Telas.coleta(viagem, viagem.id, 101, 1200, 0);
        TrasnferirActivity t = transferir(R.id.sw_ct1, R.id.sw_jt1);
        Coleta d = db.getColeta(c.id);
        // The 1200 liters leave truck tank 1 (0.0) and land in julieta tank 1 (1200.0).
        assertEquals("1200.0 0.0 2", d.vj1 + " " + d.v1 + " " + d.idjulieta);
        assertEquals(Aux.formataVolume(0.0) + " L", Dados.texto(t, R.id.txt_ct1l));
        assertEquals(Aux.formataVolume(1200.0) + " L", Dados.texto(t, R.id.txt_jt1l));
    }

    @Test
    public void doisTanquesDeDestinoSaoRecusados() {
        db.add_ou_update_tanque(new Tanque(22, 2, 4000, 2)); // a julieta with two tanks
        Coleta c = Telas.coleta(viagem, viagem.id, 101, 1200, 0);
        TrasnferirActivity t = transferir(R.id.sw_ct1, R.id.sw_jt1, R.id.sw_jt2);
        assertEquals(View.VISIBLE, t.findViewById(R.id.ll_jt2).getVisibility());
        assertEquals("Selecione somente 1 tanque de destino", ShadowToast.getTextOfLatestToast());
        Coleta d = db.getColeta(c.id);
        // The refused transfer leaves all three volumes unchanged.
        assertEquals("1200.0 0.0 0.0", d.v1 + " " + d.vj1 + " " + d.vj2);
    }

    @Test
    public void doisTanquesDeOrigemSomamNoDestino() {
        Coleta c = Telas.coleta(viagem, viagem.id, 101, 1200, 800);
        transferir(R.id.sw_ct1, R.id.sw_ct2, R.id.sw_jt1);
        Coleta d = db.getColeta(c.id);
        // 1200 + 800 = 2000 in julieta tank 1, and both truck tanks end at zero.
        assertEquals("0.0 0.0 2000.0", d.v1 + " " + d.v2 + " " + d.vj1);
    }
}

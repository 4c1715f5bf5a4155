package com.lorvilio.lorvilio;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data put through the app's own LeiteDbHelper, and the reset of the statics the screens
 * share between tests.
 */
class Dados {

    static void limpar() {
        MainActivity.mViagem = new Viagem();
        MainActivity.mMotorista = new Coletador();
        MainActivity.mCaminhao = new Caminhao();
        MainActivity.mJulieta = new Caminhao();
        MainActivity.apto_ao_descanso = false;
        MyLocationListener.latitude = 0;
        MyLocationListener.longitude = 0;
        MyLocationListener.kmtotal = 0;
        MyLocationListener.ultima_posicao = null;
        DescansoService.isTimerRunning = false;
        DescansoActivity.isTimerRunning = false;
        Aux.sessao = null;
    }

    /**
     * Driver 7 "joao" / "1234" with an open session.
     */
    static Coletador motorista(Context ctx) {
        LeiteDbHelper db = new LeiteDbHelper(ctx);
        Coletador c = new Coletador(7, "joao", "João da Silva", "123.456.789-09", "", "1234", 0);
        db.add_ou_update_coletador(c);
        Aux.sessao = db.atualiza_sessao(7);
        MainActivity.mMotorista = c;
        return c;
    }

    /**
     * Truck 1 (tanks 1 and 2 of 5000 and 3000 L), julieta 2 (tank 1 of 4000 L), line 1 with
     * producers 101 and 102 (and 201 on no line), and an open trip started now with start km 1000.
     */
    static Viagem viagem(Context ctx, boolean julieta) {
        LeiteDbHelper db = new LeiteDbHelper(ctx);
        db.add_ou_update_caminhao(new Caminhao(1, "ABC1234"));
        db.add_ou_update_tanque(new Tanque(11, 1, 5000, 1));
        db.add_ou_update_tanque(new Tanque(12, 2, 3000, 1));
        db.add_ou_update_caminhao(new Caminhao(2, "JUL0001"));
        db.add_ou_update_tanque(new Tanque(21, 1, 4000, 2));
        db.add_ou_update_linha(new Linha(1, 10, "Linha Serra Azul"));
        produtor(db, 101, "Antônio Pereira", 1);
        produtor(db, 102, "Benedita Rodrigues", 1);
        produtor(db, 201, "Carlos Lima", 0);

        Viagem v = new Viagem();
        v.idColetador = MainActivity.mMotorista.id;
        v.idCaminhao = 1;
        v.idJulieta = julieta ? 2 : 0;
        v.idLinha = 1;
        v.kmInicio = 1000;
        v.inicio = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        v = db.atualizar_statistica_viagem(v);
        v.id = (int) db.addViagem(v);
        MainActivity.mViagem = v;
        MainActivity.mCaminhao = db.getCaminhao(1);
        MainActivity.mJulieta = julieta ? db.getCaminhao(2) : new Caminhao();
        return v;
    }

    static void produtor(LeiteDbHelper db, int id, String nome, int linha) {
        Produtor p = new Produtor(id, nome);
        p.cod = String.valueOf(id);
        p.matricula = "";
        db.add_ou_update_produtor(p);
        if (linha > 0) {
            db.add_ou_update_percurso(new Percurso(id % 100, linha, id));
        }
    }

    static String texto(android.app.Activity tela, int id) {
        return ((android.widget.TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, for work done off the main thread.
     */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("tempo esgotado", condicao.getAsBoolean());
    }
}

/*
 * Base for Robolectric tests. Before each test it clears the shared statics, stores driver 7 with
 * a session and opens a trip with no julieta through Dados. Its helpers store a collection or a
 * justification through the app's own LeiteDbHelper and return what it gives back.
 */
package com.lorvilio.lorvilio;

import android.app.Application;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Driver 7 with an open trip (Dados), plus the records the job tests share. */
public abstract class ComViagem {
    Application app = RuntimeEnvironment.getApplication();
    LeiteDbHelper db = new LeiteDbHelper(app);
    Viagem viagem;

    @Before
    public void iniciar() {
        Dados.limpar();
        Dados.motorista(app);
        // false leaves the trip without a julieta.
        viagem = Dados.viagem(app, false);
    }

    Coleta coleta(int idviagem, int produtor) {
        Coleta c = new Coleta();
        c.idviagem = idviagem;
        c.idprodutor = produtor;
        c.idcoletador = 7;
        c.idcaminhao = 1;
        c.volume = 1234;
        c.datahorac = "2024-03-15 08:30";
        // Fixed values: driver 7, truck 1, volume 1234, collected at 08:30.
        return db.addColeta(c, app);
    }

    Justificativa justificativa() {
        Justificativa j = new Justificativa();
        j.idviagem = viagem.id;
        j.idprodutor = 102;
        j.datahoraj = "2024-03-15 09:00";
        return db.addJustificativa(j, app);
    }
}

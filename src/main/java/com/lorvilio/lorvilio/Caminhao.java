/*
 * Holds an id, placa, tank list and status, and exports the scalar fields as ContentValues.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class Caminhao {

    int id;
    String placa;
    List<Tanque> tanques;
    int status;

    /**
     * Field initializers run before constructor bodies, so tipoStatus exists when both
     * constructors read ATIVO.
     */
    public final TipoStatus tipoStatus = new TipoStatus();
    Caminhao() {
        id = 0;
        placa = "";
        status = tipoStatus.ATIVO;
        tanques = new ArrayList<Tanque>();
    }
    Caminhao(int id, String placa) {
        this.id = id;
        this.placa = placa;
        status = tipoStatus.ATIVO;
        tanques = new ArrayList<Tanque>();
    }


    public class TipoStatus{
        public final int EXCLUIDO = 1;
        public final int ATIVO = 0;
        public final int DESATIVADO = -1;
    }

    public ContentValues getValues(){
        ContentValues values = new ContentValues();
        // id is included only when it is positive, so an object built with id 0 gives values
        // without an id; tanques is never written.
        if(id > 0)
            values.put("id", id);
        values.put("placa", placa);
        values.put("status", status);
        return values;
    }
}

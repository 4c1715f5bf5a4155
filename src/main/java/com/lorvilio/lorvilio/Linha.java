/*
 * Holds one Linha record (id, cod, nome, status), built from defaults, from given values or from a
 * Cursor row, and turned into ContentValues for insertion.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

public class Linha {
    int id;
    int cod;
    String nome;
    int status;

    public final TipoStatus tipoStatus  = new TipoStatus();

    /**
     * These codes run the opposite way from Justificativa: here 0 means ATIVA and 1 means
     * EXCLUIDA.
     */
    public class TipoStatus {
        public final int EXCLUIDA = 1;
        public final int ATIVA = 0;
    }

    Linha() {
        this.id = 0;
        this.cod = 0;
        this.nome = "sem nome";
        this.status = tipoStatus.ATIVA;
    }

    Linha(int id, int cod, String nome) {
        this.id = id;
        this.cod = cod;
        this.nome = nome;
        this.status = tipoStatus.ATIVA;
    }
    /**
     * Status is read when the query selects it. getLinha selects active rows only and leaves the
     * column out, so those stay ATIVA.
     */
    Linha(Cursor c) {
        this.id = c.getInt(c.getColumnIndex("id"));
        this.cod = c.getInt(c.getColumnIndex("cod"));
        this.nome = c.getString(c.getColumnIndex("nome"));
        this.status = c.getColumnIndex("status") < 0 ? tipoStatus.ATIVA : c.getInt(c.getColumnIndex("status"));
    }

    /**
     * Only "adicionar" produces values; any other act returns an empty ContentValues.
     */
    public ContentValues getValues(String act) {
        ContentValues values = new ContentValues();
        switch (act) {
            case "adicionar": {
                values.put("id", this.id);
                values.put("cod", this.cod);
                values.put("nome", this.nome);
                values.put("status", this.status);
            }
        }
        return values;
    }


}

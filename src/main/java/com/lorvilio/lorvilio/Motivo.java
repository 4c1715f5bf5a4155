package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A reason for not collecting milk (table tipomotivo). checked and idcb only live on screen, in
 * NovaJustificativaActivity's list of checked reasons.
 */
public class Motivo {
    int id;
    String descricao;
    boolean checked;
    int idcb;
    int status;

    Motivo() {
        this.id = 0;
        this.descricao = "";
        this.checked = false;
        this.idcb = 0;
        this.status = 0;
    }

    Motivo(int id, String descricao, boolean checked, int idcb) {
        this.id = id;
        this.descricao = descricao;
        this.checked = checked;
        this.idcb = idcb;
        this.status = 0;
    }

    /**
     * The queries select only id and descricao.
     */
    Motivo(Cursor c) {
        this.id = c.getInt(c.getColumnIndex("id"));
        this.descricao = c.getString(c.getColumnIndex("descricao"));
        this.checked = false;
        this.idcb = 0;
        this.status = 0;
    }

    public ContentValues getValues(String acao) {
        ContentValues values = new ContentValues();
        switch (acao) {
            case "alterar":
                values.put("id", this.id);
                values.put("descricao", this.descricao);
                values.put("status", this.status);
                break;
        }
        return values;
    }
}

/*
 * Holds one session row: id, user id, timestamp text and open flag. It can be built from a Cursor
 * and turned into ContentValues for an insert or an update.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sessao {
    int id;
    int idusuario;
    String datahora;
    boolean aberta;

    Sessao(){
        this.id = 0;
        this.idusuario = 0;
        this.datahora = "";
        this.aberta = false;
    }

    Sessao (int id, int idusuario, String datahora, boolean aberta) {
        this.id = id;
        this.idusuario = idusuario;
        this.datahora = datahora;
        this.aberta = aberta;
    }

    Sessao (final Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.idusuario = cursor.getInt(cursor.getColumnIndex("idusuario"));
        this.datahora = cursor.getString(cursor.getColumnIndex("datahora"));
        // The stored flag is an integer; any value above zero reads as open.
        this.aberta = cursor.getInt(cursor.getColumnIndex("aberta")) > 0;
    }

    /**
     * "alterar" has no break, so it falls through into "adicionar" and writes id plus every other
     * column. Any other action returns an empty ContentValues.
     */
    public ContentValues getValues (String acao) {

        ContentValues valores = new ContentValues();

        switch (acao) {
            case "alterar":
                valores.put("id", this.id);
            case "adicionar":
                valores.put("idusuario", this.idusuario);
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
                // Both actions overwrite this object's datahora with the current time at minute
                // precision, and always store aberta as 1, whatever the field holds.
                this.datahora = sdf.format (new Date());
                valores.put ("datahora", this.datahora);
                valores.put ("aberta", 1);
                break;
        }

        return valores;
    }

}

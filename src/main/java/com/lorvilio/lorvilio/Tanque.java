/*
 * Holds one tank row: its number, capacity, truck id and status. It can be built from a Cursor and
 * turned into ContentValues, and volume is kept only in memory. Status starts as ATIVO in every
 * constructor, including the Cursor one, which does not read the status column.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

public class Tanque {
    int id;
    int numero;
    Double capacidade;
    int idCaminhao;
    /**
     * Each Tanque has its own TipoStatus instance, and the status codes are read through it.
     */
    public final TipoStatus tipoStatus = new TipoStatus();
    int status;
    double volume;

    Tanque () {
        this.id = 0;
        this.numero = 0;
        this.capacidade = 0.00;
        this.idCaminhao = 0;
        this.status = tipoStatus.ATIVO;
        this.volume = 0.00;
    }

    Tanque (int id, int numero, double capacidade, int idCaminhao) {
        this.id = id;
        this.numero = numero;
        this.capacidade = capacidade;
        this.idCaminhao = idCaminhao;
        this.status = tipoStatus.ATIVO;
        this.volume = 0.00;
    }

    Tanque (final Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.numero = cursor.getInt(cursor.getColumnIndex("numero"));
        this.capacidade = cursor.getDouble(cursor.getColumnIndex("capacidade"));
        this.idCaminhao = cursor.getInt(cursor.getColumnIndex("idcaminhao"));
        this.status = tipoStatus.ATIVO;
        // Volume is not stored and is not part of getValues, so a loaded tank always starts at 0.
        this.volume = 0.00;
    }

    public ContentValues getValues (String acao) {

        ContentValues valores = new ContentValues();

        switch (acao) {
            // "alterar" falls through into "adicionar". With an id above 0 the id key is put twice
            // with the same value, so one entry remains.
            case "alterar":
                valores.put("id", this.id);
            case "adicionar":
                // On insert, an id of 0 or less is left out of the values.
                if (this.id > 0)
                    valores.put("id", this.id);
                valores.put("numero", this.numero);
                valores.put("capacidade", this.capacidade);
                valores.put("idcaminhao", this.idCaminhao);
                valores.put("status", this.status);
                break;
        }

        return valores;
    }

    /**
     * Status codes: ATIVO is 0 and EXCLUIDO is 1.
     */
    public class TipoStatus {
        final int EXCLUIDO = 1;
        final int ATIVO = 0;
    }
}

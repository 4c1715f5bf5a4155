/*
 * Record of a milk producer: registration, code, name, CPF, coordinates, phone and an active or
 * excluded status. It can be built empty, from an id and a name, or from a database cursor row.
 * getValues maps the fields to ContentValues with the same column names the cursor constructor
 * reads.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

public class Produtor {

    int id;
    int matriz;
    String matricula;
    String cod;
    String nome;
    String cpf;
    double longx;
    double latiy;
    String telefone;
    //status
    public final TipoStatus tipoStatus = new TipoStatus();
    int status;

    //CONSTRUTORES
    Produtor(){
        this.id=0;
        this.matriz=0;
        this.matricula="";
        this.cod  = "";
        this.nome = "";
        this.cpf  = "";
        this.longx = 0;
        this.latiy = 0;
        this.telefone  = "";
        this.status=tipoStatus.ATIVO;
    }

    /**
     * This constructor does not set matriz or matricula, so they keep the Java defaults of 0 and
     * null, and getValues then puts a null matricula.
     */
    Produtor(int id, String nome) {
        this.id=id;
        this.cod  = "";
        this.nome = nome;
        this.cpf  = "";
        this.longx = 0;
        this.latiy = 0;
        this.telefone  = "";
        this.status=tipoStatus.ATIVO;
    }

    /**
     * The cursor must be on a row with all these columns; status is not read from the row and is
     * set to ATIVO.
     */
    Produtor(Cursor cursor)
    {
        this.id       = cursor.getInt     (cursor.getColumnIndex("id"));
        this.matriz   = cursor.getInt     (cursor.getColumnIndex("matriz"));
        this.matricula= cursor.getString  (cursor.getColumnIndex("matricula"));
        this.cod      = cursor.getString  (cursor.getColumnIndex("cod"));
        this.nome     = cursor.getString  (cursor.getColumnIndex("nome"));
        this.cpf      = cursor.getString  (cursor.getColumnIndex("cpf"));
        this.longx    = cursor.getDouble  (cursor.getColumnIndex("longx"));
        this.latiy    = cursor.getDouble  (cursor.getColumnIndex("latiy"));
        this.telefone = cursor.getString  (cursor.getColumnIndex("telefone"));
        this.status=tipoStatus.ATIVO;
    }

    public ContentValues getValues()
    {
        ContentValues v=new ContentValues();
        // A producer with id 0 or less has no id column in the values; every other column is
        // always included.
        if (this.id>0) v.put("id",this.id);
        v.put("matriz"    ,this.matriz);
        v.put("matricula" ,this.matricula);
        v.put("cod"       ,this.cod);
        v.put("nome"      ,this.nome);
        v.put("cpf"       ,this.cpf);
        v.put("longx"     ,this.longx);
        v.put("latiy"     ,this.latiy);
        v.put("telefone"  ,this.telefone);
        v.put("status"    ,this.status);

        return v;
    }

    /**
     * Status codes: 0 is active and 1 is excluded. As a non-static inner class, each Produtor
     * carries its own TipoStatus instance.
     */
    public class TipoStatus {
        final int ATIVO=0;
        final int EXCLUIDO=1;
    }

}

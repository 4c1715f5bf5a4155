/*
 * Record of one stop on a collection line: it links a producer (idProdutor) to a line (idLinha) at
 * a position (ordem). It is built from defaults, from arguments or from a database cursor row, and
 * getValues turns it into ContentValues for writes. Each constructor sets status to ATIVO.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

public class Percurso {

    int id;
    int ordem;
    int idLinha;
    int idProdutor;
    //status
    public final TipoStatus tipoStatus = new TipoStatus();
    int status;

    //CONSTRUTORES
    Percurso() {
        this.id=0;
        this.ordem=0;
        this.idLinha=0;
        this.idProdutor=0;
        this.status=tipoStatus.ATIVO;
    }

    /**
     * The id stays 0, so getValues("adicionar") leaves the id column out.
     */
    Percurso(int ordem, int idLinha, int idProdutor) {
        this.id=0;
        this.ordem=ordem;
        this.idLinha=idLinha;
        this.idProdutor=idProdutor;
        this.status=tipoStatus.ATIVO;
    }

    /**
     * The cursor must already be on a row with these columns; status is not read from the row and
     * is set to ATIVO.
     */
    Percurso(Cursor cursor)
    {
        this.id=cursor.getInt(cursor.getColumnIndex("id"));
        this.ordem=cursor.getInt(cursor.getColumnIndex("ordem"));
        this.idLinha=cursor.getInt(cursor.getColumnIndex("idlinha"));
        this.idProdutor=cursor.getInt(cursor.getColumnIndex("idprodutor"));
        this.status=tipoStatus.ATIVO;
    }

    public ContentValues getValues(String modo)
    {
        ContentValues v=new ContentValues();
        // "alterar" has no break, so it falls through into "adicionar": it puts the id first, even
        // when 0, then the same columns. Any other modo returns empty values.
        switch (modo){
            case "alterar":
                v.put("id",this.id);
            case "adicionar":
                if (this.id>0) v.put("id",this.id);
                v.put("ordem",this.ordem);
                v.put("idlinha",this.idLinha);
                v.put("idprodutor",this.idProdutor);
                v.put("status",this.status);
        }
        return v;
    }

    public class TipoStatus {
        final int ATIVO=0;
        final int EXCLUIDO=1;
    }
}

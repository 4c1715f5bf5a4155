/*
 * Rest-period record used by the trip flow. It is built either from a database cursor row or fresh
 * for a Viagem. It can then be turned into ContentValues for an insert, an update or a "sent"
 * mark, into a labelled text dump, or into a JSON object. Status is an integer code defined in
 * TipoStatus.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Descanso {

    /**
     * Integer codes 0 to 7 for the stages of a rest, stored in the status column.
     */
    public static class TipoStatus {
        public static final int CRIANDO = 0;
        public static final int TRABALHANDO = 1;
        public static final int APTO_AO_DESCANSO  = 2;
        public static final int INICIANDO = 3;
        public static final int DESCANSANDO = 4;
        public static final int APTO_AO_TRABALHO = 5;
        public static final int CONCLUIDO = 6;
        public static final int ENVIADO = 7;

        /**
         * Maps a code to its name, so getTexto(4) returns "DESCANSANDO". Any code outside 0 to 7
         * gives "".
         */
        public String getTexto(int status){
            switch ( status){
                case CRIANDO:
                    return "CRIANDO";
                case TRABALHANDO:
                    return "TRABALHANDO";
                case APTO_AO_DESCANSO:
                    return "APTO_AO_DESCANSO";
                case INICIANDO:
                    return "INICIANDO";
                case DESCANSANDO:
                    return "DESCANSANDO";
                case APTO_AO_TRABALHO:
                    return "APTO_AO_TRABALHO";
                case CONCLUIDO:
                    return "CONCLUIDO";
                case ENVIADO:
                    return "ENVIADO";



            }
            return "";

        }

    }



    int id = 0;
    int ids = 0;
    /**
     * The three timestamp fields are kept as strings and start out empty.
     */
    String datahorai = "";
    String datahoraf = "";
    String datahorae = "";
    long tempo = 0 ;
    double longxi = 0.0 ;
    double latiyi = 0.0 ;
    double longxf = 0.0 ;
    double latiyf = 0.0 ;
    int idviagem = 0;
    int idvs = 0;
    int idcoletador =0;
    int status = 0;

    public final TipoStatus tipoStatus = new TipoStatus();

    /**
     * Reads the cursor's current row by column name. The cursor must already be positioned on a
     * row that has every column listed here.
     */
    Descanso (Cursor cursor){
        id = cursor.getInt(cursor.getColumnIndex("id"));
        ids = cursor.getInt(cursor.getColumnIndex("ids"));
        datahorai = cursor.getString(cursor.getColumnIndex("datahorai"));
        datahoraf =  cursor.getString(cursor.getColumnIndex("datahoraf"));
        datahorae =  cursor.getString(cursor.getColumnIndex("datahorae"));
        tempo =   cursor.getInt(cursor.getColumnIndex("tempo")) ;
        longxi =  cursor.getDouble(cursor.getColumnIndex("longxi")) ;
        latiyi =  cursor.getDouble(cursor.getColumnIndex("latiyi"));
        longxf =  cursor.getDouble(cursor.getColumnIndex("longxf")) ;
        latiyf =  cursor.getDouble(cursor.getColumnIndex("latiyf")) ;
        idviagem = cursor.getInt(cursor.getColumnIndex("idviagem"));
        idvs = cursor.getInt(cursor.getColumnIndex("idvs"));
        idcoletador = cursor.getInt(cursor.getColumnIndex("idcoletador"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
    }
    /**
     * A new rest starts in CRIANDO and takes the trip id and collector from viagem. All other
     * fields keep their defaults of 0, 0.0 or "".
     */
    public Descanso(Viagem viagem){
        status = this.tipoStatus.CRIANDO;
        idviagem = viagem.id;
        idcoletador = viagem.idColetador;
    }

    /**
     * Builds the column values for an action. Any action other than the three handled here returns
     * an empty ContentValues.
     */
    public ContentValues getValues(String acao) {
        ContentValues cv = new ContentValues();
        switch (acao) {
            case "alterar":
                // There is no break here: "alterar" continues into "adicionar", so it gets id plus
                // every column below, while "adicionar" leaves id out.
                cv.put("id", id);
            case "adicionar":
                cv.put("ids", ids);
                cv.put("datahorai", datahorai);
                cv.put("datahoraf", datahoraf);
                cv.put("datahorae", datahorae);
                cv.put("tempo", tempo);
                cv.put("longxi", longxi);
                cv.put("latiyi", latiyi);
                cv.put("longxf", longxf);
                cv.put("latiyf", latiyf);
                cv.put("idviagem", idviagem);
                cv.put("idvs", idvs);
                cv.put("idcoletador", idcoletador);
                cv.put("status", status);
                break;
            // "enviada" writes only idvs, ids and datahorae plus the status.
            case "enviada":
                cv.put("idvs", idvs);
                cv.put("ids", ids);
                cv.put("datahorae", datahorae);
                // The stored status is forced to ENVIADO (7) whatever the status field holds, and
                // the field itself is left unchanged.
                cv.put("status", tipoStatus.ENVIADO);
                break;
        }
        return cv;
    }

    /**
     * Emits one line per field with the label followed directly by the value, for example "id5\n".
     * The status is shown by name through getTexto.
     */
    public String imprimir() {
        String mensagem= "";
        TipoStatus tipoStatus = new TipoStatus();
        mensagem = mensagem +"id"+id + "\n";
        mensagem = mensagem +"ids"+ids + "\n";
        mensagem = mensagem +"datahorai"+datahorai + "\n";
        mensagem = mensagem +"datahoraf"+datahoraf + "\n";
        mensagem = mensagem +"datahorae"+datahorae + "\n";
        mensagem = mensagem +"tempo"+tempo + "\n";
        mensagem = mensagem +"longxi"+longxi + "\n";
        mensagem = mensagem +"latiyi"+latiyi + "\n";
        mensagem = mensagem +"longxf"+longxf + "\n";
        mensagem = mensagem +"latiyf"+latiyf + "\n";
        mensagem = mensagem +"idviagem"+idviagem + "\n";
        mensagem = mensagem +"idvs"+idvs + "\n";
        mensagem = mensagem +"idcoletador"+idcoletador + "\n";
        mensagem = mensagem +"status"+tipoStatus.getTexto(status) + "\n";
        return mensagem;
    }

    /**
     * The JSON keys differ from the column names: id becomes idm, status becomes statusm, and the
     * coordinates are renamed.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put ("idm",id);
            json.put ("ids",ids);
            json.put ("datahorai",datahorai);
            json.put ("datahoraf",datahoraf);
            json.put ("datahorae",datahorae);
            json.put ("tempo",tempo);

            json.put ("longi",longxi);
            json.put ("lati",latiyi);
            json.put ("longf",longxf);
            json.put ("latf",latiyf);

            // The "idviagem" key carries the idvs value, not the local idviagem field.
            json.put ("idviagem",idvs);

            json.put ("idcoletador",idcoletador);
            json.put ("statusm",status);

        } catch (JSONException e) {
            // On a JSONException the object is returned with whatever keys were added before the
            // failure.
            e.printStackTrace();
        }
        return json;
    }
}

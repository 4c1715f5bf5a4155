/*
 * Holds one Justificativa record and converts it for storage, printing and upload. An instance
 * starts from defaults or from a database Cursor row. getValues turns it into ContentValues for an
 * add, an update or a mark-as-sent write. getEspelho looks up related records through
 * LeiteDbHelper and builds a plain-text receipt. getJson builds a JSONObject in which every value
 * is a string. Status codes come from the inner TipoStatus.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Justificativa {
    /**
     * Local row id: "alterar" writes it, getMotivos looks up motives by it, and getJson sends it
     * under the key "idm".
     */
    int id;
    int ids;

    /**
     * datahoraj supplies both the date and the time on the receipt; datahorae is the only
     * timestamp the "enviada" write updates.
     */
    String datahoraj;
    String datahorae;

    /**
     * longx is sent in JSON as "long" and latiy as "lat".
     */
    double longx;
    double latiy;

    String observacao;
    String espelho;
    int idviagem;
    int idvs;
    int idcoletador;
    int idprodutor;
    int idmotivo;
    /**
     * Holds one of the TipoStatus codes; new instances start as NAO_JUSTIFICADA.
     */
    int status;

    /**
     * Field initializers run before the constructor body, so the constructors can already read
     * tipoStatus.NAO_JUSTIFICADA.
     */
    public final TipoStatus tipoStatus  = new TipoStatus();

    /**
     * Codes run from 0 (EXCLUIDA) to 3 (ENVIADA); getValues("enviada") stores ENVIADA.
     */
    public class TipoStatus {
        final int EXCLUIDA = 0;
        final int NAO_JUSTIFICADA = 1;
        final int JUSTIFICADA = 2;
        final int ENVIADA = 3;
    }


    Justificativa() {
        this.id = 0;
        this.ids = 0;

        this.datahoraj = "";
        this.datahorae = "";

        this.longx =  0;
        this.latiy = 0;

        this.observacao = "";
        this.espelho = "";
        this.idviagem = 0;
        this.idvs = 0;
        this.idcoletador =0;
        this.idprodutor = 0;
        this.idmotivo = 0;
        this.status = tipoStatus.NAO_JUSTIFICADA;
    }

    /**
     * The cursor must already sit on a row that has these columns. idmotivo is not read here and
     * keeps its Java default of 0.
     */
    Justificativa(Cursor c) {
        this.id = c.getInt(c.getColumnIndex("id"));
        this.ids = c.getInt(c.getColumnIndex("ids"));
        this.datahoraj = c.getString(c.getColumnIndex("datahoraj"));
        this.datahorae = c.getString(c.getColumnIndex("datahorae"));
        this.longx =  c.getDouble(c.getColumnIndex("longx"));
        this.latiy = c.getDouble(c.getColumnIndex("latiy"));
        this.espelho = c.getString(c.getColumnIndex("espelho"));
        this.idviagem = c.getInt(c.getColumnIndex("idviagem"));
        this.idvs = c.getInt(c.getColumnIndex("idvs"));
        this.idcoletador =c.getInt(c.getColumnIndex("idcoletador"));
        this.idprodutor = c.getInt(c.getColumnIndex("idprodutor"));
        this.observacao = c.getString(c.getColumnIndex("observacao"));
        this.status = c.getInt(c.getColumnIndex("status"));
    }

    /**
     * "alterar" has no break, so it puts "id" and then falls into the "adicionar" puts; "alterar"
     * therefore yields every "adicionar" field plus id. "enviada" writes idvs, ids, datahorae and
     * ENVIADA whatever this.status holds. Any other act returns empty values, and a null act
     * throws NullPointerException at the switch.
     */
    public ContentValues getValues(String act) {
        ContentValues values = new ContentValues();
        switch (act) {
            case "alterar": {
                values.put("id", this.id);
            }
            case "adicionar": {
                values.put("ids", this.ids);
                values.put("idvs", this.idvs);

                values.put("datahoraj", this.datahoraj);
                values.put("datahorae", this.datahorae);

                values.put("longx", this.longx);
                values.put("latiy", this.latiy);

                values.put("observacao", this.observacao);
                values.put("espelho", this.espelho);
                values.put("idviagem", this.idviagem);
                values.put("idcoletador", this.idcoletador);
                values.put("idprodutor", this.idprodutor);
                values.put("status", this.status);
                break;
            }
            case "enviada": {
                values.put("idvs", this.idvs);
                values.put("ids", this.ids);
                values.put("datahorae", this.datahorae);
                values.put("status", tipoStatus.ENVIADA);
                break;
            }
        }
        return values;
    }

    /**
     * Each lookup opens its own helper query. The truck is found through viagem.idCaminhao, so the
     * trip must be loaded first.
     */
    public String getEspelho(Context context) {
        String s = "";
        LeiteDbHelper dbHelper = new LeiteDbHelper(context);
        Produtor produtor = dbHelper.getProdutor(idprodutor);
        Coletador coletador = dbHelper.getColetador(idcoletador);
        List<Motivo> motivos = dbHelper.getMotivos(id);
        Viagem viagem = dbHelper.getViagem(idviagem);
        Caminhao caminhao = dbHelper.getCaminhao(viagem.idCaminhao);


        // Cabeçalho
        s+= "--------------------------------\n";
        s+= Aux.CABECALHO_L1;
        s+= Aux.CABECALHO_L2;
        s+= Aux.CABECALHO_L3;
        s+= Aux.CABECALHO_L4;
        s+="--------------------------------\n";
        s+="\n";
        s+="COMPROVANTE DE JUSTIFICATIVA  \n";
        // Date and time both come from datahoraj, the justification time, not from the send time
        // datahorae.
        String data = Aux.formataData(this.datahoraj);
        String hora = Aux.formataHora(this.datahoraj);
        s+=Aux.formataED("Data da Justificativa:", data)+"\n";
        s+=Aux.formataED("Hora da coleta:", hora)+"\n";
        s+="Nome do produtor:\n";
        s+=Aux.formataD(produtor.nome)+"\n";
        s+=Aux.formataED("Centro produtor: ", String.valueOf(produtor.cod))+"\n";
        s+=Aux.formataED("CPF/CNPJ:: ", produtor.cpf)+"\n";
        s+="................................\n";
        s+="Motivo da Justificativa: \n";
        // Prints one line per motive as "id: descricao", with motives looked up by this
        // justification's id.
        for(Motivo m :motivos) {
            s+=Aux.formataE(""+m.id+": "+m.descricao)+"\n";
        }
        s+="Observacoes:             \n";
        s+=Aux.formataE(this.observacao)+"\n";
        s+="................................\n";

        s+="\n";
        s+="Nome do motorista:\n";
        s+=Aux.formataD(coletador.nome)+"\n";
        s+=Aux.formataED("Placa do caminhão:", caminhao.placa)+"\n";
        s+="\n \n \n";
        s+="     -------------------------\n";
        s+="      assinatura do motorista \n";

        s+=" \n \n ";

        // The print stamp uses the device's current time, so a reprint shows a new time.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String dataimp = dateFormat.format(cal.getTime());

        // Joins collector, trip, justification and producer ids with dashes; for example 4, 12, 7
        // and 30 give "4-12-7-30".
        String chaves =""+idcoletador+"-"+idviagem+"-"+id+"-"+idprodutor;
        s+=Aux.formataED("Identificador:", chaves)+"\n";
        s+=dataimp+"\n";
        s+=Aux.formataD("LorviLio v."+"1.13"+"("+13+")")+"\n";
        s+="--------------------------------\n";
        s+="\n \n \n";

        return s;
    }

    /**
     * Keys differ from the column names: idcoletador becomes "usuariocoletador" and idvs becomes
     * "viagem", while idviagem is not sent. If put throws, the stack trace is printed and the
     * object filled so far is returned.
     */
    public JSONObject getJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("idm", String.valueOf(id));
            obj.put("datahoraj", String.valueOf(datahoraj));
            obj.put("datahorae", String.valueOf(datahorae));
            obj.put("usuariocoletador",String.valueOf(idcoletador));
            obj.put("lat", String.valueOf(latiy));
            obj.put("long", String.valueOf(longx));
            obj.put("observacao", String.valueOf(observacao));
            obj.put("espelho", String.valueOf(espelho));
            obj.put("viagem", String.valueOf(idvs));
            obj.put("produtor", String.valueOf(idprodutor));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}

/*
 * Holds one collection trip: the driver, truck, trailer, line, start and end times and odometer
 * readings, counters and a status code. It can be built with defaults or from the current row of a
 * database cursor. getValues picks which columns to write for each kind of update. getJson builds
 * the upload object. getEspelho queries LeiteDbHelper for the related records and builds a
 * plain-text trip receipt. Status codes and their letter and word labels live in the inner
 * TipoStatus, which every instance holds.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Viagem {
    int id;
    /**
     * Shown as the server id in the receipt. Written by the enviada and envio_parcial updates,
     * separately from the local id.
     */
    int ids;

    int idColetador;
    int idAjudante;
    int idCaminhao;
    int idJulieta;
    int idLinha;
    /**
     * Kept as text and passed to Aux.formataDataHora when the receipt is printed.
     */
    String  inicio;
    double kmInicio;
    String  fim;
    double kmFim;
    double kmestimado; //km estimado no gps

    /**
     * Written only by the enviada update, and printed on the receipt only when status is ENVIADA.
     */
    String envio;
    int     nColetasPrevistas; //n de coletas de produtores programados na linha
    int nColetados; //n de coletas
    int nJustificativas; //n de justificativas
    String  observacoes;
    /**
     * Holds one of the TipoStatus codes, 0 to 4. Any other value gives an empty label.
     */
    int status;

    /**
     * TipoStatus is a non-static inner class, so each Viagem creates its own copy, and code
     * reaches the codes through an instance.
     */
    public final TipoStatus tipoStatus = new TipoStatus();

    /**
     * A new trip starts as ABERTA with every id and distance at zero. fim starts as "0" while
     * inicio and envio start empty.
     */
    Viagem (){
        this.id = 0;
        this.ids = 0;

        this.idColetador = 0;
        this.idAjudante = 0;
        this.idCaminhao = 0;
        this.idJulieta = 0;
        this.idLinha = 0;

        this.inicio = "";
        this.kmInicio = 0.0;
        this.fim = "0";
        this.kmFim = 0.0;
        this.kmestimado = 0.0;

        this.envio = "";
        this.nColetasPrevistas = 13;
        this.nColetados = 0;
        this.nJustificativas=0;
        this.observacoes = "";

        this.status = tipoStatus.ABERTA;
    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move to a row first. Every
     * column named below must be present in the query.
     */
    Viagem(Cursor cursor){
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.ids = cursor.getInt(cursor.getColumnIndex("ids"));
        this.idColetador = cursor.getInt(cursor.getColumnIndex("idcoletador"));
        this.idAjudante = cursor.getInt(cursor.getColumnIndex("idajudante"));
        this.idCaminhao = cursor.getInt(cursor.getColumnIndex("idcaminhao"));
        this.idJulieta = cursor.getInt(cursor.getColumnIndex("idjulieta"));
        this.idLinha = cursor.getInt(cursor.getColumnIndex("idlinha"));
        this.inicio = cursor.getString(cursor.getColumnIndex("inicio"));
        this.kmInicio = cursor.getDouble(cursor.getColumnIndex("kminicio"));
        this.kmestimado = cursor.getDouble(cursor.getColumnIndex("kmestimado"));
        this.fim = cursor.getString(cursor.getColumnIndex("fim"));
        this.kmFim = cursor.getDouble(cursor.getColumnIndex("kmfim"));
        this.envio = cursor.getString(cursor.getColumnIndex("envio"));
        this.nColetasPrevistas = cursor.getInt(cursor.getColumnIndex("ncoletasprevistas"));
        this.nColetados = cursor.getInt(cursor.getColumnIndex("ncoletados"));
        this.nJustificativas = cursor.getInt(cursor.getColumnIndex("njustificativas"));
        this.observacoes = cursor.getString(cursor.getColumnIndex("observacoes"));
        this.status = cursor.getInt(cursor.getColumnIndex("status"));
    }

    /**
     * The fields are final ints set from constants, which lets the switches below use them as case
     * labels.
     */
    public class TipoStatus{
        public final int EXCLUIDA = 0;
        public final int ABERTA = 1;
        public final int ENCERRADA = 2;
        public final int ENVIADA= 3;
        public final int ENVIO_PARCIAL = 4;

        /**
         * Maps a status to a one-letter code. Unknown values give "".
         */
        public String getTexto(int status){
            switch (status){
                case EXCLUIDA:
                    return "X";

                case ABERTA:
                    return "A";

                case ENCERRADA:
                    return "F";

                case ENVIADA:
                    return "E";

                case ENVIO_PARCIAL:
                    return "P";

                default:
                    return "";
            }
        }

        /**
         * Same mapping as getTexto but with full words. ENCERRADA shows as FECHADA and EXCLUIDA as
         * EXCLUIDO.
         */
        public String getTextoTxt(int status){
            switch (status){
                case EXCLUIDA:
                    return "EXCLUIDO";

                case ABERTA:
                    return "ABERTA";

                case ENCERRADA:
                    return "FECHADA";

                case ENVIADA:
                    return "ENVIADA";

                case ENVIO_PARCIAL:
                    return "ENVIO PARCIAL";

                default:
                    return "";
            }
        }
    }

    /**
     * tipo chooses which columns go into the result. A tipo not listed gives an empty
     * ContentValues.
     */
    public ContentValues getValues(String tipo){
        ContentValues val = new ContentValues();

        switch (tipo){
            case "enviada":
                val.put("ids", ids);
                val.put("envio", envio);
                // The status written here is the ENVIADA constant, not the field, so the object's
                // own status stays unchanged.
                val.put("status", tipoStatus.ENVIADA);
                break;

            case "envio_parcial":
                val.put("ids", ids);
                val.put("status", tipoStatus.ENVIO_PARCIAL);
                break;

            // With no break, alterar falls through into adicionar and writes id plus every column
            // that adicionar writes.
            case "alterar":
                val.put("id", id); //valor a ser atualizado

            case "adicionar":
                val.put("ids", ids);
                val.put("idcoletador", idColetador);
                val.put("idajudante", idAjudante);
                val.put("idcaminhao", idCaminhao);
                val.put("idjulieta", idJulieta);
                val.put("idlinha", idLinha);

                val.put("inicio", inicio);
                val.put("kminicio", kmInicio);
                val.put("kmestimado", kmestimado);

                val.put("fim", fim);
                val.put("kmfim", kmFim);

                val.put("envio", envio);

                val.put("ncoletasprevistas", nColetasPrevistas);
                val.put("ncoletados", nColetados);
                val.put("njustificativas", nJustificativas);
                val.put("observacoes", observacoes);
                val.put("status", status);
                break;

            // Closes the trip using the end time, end km, GPS estimate and whatever status the
            // caller set on the object.
            case "encerrar":
                val.put("fim", fim);
                val.put("kmfim", kmFim);
                val.put("kmestimado", kmestimado);
                val.put("status", status);
                break;

            // Writes only the three counters.
            case "estatisticas":
                val.put("ncoletados", nColetados);
                val.put("njustificativas", nJustificativas);
                val.put("ncoletasprevistas", nColetasPrevistas);
                break;
        }
        return val; //valores a serem atualizados
    }

    public String getSituacao(){
        return tipoStatus.getTexto(status);
    }

    public String getSituacaoTxt(){
        return tipoStatus.getTextoTxt(status);
    }


    /**
     * Ids and counters are sent as strings while the km values go in as numbers. The keys are
     * renamed for upload, for example id becomes idm and inicio becomes datahorai.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("idm", String.valueOf(id) );
            json.put("usuariocoletador", String.valueOf(idColetador) );
            json.put("caminhao", String.valueOf(idCaminhao) );
            json.put("julieta", String.valueOf(idJulieta) );
            json.put("linha", String.valueOf(idLinha) );
            json.put("datahorai", inicio );
            json.put("kmi", kmInicio);
            json.put("datahoraf", fim );
            json.put("kmf", kmFim);
            json.put("kmestimado",kmestimado);
            json.put("datahorae", envio );
            json.put("ncoletasprevistas", String.valueOf(nColetasPrevistas) );
            json.put("ncoletados", String.valueOf(nColetados) );
            json.put("njustificativas", String.valueOf(nJustificativas) );
            json.put("observacoes", observacoes );

            // These three keys and usuarioajudante are always sent as "0". Note that idAjudante is
            // not used.
            json.put("inicio", "0" );
            json.put("fim", "0" );
            json.put("envio", "0" );

            json.put("usuarioajudante", "0" );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Opens its own LeiteDbHelper and loads the driver, collections, justifications, both vehicles
     * and the line. It then appends header, send status, summary, collections with their total,
     * justifications and a footer into one string.
     */
    public String getEspelho(Context context){
        LeiteDbHelper mydb = new LeiteDbHelper(context);

        Coletador coletador = mydb.getColetador(idColetador);

        List<Coleta> coletas = mydb.getAllColetas(id);
        List<Justificativa> justificativas = mydb.getAllJustificativas(id);

        Caminhao caminhao = mydb.getCaminhao(idCaminhao);
        Caminhao julieta = mydb.getCaminhao(idJulieta);

        Linha linha = mydb.getLinha(idLinha);

        String espelho="";

        espelho += "--------------------------------\n";
        espelho += Aux.CABECALHO_L1;
        espelho += Aux.CABECALHO_L2;
        espelho += Aux.CABECALHO_L3;
        espelho += Aux.CABECALHO_L4;
        espelho += "--------------------------------\n";

        // Only a sent trip gets the send timestamp, both ids and a signature area. Every other
        // status prints a single "not sent" line.
        if ( status == tipoStatus.ENVIADA){
            espelho += "COMPROVANTE DE ENVIO DE VIAGEM  \n";
            espelho += Aux.formataED("Envio em:", Aux.formataDataHoraBarra(envio)) + "\n";
            espelho += Aux.formataED("Id local: "+id, "Id Servidor:"+ids) + "\n";
            espelho += "Linha:" + idLinha + ":" + linha.nome + "\n";

            espelho += "\n \n \n";
            espelho += "     -------------------------\n";
            espelho += "      assinatura do motorista \n";
            espelho += " \n \n ";
        } else {
            espelho += Aux.formataE("Viagem não enviada para servidor") + "\n";
        }

        espelho += "--------------------------------\n";
        espelho += "RESUMO DA VIAGEM  \n"; //18 caracteres

        String inicioS = Aux.formataDataHora(inicio);
        String fimS = Aux.formataDataHora(fim);

        espelho += Aux.formataED("Id local: "+id, "Id Servidor:"+ids) + "\n";
        espelho += Aux.formataED("Inicio:", inicioS) + "\n";
        espelho += Aux.formataED("Fim:", fimS) + "\n";
        espelho += "................................\n";
        espelho += "Nome do motorista:\n";
        espelho += Aux.formataD(coletador.nome) + "\n";
        espelho += Aux.formataED("Placa do caminhao:", caminhao.placa ) + "\n";
        espelho += Aux.formataED("Placa da julieta:", julieta.placa ) + "\n";
        espelho += Aux.formataED("Distancia estimada no GPS:", Aux.formataKm(kmestimado) + "" ) + "\n";
        espelho += "................................\n";
        espelho += Aux.formataED("Linha:", idLinha + "" ) + "\n";
        espelho += "Nome da linha: " + linha.nome + "\n";
        espelho += "Coletas Realizadas: \n";

        double volumeTotal=0;
        boolean contingencia = false;
        // Each collection adds one line with producer code, name and volume, and adds its volume
        // to the total.
        for (Coleta coleta : coletas) {
            //// TODO: estimativa de tamanho da linha sera maior que 32, ou seja mais de 1 linha
            // para cada produtor, montar byte array...
            Produtor mProdutor = mydb.getProdutor(coleta.idprodutor);
            Produtor p_linha = mydb.getProdutorLinha(coleta.idprodutor,idLinha );

            // produtor fora da linha: coleta de contingencia
            String code = "";
            // A producer lookup on this line that comes back with id 0 marks the entry "(C)" and
            // turns on the footnote below.
            if ( p_linha.id == 0) {
                contingencia = true;
                code = "(C)";
            }
            espelho += Aux.formataED(mProdutor.cod +":"+code +mProdutor.nome, "" + Aux.formataVolume(coleta.volume)) + "\n";
            volumeTotal += coleta.volume;
        }
        espelho += " \n \n ";
        espelho += Aux.formataED("Quantidade de Coletas", "" + coletas.size()) + "\n";
        espelho += Aux.formataED("Volume Total", "" + Aux.formataVolume(volumeTotal)  ) + "\n";
        if ( contingencia ){
            espelho += "*(C) Coleta de contingencia\n";
        }
        //imprimir justificativas
        espelho += "................................\n";
        espelho += "Justificativas Realizadas: \n";

        // Each justification prints its producer, followed by one line per motive.
        for (Justificativa justificativa : justificativas) {
            Produtor mProdutor = mydb.getProdutor(justificativa.idprodutor);
            espelho += Aux.formataED(mProdutor.cod + ":", mProdutor.nome) + "\n";

            List<Motivo> motivos = mydb.getMotivos(justificativa.id);
            for (Motivo motivo : motivos) {

                espelho += Aux.formataE(motivo.id + ": " + motivo.descricao ) + "\n";
            }
        }


        espelho += " \n \n ";

        //info do app
        String currentDateTimeString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

        espelho += Aux.formataED("Identificador:", coletador.id + "-" + String.valueOf(id) + "-" + idLinha) + "\n";
        espelho += currentDateTimeString + "\n";
        espelho += Aux.formataD("LorviLio v." + "1.13" + "(" + 13 + ")") + "\n";
        espelho += "--------------------------------\n";

        espelho += "\n \n \n";

        // The whole receipt is also written to the log at warning level.
        Log.w("LorviLio", espelho);

        return espelho;
    }

}

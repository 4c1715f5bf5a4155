package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que define o objeto Coleta
 * e disponibiliza metodos uteis como geração do espelho
 */

public class Coleta {

    /**
     * Shared per instance so that field initialisers and constructors can read status codes
     * through tipoStatus.
     */
    public final TipoStatus tipoStatus = new TipoStatus();
    // define os possiveis status da coleta
    public class TipoStatus{
        /**
         * Status codes stored in the "status" column, in order 0..3. Renumbering them changes the
         * meaning of rows already saved.
         */
        final int EXCLUIDA = 0;
        final int NAOCOLETADA = EXCLUIDA + 1;
        final int COLETADA = NAOCOLETADA + 1;
        final int ENVIADA = COLETADA + 1;
    }

    /**
     * All fields start at zero or empty, so an instance from Coleta() is a non-collected record
     * with no links.
     */
    int id = 0; // id da coleta
    int ids = 0; // id da coleta na viagem sincronizada
    double regua = 0;
    double volume = 0;
    double v1 = 0, v2 = 0, v3 = 0; // volumes em cada boca de tanque do caminhão
    double vj1 = 0, vj2 = 0, vj3 = 0; // volumes em cada boca de tanque da julieta
    double temperatura = 0;
    int frasco = 0;
    String datahorac = ""; // data/hora de coleta ("0" se não houver)
    String datahorae = ""; // data/hora de entrega ("0" se não houver)
    double longx = 0, latiy = 0;
    String espelho = ""; // dados de impressao
    int status = tipoStatus.NAOCOLETADA;
    int idviagem = 0; // id da viagem (->viagens)
    int idvs = 0; // id da viagem na web (regerenciado internamente para sincronizacao)
    int idcoletador = 0; // id do coletador (->coletadores)
    int idajudante = 0; // id do coletador ajudante (->coletadores)
    int idcaminhao = 0; // id do caminhão (coletor ou julieta)
    int idjulieta = 0; // id da julieta
    int idtanque = 0; // id do tanque de destino (->tanques)
    int idprodutor = 0; // id do produtor (->produtores)
    String observacao = "";


    /**
     * Metodo para instancia vazia da classe
     */
    Coleta()
    {


    }

    /**
     * Metodo que inicializa a classe a partir da consulta ao bd (Cursor)
     * @param c Cursor ao registro de consulta do bd
     */
    Coleta(Cursor c)
    {
        // The cursor must already be on a row and must carry every column read below. String
        // columns holding NULL come back as null, not "".
        this.id = c.getInt(c.getColumnIndex("id"));
        this.ids = c.getInt(c.getColumnIndex("ids"));
        this.regua = c.getDouble(c.getColumnIndex("regua"));
        this.volume = c.getDouble(c.getColumnIndex("volume"));

        this.v1 = c.getDouble(c.getColumnIndex("v1"));
        this.v2 = c.getDouble(c.getColumnIndex("v2"));
        this.v3 = c.getDouble(c.getColumnIndex("v3"));

        this.vj1 = c.getDouble(c.getColumnIndex("vj1"));
        this.vj2 = c.getDouble(c.getColumnIndex("vj2"));
        this.vj3 = c.getDouble(c.getColumnIndex("vj3"));

        this.temperatura = c.getDouble(c.getColumnIndex("temperatura"));
        this.frasco = c.getInt(c.getColumnIndex("frasco"));
        this.datahorac = c.getString(c.getColumnIndex("datahorac"));
        this.datahorae = c.getString(c.getColumnIndex("datahorae"));
        this.longx = c.getDouble(c.getColumnIndex("longx"));
        this.latiy = c.getDouble(c.getColumnIndex("latiy"));
        this.espelho = c.getString(c.getColumnIndex("espelho"));
        this.status = c.getInt(c.getColumnIndex("status"));
        this.idviagem = c.getInt(c.getColumnIndex("idviagem"));
        this.idvs = c.getInt(c.getColumnIndex("idvs"));
        this.idcoletador = c.getInt(c.getColumnIndex("idcoletador"));
        this.idajudante = c.getInt(c.getColumnIndex("idajudante"));

        this.idcaminhao = c.getInt(c.getColumnIndex("idcaminhao"));
        this.idjulieta = c.getInt(c.getColumnIndex("idjulieta"));

        this.idtanque = c.getInt(c.getColumnIndex("idtanque"));
        this.idprodutor = c.getInt(c.getColumnIndex("idprodutor"));
        this.observacao = c.getString(c.getColumnIndex("observacao"));
    }

    /**
     * Metodo que inicializa a classe a partir de outro objeto
     * @param clt Coleta a ser copiada
     */
    Coleta(Coleta clt)
    {
        // Field-by-field copy. Strings are shared, which is harmless because they are immutable,
        // and tipoStatus is the copy's own instance.
        this.id = clt.id ; // id da coleta na viagem
        this.ids = clt.ids; // id da coleta na viagem sincronizada
        this.regua = clt.regua; // régua medida (cm)
        this.volume = clt.volume; // volume calculado
        this.idcaminhao = clt.idcaminhao; // caminhao ou julieta
        this.v1 = clt.v1; // volume em cada boca do tanque, caso do caminhao
        this.v2 = clt.v2;
        this.v3 = clt.v3;
        this.idjulieta = clt.idjulieta; // julieta, (se tdo for 0, então o tanque é do caminhão-coletor)
        this.vj1 = clt.vj1; // ou volume em cada boca do tanque caso da julieta
        this.vj2 = clt.vj2;
        this.vj3 = clt.vj3;
        this.temperatura = clt.temperatura; // temperatura do leite medida
        this.frasco = clt.frasco; // número do frasco onde foi colhida amostra
        this.datahorac = clt.datahorac; // data/hora de coleta
        this.datahorae = clt.datahorae; // datahoraentrega do leite (se entregue)
        this.longx = clt.longx; // longitude
        this.latiy = clt.latiy; // latitude
        this.espelho = clt.espelho; // linhas de impressão
        this.status = clt.status; // ver TipoStatus
        this.idviagem = clt.idviagem; // id da viagem
        this.idvs = clt.idvs; // id da viagem na web
        this.idcoletador = clt.idcoletador; // id do coletador (motorista)
        this.idajudante = clt.idajudante; // id do ajudante
        this.idtanque = clt.idtanque; // se coleta entregue, então idtanque é a qual tanque foi descarregado
        this.idprodutor = clt.idprodutor; // produtor que teve o leite coletado
        this.observacao = clt.observacao; // observacao
    }

    /**
     * Metodo que inicializa a classe a partir de uma viagem
     * @param vgw Viagem
     */
    Coleta(Viagem vgw)
    {

    // inicializa dados da coleta a partir da viagem
        this.id = 0; // id da coleta na viagem
        this.ids = 0; // id da coleta na viagem sincronizada
        this.regua = 0; // régua medida (cm)
        this.volume = 0; // volume calculado (regua -> equacao)
        this.v1 = 0; // volume em cada boca do tanque, caso do caminhao
        this.v2 = 0;
        this.v3 = 0;
        this.vj1 = 0; // ou volume em cada boca do tanque caso da julieta
        this.vj2 = 0;
        this.vj3 = 0;
        this.temperatura = 0; // temperatura do leite medida
        this.frasco = 0; // número do frasco onde foi colhida amostra
        this.datahorac = ""; // data/hora de coleta ("0" se não houver)
        this.datahorae = ""; // data/hora de entrega ("0" se não houver)
        this.longx = 0; // longitude
        this.latiy = 0; // latitude
        this.espelho = ""; // linhas de impressão
        this.status = tipoStatus.NAOCOLETADA; // ver TipoStatus
        // Only the trip links come from the trip: its local id becomes idviagem and its web id
        // (ids) becomes idvs. Measurements and the producer start empty.
        this.idviagem = vgw.id; // id da viagem (->viagens)
        this.idvs = vgw.ids; // id da viagem na web (regerenciado internamente para sincronizacao)
        this.idcoletador = vgw.idColetador; // id do coletador (->coletadores)
        this.idajudante = vgw.idAjudante; //coletador ajudante
        this.idcaminhao = vgw.idCaminhao; // caminhao ou julieta
        this.idjulieta = vgw.idJulieta; // julieta, (se tudo for 0, então o tanque é do caminhao-coletor)
        this.idtanque = 0; // id do tanque de destino (->tanques)
        this.idprodutor = 0; // id do produtor (->produtores)
        this.observacao = "";


    }

    /* Função que define objeto ContentValue para inserir/alterar/atualizar */
    /**
     * Metodo que retorna o objeto ContetValues para ser utilizado nas transacoes no banco de dados
     * @param acao alterar / adicionar / enviada / transferida_julieta
     * @return os valores correspondentes a acao
     */
    public ContentValues getValues(String acao){
        // The action name selects which columns are written. An unknown name returns empty values,
        // and a null name throws because it is switched on.
        ContentValues cv = new ContentValues();

            switch (acao)
            {
                // Only the id is written here.
                case "alterar":
                        cv.put("id", this.id);
                        break;

                // Neither id nor ids is included, so the row's own id is not set from this object.
                case "adicionar":
                        cv.put("regua", this.regua);
                        cv.put("volume", this.volume);
                        cv.put("v1", this.v1);
                        cv.put("v2", this.v2);
                        cv.put("v3", this.v3);
                        cv.put("vj1", this.vj1);
                        cv.put("vj2", this.vj2);
                        cv.put("vj3", this.vj3);
                        cv.put("temperatura", this.temperatura);
                        cv.put("frasco", this.frasco);
                        cv.put("datahorac", this.datahorac);
                        cv.put("datahorae", this.datahorae);
                        cv.put("longx", this.longx);
                        cv.put("latiy", this.latiy);
                        cv.put("espelho", this.espelho);
                        cv.put("status", this.status);

                        cv.put("idviagem", this.idviagem);
                        cv.put("idvs", this.idvs);
                        cv.put("idcoletador", this.idcoletador);
                        cv.put("idajudante", this.idajudante);

                        cv.put("idcaminhao", this.idcaminhao);
                        cv.put("idjulieta", this.idjulieta);

                        cv.put("idtanque", this.idtanque);
                        cv.put("idprodutor", this.idprodutor);
                        cv.put("observacao", this.observacao);
                        cv.put("status", this.status);

                        break;
                // Marks the record as sent, whatever this.status holds, and stores the web ids and
                // delivery time.
                case "enviada":
                        cv.put("idvs", this.idvs);
                        cv.put("ids", this.ids);
                        cv.put("datahorae", this.datahorae);

                        cv.put("status", tipoStatus.ENVIADA);
                        break;
                // Moves only the compartment volumes and the julieta link; status and every other
                // column stay as they are.
                case "transferida_julieta":
                            cv.put("v1", this.v1);
                            cv.put("v2", this.v2);
                            cv.put("v3", this.v3);
                            cv.put("vj1", this.vj1);
                            cv.put("vj2", this.vj2);
                            cv.put("vj3", this.vj3);
                            cv.put("idjulieta", this.idjulieta);
                            break;

            }


        return cv;

    }

    /**
     * Cria as linhas para o espelho de impressao e retorna como String
     * @param context Contexto de onde está a chamada
     * @return A String com o espelho para impressao
     */
    String getEspelho(Context context){

                            // Builds the 32-column receipt text. Fixed lines such as the dashes
                            // and the title are padded to exactly 32 characters.
                            LeiteDbHelper db = new LeiteDbHelper(context);

                            Produtor p = db.getProdutor(this.idprodutor);
                            Produtor ProdutorMatriz = new Produtor();

                            // A producer only prints a head-office block when matriz is positive.
                            // Otherwise ProdutorMatriz stays empty, with id 0.
                            if (p.matriz > 0)
                            {
                                ProdutorMatriz = db.getProdutor(p.matriz);
                            }


                            Coletador cl = db.getColetador(this.idcoletador);
                            Caminhao cam = db.getCaminhao(this.idcaminhao);
                            cam.tanques = db.getAllTanquesCaminhao(this.idcaminhao); // retorna os tanques do caminhão
                            // Looked up even when idjulieta is 0, but its plate is printed only
                            // inside the julieta block.
                            Caminhao jul = db.getCaminhao(this.idjulieta);

                            String ln ="";
                            ln += "--------------------------------\n";

                            ln += Aux.CABECALHO_L1;
                            ln += Aux.CABECALHO_L2;
                            ln += Aux.CABECALHO_L3;
                            ln += Aux.CABECALHO_L4;


                            ln += "--------------------------------\n";
                            ln += "\n";
                            ln += "COMPROVANTE DE COLETA DE LEITE  \n";

                            // busca viagem
                            Viagem vgw = db.getViagem(this.idviagem);

                            // busca nome da linha
                            Linha lnh = db.getLinha(vgw.idLinha);

                            // verifica se existe produtor na linha
                            Produtor nprdln = db.getProdutorLinha(this.idprodutor,vgw.idLinha);
                            // An id of 0 means the producer is not registered on this trip's line,
                            // so the receipt is marked as a contingency collection.
                            if (nprdln.id == 0)
                            {
                                ln += "\n";
                                // Padded to 32 characters like the other fixed lines.
                                ln += "(C) COLETA DE CONTINGENCIA      \n";
                            }

                            // Date and hour both come from the collection time, not from the
                            // moment of printing.
                            String bfdt = Aux.formataData(this.datahorac);
                            String bfhr = Aux.formataHora(this.datahorac);



                            ln += Aux.formataED("Data da coleta:", bfdt) + "\n";
                            ln += Aux.formataED("Hora da coleta:", bfhr) + "\n";
                            ln += "Nome do produtor:\n";
                            ln += Aux.formataE(p.nome) +"\n";

                            ln += Aux.formataED("Centro produtor: ", String.valueOf(p.cod)) +"\n";
                            ln += Aux.formataED("CPF/CNPJ:: ", p.cpf) + " \n";

                            if (ProdutorMatriz.id > 0)
                            {
                                ln += Aux.formataE("Matriz:"+ProdutorMatriz.id+":"+ProdutorMatriz.nome) +"\n";
                                ln += Aux.formataED("CPF/CNPJ:: ", ProdutorMatriz.cpf) + " \n";
                            }

                            ln += "................................\n";

                            // Uses the device's default locale, so for example 3.86 becomes "3.9",
                            // or "3,9" under a Portuguese locale. Regua 12.3 becomes "12.30" the
                            // same way.
                            String sTmp = String.format("%1$.1f", this.temperatura);
                            String sRegua = String.format("%1$.2f", this.regua);
                            String sVolume = Aux.formataVolume(this.volume);

                            ln += Aux.formataED("N. do frasco da amostra:", String.valueOf(this.frasco))+" \n";
                            ln += Aux.formataED("Temperatura (°C):", sTmp)+" \n";
                            ln += Aux.formataED("Régua (cm):", sRegua)+" \n";
                            ln += Aux.formataED("Volume coletado (L):", sVolume)+" \n";
                            ln += "................................\n\n";

                            ln += "Linha:"+lnh.cod+":"+lnh.nome+"\n";
                            ln += "Nome do motorista:\n";
                            ln += Aux.formataD(cl.nome) +"\n";
                            ln += Aux.formataED("Placa do caminhão:", cam.placa) + "\n";
                            ln += Aux.formataE("Compartimento do caminhão:") + "\n";


                            String vol1 = Aux.formataVolume(this.v1);
                            String vol2 = Aux.formataVolume(this.v2);
                            String vol3 = Aux.formataVolume(this.v3);
                                // All three truck compartments are always printed, including zero
                                // volumes.
                                ln += Aux.formataED("Boca 1:", vol1) + "\n";
                                ln += Aux.formataED("Boca 2:", vol2) + "\n";
                                ln += Aux.formataED("Boca 3:", vol3) + "\n";

                            // se houver julieta
                            if (this.idjulieta > 0){
                                ln += Aux.formataED("Placa da julieta:", jul.placa) + "\n";
                                ln += Aux.formataE("Compartimento da julieta:") + "\n";
                                vol1 = Aux.formataVolume(this.vj1);
                                vol2 = Aux.formataVolume(this.vj2);
                                vol3 = Aux.formataVolume(this.vj3);
                                    ln += Aux.formataED("Boca 1:", vol1) + "\n";
                                    ln += Aux.formataED("Boca 2:", vol2) + "\n";
                                    ln += Aux.formataED("Boca 3:", vol3) + "\n";
                            }

                            ln += "\n";
                            ln += " \n";
                            ln += " \n";

                             ln += "     -------------------------\n";
                             ln += "      assinatura do motorista \n";
                            ln += " \n";
                            ln += " \n ";
                            // Time of printing, which can differ from the collection time shown
                            // above.
                            String dt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());


                            // Example: collector 5, trip 12, collection 40, producer 7 print as
                            // "5-12-40-7".
                            ln += Aux.formataED("Identificador:",idcoletador+"-"+idviagem+"-"+this.id+"-"+this.idprodutor)+"\n";
                            ln += dt+"\n";
                            // Fixed footer text, "LorviLio v.1.13(13)".
                            ln += Aux.formataD("LorviLio v." + "1.13" + "("+13+")")+"\n";
                            ln += "--------------------------------\n";
                            ln += "\n \n \n";

        return ln;
    }

    /**
     * Método que retorna um objeto json em coleta
     * @param context Contexto da chamada
     * @return O objeto json com os dados da coleta
     */
    public JSONObject getJson(Context context){

                // Some values are sent as strings (idm, regua, volume, temperatura, status,
                // viagem, usuariocoletador) and others as numbers. The receiving side sees these
                // types as they are.
                JSONObject o = new JSONObject();

                try {
                    o.put("idm", String.valueOf(this.id));
                    o.put("regua", String.valueOf(this.regua));
                    o.put("volume", String.valueOf(this.volume));
                    o.put("temperatura", String.valueOf(this.temperatura));
                    o.put("frasco", this.frasco);
                    o.put("datahorac", this.datahorac);
                    o.put("long", this.longx);
                    o.put("lat", this.latiy);
                    o.put("espelho", this.espelho);
                    o.put("status", String.valueOf(status));
                    // Sends the web trip id (idvs), not the local trip id.
                    o.put("viagem", String.valueOf(this.idvs)); // ids
                     o.put("usuariocoletador", String.valueOf(this.idcoletador)); // idcoletador - usuario no servidor
                    o.put("observacao", this.observacao);
                    o.put("caminhao", this.idcaminhao);
                    o.put("julieta", this.idjulieta);

                    LeiteDbHelper db = new LeiteDbHelper(context);

                    // Inclui dados dos tanques (v1..3) ->tanquesc
                    Caminhao cam = db.getCaminhao(this.idcaminhao);
                    cam.tanques = db.getAllTanquesCaminhao(this.idcaminhao); // retorna os tanques do caminhão

                    JSONArray jt = new JSONArray();
                    JSONObject jtank = new JSONObject();

                        // One entry per tank of the truck. The volume is chosen by the compartment
                        // number: 1..3 map to v1..v3, and any other number sends 0.
                        for (Tanque t:cam.tanques)
                        {
                            jtank = new JSONObject();

                            jtank.put("id", t.id);
                            jtank.put("boca", t.numero);

                            switch (t.numero)
                            {
                                case 1:
                                        jtank.put("volume", this.v1);
                                        break;
                                case 2:
                                        jtank.put("volume", this.v2);
                                        break;
                                case 3:
                                        jtank.put("volume", this.v3);
                                        break;
                                default:
                                        jtank.put("volume", 0);
                                        break;
                            }

                            jt.put(jtank);
                        }

                    o.put("tanquesc", jt); // tanques do caminhão


                    // Se houver julieta, então inclui dados dos tanques (vj1..3) ->tanquesj
                    if (this.idjulieta > 0){
                        Caminhao jul = db.getCaminhao(this.idjulieta);
                        jul.tanques = db.getAllTanquesCaminhao(this.idjulieta); // retorna os tanques da julieta

                        JSONArray jtj = new JSONArray();
                        JSONObject jtankj = new JSONObject();


                        // Same mapping as for the truck, using vj1..vj3.
                        for (Tanque t:jul.tanques)
                        {
                            jtankj = new JSONObject();

                            jtankj.put("id", t.id);
                            jtankj.put("boca", t.numero);

                            switch (t.numero)
                            {
                                case 1:
                                    jtankj.put("volume", this.vj1);
                                    break;
                                case 2:
                                    jtankj.put("volume", this.vj2);
                                    break;
                                case 3:
                                    jtankj.put("volume", this.vj3);
                                    break;
                                default:
                                    jtankj.put("volume", 0);
                                    break;
                            }

                            jtj.put(jtankj);
                        }

                        o.put("tanquesj", jtj); // tanques da julieta
                    }else{
                        o.put("tanquesj", ""); // tanques vazios
                    }


                    o.put("produtor", this.idprodutor);
                    // Always sent as "0", whatever datahorae holds locally. The helper id is also
                    // always "0", regardless of idajudante.
                    o.put("datahorae", "0"); // ainda não foi entregue
                    o.put("usuarioajudante", "0");



                } catch (JSONException e) {
                    // On a JSON error the object is returned with whatever keys were already put.
                    e.printStackTrace();

                }

        return o;
    }

    /**
     * Metodo que retorna as informacoes da coleta em um padrão formatado para ser salva em um arquivo GPX
     * @param context Contexto da chamada
     * @return Um String com os dados formatados
     */
    public String get_gpx(Context context){

        LeiteDbHelper db = new LeiteDbHelper(context);

        Produtor p = db.getProdutor(this.idprodutor);
        Produtor ProdutorMatriz = new Produtor();

        if (p.matriz > 0)
        {
            ProdutorMatriz = db.getProdutor(p.matriz);
        }

        // o nome do produtor é escapado para não quebrar o XML do GPX
        String s = "<wpt lat=\""+this.latiy+"\" lon=\""+this.longx+"\"><desc>"+p.cod+":"+TextUtils.htmlEncode(String.valueOf(p.nome))+":\n v="+String.valueOf(this.volume)+"L</desc></wpt>\n";

        // One GPX waypoint. Example: lat -23.5, lon -46.6, cod 101, name "A & B", volume 350.0
        // give `<wpt lat="-23.5" lon="-46.6"><desc>101:A &amp; B:` followed by a line break and `
        // v=350.0L</desc></wpt>`. A null name prints as "null".
        return s;
    }

}

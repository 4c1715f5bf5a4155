/*
 * Shows one stored trip, read through LeiteDbHelper by the "vId" intent extra, opens its lists and
 * receipt, and sends it. mostrar reads the trip again on each call, so it runs on create and again
 * after a send. enviar checks the trip's status and starts one EnviarTask. The task posts the trip
 * first, then each pending record carrying the server id returned for the trip, and marks each
 * record sent in the database as it goes. mEnviarTask is set while a send runs and is cleared on
 * the main thread in onPostExecute, which keeps a second send from starting.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trip of the history ("vId"): its data, its collections, justifications and receipt, and
 * sending a closed trip to the company server.
 */
public class DetalheViagemActivity extends AppCompatActivity {

    /**
     * Local id of the trip on screen; 0 when the intent has no "vId" extra, the default given to
     * getIntExtra.
     */
    int vId;
    private EnviarTask mEnviarTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_viagem);
        vId = getIntent().getIntExtra("vId", 0);
        mostrar();
    }

    /**
     * Reads the trip, its line and its truck plates afresh on each call and writes them as one
     * block of lines. The julieta plate shows "-" when idJulieta is 0 or less, so no truck lookup
     * is made for it.
     */
    public void mostrar() {
        LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());
        Viagem v = db.getViagem(vId);
        Linha linha = db.getLinha(v.idLinha);
        // The last line shows collected, justified and expected collections, in that order.
        String texto = getString(R.string.detalhe_ids, v.id, v.ids) + "\n"
                + getString(R.string.detalhe_periodo, Aux.formataDataHora(v.inicio), Aux.formataDataHora(v.fim)) + "\n"
                + getString(R.string.detalhe_linha, linha.cod, linha.nome) + "\n"
                + getString(R.string.detalhe_placas, db.getCaminhao(v.idCaminhao).placa,
                        v.idJulieta > 0 ? db.getCaminhao(v.idJulieta).placa : "-") + "\n"
                + getString(R.string.detalhe_km, Aux.formataKm(v.kmInicio), Aux.formataKm(v.kmFim),
                        Aux.formataKm(v.kmestimado)) + "\n"
                + getString(R.string.detalhe_contadores, v.nColetados, v.nJustificativas, v.nColetasPrevistas);
        ((TextView) findViewById(R.id.textViewDetalhe)).setText(texto);
        ((TextView) findViewById(R.id.textViewSituacao)).setText(v.getSituacaoTxt());
    }

    public void listar_coletas(View view) {
        startActivity(new Intent(this, ListarColetasActivity.class).putExtra("idv", vId));
    }

    public void listar_justificativas(View view) {
        startActivity(new Intent(this, ListarJustificativasActivity.class).putExtra("idv", vId));
    }

    public void imprimir(View view) {
        // ImprimirActivity takes the id under "idV", with a capital V, unlike the "idv" key the
        // two list screens read.
        startActivity(new Intent(this, ImprimirActivity.class).putExtra("idV", vId));
    }

    /**
     * Only a closed trip, or one partly sent, is sent.
     */
    public void enviar(View view) {
        Viagem v = new LeiteDbHelper(getApplicationContext()).getViagem(vId);
        // Statuses are checked one by one so an open or already sent trip gets its own message.
        if (v.status == v.tipoStatus.ABERTA) {
            Toast.makeText(this, R.string.msg_envio_viagem_aberta, Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.status == v.tipoStatus.ENVIADA) {
            Toast.makeText(this, R.string.msg_envio_ja_enviada, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other status returns quietly, with no message.
        if (v.status != v.tipoStatus.ENCERRADA && v.status != v.tipoStatus.ENVIO_PARCIAL) {
            return;
        }
        // A send already running is not started again; the field is cleared only in onPostExecute.
        if (mEnviarTask != null) {
            return;
        }
        // The progress view stays visible until onPostExecute hides it.
        findViewById(R.id.progresso_envio).setVisibility(View.VISIBLE);
        mEnviarTask = new EnviarTask(getApplicationContext(), v);
        mEnviarTask.execute((Void) null);
    }

    /**
     * Sends the trip, then what of it is still unsent: collections, justifications with their
     * photos, finished rests, and the GPX of the collections. The first refusal or failure stops
     * the send and leaves the trip ENVIO_PARCIAL; a later send goes on under the same server trip.
     */
    public class EnviarTask extends AsyncTask<Void, Void, Boolean> {

        private final Context contexto;
        private final Viagem viagem;

        EnviarTask(Context contexto, Viagem viagem) {
            this.contexto = contexto;
            this.viagem = viagem;
        }

        /**
         * Posts and returns the reply, or throws IOException when the server refuses.
         */
        private JSONObject enviar(String url, Uri.Builder campos) throws IOException, JSONException {
            // A reply without the "erro" key makes getBoolean throw JSONException, which
            // doInBackground handles the same way as a refusal.
            JSONObject resposta = Aux.post(url, campos);
            if (resposta.getBoolean("erro")) {
                throw new IOException(url + ": " + resposta.optString("mensagem"));
            }
            return resposta;
        }

        private JSONObject enviar_json(String url, JSONObject json) throws IOException, JSONException {
            // The whole record travels as a single form field named "json" holding the serialized
            // object.
            return enviar(url, new Uri.Builder().appendQueryParameter("json", json.toString()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LeiteDbHelper db = new LeiteDbHelper(contexto);
            // The same moment in two formats: agora, with dashes, is stamped on every record sent
            // in this run, and viagem.envio, with slashes, is set on the trip before it is posted.
            String agora = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            try {
                viagem.envio = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                // The trip is posted first, even on a resend. The id in the reply becomes
                // viagem.ids, which every record below carries as idvs.
                viagem.ids = enviar_json(Aux.URL_ENVIAR_VIAGEM, viagem.getJson()).getInt("id");

                for (Coleta coleta : db.getAllColetas(viagem.id)) {
                    // Records already marked sent are skipped, so a resend after a partial failure
                    // posts only what is left.
                    if (coleta.status == coleta.tipoStatus.ENVIADA) {
                        continue;
                    }
                    coleta.idvs = viagem.ids;
                    coleta.ids = enviar_json(Aux.URL_ENVIAR_COLETA, coleta.getJson(contexto)).getInt("id");
                    coleta.datahorae = agora;
                    // Each record is marked sent right after its own post. A failure later in the
                    // loop therefore does not make earlier records go again.
                    db.coleta_enviada(coleta);
                }

                for (Justificativa justificativa : db.getAllJustificativas(viagem.id)) {
                    if (justificativa.status == justificativa.tipoStatus.ENVIADA) {
                        continue;
                    }
                    justificativa.idvs = viagem.ids;
                    justificativa.ids = enviar_json(Aux.URL_ENVIAR_JUSTIFICATIVA, justificativa.getJson()).getInt("id");
                    justificativa.datahorae = agora;
                    // Photos go before the justification is marked sent. If one photo fails, the
                    // justification stays unsent and is posted again, with all its photos, on the
                    // next send.
                    enviar_fotos(justificativa);
                    db.justificativa_enviada(justificativa);
                }

                for (Descanso descanso : db.getAllDescansos(viagem.id)) {
                    // Rests whose status is not CONCLUIDO are skipped.
                    if (descanso.status != Descanso.TipoStatus.CONCLUIDO) {
                        continue;
                    }
                    descanso.idvs = viagem.ids;
                    descanso.ids = enviar_json(Aux.URL_ENVIAR_DESCANSO, descanso.getJson()).getInt("id");
                    descanso.datahorae = agora;
                    db.descanso_enviado(descanso);
                }

                // The track is built from every collection of the trip, sent or not, so each send
                // posts the whole GPX again under the trip's server id.
                String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<gpx version=\"1.1\" creator=\"LorviLio\">\n";
                for (Coleta coleta : db.getAllColetas(viagem.id)) {
                    gpx += coleta.get_gpx(contexto);
                }
                gpx += "</gpx>\n";
                enviar(Aux.URL_ENVIAR_GPX, new Uri.Builder()
                        .appendQueryParameter("viagem", String.valueOf(viagem.ids))
                        .appendQueryParameter("gpx", gpx));

                // Reached only when every post above succeeded.
                db.viagem_enviada(viagem);
                return true;
            } catch (IOException | JSONException e) {
                Log.e("LorviLio", "Envio parcial da viagem " + viagem.id + ": " + e.getMessage());
                db.viagem_envio_parcial(viagem);
                return false;
            }
        }

        /**
         * The photos NovaJustificativaActivity saved under Pictures/fj/<justification id>/.
         */
        private void enviar_fotos(Justificativa justificativa) throws IOException, JSONException {
            // The folder is found by the local justification id, but the photos are posted under
            // the server id justificativa.ids.
            File pasta = new File(contexto.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    + Aux.DIR_FOTOS_J + justificativa.id + "/");
            File[] fotos = pasta.listFiles();
            // listFiles returns null when the folder does not exist, which here means the
            // justification has no photos.
            if (fotos == null) {
                return;
            }
            for (File foto : fotos) {
                // Each file is read whole into an array sized by its length cast to int, then sent
                // Base64 encoded as a form field.
                byte[] bytes = new byte[(int) foto.length()];
                FileInputStream in = new FileInputStream(foto);
                in.read(bytes);
                in.close();
                enviar(Aux.URL_ENVIAR_FOTO, new Uri.Builder()
                        .appendQueryParameter("idjustificativa", String.valueOf(justificativa.ids))
                        .appendQueryParameter("nome", foto.getName())
                        .appendQueryParameter("foto", Base64.encodeToString(bytes, Base64.DEFAULT)));
            }
        }

        @Override
        protected void onPostExecute(Boolean sucesso) {
            // Cleared first, so the send button works again whatever the result was.
            mEnviarTask = null;
            findViewById(R.id.progresso_envio).setVisibility(View.GONE);
            Toast.makeText(DetalheViagemActivity.this,
                    sucesso ? R.string.msg_envio_ok : R.string.msg_envio_parcial, Toast.LENGTH_LONG).show();
            // Redraws the text so the new situation of the trip shows.
            mostrar();
        }
    }
}

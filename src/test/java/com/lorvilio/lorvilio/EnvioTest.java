/*
 * Tests DetalheViagemActivity sending a closed trip to the local server that ServidorStub starts.
 * The @Before method stores two collections, a justification with a reason and a five-byte photo
 * file, and a finished rest, then closes the trip. enviar presses the send button and waits for
 * the toast that ends the send, while servidor.estado returns what the server holds as JSON, one
 * array per kind of record. The tests cover a full send; a send where only justifications fail and
 * a second press completes it without duplicates; a send with the server stopped; and an open trip
 * that is not sent.
 */
package com.lorvilio.lorvilio;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 and J11: a trip's detail and sending it to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest extends ComViagem {

    ServidorStub servidor;

    /**
     * A closed trip with two collections, a justification with a reason and a photo, and a
     * finished rest.
     */
    @Before
    public void viagemEncerrada() throws Exception {
        // Started before the data so every test has the server running; parar stops it afterwards.
        servidor = ServidorStub.iniciar();
        // Producer codes 101 and 102 give distinct volumes (1101, 1102) and longitudes (-46.701,
        // -46.702), so the two collections differ.
        for (int p : new int[]{101, 102}) {
            Coleta c = new Coleta(viagem);
            c.idprodutor = p;
            c.volume = 1000 + p;
            c.latiy = -23.5;
            c.longx = -46.6 - p / 1000.0;
            db.addColeta(c, app);
        }
        db.add_ou_update_motivo(new Motivo(1, "Produtor ausente", false, 0));
        Justificativa j = new Justificativa();
        j.idviagem = viagem.id;
        j.idcoletador = 7;
        j.idprodutor = 201;
        j = db.addJustificativa(j, app);
        db.add_motivo_justificativa(1, j.id);
        // The photo sits in the pictures folder under fj and the justification id, named id_1.jpg,
        // where the send finds it.
        File pasta = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/fj/" + j.id);
        pasta.mkdirs();
        FileOutputStream foto = new FileOutputStream(new File(pasta, j.id + "_1.jpg"));
        // Five bytes, which the server reports back as the photo's size.
        foto.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        foto.close();
        Descanso d = new Descanso(viagem);
        d.status = Descanso.TipoStatus.CONCLUIDO;
        d.datahorai = "2026-12-17 08:00";
        d.datahoraf = "2026-12-17 08:05";
        db.gravar_descanso(d);
        viagem.fim = "2026-12-17 12:00";
        viagem.kmFim = 1100;
        // Closed status is needed, because an open trip is refused, as the last test shows.
        viagem.status = viagem.tipoStatus.ENCERRADA;
        db.encerrarViagem(viagem);
    }

    @After
    public void parar() throws Exception {
        servidor.parar();
    }

    private DetalheViagemActivity enviar() throws Exception {
        DetalheViagemActivity tela = Robolectric.buildActivity(DetalheViagemActivity.class,
                new android.content.Intent().putExtra("vId", viagem.id)).setup().get();
        // Clears earlier toasts so the wait below stops only on one from this send.
        ShadowToast.reset();
        tela.findViewById(R.id.btnEnviar).performClick();
        // Blocks until a toast appears, which marks the end of the send.
        Dados.esperar(() -> ShadowToast.getLatestToast() != null);
        return tela;
    }

    private int quantos(JSONObject estado, String tipo) throws Exception {
        return estado.getJSONArray(tipo).length();
    }

    @Test
    public void enviaViagemColetasJustificativaFotoDescansoEGpx() throws Exception {
        DetalheViagemActivity tela = enviar();
        assertEquals("ENVIADA", Dados.texto(tela, R.id.textViewSituacao));

        JSONObject estado = new JSONObject(servidor.estado());
        // The server's id for the trip; every other record must point to it.
        int ids = estado.getJSONArray("viagens").getJSONObject(0).getInt("id");
        assertEquals(1, quantos(estado, "viagens"));
        assertEquals(2, quantos(estado, "coletas"));
        for (int i = 0; i < 2; i++) {
            assertEquals(String.valueOf(ids), estado.getJSONArray("coletas").getJSONObject(i).getString("viagem"));
            // Each collection reaches the server with status 2.
            assertEquals("2", estado.getJSONArray("coletas").getJSONObject(i).getString("status"));
        }
        assertEquals(String.valueOf(ids), estado.getJSONArray("justificativas").getJSONObject(0).getString("viagem"));
        assertEquals(ids, estado.getJSONArray("descansos").getJSONObject(0).getInt("idviagem"));
        assertEquals(5, estado.getJSONArray("fotos").getJSONObject(0).getInt("bytes"));
        String gpx = new String(Files.readAllBytes(new File(
                estado.getJSONArray("gpx").getJSONObject(0).getString("arquivo")).toPath()), "UTF-8");
        // Splitting on the waypoint tag gives one piece more than there are tags, so 3 means two
        // waypoints, one per collection.
        assertEquals(3, gpx.split("<wpt ").length);

        Viagem enviada = db.getViagem(viagem.id);
        assertEquals(enviada.tipoStatus.ENVIADA, enviada.status);
        assertTrue(enviada.getEspelho(app).contains("COMPROVANTE DE ENVIO DE VIAGEM"));
        assertTrue(enviada.getEspelho(app).contains("Id Servidor:" + ids));
        for (Coleta c : db.getAllColetas(viagem.id)) {
            assertEquals(c.tipoStatus.ENVIADA, c.status);
        }
        assertEquals(Descanso.TipoStatus.ENVIADO, db.getAllDescansos(viagem.id).get(0).status);

        // A second press on a sent trip is refused before anything is sent.
        tela.findViewById(R.id.btnEnviar).performClick();
        assertEquals(app.getString(R.string.msg_envio_ja_enviada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void falhaDeixaEnvioParcialEReenvioCompletaSemDuplicar() throws Exception {
        String url = Aux.URL_ENVIAR_JUSTIFICATIVA;
        // Only the justification URL is changed, so that step fails while the other records go
        // through.
        Aux.URL_ENVIAR_JUSTIFICATIVA = url.replace(".php", "_fora.php");
        assertEquals("ENVIO PARCIAL", Dados.texto(enviar(), R.id.textViewSituacao));
        // ids 0 means the justification got no server id.
        assertEquals(0, db.getAllJustificativas(viagem.id).get(0).ids);

        Aux.URL_ENVIAR_JUSTIFICATIVA = url;
        // The resend reaches ENVIADA, and the counts below show the trip and collections already
        // sent were not stored twice.
        assertEquals("ENVIADA", Dados.texto(enviar(), R.id.textViewSituacao));
        JSONObject estado = new JSONObject(servidor.estado());
        assertEquals(1, quantos(estado, "viagens"));
        assertEquals(2, quantos(estado, "coletas"));
        assertEquals(1, quantos(estado, "justificativas"));
    }

    @Test
    public void semServidorNadaEMarcadoEnviado() throws Exception {
        // With the server stopped every request fails.
        servidor.parar();
        assertEquals("ENVIO PARCIAL", Dados.texto(enviar(), R.id.textViewSituacao));
        for (Coleta c : db.getAllColetas(viagem.id)) {
            assertEquals(0, c.ids);
        }
        // The rest stays CONCLUIDO instead of becoming ENVIADO.
        assertEquals(Descanso.TipoStatus.CONCLUIDO, db.getAllDescansos(viagem.id).get(0).status);
    }

    @Test
    public void detalheAbreColetasJustificativasEComprovanteENaoEnviaViagemAberta() throws Exception {
        // A second trip, still open.
        Viagem aberta = Dados.viagem(app, false);
        DetalheViagemActivity tela = Robolectric.buildActivity(DetalheViagemActivity.class,
                new android.content.Intent().putExtra("vId", aberta.id)).setup().get();
        assertEquals("ABERTA", Dados.texto(tela, R.id.textViewSituacao));
        tela.findViewById(R.id.btnEnviar).performClick();
        assertEquals(app.getString(R.string.msg_envio_viagem_aberta), ShadowToast.getTextOfLatestToast());

        tela.findViewById(R.id.btnColetas).performClick();
        assertEquals(ListarColetasActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        tela.findViewById(R.id.btnJustificativas).performClick();
        // The justifications screen gets the trip id under idv, the receipt under idV; the keys
        // differ only in case.
        assertEquals(aberta.id, shadowOf(tela).getNextStartedActivity().getIntExtra("idv", 0));
        tela.findViewById(R.id.btnComprovante).performClick();
        assertEquals(aberta.id, shadowOf(tela).getNextStartedActivity().getIntExtra("idV", 0));
    }
}

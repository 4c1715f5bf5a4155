/*
 * Checks NovaJustificativaActivity and PolaroidActivity. tela builds the justification screen,
 * fresh or recreated from the estado bundle, types a producer code and clicks reason rows by
 * position; salvar presses save and confirms the dialog. One test shows a reason and a camera
 * photo stored with the justification, which then opens its receipt. Another shows a recreation
 * after the statics are cleared still saving once the coordinates are readable, and a third shows
 * a reason ticked and unticked being refused. The last shows PolaroidActivity asking the camera
 * through the FileProvider, keeping the photo path across recreation, and cancelling without a
 * photo.
 */
package com.lorvilio.lorvilio;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6: a justification with reasons and a photo, and the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class JustificativaTest extends ComViagem {

    @Before
    public void motivos() {
        // Two reasons for the list; the first test checks that row 0 is Produtor ausente.
        db.add_ou_update_motivo(new Motivo(1, "Produtor ausente", false, 0));
        db.add_ou_update_motivo(new Motivo(2, "Leite ácido", false, 0));
    }

    Bundle estado; // saved state the screen is recreated from

    NovaJustificativaActivity tela(String produtor, int... linhas) {
        // Null builds a fresh screen; a bundle, even an empty one, sends setup through the restore
        // path.
        NovaJustificativaActivity a = estado == null ? Robolectric.setupActivity(NovaJustificativaActivity.class)
                : Robolectric.buildActivity(NovaJustificativaActivity.class).setup(estado).get();
        // Idles so the reason list is filled before its rows are clicked.
        Telas.idle();
        ((EditText) a.findViewById(R.id.edtCodProdutor)).setText(produtor);
        ListView lv = a.findViewById(R.id.listViewMotivos);
        // Each click toggles a row, so naming a row twice leaves it unticked.
        for (int m : linhas) lv.performItemClick(lv.getChildAt(m), m, 0);
        return a;
    }

    void salvar(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_nova_justificativa);
        Telas.idle();
        // Saving goes through a confirmation dialog, and the justification is written only after
        // its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Telas.idle();
    }

    @Test
    public void motivoEFotoGravamAJustificativaEAbremOComprovante() throws Exception {
        NovaJustificativaActivity a = tela("101", 0);
        assertEquals("Antônio Pereira", Dados.texto(a, R.id.edtNomeProdutor));
        a.findViewById(R.id.fab).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(PolaroidActivity.class.getName(), camera.getComponent().getClassName());
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "captura.jpg");
        Files.write(foto.toPath(), "jpeg".getBytes());
        // Returns the photo path under CAMINHO_FOTO, the extra PolaroidActivity sets.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("CAMINHO_FOTO", foto.getPath()));
        salvar(a);

        Justificativa j = db.getAllJustificativas(viagem.id).get(0);
        assertEquals(101, j.idprodutor);
        assertEquals(j.tipoStatus.JUSTIFICADA, j.status);
        List<Motivo> motivos = db.getMotivos(j.id);
        assertEquals(1, motivos.size());
        assertEquals("Produtor ausente", motivos.get(0).descricao);
        // The photo must end up under fj/<id>/ as <id>_1.jpg; reading its content back proves the
        // file is the captured one.
        File salva = new File(foto.getParent(), "fj/" + j.id + "/" + j.id + "_1.jpg");
        assertEquals("jpeg", new String(Files.readAllBytes(salva.toPath())));
        Intent imprimir = shadowOf(a).getNextStartedActivity();
        assertEquals(ImprimirActivity.class.getName(), imprimir.getComponent().getClassName());
        assertEquals(j.id, imprimir.getIntExtra("jId", 0));
    }

    @Test
    public void aposOProcessoMorrerGravaECoordenadaIlegivelRecusa() {
        NovaJustificativaActivity.mJustificativa = null; // the statics are gone, the saved state is not
        NovaJustificativaActivity.listaMotivos = null;
        NovaJustificativaActivity.listaFotos = null;
        // An empty bundle is enough to take the recreation path.
        estado = new Bundle();
        NovaJustificativaActivity a = tela("101", 0);
        ((EditText) a.findViewById(R.id.edtLatitude)).setText("");
        salvar(a);
        assertEquals(app.getString(R.string.msg_coordenadas_invalidas), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllJustificativas(viagem.id).isEmpty());
        ((EditText) a.findViewById(R.id.edtLatitude)).setText("-23.5");
        salvar(a);
        assertEquals(-23.5, db.getAllJustificativas(viagem.id).get(0).latiy, 0);
    }

    @Test
    public void motivoMarcadoEDesmarcadoNaoBasta() {
        // Row 1 clicked twice is ticked, then unticked, so no reason remains.
        salvar(tela("101", 1, 1));
        assertEquals("Informe o motivo.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllJustificativas(viagem.id).isEmpty());
        // No receipt is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void polaroidPedeACameraPeloFileProviderDevolveAFotoMesmoRecriadaESemFotoCancela() throws Exception {
        PolaroidActivity vazia = Robolectric.setupActivity(PolaroidActivity.class);
        // Confirming with no photo taken cancels and closes.
        Telas.clicar(vazia, R.string.btn_confirmar);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vazia).getResultCode());
        assertTrue(vazia.isFinishing());

        ActivityController<PolaroidActivity> c = Robolectric.buildActivity(PolaroidActivity.class).setup();
        Telas.clicar(c.get(), R.string.btn_tirar_foto);
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output URI uses the app's FileProvider authority, so the camera app writes into the
        // app's own file.
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()
                .startsWith("content://com.lorvilio.lorvilio.fileprovider/"));
        Bundle estado = new Bundle();
        c.saveInstanceState(estado).pause().stop().destroy(); // the camera app runs
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fj/foto.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A real JPEG at the path the screen gave the camera, as the result check below shows.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PolaroidActivity p = Robolectric.buildActivity(PolaroidActivity.class).setup(estado).get();
        // Delivers the camera result to the recreated screen, whose photo path can come only from
        // the saved bundle.
        p.onActivityResult(109, Activity.RESULT_OK, null);
        Telas.clicar(p, R.string.btn_confirmar);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(foto.getPath(), shadowOf(p).getResultIntent().getStringExtra("CAMINHO_FOTO"));
    }
}

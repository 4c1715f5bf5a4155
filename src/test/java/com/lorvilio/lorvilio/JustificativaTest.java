package com.lorvilio.lorvilio;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6: a justification with reasons and a photo, and the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class JustificativaTest extends ComViagem {

    @Before
    public void motivos() {
        db.add_ou_update_motivo(new Motivo(1, "Produtor ausente", false, 0));
        db.add_ou_update_motivo(new Motivo(2, "Leite ácido", false, 0));
    }

    NovaJustificativaActivity tela(String produtor, int... linhas) {
        NovaJustificativaActivity a = Robolectric.setupActivity(NovaJustificativaActivity.class);
        Telas.idle();
        ((EditText) a.findViewById(R.id.edtCodProdutor)).setText(produtor);
        ListView lv = a.findViewById(R.id.listViewMotivos);
        for (int m : linhas) lv.performItemClick(lv.getChildAt(m), m, 0);
        return a;
    }

    void salvar(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_nova_justificativa);
        Telas.idle();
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
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("CAMINHO_FOTO", foto.getPath()));
        salvar(a);

        Justificativa j = db.getAllJustificativas(viagem.id).get(0);
        assertEquals(101, j.idprodutor);
        assertEquals(j.tipoStatus.JUSTIFICADA, j.status);
        List<Motivo> motivos = db.getMotivos(j.id);
        assertEquals(1, motivos.size());
        assertEquals("Produtor ausente", motivos.get(0).descricao);
        File salva = new File(foto.getParent(), "fj/" + j.id + "/" + j.id + "_1.jpg");
        assertEquals("jpeg", new String(Files.readAllBytes(salva.toPath())));
        Intent imprimir = shadowOf(a).getNextStartedActivity();
        assertEquals(ImprimirActivity.class.getName(), imprimir.getComponent().getClassName());
        assertEquals(j.id, imprimir.getIntExtra("jId", 0));
    }

    @Test
    public void motivoMarcadoEDesmarcadoNaoBasta() {
        salvar(tela("101", 1, 1));
        assertEquals("Informe o motivo.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllJustificativas(viagem.id).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void polaroidPedeACameraPeloFileProviderESemFotoCancela() {
        PolaroidActivity p = Robolectric.setupActivity(PolaroidActivity.class);
        Telas.clicar(p, R.string.btn_tirar_foto);
        Intent camera = shadowOf(p).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()
                .startsWith("content://com.lorvilio.lorvilio.fileprovider/"));
        Telas.clicar(p, R.string.btn_confirmar);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }
}

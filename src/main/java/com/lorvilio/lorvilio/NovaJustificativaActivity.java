/*
 * Runs the form that records a Justificativa for a producer on the current MainActivity trip and
 * driver. The user fills in the producer code, date, time, coordinates, notes, reasons and photos.
 * The producer can be typed (a TextWatcher looks up the name), picked in
 * SelecionarProdutorActivity, or scanned as a QR code. Each photo returned by PolaroidActivity is
 * added to listaFotos, copied to a working file by carrega_foto/copia_foto and shown as a row with
 * a delete button. Saving runs getCampos, inserts the record, links the checked Motivo ids and
 * moves the photos into a per-record folder. It then refreshes the trip statistics and hands off
 * to ImprimirActivity.
 */
package com.lorvilio.lorvilio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept static so the justification, checked reasons and pending photos survive the activity being
 * recreated. onCreate rebuilds them when there is no saved state or the process was restarted.
 */
public class NovaJustificativaActivity extends AppCompatActivity {
    /**
     * Filled field by field by getCampos just before saving; after addJustificativa it is replaced
     * by the returned object, whose id keys the reason links and the photo folder.
     */
    public static Justificativa mJustificativa;
    /**
     * Holds only the reasons the user toggled on through atualiza_cb, not the full list shown by
     * the adapter; salvar and getCampos read the checked flag from these entries.
     */
    public static List<Motivo> listaMotivos;
    /**
     * Each Foto here points at a working copy made by copia_foto once its row is first drawn; id 0
     * marks a photo that has not been copied yet.
     */
    public static List<Foto> listaFotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_justificativa);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Opens the camera screen; the captured file path comes back in onActivityResult under
        // REQUEST_IMAGE_CAPTURE.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(NovaJustificativaActivity.this,  PolaroidActivity.class);

                startActivityForResult(i, Aux.REQUEST_IMAGE_CAPTURE);

            }
        });

        // On recreation the static lists are reused as they are. The saved LISTA_FOTOS string is
        // only logged, so the photo rows are rebuilt from listaFotos. After a process restart the
        // statics are empty and a fresh justification starts.
        if (savedInstanceState != null && mJustificativa != null) {
            Log.d("LorviLio", "Recuperado:" + savedInstanceState.getString("LISTA_FOTOS"));
            carrega_lista_fotos();
            carregar_motivos();
        } else {
            // Fresh start: the record is tied to the current trip and driver held statically by
            // MainActivity, so those must already be set before this screen opens.
            mJustificativa = new Justificativa();
            mJustificativa.idviagem = MainActivity.mViagem.id;
            mJustificativa.idcoletador = MainActivity.mMotorista.id;

            listaFotos = new ArrayList<>();
            listaMotivos = new ArrayList<>();
            carregar_motivos();
        }

        //carregar data, hora

        EditText edtDataJustificativa = (EditText) findViewById(R.id.edtDataJustificativa);
        EditText edtHoraJustificativa = (EditText) findViewById(R.id.edtHoraJustificativa);

        // Date and time are prefilled with the current moment in the same patterns getCampos later
        // parses, dd/MM/yyyy and HH:mm; a user edit must keep those shapes or saving is refused.
        edtDataJustificativa.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        edtHoraJustificativa.setText(new SimpleDateFormat("HH:mm").format(new Date()));

        // Copies the last coordinates MyLocationListener holds into the latitude/longitude fields
        // so getCampos can parse them even if the user never touches them.
        buscar_gps(null);

        //prencher nome produtor
        EditText edtNomeProdutor = (EditText)findViewById(R.id.edtNomeProdutor);

        // Tapping the name field does not edit it; it opens the producer picker, whose result is
        // handled under ID_ACTIVITY_SELECIONA_PRODUTOR.
        edtNomeProdutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NovaJustificativaActivity.this, SelecionarProdutorActivity.class);

                startActivityForResult(i, Aux.ID_ACTIVITY_SELECIONA_PRODUTOR);

            }
        });


        EditText edtcodprod = (EditText)findViewById(R.id.edtCodProdutor);
        edtcodprod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs on every change, including when onActivityResult writes the code. An empty or
            // non-numeric code clears the name. A number is looked up in the local database: an id
            // above 0 shows the stored name; otherwise the name field shows the not-registered
            // text. A name set by the picker or QR scan is therefore overwritten with the database
            // value for that code.
            @Override
            public void afterTextChanged(Editable editable) {
                EditText edtcodprod = (EditText)findViewById(R.id.edtCodProdutor);
                String codprod = edtcodprod.getText().toString();

                Integer codprodInt = 0;

                try {
                    codprodInt = Integer.parseInt(codprod);
                } catch (Exception e) {
                    Log.d("LorviLio", "Cod invalido");
                    EditText edtNomeProdutor = (EditText)findViewById(R.id.edtNomeProdutor);
                    edtNomeProdutor.setText("");
                    return;
                }

                LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());
                Produtor produtor = mLeiteDbHelper.getProdutor(codprodInt);

                EditText edtNomeProdutor = (EditText)findViewById(R.id.edtNomeProdutor);

                if (produtor.id > 0) {
                    edtNomeProdutor.setText(produtor.nome);
                } else {
                    edtNomeProdutor.setText("Produtor Não Cadastrado");
                }



            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nova_justificativa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_nova_justificativa) {
            confirmar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving only happens after the user confirms the dialog; choosing no just dismisses it and
     * leaves the form unchanged.
     */
    public void confirmar() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)

                .setTitle(getString(R.string.salvar_justificativa_titulo))
                .setMessage(getString(R.string.salvar_justificativa_msg_confirmar))
                .setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        salvar();
                    }

                })
                .setNegativeButton(getString(R.string.botao_nao), null)
                .show();

    }




    /**
     * Order matters: the record must be inserted first so mJustificativa.id exists for the reason
     * links and the photo folder. If getCampos or the insert fails, nothing else is written and
     * the screen stays open. The print intent is built after the photos are moved so getEspelho
     * runs on the saved state.
     */
    public void salvar() {

        if (!getCampos()) {
            return;
        }

        LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());

        try {
            mJustificativa = mLeiteDbHelper.addJustificativa(mJustificativa, getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Erro ao gravar Justificativa!", Toast.LENGTH_LONG).show();
            Log.d("LorviLio", "erro ao gravar:" + e.getMessage().toString());
            return;
        }


        // Writes one link row per entry with checked set; an id toggled on twice sits in the list
        // twice and is linked twice.
        for (int i = 0; i < listaMotivos.size(); i++)

        {
            Motivo mMotivo = listaMotivos.get(i);
            if (mMotivo.checked) {
                mLeiteDbHelper.add_motivo_justificativa(mMotivo.id, mJustificativa.id);
            }
        }

        //salvar fotos
        salvar_fotos(mJustificativa.id);

        Toast.makeText(getApplicationContext(), "Justificativa realizada com sucesso!", Toast.LENGTH_LONG).show();
        Log.d("LorviLio", "gravado:" + mJustificativa.id);

        //Imprimir espelho da justificativa
        Intent iImprimir = new Intent(getApplicationContext(), ImprimirActivity.class);

        iImprimir.putExtra("jId", mJustificativa.id);
        iImprimir.putExtra("espelho", mJustificativa.espelho);
        iImprimir.putExtra("imprimir", mJustificativa.getEspelho(getApplicationContext()));

        //atualizar estatistica viagem
        MainActivity.mViagem = mLeiteDbHelper.atualizar_statistica_viagem(MainActivity.mViagem);
        //fim atualizacao

        finish();
        startActivity(iImprimir);

    }


    /**
     * Moves every pending photo into the folder of the just-saved record; after this the working
     * copies are deleted and listaFotos still points at the removed paths.
     */
    public void salvar_fotos(int idJustificativa) {

        for (int i = 0; i < listaFotos.size(); i++) {
            Foto mFoto = listaFotos.get(i);
            salvar_f(mFoto, idJustificativa);
        }

    }


    /**
     * Picks the first free name in root, counting up from 1. For example, with idv 7 and files
     * 7_1.jpg and 7_2.jpg already present, the loop stops at 7_3.jpg. The source is deleted only
     * after the copy call returns.
     */
    public void salvar_f(Foto pFoto, int idv) {


        String root = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + Aux.DIR_FOTOS_J + idv + "/";

        File directory = new File (root);
        directory.mkdirs();


        String caminho = root + idv + "_1.jpg";

        File f = new File(caminho);

        int cont = 1;

        while (f.exists()) {
            cont++;
            caminho = root + idv + "_" + cont + ".jpg";
            f = new File(caminho);
        }

        Aux.copia_foto(pFoto.caminho, caminho);
        apaga_foto(pFoto.caminho);

    }

    /**
     * Returns the result of File.delete, so false covers both a missing file and a failed delete;
     * callers ignore the result.
     */
    public boolean apaga_foto(String caminho) {
        File f = new File(caminho);
        if (f.delete()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, returning
     * false so salvar writes nothing. Fields checked before the failure are already written into
     * mJustificativa. idprodutor is reset to 0 first so an earlier value cannot survive a failed
     * read.
     */
    public boolean getCampos() {
        EditText edtcodprod = (EditText)findViewById(R.id.edtCodProdutor);
        EditText edtObs = (EditText)findViewById(R.id.edtObservacoes);
        EditText edtDataJ = (EditText)findViewById(R.id.edtDataJustificativa);
        EditText edtHoraJ = (EditText)findViewById(R.id.edtHoraJustificativa);
        EditText edtLatitude = (EditText)findViewById(R.id.edtLatitude);
        EditText edtLongitude = (EditText)findViewById(R.id.edtLongitude);

        mJustificativa.idprodutor = 0;


        try {

            // An empty code is rejected here; a non-numeric one makes Integer.valueOf throw and is
            // caught below.
            if( edtcodprod.getText().toString().length() > 0 ) {
                mJustificativa.idprodutor = Integer.valueOf(edtcodprod.getText().toString());
            } else {
                Log.w("LorviLio", "idprodutor = 0: ");
                Toast.makeText(getApplicationContext(), " ID PRODUTOR = 0", Toast.LENGTH_LONG).show();
                return false;
            }

        } catch (Exception e) {
            Log.w("LorviLio", "nao foi possivel ler idprodutor: " + e.getMessage().toString());
            Toast.makeText(getApplicationContext(), "Erro ao ler ID PRODUTOR", Toast.LENGTH_LONG).show();

            return false;
        }


        String sdata = edtDataJ.getText().toString();
        String shora = edtHoraJ.getText().toString();

        //datahora no formato ANO-MES-DIA HORA:MIN
        String formatin = "dd/MM/yyyy HH:mm";
        // The two fields are joined with a space and parsed as one value, then reformatted year
        // first. Day/month/year with hour:minute becomes year-month-day hour:minute, the form
        // stored in datahoraj. SimpleDateFormat is lenient by default, so an out-of-range day
        // rolls into the next month instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat(formatin);

        try {
            Date dataJustificativa = sdf.parse(sdata + " " + shora);
            String formatout = "yyyy-MM-dd HH:mm";
            sdf = new SimpleDateFormat(formatout);
            String sdata_formatada = sdf.format(dataJustificativa);

            mJustificativa.datahoraj = sdata_formatada;

        } catch (ParseException e) {
            e.printStackTrace();
            Log.w("LorviLio", "nao foi possivel ler data justificativa: " + e.getMessage().toString());
            Toast.makeText(getApplicationContext(), getString(R.string.msg_data_hora_invalida), Toast.LENGTH_LONG).show();
            return false;
        };

        // An empty or non-numeric coordinate throws NumberFormatException and blocks saving;
        // buscar_gps normally fills both fields.
        Double dLatitude, dLongitude;
        try {
            dLatitude = Double.parseDouble(edtLatitude.getText().toString());
            dLongitude = Double.parseDouble(edtLongitude.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_coordenadas_invalidas), Toast.LENGTH_LONG).show();
            return false;
        }

        mJustificativa.latiy = dLatitude;
        mJustificativa.longx = dLongitude;

        mJustificativa.observacao = edtObs.getText().toString();



        Boolean existeMotivo = false;


        // At least one reason must be checked; an entry whose flag is false does not count, so a
        // list with only unchecked entries still fails.
        for (Motivo mMotivo : listaMotivos) {
            if (mMotivo.checked) {
                existeMotivo = true;
            }
        }

        if (!existeMotivo) {
            Toast.makeText(getApplicationContext(), "Informe o motivo.", Toast.LENGTH_LONG).show();
            return false;
        }


        return true;
    }



    /**
     * Takes a View so it can serve as a click handler; the parameter is not read, which is why
     * onCreate can pass null.
     */
    public void buscar_gps(View v) {
        EditText edtLatitude = (EditText)findViewById(R.id.edtLatitude);
        EditText edtLongitude = (EditText)findViewById(R.id.edtLongitude);

        edtLatitude.setText(String.valueOf(MyLocationListener.latitude));
        edtLongitude.setText(String.valueOf(MyLocationListener.longitude));
    }

    /**
     * The adapter gets its own list from the database; only clicks feed listaMotivos, through
     * atualiza_cb.
     */
    public void carregar_motivos() {

        LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());

        List<Motivo> lstMotivos = mLeiteDbHelper.getAllMotivos();
        AdapterMotivo adapterMotivo = new AdapterMotivo(lstMotivos, getApplicationContext());

        final ListView listviewMotivos = (ListView)findViewById(R.id.listViewMotivos);
                listviewMotivos.setAdapter(adapterMotivo);
                listviewMotivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click flips the row's checkbox and reads the reason id from the
                        // checkbox's text, so that text must be an integer or Integer.valueOf
                        // throws.
                        CheckBox cb = (CheckBox) view.findViewById(R.id.cbMotivo);

                        cb.setChecked(!cb.isChecked());
                        int idcb = Integer.valueOf(cb.getText().toString());

                        String descr_motivo = ((TextView) view.findViewById(R.id.txtDescMotivo)).getText().toString();

                        Log.d("LorviLio", "idcb:" + idcb);
                        // A new Motivo carrying the box's new state is built for each click;
                        // atualiza_cb adds it or removes entries by id depending on that state.
                        Motivo mMotivo = new Motivo(idcb, descr_motivo, cb.isChecked(), cb.getId());

                        atualiza_cb(mMotivo);
                    }
                });

        Aux.setListViewHeightBasedOnChildren(listviewMotivos);

    }



    /**
     * Checking appends without looking for an existing entry. Unchecking removes every entry with
     * the same id. The i-- keeps the index on the element that slid into the removed slot. For
     * example, ids [3,3,5] with 3 unchecked: index 0 is removed twice and [5] remains.
     */
    public void atualiza_cb(Motivo pMotivos) {

        if (pMotivos.checked) {
            listaMotivos.add(pMotivos);
        } else {
            for(int i = 0; i < listaMotivos.size(); i++)
            {
                if (listaMotivos.get(i).id == pMotivos.id) {
                    listaMotivos.remove(i--);
                }
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the photo list as JSON; onCreate only logs this value and rebuilds the rows from
        // the static listaFotos.
        savedInstanceState.putString("LISTA_FOTOS",get_json_lista_fotos());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each photo's JSON is put in front of the text built so far, so the array comes out in
     * reverse list order. For example, photos A then B give {"lista":[B,A]}. An empty or null list
     * gives {"lista":[]}.
     */
    public String get_json_lista_fotos() {
        String jsonlista = "";

        if (listaFotos != null) {
            for (Foto foto : listaFotos) {
                jsonlista = foto.get_json() + (jsonlista.equals("")?"":",") + jsonlista;
                Log.d("LorviLio", foto.get_json());
            }

        }

        String json_envio = "{" + "\"lista\":" + "[" + jsonlista + "]" + "}";

        return json_envio;

    }


    /**
     * Deletes only the file; the delete button's listener removes the entry from listaFotos
     * itself.
     */
    public void remove_foto (Foto pFoto) {
        apaga_foto(pFoto.caminho);
    }


    /**
     * All rows are dropped and redrawn from listaFotos, so after any add or delete the views match
     * the list and row positions match list indexes.
     */
    public void carrega_lista_fotos() {
        limpafotos();
        if (listaFotos != null) {
            for (int i = 0; i < listaFotos.size(); i++) {
                carrega_foto(i);
            }
        }
    }

    public void limpafotos() {
        //limpar layout
        LinearLayout ll_fotos = (LinearLayout)findViewById(R.id.ll_fotos);
        if(ll_fotos.getChildCount() > 0)
            ll_fotos.removeAllViews();

    }


    public void carrega_foto(int idf) {
        Foto mFoto = listaFotos.get(idf);

        //linearlayout dinamico
        LinearLayout dynamicContent = new LinearLayout(getApplicationContext());
        dynamicContent.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins(5,5,5,5); //left, top, right, bottom

        //imagem dimaica
        ImageView dynamicimage = new ImageView(getApplicationContext());
        if (mFoto.id == 0) {
            mFoto.id = ImageView.generateViewId();
            dynamicimage.setId(mFoto.id);

            while (copia_foto(mFoto.caminho, mFoto.id, idf) == 0) {
                Log.d("LorviLio", mFoto.id + ".jpg já existe, gerando novo id");
                mFoto.id = ImageView.generateViewId();
                dynamicimage.setId(mFoto.id);
            }

            mFoto.caminho = listaFotos.get(idf).caminho;

        } else {
            dynamicimage.setId(mFoto.id);
        }


        LinearLayout.LayoutParams layoutparamsimg = new LinearLayout.LayoutParams(300, 300);
        dynamicimage.setLayoutParams(layoutparamsimg);

        //ADD ESQUIERDA DIREITA
        dynamicContent.addView(dynamicimage);

        //botao excluir
        Button btn = new Button(this);
        btn.setText("Excluir Foto");

        // The delete button's id is generated once and kept on the Foto, so redrawn rows keep the
        // id the click handler matches against.
        if (mFoto.idbtn == 0) {
            mFoto.idbtn = Button.generateViewId();
        }

        btn.setId(mFoto.idbtn);

        // Finds the photo whose idbtn equals the clicked button's id, removes it and deletes its
        // file. The break matters: continuing the for-each after remove would make the iterator
        // throw. The rows are then redrawn.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Foto foto : listaFotos) {
                    if (foto.idbtn == v.getId()) {
                        listaFotos.remove(foto);
                        Log.d("LorviLio", "Excluir foto idf:" + foto.id);
                        remove_foto(foto);
                        break;
                    }
                }
                Log.d("LorviLio", "Excluir foto idbtn:" + v.getId());
                carrega_lista_fotos();

            }
        });

        dynamicContent.addView(btn);

        LinearLayout ll_fotos = (LinearLayout)findViewById(R.id.ll_fotos);
        ll_fotos.addView(dynamicContent, layoutparams);


        //carrega foto imagem

        setPic(dynamicimage, mFoto.caminho);

        Log.w("LorviLio", "carrega f -> set foto:" + idf + ":" + mFoto.caminho);

        listaFotos.set(idf, mFoto);

    }

    /**
     * The copy is named by the current week of the year and the photo id. For example, week 12 and
     * id 5 give 12-5.jpg under the DIR_FOTOS_J folder. An existing file returns 0 so carrega_foto
     * tries another id. On success the entry at idx is replaced with a Foto for the copy, and
     * idFoto is returned.
     */
    public int copia_foto(String caminho_origem, int idFoto, int idx) {

        String root = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + Aux.DIR_FOTOS_J;

        String caminho_f = root + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + "-" + idFoto + ".jpg";
        File f = new File(caminho_f);

        if (f.exists()) {
            return 0;
        }

        Aux.copia_foto(caminho_origem, caminho_f);

        Foto mFoto = new Foto(idFoto, caminho_f);

        listaFotos.set(idx, mFoto);
        Log.w("LorviLio", "copia foto->set foto:" + idx + ":" + mFoto.caminho);

        return idFoto;
    }


    /**
     * The view is usually not laid out yet when rows are built, so a width or height up to 200 is
     * raised to 200. The first decode reads only the bounds. The smaller of the two ratios becomes
     * inSampleSize. For example, a 1024x768 photo against 200x200 gives min(5,3)=3. A photo under
     * 200 pixels gives 0, which decodes at full size.
     */
    private void setPic(ImageView mImageView, String camFoto) {
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

        targetW = (targetW <= 200)?200:targetW;
        targetH = (targetH <= 200)?200:targetH;


        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(camFoto, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(camFoto, bmOptions);
        mImageView.setImageBitmap(bitmap);
    }

    public void act_ler_qrcode(View view) {
        if (zebra_instalado()) {

            // Asks the ZXing scanner app for a QR code; its text comes back under
            // REQUEST_QRCODE_PRODUTOR.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN")
                    .putExtra("SCAN_MODE", "QR_CODE_MODE"), Aux.REQUEST_QRCODE_PRODUTOR);

        } else
            Toast.makeText(getApplicationContext(), "Zebra Crossing não disponível", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports whether the ZXing package is installed; a NameNotFoundException means it is not.
     */
    private boolean zebra_instalado() {
        PackageManager pm = getApplicationContext().getPackageManager();
        try
        {
            pm.getPackageInfo("com.google.zxing.client.android", PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker returns the id as a string. Writing it into the code field fires the
        // TextWatcher, which replaces the name with the database value.
        if (requestCode == Aux.ID_ACTIVITY_SELECIONA_PRODUTOR && resultCode == RESULT_OK) {
            String nomeProdutor = data.getStringExtra("pNome");
            Integer idProdutor = Integer.parseInt(data.getStringExtra("pId"));

            EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
            edtNomeProdutor.setText(nomeProdutor);

            EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
            edtCodProdutor.setText(String.valueOf(idProdutor));

            mJustificativa.idprodutor = idProdutor;

        }
        if(requestCode == Aux.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            String camFoto = data.getStringExtra("CAMINHO_FOTO");
            int larguraFoto = data.getIntExtra("LARGURA_FOTO", Aux.lagura_foto_max);
            int alturaFoto = data.getIntExtra("ALTURA_FOTO", 768);

            Log.d("LorviLio", "Just. recebeu foto: " + camFoto);

            // Id 0 marks the photo as not yet copied, so the redraw that follows makes its working
            // copy through carrega_foto.
            listaFotos.add(new Foto(0, camFoto));

            carrega_lista_fotos();
        }

        if (requestCode == Aux.REQUEST_QRCODE_PRODUTOR && resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");

            Log.d("Coleta", contents);

            JSONObject json = null;
            JSONObject jsonprodutor = null;

            String codigo_produtor = "sem produtor";
            int idProdutor = 0;

            // The QR code is expected to hold {"produtor":{"id":..,"nome":..}}. If parsing fails,
            // the form is left as it is.
            try {
                json = new JSONObject(contents);
                jsonprodutor = json.getJSONObject("produtor");
                idProdutor = jsonprodutor.getInt("id");
                codigo_produtor = jsonprodutor.getString("nome");
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "QR code inválido.", Toast.LENGTH_SHORT).show();
                return;
            }

            LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());

            // A producer who already has a record on this trip is refused here and the form is
            // left untouched; this check runs only for scanned codes, not for typed or picked
            // ones.
            if (mLeiteDbHelper.ja_justificou(idProdutor, MainActivity.mViagem.id)) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_justificativa_ja_realizada), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), "Justificativa ja realizada nesta viagem");
                return;
            }

            EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
            // Setting the code fires the TextWatcher, so the name written on the next lines is the
            // final text shown, overriding the lookup result.
            edtCodProdutor.setText(String.valueOf(idProdutor));

            EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
            edtNomeProdutor.setText(codigo_produtor);
        }


    }

}

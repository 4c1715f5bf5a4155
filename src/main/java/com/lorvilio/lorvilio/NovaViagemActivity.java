/*
 * Sets up the form for a new trip: it shows the session driver's name and the current date and
 * time, and asks the user to turn on GPS if it is off. Truck and julieta are read by scanning QR
 * codes with the ZXing scanner app. Each scan's JSON is saved to the database with its tanks and
 * placed in MainActivity.mCaminhao or MainActivity.mJulieta. The line comes from
 * SelecionarLinhaActivity. salvar checks the form, builds the trip from MainActivity's static
 * fields and the chosen line, and stores it. It then publishes the trip in MainActivity.mViagem
 * and returns its id to the caller.
 */
package com.lorvilio.lorvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for starting a trip. It collects the truck, an optional julieta and a line, then saves
 * the trip and returns its id to the caller.
 */
public class NovaViagemActivity extends AppCompatActivity {

    /**
     * Starts as the same object as MainActivity.mViagem and is updated by scan and line results.
     * salvar replaces it with a new Viagem, so only the values salvar copies into that new object
     * are saved.
     */
    Viagem mViagem;
    /**
     * Loaded from the session user in onCreate and used here only for the name and the log; salvar
     * takes the driver id from MainActivity.mMotorista instead.
     */
    Coletador mMotorista;
    /**
     * Filled only by a line-picker result; its id stays at the Linha default until then, and
     * salvar rejects an id of 0.
     */
    Linha mLinha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_viagem);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A reference assignment, so until salvar replaces mViagem, the id changes made in
        // onActivityResult also appear in MainActivity.mViagem.
        mViagem = MainActivity.mViagem;
        mLinha  = new Linha();

        LeiteDbHelper dbhelper = new LeiteDbHelper(getApplicationContext());
        // The session's idusuario selects the driver record; the name shown and logged comes from
        // that record.
        Coletador c = dbhelper.getColetador(dbhelper.get_sessao().idusuario);
        mMotorista = c;

        String login = c.nome;

        Log.w("LorviLio", "Abrindo viagem: motorista -> " + mMotorista.id + ":" + login);

        EditText edtMotoristaNome = (EditText) findViewById(R.id.edtLoginMotorista);
        edtMotoristaNome.setText(login);

        EditText edtDataInicio = (EditText) findViewById(R.id.edtDataInicio);
        EditText edtHoraInicio = (EditText) findViewById(R.id.edtHoraInicio);
        // These two patterns, joined with a space, are exactly what salvar parses, so the
        // prefilled values always pass unless the user edits them.
        edtDataInicio.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        edtHoraInicio.setText(new SimpleDateFormat("HH:mm").format(new Date()));

        // The check here only prompts and does not block the screen; salvar repeats it and refuses
        // to save while GPS is off.
        LocationManager manager_gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        boolean statusOfGPS = manager_gps.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (statusOfGPS == true) {
            Log.w("LorviLio", "GPS ativo");
        } else {
            dialogo_ativar_gps();
            Log.w("LorviLio", "GPS desligado");
        }

        // The julieta section starts hidden, matching the switch's unchecked state; salvar
        // requires a julieta only when the switch is on.
        LinearLayout esconder = (LinearLayout) findViewById(R.id.escolha_julieta);
        esconder.setVisibility(View.GONE);

        //toggle ler QRcode de julieta
        Switch irjulieta = (Switch) findViewById(R.id.swjulieta);
        // Toggling only changes visibility; a julieta already scanned stays in
        // MainActivity.mJulieta when the switch is turned off.
        irjulieta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                LinearLayout esconder = (LinearLayout) findViewById(R.id.escolha_julieta);
                if(isChecked){
                    //qr de julieta
                    esconder.setVisibility(View.VISIBLE);
                }
                else{
                    //não tem julieta
                    esconder.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must pick one button.
     * "Sim" opens the system location settings and "Não" just closes. The method returns at once
     * without waiting for the choice.
     */
    private void dialogo_ativar_gps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("É necessário ler GPS. Abrir configuração do GPS?")
                .setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The picked line arrives in onActivityResult under Aux.ID_ACTIVITY_SELECIONA_LINHA.
     */
    public void buscar_linha(View view) {
        Intent i = new Intent(this, SelecionarLinhaActivity.class);
        startActivityForResult(i, Aux.ID_ACTIVITY_SELECIONA_LINHA);
    }
    //ler QRcode do caminhão
    public void act_ler_qrcode(View view) {
        // Scanning is done by the external ZXing app through its SCAN action; without that package
        // only a toast is shown and nothing changes.
        if(zebra_instalado()){
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, Aux.REQUEST_QRCODE_CAMINHAO);
        }
        else{
            Toast.makeText(NovaViagemActivity.this, "Zebra Crossing não disponível",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same scanner call as for the truck; only the request code differs, which routes the result
     * to the julieta branch of onActivityResult.
     */
    public void act_ler_qrcode_julieta(View view) {

        if (zebra_instalado())
        {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, Aux.REQUEST_QRCODE_JULIETA);
        }
        else
        {
            Toast.makeText(NovaViagemActivity.this, "Zebra Crossing não disponível",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true exactly when the package manager knows the ZXing package; NameNotFoundException
     * is the not-installed case.
     */
    private boolean zebra_instalado() {
        Context mContext = getApplicationContext();
        PackageManager pm = mContext.getPackageManager();
        try
        {
            pm.getPackageInfo("com.google.zxing.client.android", PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Each request code is handled by its own independent if, and results other than RESULT_OK are
     * ignored. A cancelled scan or pick therefore leaves earlier values in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Aux.REQUEST_QRCODE_CAMINHAO) {
            // handle scan result
            if (resultCode == RESULT_OK){
                // SCAN_RESULT carries the decoded QR text; the format extra is read and discarded.
                String conteudoRecebido = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");

                Log.d("LorviLio", conteudoRecebido);

                // If the content isn't valid JSON or lacks a field, these defaults are what reach
                // the screen, and the truck is cleared so no earlier scan is saved with the trip.
                int id_caminhao = 0;
                String placa_caminhao = "qr_error";

                JSONObject reader = null;
                try {
                    // Expected shape: object "c" with int "id" and string "p" (the plate), plus an
                    // optional array "l" of tanks with "id", "n" and "cap". An example is
                    // {"c":{"id":7,"p":"ABC1234"},"l":[{"id":3,"n":1,"cap":5000}]}.
                    reader = new JSONObject(conteudoRecebido);

                    JSONObject c = reader.getJSONObject("c");
                    id_caminhao = c.getInt("id");
                    placa_caminhao = c.getString("p");

                    Caminhao n_caminhao = new Caminhao(id_caminhao, placa_caminhao);

                    LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());

                    // The truck is written before its tanks, and each tank stores this truck's id
                    // as idCaminhao.
                    db.add_ou_update_caminhao(n_caminhao);

                    Log.d("LorviLio", "+cam:" + n_caminhao.id + ":" + n_caminhao.placa);

                    //lista de tanques
                    if (!reader.isNull("l"))
                    {
                        JSONArray l = reader.getJSONArray("l");

                        for (int i = 0; i < l.length(); i++) {
                            JSONObject p = l.getJSONObject(i);

                            Tanque tanque = new Tanque();
                            tanque.id = p.getInt("id");
                            tanque.numero = p.getInt("n");
                            tanque.capacidade = p.getDouble("cap");
                            tanque.idCaminhao = n_caminhao.id;

                            // A tank missing a field throws here. By then the truck row and
                            // earlier tanks are already saved, and id_caminhao and placa_caminhao
                            // already hold the scanned values shown below.
                            db.add_ou_update_tanque(tanque);
                        }
                    }
                    if (requestCode == Aux.REQUEST_QRCODE_CAMINHAO) {
                        MainActivity.mCaminhao = n_caminhao;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MainActivity.mCaminhao = new Caminhao();
                }

                // Puts the plate (or "qr_error") on screen and the id (or 0) into mViagem; salvar
                // rejects an empty plate field or a truck id of 0.
                if (requestCode == Aux.REQUEST_QRCODE_CAMINHAO) {
                //mostrar resultado
                EditText idviagem = (EditText) findViewById(R.id.edtPlacaCaminhao);
                idviagem.setText(placa_caminhao);
                Log.d("LorviLio", "Caminhao=" + id_caminhao);
                //processar

                mViagem.idCaminhao = id_caminhao;
                }
                else {
                    //julieta
                    EditText idviagem = (EditText) findViewById(R.id.edtPlacaJulieta);
                    idviagem.setText(placa_caminhao);
                    Log.d("LorviLio", "Julieta=" + id_caminhao);
                    //processar
                    mViagem.idJulieta = id_caminhao;
                }
            } // resultCode == RESULT_OK
        }// if(requestCode == Aux.REQUEST_QRCODE_CAMINHAO)

        // Mirrors the truck branch, but the result goes to MainActivity.mJulieta and to the
        // julieta field and id.
        if (requestCode == Aux.REQUEST_QRCODE_JULIETA) {
            //julieta
            // handle scan result
            if (resultCode == RESULT_OK) {
                String conteudoRecebido = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");

                Log.d("LorviLio", conteudoRecebido);

                int id_caminhao = 0;
                String placa_caminhao = "qr_error";

                JSONObject reader = null;
                try {
                    reader = new JSONObject(conteudoRecebido);

                    JSONObject c = reader.getJSONObject("c");
                    id_caminhao = c.getInt("id");
                    placa_caminhao = c.getString("p");

                    Caminhao n_caminhao = new Caminhao(id_caminhao, placa_caminhao);

                    LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());

                    db.add_ou_update_caminhao(n_caminhao);

                    Log.d("LorviLio", "+julieta:" + n_caminhao.id + ":" + n_caminhao.placa);

                    //lista de tanques
                    if (!reader.isNull("l")) {
                        JSONArray l = reader.getJSONArray("l");

                        for (int i = 0; i < l.length(); i++) {
                            JSONObject p = l.getJSONObject(i);

                            Tanque tanque = new Tanque();
                            tanque.id = p.getInt("id");
                            tanque.numero = p.getInt("n");
                            tanque.capacidade = p.getDouble("cap");
                            tanque.idCaminhao = n_caminhao.id;

                            db.add_ou_update_tanque(tanque);
                        }
                    }
                    // Reached only when the whole code, tanks included, parsed without error.
                    MainActivity.mJulieta= n_caminhao;
                    } catch(JSONException e){
                        e.printStackTrace();
                        MainActivity.mJulieta = new Caminhao();
                    }
                    //julieta
                    EditText idviagem = (EditText) findViewById(R.id.edtPlacaJulieta);
                    idviagem.setText(placa_caminhao);
                    Log.d("LorviLio", "Julieta=" + id_caminhao);
                    //processar
                    mViagem.idJulieta = id_caminhao;
            }
        }
        // The picker returns "nome" and "id" as string extras; the id is parsed into an int.
        if (requestCode == Aux.ID_ACTIVITY_SELECIONA_LINHA) {
            // handle result
            if (resultCode == RESULT_OK) {

                mLinha.nome = intent.getStringExtra("nome");
                mLinha.id   = Integer.parseInt(intent.getStringExtra("id"));
                // The id is also written to the screen field edtCodLinha, which salvar checks for
                // emptiness along with this id.
                mViagem.idLinha = mLinha.id;
                EditText viagem = (EditText) findViewById(R.id.edtNomeLinha);
                viagem.setText(mLinha.nome);
                EditText codlinha = (EditText) findViewById(R.id.edtCodLinha);
                codlinha.setText(String.valueOf(mLinha.id));

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds action_confirmar, the only item this screen handles itself.
        getMenuInflater().inflate(R.menu.menu_iniciar_viagem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The confirm item is the only route to salvar; other items, such as Up, go to the default
        // handling.
        if (id == R.id.action_confirmar) {
            salvar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: GPS, truck, julieta (only if the switch is on), line, starting km, then
     * date and time. The first failure shows a message and returns with the screen still open.
     * Only a full pass writes the trip and finishes with RESULT_OK.
     */
    public void salvar() {
        try {
            // funcao de salvar informacoe da nova viagem
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gps_enabled == true) {
                Log.w("LorviLio", "GPS ativo");
            } else {
                dialogo_ativar_gps();
                Log.w("LorviLio", "GPS desligado");
                // The user must press confirm again after turning GPS on; nothing is kept pending.
                return;
            }

            // A fresh Viagem is built, so the ids come from MainActivity's static fields and
            // mLinha rather than from the ids the scans wrote into the old mViagem.
            mViagem = new Viagem();
            mViagem.idCaminhao = MainActivity.mCaminhao.id;
            mViagem.idJulieta = MainActivity.mJulieta.id;
            mViagem.idColetador = MainActivity.mMotorista.id;
            mViagem.idLinha = mLinha.id;

            String camValido = ((EditText) findViewById(R.id.edtPlacaCaminhao)).getText().toString();

            // Both the visible plate and a nonzero id are needed; an empty field means nothing has
            // been scanned yet.
            if (camValido.equals("") || mViagem.idCaminhao == 0) {
                Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_informe_caminhao), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), getString(R.string.msg_informe_caminhao));
                return;
            }
            Switch s = (Switch) findViewById(R.id.swjulieta);
            // With the switch off, no julieta check is made, yet idJulieta is still copied from
            // MainActivity.mJulieta above.
            if (s.isChecked()) {
                String julValido = ((EditText) findViewById(R.id.edtPlacaJulieta)).getText().toString();
                if (julValido.equals("") || mViagem.idJulieta == 0) {
                    Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_informe_julieta), Toast.LENGTH_SHORT).show();
                    Log.d(getString(R.string.tag_log_d), getString(R.string.msg_informe_julieta));
                    return;
                }
            }
            String linhaValida = ((EditText) findViewById(R.id.edtCodLinha)).getText().toString();
            if (linhaValida.equals("") || mViagem.idLinha == 0) {
                Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_informe_linha), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), getString(R.string.msg_informe_linha));
                return;
            }

            // An empty starting km is rejected before parsing; a value such as "12345.6" parses to
            // 12345.6.
            String kmini = ((EditText) findViewById(R.id.edtKmInicio)).getText().toString();
            if (kmini.equals("")) {
                Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_digite_kminicio), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), "digite kmI " );
                return;
            } else {
                try {
                    // A value that isn't numeric is logged and rejects the form.
                    mViagem.kmInicio = Double.parseDouble(kmini);
                } catch (Exception e) {
                    Log.e("LorviLio", "Erro ao ler km inicial:" + e.getMessage().toString());
                    Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_digite_kminicio), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            EditText edtDataInicio = (EditText) findViewById(R.id.edtDataInicio);
            EditText edtHoraInicio = (EditText) findViewById(R.id.edtHoraInicio);

            String date = edtDataInicio.getText().toString();
            String time = edtHoraInicio.getText().toString();

            String dt = date + " " + time;

            // This converts the screen's "dd/MM/yyyy HH:mm" into "yyyy-MM-dd HH:mm" for storage.
            // Text edited into another shape throws ParseException, which is caught below: a
            // message is shown and nothing is saved.
            SimpleDateFormat simpledate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date iniViagem = simpledate.parse(dt);
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            dt = myFormat.format(iniViagem);
            mViagem.inicio = dt;

            LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());

            // The helper returns the trip object used for the insert, and that result replaces
            // mViagem.
            mViagem = db.atualizar_statistica_viagem(mViagem);

            // The long row id is narrowed to int for Viagem.id and the returned extra.
            long id = db.addViagem(mViagem);

            mViagem.id = (int) id;
            //main
            MainActivity.mViagem = mViagem;


            Toast.makeText(getApplicationContext(), "Viagem iniciada", Toast.LENGTH_SHORT).show();

            Intent returnIntent = new Intent();
            // The id is sent as a decimal string under "vId"; for example, row 15 becomes "15".
            returnIntent.putExtra("vId", String.valueOf(mViagem.id));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(NovaViagemActivity.this, getString(R.string.msg_data_hora_invalida), Toast.LENGTH_SHORT).show();
        }
    }
}

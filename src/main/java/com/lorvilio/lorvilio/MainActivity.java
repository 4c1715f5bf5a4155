/*
 * Runs the main screen. On create it restores the open session from LeiteDbHelper or hands over to
 * LoginActivity, and brings back a trip left open together with its GPS and rest services. Its
 * static fields hold the trip, driver, trucks and rest flag shared with other screens, and the
 * rest flag also follows broadcasts. Buttons check for an open trip before opening the screen for
 * a collection, justification, transfer, rest or closing. onActivityResult takes in the trip
 * NovaViagemActivity created, or reacts to a trip being closed, and then redraws the screen.
 */
package com.lorvilio.lorvilio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen and launcher. It holds the state every other screen reads (the open trip, the
 * driver, the scanned truck and julieta, whether a rest is due), sends a driver without an open
 * session to the login screen, and starts the trip's GPS and rest services.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A trip with id 0 means no open trip.
     */
    public static Viagem mViagem = new Viagem();
    public static Coletador mMotorista = new Coletador();
    public static Caminhao mCaminhao = new Caminhao();
    public static Caminhao mJulieta = new Caminhao();
    /**
     * Set from each rest broadcast and reset to false when a trip starts or is closed; it only
     * decides whether the rest text shows.
     */
    public static boolean apto_ao_descanso = false;

    /**
     * True only once the receiver is registered. onCreate can return early to the login screen
     * before that, and unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receptor_registrado = false;

    /**
     * Runs on the main thread, stores the flag from the broadcast and redraws at once.
     */
    BroadcastReceiver receptorDescanso = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apto_ao_descanso = intent.getBooleanExtra("apto_ao_descanso", false);
            atualiza_tela();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());
        Sessao sessao = db.get_sessao();
        // A session with id 0 means nobody is logged in.
        if (sessao.id == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        Aux.sessao = sessao;
        mMotorista = db.getColetador(sessao.idusuario);

        setContentView(R.layout.activity_main);
        registerReceiver(receptorDescanso, new IntentFilter(Aux.BROADCAST_DESCANSO));
        receptor_registrado = true;
        // Asks only for missing permissions; the answer is not handled in this class.
        pede_permissoes();

        // Uma viagem deixada aberta volta a ser a viagem atual, com seus serviços.
        Viagem aberta = db.getViagemAberta();
        // A record whose status is not ABERTA means no trip was left open.
        if (aberta.status == aberta.tipoStatus.ABERTA) {
            mViagem = aberta;
            mCaminhao = db.getCaminhao(aberta.idCaminhao);
            // A julieta id of 0 leaves an empty Caminhao in place of a database read.
            mJulieta = aberta.idJulieta > 0 ? db.getCaminhao(aberta.idJulieta) : new Caminhao();
            inicia_servicos();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume still runs after onCreate has finished toward the login screen. The layout was
        // never set then, so the views would be null.
        if (!isFinishing()) {
            atualiza_tela();
        }
    }

    @Override
    protected void onDestroy() {
        if (receptor_registrado) {
            unregisterReceiver(receptorDescanso);
        }
        super.onDestroy();
    }

    private void pede_permissoes() {
        String[] permissoes = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> faltando = new ArrayList<>();
        for (String p : permissoes) {
            // Only permissions not yet granted are collected; when none are missing, no request is
            // made.
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                faltando.add(p);
            }
        }
        if (!faltando.isEmpty()) {
            ActivityCompat.requestPermissions(this, faltando.toArray(new String[0]), Aux.REQUEST_PERMISSOES);
        }
    }

    private void inicia_servicos() {
        startService(new Intent(this, Rastreador.class));
        // The rest service starts only when Aux.HABILITAR_DESCANSO is on; the GPS tracker always
        // starts.
        if (Aux.HABILITAR_DESCANSO) {
            startService(new Intent(this, DescansoService.class));
        }
    }

    public void atualiza_tela() {
        TextView txtMotorista = (TextView) findViewById(R.id.textViewMotorista);
        TextView txtViagem = (TextView) findViewById(R.id.textViewViagem);
        TextView txtContadores = (TextView) findViewById(R.id.textViewContadores);
        TextView txtVolume = (TextView) findViewById(R.id.textViewVolumeTotal);
        TextView txtDescanso = (TextView) findViewById(R.id.textViewDescanso);

        txtMotorista.setText(getString(R.string.main_motorista, mMotorista.nome));
        txtDescanso.setVisibility(apto_ao_descanso ? View.VISIBLE : View.GONE);

        // With no trip, the trip texts are cleared and the database is not read.
        if (mViagem.id == 0) {
            txtViagem.setText(R.string.msg_sem_viagem);
            txtContadores.setText("");
            txtVolume.setText("");
            return;
        }
        LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());
        Linha linha = db.getLinha(mViagem.idLinha);
        Caminhao caminhao = db.getCaminhao(mViagem.idCaminhao);
        txtViagem.setText(getString(R.string.main_viagem, mViagem.id, linha.nome, caminhao.placa,
                Aux.formataDataHora(mViagem.inicio)));
        // Done counts collections plus justifications against expected ones, so 3 collected and 1
        // justified out of 6 shows 4 and 6.
        txtContadores.setText(getString(R.string.main_contadores,
                mViagem.nColetados + mViagem.nJustificativas, mViagem.nColetasPrevistas));
        txtVolume.setText(getString(R.string.main_volume,
                Aux.formataVolume(db.getVolumeTotal(mViagem.id))));
    }

    /**
     * Actions that need an open trip say so when there is none.
     */
    private boolean tem_viagem() {
        if (mViagem.id == 0) {
            Toast.makeText(this, R.string.msg_sem_viagem, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void iniciar_viagem(View view) {
        // Only one trip can be open at a time.
        if (mViagem.id != 0) {
            Toast.makeText(this, R.string.msg_viagem_aberta, Toast.LENGTH_SHORT).show();
            return;
        }
        // The scanned truck and julieta are cleared so the new trip screen starts without them.
        mCaminhao = new Caminhao();
        mJulieta = new Caminhao();
        startActivityForResult(new Intent(this, NovaViagemActivity.class), Aux.ID_ACTIVITY_INICIA_VIAGEM);
    }

    public void nova_coleta(View view) {
        if (tem_viagem()) {
            startActivity(new Intent(this, NovaColetaActivity.class));
        }
    }

    public void nova_justificativa(View view) {
        if (tem_viagem()) {
            startActivity(new Intent(this, NovaJustificativaActivity.class));
        }
    }

    public void transferir(View view) {
        if (!tem_viagem()) {
            return;
        }
        // A transfer needs a julieta on the trip; idJulieta 0 means there is none.
        if (mViagem.idJulieta == 0) {
            Toast.makeText(this, R.string.msg_sem_julieta, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, TrasnferirActivity.class));
    }

    public void descanso(View view) {
        if (tem_viagem()) {
            startActivity(new Intent(this, DescansoActivity.class));
        }
    }

    public void encerrar_viagem(View view) {
        if (tem_viagem()) {
            startActivityForResult(new Intent(this, EncerrarViagemActivity.class), Aux.ID_ACTIVITY_ENCERRA_VIAGEM);
        }
    }

    public void listar_coletas(View view) {
        if (tem_viagem()) {
            startActivity(new Intent(this, ListarColetasActivity.class).putExtra("idv", mViagem.id));
        }
    }

    public void listar_justificativas(View view) {
        if (tem_viagem()) {
            startActivity(new Intent(this, ListarJustificativasActivity.class).putExtra("idv", mViagem.id));
        }
    }

    public void listar_viagens(View view) {
        startActivity(new Intent(this, ListarViagensActivity.class));
    }

    public void configurar(View view) {
        startActivity(new Intent(this, ConfigurarActivity.class));
    }

    public void sair(View view) {
        // Ends the session in the database and clears the driver, so the next launch goes to
        // login; mViagem is left as it is.
        new LeiteDbHelper(getApplicationContext()).fim_sessao();
        Aux.sessao = null;
        mMotorista = new Coletador();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing, and the screen is not redrawn.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == Aux.ID_ACTIVITY_INICIA_VIAGEM) {
            LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());
            // The new trip's id comes back as a string extra and is parsed; a missing or
            // non-numeric value throws here.
            mViagem = db.getViagem(Integer.parseInt(data.getStringExtra("vId")));
            // A distância do GPS começa do zero na nova viagem.
            MyLocationListener.kmtotal = 0;
            MyLocationListener.ultima_posicao = null;
            // Deleting the recover file keeps Rastreador.ler_recover from reading back the
            // previous trip's distance and position.
            MyLocationListener.arquivo_recover().delete();
            apto_ao_descanso = false;
            inicia_servicos();
            Log.d("LorviLio", "Viagem iniciada: " + mViagem.id);
        }
        if (requestCode == Aux.ID_ACTIVITY_ENCERRA_VIAGEM) {
            // Only the rest service is stopped here; the GPS tracker is not stopped in this
            // method.
            stopService(new Intent(this, DescansoService.class));
            apto_ao_descanso = false;
        }
        atualiza_tela();
    }
}

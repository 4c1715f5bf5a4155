/*
 * Screen that binds to DescansoService while it is visible and, once a second, redraws two
 * countdowns with progress bars: time until rest is allowed and time until work is allowed. A
 * Timer thread only posts a message to mHandler, and mHandler calls atualiza_tempos on the main
 * thread, where the views can be changed. The static timer and isTimerRunning are shared by every
 * instance of this activity. iniciar_descanso asks the service to start a rest only while the
 * screen is bound and the service reports that rest is allowed.
 */
package com.lorvilio.lorvilio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class DescansoActivity extends AppCompatActivity {
    /**
     * mService is usable only while mBound is true. Both are set by the connection callbacks and
     * cleared on unbind.
     */
    DescansoService mService;
    boolean mBound = false;
    /**
     * isTimerRunning stops onResume and onServiceConnected from each scheduling a second timer.
     */
    static Timer timer;
    static boolean isTimerRunning = false;


    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
            Log.d("LorviLio", "DESCANSO DESCONECTANDO ");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBound = true;
            DescansoService.LocalBinder binder = (DescansoService.LocalBinder) service;
            mService = binder.getServerInstance();
            Log.d("LorviLio", "DESCANSO CONECTANDO ");
            // Starting the timer here is a no-op when onResume has already started it.
            startTimer();


        }
    };

    /**
     * This Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there no matter which thread posts the message.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            atualiza_tempos();

        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, DescansoService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onStop.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d("LorviLio", "ONSTART BIND");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After onServiceDisconnected, mBound is already false, so no second unbind is attempted.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
            Log.d("LorviLio", "DESCANSO DESCONECTANDO ");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared along with the cancel because a cancelled Timer cannot be reused,
        // and this lets startTimer build a new one on resume.
        timer.cancel();
        isTimerRunning = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descanso);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer can start before the service is bound. Until then each tick only logs.
        startTimer();
    }


    public void atualiza_tempos (){
        TextView txtPBarViagem = (TextView) findViewById(R.id.txtPBarViagem);
        TextView txtPBarDescanso = (TextView) findViewById(R.id.txtPBarDescanso);
        ProgressBar pbarTrabalho = (ProgressBar) findViewById(R.id.pbarTrabalho);
        ProgressBar pbarDescanso = (ProgressBar) findViewById(R.id.pbarDescanso);

        if (mBound == true) {

            Long tempoDescansarEm = mService.tempo_descansar_em();
            // A negative remaining time shows zero and an empty bar.
            if (tempoDescansarEm < 0 ){
                txtPBarViagem.setText("00:00:00");
                pbarTrabalho.setProgress(0);
            }
            else {
                // Splits milliseconds into h:m:s without zero padding, so 3723000 ms gives 1, then
                // 2 from 123000 ms, then 3 from 3000 ms, shown as "1:2:3".
                int horas = tempoDescansarEm.intValue() / (1000 * 60 * 60);
                int minutos = (tempoDescansarEm.intValue() - (horas * 1000 * 60 * 60)) / (1000 * 60);
                int segundos = (tempoDescansarEm.intValue() - (horas * 1000 * 60 * 60) - (minutos * 1000 * 60)) / (1000 );
                txtPBarViagem.setText(horas + ":" + minutos + ":" + segundos);
                // Scales against the Aux.DESCANSO_tempo_trabalho window (5 minutes), e.g. 120000 ms
                // left gives 40, so the bar shows 60.
                Long progressao = ((tempoDescansarEm*100)/ Aux.DESCANSO_tempo_trabalho);
                int progressoPBarTrabalho = 100-progressao.intValue();
                pbarTrabalho.setProgress(progressoPBarTrabalho);
            }



            // Same display for the time left until work is allowed again.
            Long tempoTrabalharEm = mService.tempo_trabalhar_em();

            if (tempoTrabalharEm < 0 ){
                txtPBarDescanso.setText("00:00:00");
                pbarDescanso.setProgress(0);
            }
            else {
                int horas = tempoTrabalharEm.intValue() / (1000 * 60 * 60);
                int minutos = (tempoTrabalharEm.intValue() - (horas * 1000 * 60 * 60)) / (1000 * 60);
                int segundos = (tempoTrabalharEm.intValue() - (horas * 1000 * 60 * 60) - (minutos * 1000 * 60)) / (1000 );
                txtPBarDescanso.setText(horas + ":" + minutos + ":" + segundos);
                // Uses the same scaling against Aux.DESCANSO_tempo_descanso, so the bar fills as
                // the remaining rest time falls toward zero.
                Long progressao = ((tempoTrabalharEm*100)/ Aux.DESCANSO_tempo_descanso);
                int progressoPBardDescanso = 100-progressao.intValue();
                pbarDescanso.setProgress(progressoPBardDescanso);
            }
        }
        else {
            Log.d("LorviLio", "NAO vinculado ao serviço descansar");
        }
    }

    protected void startTimer() {

        if (isTimerRunning == false) {
            isTimerRunning = true;

            timer = new Timer();

            // The first tick fires at once (delay 0) and then every 1000 ms. scheduleAtFixedRate
            // runs missed ticks to keep the rate.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The message code 1 is not checked by the handler, since every message
                    // triggers a redraw.
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0, 1000);
        }
    }

    public void iniciar_descanso(View view) {

        // While unbound, the button does nothing. While bound, the rest starts only if the service
        // reports that rest is allowed, and otherwise a "Aguarde" toast is shown.
        if (mBound == true) {
            if (mService.apto_ao_descanso() == true) {
                mService.iniciar_descanso();
            }
            else {
                Toast.makeText(getApplicationContext(), "Aguarde", Toast.LENGTH_LONG).show();
                Log.d("LorviLio", "Aguarde o tempo para inicio do descanso");
            }

        }

    }
}

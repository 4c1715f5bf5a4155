/*
 * Runs as a foreground service that times work and rest periods for the trip in
 * MainActivity.mViagem. onCreate posts the notification, takes a partial wake lock, restores the
 * last saved break and then starts a one-second Timer whose ticks reach loop_descanso through
 * mHandler. loop_descanso moves TRABALHANDO to APTO_AO_DESCANSO when the work countdown turns
 * negative, and DESCANSANDO to a saved CONCLUIDO record when the rest countdown does. The step
 * into DESCANSANDO happens only when a bound client calls iniciar_descanso. Positions come from
 * MyLocationListener.
 */
package com.lorvilio.lorvilio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DescansoService extends Service {

  /**
   * Static, so it is shared by every instance in the process. It stops inicia_timmer from
   * scheduling a second Timer and is cleared only in onDestroy.
   */
  static boolean isTimerRunning = false;
  /**
   * Created during construction, so it posts to the constructing thread's looper, which for a
   * service is the main thread. Timer ticks are forwarded here so that status changes, broadcasts
   * and database writes run on that thread and not on the Timer thread.
   */
  public Handler mHandler = new Handler(){
    public void handleMessage(Message msg){
      loop_descanso();
    }
  };
  IBinder mBinder = new LocalBinder();
  /**
   * Start of the current work period. It stays null if the trip start fails to parse;
   * tempo_descansar_em then returns -1 and the first tick makes a break due.
   */
  private Date tempo_inicio_trabalho;
  private Date tempo_inicio_descanso;
  private Descanso descanso;
  private Timer timer;
  private PowerManager.WakeLock wakeLock;

  /**
   * Reads MainActivity.mViagem when the service object is built, so a trip must already be loaded
   * there. v.inicio is parsed as yyyy-MM-dd HH:mm.
   */
  public DescansoService(){
    Viagem v = MainActivity.mViagem;
    descanso = new Descanso(v);
    descanso.status = Descanso.TipoStatus.TRABALHANDO;
    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try {
      tempo_inicio_trabalho = dateParser.parse(v.inicio);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    tempo_inicio_descanso = null;

    return;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public boolean apto_ao_descanso(){
    Log.d("LorviLio","Status dESCANSO:"+ new Descanso.TipoStatus().getTexto(descanso.status));
    return descanso.status == Descanso.TipoStatus.APTO_AO_DESCANSO;
  }

  /**
   * Milliseconds left until a break is due: Aux.DESCANSO_tempo_trabalho (5 min) minus the time
   * since work started. Started 2 min ago: 300000 - 120000 = 180000. Goes negative once overdue.
   * Returns -1 with no start time, which loop_descanso also reads as due.
   */
  public long tempo_descansar_em(){
      if(tempo_inicio_trabalho==null){
          return -1;
      }
      Date now = Calendar.getInstance().getTime();
      long ini = tempo_inicio_trabalho.getTime();
      return Aux.DESCANSO_tempo_trabalho-(now.getTime() - ini);
  }

  /**
   * Same count for a running break: Aux.DESCANSO_tempo_descanso minus the time since the break
   * started. Returns -1 when no break is running.
   */
  public long tempo_trabalhar_em(){
      if(tempo_inicio_descanso==null){
          return -1;
      }
      Date now = Calendar.getInstance().getTime();
      long ini = tempo_inicio_descanso.getTime();
      return Aux.DESCANSO_tempo_descanso-(now.getTime() - ini);
  }


    /**
     * Adopts the last saved break of the trip. A DESCANSANDO record becomes the current one and
     * its countdown resumes from datahorai. A CONCLUIDO record moves the work start to its
     * datahoraf instead of the trip start. Any other status keeps the constructor's state. Times
     * have minute precision, so a break begun at 10:15:50 is stored as 10:15 and resumes with 50
     * seconds less left.
     */
    public void verifica_sessao_descanso(){
        Log.d("LorviLio","VERIFICA SESSAO DESCANSO idViagem:"+ MainActivity.mViagem.id);
        LeiteDbHelper leiteDB = new LeiteDbHelper(getApplicationContext());
        Descanso d=leiteDB.get_ultimo_descanso(MainActivity.mViagem);
        Log.d("LorviLio","ID descanso sessao:"+d.id);
      SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            if(d.status == Descanso.TipoStatus.DESCANSANDO) {
                descanso = d;
                tempo_inicio_descanso = dateParser.parse(d.datahorai);
                Log.d("LorviLio","Descanso recuperado");
            }
            if(d.status == Descanso.TipoStatus.CONCLUIDO) {
                tempo_inicio_trabalho = dateParser.parse(d.datahoraf);
                Log.d("LorviLio","sem descanso na sessão");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

  /**
   * The session is restored before inicia_timmer because the Timer's first tick has no delay and
   * would otherwise judge the countdowns against the trip start.
   */
  @Override
  public void onCreate(){
    super.onCreate();
    // Both branches post under this same id, so the cancel in onDestroy covers either
    // notification. Android O and later need the channel built in startMyOwnForeground.
    final int NOTIFICATION_ID = Aux.ID_NOTIFICA_DESCANSO;

    Intent notificationIntent = new Intent(this, DescansoActivity.class);
    PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0);
    Notification notification = new  NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_chicara)
            .setContentTitle("Descansos")
            .setContentText("Contabilizando tempo.")
            .setContentIntent(pendingIntent).build();

    //verificar aptidão do android
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      //só entra em ação no android O
        startMyOwnForeground();
    }else{
      startForeground(NOTIFICATION_ID, notification);
    }

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off so the Timer keeps ticking. It
    // is acquired without a timeout and released only in onDestroy.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Aux.TAG_WAKE_LOCK);
    wakeLock.acquire();

    verifica_sessao_descanso();
    inicia_timmer();
    return;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void startMyOwnForeground(){
    final int NOTIFICATION_ID = Aux.ID_NOTIFICA_DESCANSO;
    String NOTIFICATION_CHANNEL_ID = "com.lorvilio.lorvilio.descanso";
    String channelName = "Serviço de controle do descanso";
    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
            channelName,NotificationManager.IMPORTANCE_NONE);
    chan.setLightColor(Color.BLUE);
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    NotificationManager manager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(chan);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
    Notification notification;
    Intent notificationIntent = new Intent(this, DescansoActivity.class);
    PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0);
    notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.ic_chicara)
            .setContentTitle("Contabilizando descansos.")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build();
    startForeground(NOTIFICATION_ID, notification);

  }

    /**
     * Acts only in APTO_AO_DESCANSO and does nothing otherwise. It records the start position and
     * time and saves the record as DESCANSANDO. From the next tick, loop_descanso counts down
     * tempo_trabalhar_em.
     */
    public void iniciar_descanso(){
        if(descanso.status== Descanso.TipoStatus.APTO_AO_DESCANSO) {
            descanso.latiyi = MyLocationListener.latitude;
            descanso.longxi = MyLocationListener.longitude;
            tempo_inicio_descanso = Calendar.getInstance().getTime();
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            descanso.datahorai = dateParser.format(tempo_inicio_descanso);
            descanso.status = Descanso.TipoStatus.DESCANSANDO;
            LeiteDbHelper leiteDB = new LeiteDbHelper(getApplicationContext());
            leiteDB.gravar_descanso(descanso);
        }
        return;
    }

  /**
   * Initialize timer
   */
  public void inicia_timmer(){
    if(!isTimerRunning) {
      isTimerRunning=true;
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          mHandler.obtainMessage(1).sendToTarget();
        }
      }, 0, 1000);
    }
  }

  /**
   * A countdown of exactly 0 does not trigger yet, while -1 (no start time) does. Other statuses,
   * such as APTO_AO_DESCANSO waiting for iniciar_descanso, change nothing.
   */
  public void loop_descanso(){
    switch (descanso.status) {
      case Descanso.TipoStatus.TRABALHANDO:
      if(tempo_descansar_em()<0) {
        apto_descanso();
      }
        break;

      case Descanso.TipoStatus.DESCANSANDO:
      if(tempo_trabalhar_em()<0) {
        fim_descanso();
      }
        break;

      default:
        break;
    }
  }

  /**
   * Runs once per work period, since the status leaves TRABALHANDO. Receivers of
   * Aux.BROADCAST_DESCANSO get the extra apto_ao_descanso set to true.
   */
  private void apto_descanso(){
      descanso.status=Descanso.TipoStatus.APTO_AO_DESCANSO;
      MainActivity.apto_ao_descanso=true;
      beep(100);

      //avisar a atividade principal
      // extra: "apto_ao_descanso"
      Intent i = new Intent();
      i.setAction(Aux.BROADCAST_DESCANSO);
      i.putExtra("apto_ao_descanso", true);
      sendBroadcast(i);
  }

  /**
   * The break length is truncated to whole minutes: 14 min 59 s is 899000 ms, /1000 = 899, /60 =
   * 14. It must be computed before tempo_inicio_descanso is cleared below. After saving, a fresh
   * TRABALHANDO record starts and work is counted from the break's end.
   */
  private void fim_descanso(){
    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    tempo_inicio_trabalho = Calendar.getInstance().getTime();
    descanso.latiyf = MyLocationListener.latitude;
    descanso.longxf = MyLocationListener.longitude;
    descanso.datahoraf=dateParser.format(tempo_inicio_trabalho);
    descanso.tempo = (tempo_inicio_trabalho.getTime() - tempo_inicio_descanso.getTime()) / 1000 / 60;
    descanso.status = Descanso.TipoStatus.CONCLUIDO;
    LeiteDbHelper leiteDB = new LeiteDbHelper(getApplicationContext());
    leiteDB.gravar_descanso(descanso);

    descanso = new Descanso(MainActivity.mViagem);
    descanso.status=Descanso.TipoStatus.TRABALHANDO;
    tempo_inicio_descanso=null;
    MainActivity.apto_ao_descanso=false;
      beep(100);
  }

  /**
   * Clearing the static isTimerRunning here is what lets a later instance schedule its own Timer.
   */
  @Override
  public void onDestroy() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }catch (Exception e){
        Log.e("LorviLio","Erro release WakeLock:"+e.toString());
    }

    Log.w("LorviLio","Serviço descanso destruido");
    NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(Aux.ID_NOTIFICA_DESCANSO);
    if(isTimerRunning) {
      if (timer != null) {
        timer.cancel();
      }
      isTimerRunning = false;
    }
    super.onDestroy();
  }

  /**
   * volume is an absolute index for the music stream, not a percentage. A null MediaPlayer skips
   * only the tone, and the device still vibrates for 500 ms.
   */
  private void beep(int volume){
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
      Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      MediaPlayer mMediaPlayer=MediaPlayer.create(getApplicationContext() , tone);
      if (mMediaPlayer != null) {
          mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                  mp.release();
              }
          });
          mMediaPlayer.start();
      }
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      v.vibrate(500);
  }

  public class LocalBinder extends Binder {
    public DescansoService getServerInstance(){
      return DescansoService.this;
    }

  }
}

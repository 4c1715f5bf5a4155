/*
 * Runs GPS tracking as a foreground service that keeps going with the screen off. onCreate posts
 * the persistent trip notification and takes a partial wake lock. onStartCommand first restores
 * the accumulated distance and last position from a recover file when MyLocationListener's static
 * km total is zero, then registers the listener for GPS updates. Tracking state lives in
 * MyLocationListener's static fields, so it survives the service being recreated but not the
 * process. Clients in the same process get the instance through LocalBinder and can change the
 * notification text with atualiza_msg; onDestroy undoes the setup.
 */
package com.lorvilio.lorvilio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Rastreador extends Service {
	/**
	 * The same binder is returned by every onBind, and getService hands back the service object
	 * itself, so it only serves callers in this process.
	 */
	private final IBinder mBinder = new LocalBinder();

	private Descanso mDescanso;
	public LocationManager locationManager;
	public MyLocationListener listener;
	private PowerManager.WakeLock wakeLock;

	public Rastreador() {
		Log.w("LorviLio", "Rastreador Criado");
	}

	public class LocalBinder extends Binder {
		Rastreador getService() {
			return Rastreador.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Calls startForeground again with the same id, Aux.ID_NOTIFICA_VIAGEM, so the notification
	 * already on screen is replaced with the new text.
	 */
	public void atualiza_msg(String msg) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			// Uses the channel id that startMyOwnForeground registers, which on Android O and
			// later has been created because onCreate always runs before a client can call this.
			Notification notification = new NotificationCompat.Builder(this, "com.lorvilio.lorvilio")
					.setSmallIcon(R.drawable.ic_notificacao)
					.setContentTitle(getString(R.string.title_notificacao_viagem_aberta))
					.setContentText("Rastreando:" + msg)
					.setContentIntent(pendingIntent).build();
			startForeground(Aux.ID_NOTIFICA_VIAGEM, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notificacao)
				.setContentTitle(getString(R.string.title_notificacao_viagem_aberta))
				.setContentText(getString(R.string.texto_notificacao_viagem_aberta))
				.setContentIntent(pendingIntent).build();
		// From Android O, a foreground notification needs a channel, so that path creates one
		// first. Both paths use Aux.ID_NOTIFICA_VIAGEM, which onDestroy cancels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		} else {
			startForeground(Aux.ID_NOTIFICA_VIAGEM, notification);
		}
		// The partial wake lock keeps the CPU running so location callbacks continue with the
		// screen off; it is acquired without a timeout and held until onDestroy releases it.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				Aux.TAG_WAKE_LOCK);
		wakeLock.acquire();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startMyOwnForeground(){
		String NOTIFICATION_CHANNEL_ID = "com.lorvilio.lorvilio";
		String channelName = "Serviço de Rastreamento";
		// IMPORTANCE_NONE keeps the channel silent and without a status bar icon while still
		// satisfying the foreground requirement.
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		// This path shows a fixed title instead of the string resources used below Android O,
		// until atualiza_msg replaces it.
		Notification notification = notificationBuilder.setOngoing(true)
				.setSmallIcon(R.drawable.ic_notificacao)
				.setContentTitle("Em viagem.")
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setContentIntent(pendingIntent)
				.build();
		startForeground(Aux.ID_NOTIFICA_VIAGEM, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
//----- Sem km total registrado, restaura distância e última posição do arquivo recover
		if (MyLocationListener.kmtotal == 0.0) {
			Log.w("LorviLio", "km total = 0");
			ler_recover();
		}
//-----Pega o GPS atual
		set_gps();

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again and so repeats the restore check and the GPS registration.
		return START_STICKY;
	}

//----Reinicia o rastreador a partir dos arquivo recover
	public void ler_recover() {
		String str = "";
		try {//-------tem variaveis estaticas na classe gps
			File folder = new File(Environment.getExternalStorageDirectory() +
					"/Android/data/com.lorvilio.lorvilio/files/rastreador/");
			folder.mkdirs();

			// Only the first line is read, as "km;lat;long"; for "12.5;-23.5;-46.6" kmtotal
			// becomes 12.5 and the last position is that point.
			File primeiro_gps = new File(folder.getAbsolutePath(), "/gps_recover.txt");
			FileInputStream fstream = new FileInputStream(primeiro_gps);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			str = br.readLine();
			if (str != null) {
				String str2[] = str.split(";");
				// kmtotal is assigned before the coordinates are parsed, so a line with a valid
				// distance but bad coordinates still restores the distance; a missing file or bad
				// number ends in the catch below.
				MyLocationListener.kmtotal = Double.parseDouble(str2[0]);
				// A bare Location with an empty provider and only latitude and longitude set.
				Location l = new Location("");
				l.setLatitude(Double.parseDouble(str2[1]));
				l.setLongitude(Double.parseDouble(str2[2]));
				MyLocationListener.ultima_posicao = l;
				Log.w("LorviLio", "Restaurado: km:" + MyLocationListener.kmtotal + " Lat: " + l.getLatitude() + " Long:" + l.getLongitude());
			}
			in.close();
		} catch (Exception e) {
			Log.e("LorviLio", "Exception:" + e.getMessage().toString());
		}
		Log.w("LorviLio", "Restaurado:" + str);

	}

	public void set_gps() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);    //Pega do SO o serviço de LocationManager (Gerenciador a localização)
		// Reusing the listener across repeated onStartCommand calls means requestLocationUpdates
		// replaces the earlier request for it instead of adding a second one.
		if (listener == null) listener = new MyLocationListener();    //Instancia o listener de localização
		// verifica as permissões para usar gps
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w("LorviLio", "Sem Permissão GPS");
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Aux.gps_tempo_atualizar, Aux.gps_distancia_atualizar, listener);
		} catch (SecurityException s){
			Log.d("LorviLio", "SecurityException GPS Nova Coleta - buscar_gps()");
			Log.d("LorviLio", "Solicitando permissao ACCESS_FINE_LOCATION");
		}
	}    // Fim Cadastra GPS

	@Override
	public void onDestroy() {
		try {
			// isHeld is checked because releasing a lock that is not held throws.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Log.e("LorviLio", "Erro release WakeLock:" + e.toString() );
		}
		// Without either location permission the method returns here, before the updates are
		// removed and the notification is cancelled.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.e("LorviLio", "Rastreador Destruido Sem Permissão GPS");
			return;
		}
		locationManager.removeUpdates(listener);
		Log.w("LorviLio", "Rastreador Destruido");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Aux.ID_NOTIFICA_VIAGEM);
		super.onDestroy();
	}
}

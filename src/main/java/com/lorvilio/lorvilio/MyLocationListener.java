package com.lorvilio.lorvilio;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The LocationListener that Rastreador registers. Its statics are the trip's GPS state: the last
 * coordinates (0 until a fix), the distance in metres summed between fixes and the last fix. Each
 * fix is also written as "km;lat;long" to the recover file that Rastreador.ler_recover reads back.
 */
public class MyLocationListener implements LocationListener {

    public static double latitude = 0;
    public static double longitude = 0;
    public static double kmtotal = 0;
    public static Location ultima_posicao = null;

    /**
     * The same file that Rastreador.ler_recover reads.
     */
    public static File arquivo_recover() {
        return new File(Environment.getExternalStorageDirectory()
                + "/Android/data/com.lorvilio.lorvilio/files/rastreador/", "gps_recover.txt");
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (ultima_posicao != null) {
            kmtotal += ultima_posicao.distanceTo(location);
        }
        ultima_posicao = location;

        try {
            File arquivo = arquivo_recover();
            arquivo.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(arquivo, false);
            writer.write(kmtotal + ";" + latitude + ";" + longitude + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e("LorviLio", "Erro ao gravar recover:" + e.getMessage());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

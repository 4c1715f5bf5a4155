/*
 * Checks that GPS fixes reaching a running Rastreador update MyLocationListener's statics: the
 * distance summed in metres, the last coordinates and position, and a recover file holding
 * km;latitude;longitude. After the statics are cleared, a new Rastreador restores them from that
 * file. It does not when kmtotal is already non-zero, and fixes arriving after the service is
 * destroyed add nothing.
 */
package com.lorvilio.lorvilio;

import android.Manifest;
import android.location.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9: Rastreador feeds GPS fixes to MyLocationListener, which sums the trip's metres and saves them. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest extends ComViagem {
    File recover = MyLocationListener.arquivo_recover();

    @Before
    public void gps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each test starts without a recover file.
        recover.delete();
    }

    void fix(double lat, long segundos) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-46.6);
        // Time and elapsed time both count seconds from zero, so the two fixes are 30 s apart.
        l.setTime(segundos * 1000);
        l.setElapsedRealtimeNanos(segundos * 1000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    ServiceController<Rastreador> rastrear() {
        // Creates the service and delivers one start command; each call builds a new instance.
        return Robolectric.buildService(Rastreador.class).create().startCommand(0, 1);
    }

    @Test
    public void fixesSomamMetrosEUmRastreadorNovoRestauraDoArquivo() throws Exception {
        Rastreador r = rastrear().get();
        r.atualiza_msg("0 km"); // the notification keeps the service's channel (Android 8+)
        assertEquals("com.lorvilio.lorvilio", shadowOf(r).getLastForegroundNotification().getChannelId());
        // The fixes differ by 0.01 degree of latitude, about 1112 m at roughly 111.2 km per
        // degree, hence 1108 with a tolerance of 8.
        fix(-23.50, 0);
        fix(-23.49, 30);
        Telas.idle();
        double km = MyLocationListener.kmtotal;
        assertEquals(1108, km, 8);
        assertEquals(-23.49, MyLocationListener.latitude, 0);
        assertEquals(-46.6, MyLocationListener.longitude, 0);
        assertEquals(-23.49, MyLocationListener.ultima_posicao.getLatitude(), 0);
        // The file holds the same km the statics show, then the last latitude and longitude,
        // separated by semicolons.
        assertEquals(km + ";-23.49;-46.6", new String(Files.readAllBytes(recover.toPath())).trim());

        // The process died: the statics are back at zero and a restarted Rastreador reads the file.
        Dados.limpar();
        rastrear();
        assertEquals(km, MyLocationListener.kmtotal, 0);
        assertEquals(-23.49, MyLocationListener.ultima_posicao.getLatitude(), 0);
        assertEquals(-46.6, MyLocationListener.ultima_posicao.getLongitude(), 0);
    }

    @Test
    public void kmEmMemoriaNaoESobrescritoPeloArquivoEViagemEncerradaNaoSoma() throws Exception {
        recover.getParentFile().mkdirs();
        // A file that says 1500 m at a known position.
        Files.write(recover.toPath(), "1500.0;-23.5;-46.6\n".getBytes());
        MyLocationListener.kmtotal = 4200;
        ServiceController<Rastreador> r = rastrear();
        // The 4200 m already in memory win over the file's 1500, and the file's position is not
        // loaded either.
        assertEquals(4200, MyLocationListener.kmtotal, 0);
        assertNull(MyLocationListener.ultima_posicao);

        // A recreated main screen starts it again, then closing the trip stops it.
        r.startCommand(0, 2).destroy();
        fix(-23.50, 0);
        fix(-23.49, 30);
        Telas.idle();
        assertEquals(4200, MyLocationListener.kmtotal, 0);
    }
}

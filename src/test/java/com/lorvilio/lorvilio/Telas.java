package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.pm.*;
import android.os.Looper;
import android.view.*;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Reaches screens as a driver does: buttons by label, items from the screen's own menu file. */
class Telas {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First Button under v labelled texto (the android:onClick buttons have no id). */
    static View botao(View v, String texto) {
        if (v instanceof Button && texto.equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = botao(((ViewGroup) v).getChildAt(i), texto);
            if (b != null) return b;
        }
        return null;
    }

    static void clicar(Activity tela, int texto) {
        View b = botao(tela.getWindow().getDecorView(), tela.getString(texto));
        assertNotNull(b);
        b.performClick();
        idle();
    }

    static void menu(Activity tela, int id) {
        RoboMenu menu = new RoboMenu(tela);
        tela.onCreateOptionsMenu(menu);
        assertNotNull("menu sem o item", menu.findItem(id));
        tela.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** The ZXing scanner is a host app, not part of LorviLio. */
    static void instalarLeitor() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.zxing.client.android";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** A collection of producer p stored through the app's helper, taken now. */
    static Coleta coleta(Viagem v, int idviagem, int p, double v1, double v2) {
        Coleta c = new Coleta(v);
        c.idviagem = idviagem;
        c.idprodutor = p;
        c.v1 = v1;
        c.v2 = v2;
        c.volume = v1 + v2;
        c.datahorac = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        return new LeiteDbHelper(RuntimeEnvironment.getApplication()).addColeta(c, RuntimeEnvironment.getApplication());
    }
}

package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would, under Robolectric (the Android host): the server
 * stand-in runs, the launcher MainActivity is built, and what each screen it opens shows is
 * printed. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        boolean ok = junit.run(IniciarApp.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void iniciar() throws Exception {
        ServidorStub servidor = ServidorStub.iniciar();
        try {
            System.out.println("Servidor stand-in em " + servidor.base);
            Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Without a session MainActivity hands on to the login screen, as Android would show it.
            Intent proxima = shadowOf(tela).getNextStartedActivity();
            while (tela.isFinishing() && proxima != null) {
                System.out.println("== " + tela.getClass().getSimpleName() + " abre "
                        + proxima.getComponent().getShortClassName());
                tela = Robolectric.buildActivity(
                        Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class),
                        proxima).setup().get();
                proxima = shadowOf(tela).getNextStartedActivity();
            }
            System.out.println("== " + tela.getClass().getSimpleName() + " (" + tela.getTitle() + ")");
            imprimir(tela.getWindow().getDecorView());
        } finally {
            servidor.parar();
        }
    }

    /**
     * Prints the visible text of every visible view, or its hint when it is an empty field.
     */
    static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texto = t.getText().toString();
            if (texto.isEmpty() && t.getHint() != null) {
                texto = "[" + t.getHint() + "]";
            }
            if (!texto.isEmpty()) {
                System.out.println((v instanceof EditText ? "campo: " : v.isClickable() ? "botão: " : "")
                        + texto);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                imprimir(g.getChildAt(i));
            }
        }
    }
}

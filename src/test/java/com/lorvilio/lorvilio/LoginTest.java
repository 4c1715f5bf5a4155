/*
 * Runs the login screen under Robolectric against the local server started by ServidorStub. Each
 * test begins with cleared app data and a fresh server process, and ends by stopping that process.
 * The helper entrar types a user and password, taps the button, then waits, because the outcome
 * arrives either as the screen finishing or as a toast. The tests cover a successful login and
 * what it stores, refusals, an offline login checked against drivers stored from an earlier login,
 * and logging out from the main screen.
 */
package com.lorvilio.lorvilio;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: logging in against the server stand-in, offline, and out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced by each test's setup. A test that stops it must not rely on it again, but parar
     * still calls stop on it afterwards.
     */
    ServidorStub servidor;
    Application app;

    @Before
    public void iniciar() throws Exception {
        Dados.limpar();
        app = RuntimeEnvironment.getApplication();
        // Starting the server also repoints the app's server URLs at it, so it must run before any
        // screen is built.
        servidor = ServidorStub.iniciar();
    }

    @After
    public void parar() throws Exception {
        servidor.parar();
    }

    private LoginActivity entrar(String usuario, String senha) throws Exception {
        // Clears earlier toasts so the wait below cannot be satisfied at once by a toast left from
        // a previous entrar call in the same test.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.edtSenha)).setText(senha);
        login.findViewById(R.id.btnEntrar).performClick();
        // Either outcome ends the wait: a successful login finishes the screen, a refused one
        // shows a toast.
        Dados.esperar(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void semSessaoAbreLoginEComSenhaCertaAbreATelaPrincipal() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored session, the main screen hands over to the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = entrar("joao", "1234");
        // The login's next activity intent is reused below to build the main screen it would open.
        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());

        LeiteDbHelper db = new LeiteDbHelper(app);
        // User id 7, this phone number and the four reasons are what the local server returns for
        // joao, now stored by the login.
        assertEquals(7, db.get_sessao().idusuario);
        assertEquals("(11) 98765-4321", db.getColetador(7).telefone);
        assertEquals(4, db.getAllMotivos().size());
        // Built from the login's own intent, so the main screen reads the session the login just
        // saved.
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        assertTrue(Dados.texto(tela, R.id.textViewMotorista).contains("João da Silva"));
    }

    @Test
    public void senhaErradaOuCampoVazioNaoEntra() throws Exception {
        LoginActivity login = entrar("joao", "errada");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(app.getString(R.string.msg_login_invalido), ShadowToast.getTextOfLatestToast());
        // A session id of 0 means no session was saved.
        assertEquals(0, new LeiteDbHelper(app).get_sessao().id);

        ShadowToast.reset();
        // A fresh screen with both fields empty; the toast is asserted right after the click, so
        // this check runs without any wait.
        LoginActivity vazio = Robolectric.buildActivity(LoginActivity.class).setup().get();
        vazio.findViewById(R.id.btnEntrar).performClick();
        assertEquals(app.getString(R.string.msg_informe_usuario_senha), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(vazio).getNextStartedActivity());
    }

    @Test
    public void semServidorConfereOsMotoristasGuardados() throws Exception {
        // A first online login stores joao locally; reading the next activity consumes its intent.
        shadowOf(entrar("joao", "1234")).getNextStartedActivity();
        // Ends the session so the next logins must check credentials again rather than reuse it.
        new LeiteDbHelper(app).fim_sessao();
        servidor.parar();

        // With the server down, a wrong password is refused by comparing against the stored
        // driver.
        LoginActivity errada = entrar("joao", "4321");
        assertNull(shadowOf(errada).getNextStartedActivity());

        LoginActivity offline = entrar("joao", "1234");
        assertEquals(MainActivity.class.getName(),
                shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        // The offline login still restores user 7's session.
        assertEquals(7, new LeiteDbHelper(app).get_sessao().idusuario);
    }

    @Test
    public void sairEncerraASessaoEVoltaAoLogin() throws Exception {
        // Gives the main screen a stored session to end.
        Dados.motorista(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSair).performClick();
        assertEquals(0, new LeiteDbHelper(app).get_sessao().id);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

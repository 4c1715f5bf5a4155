/*
 * Logs a driver in on the server or, when the post fails with an IOException, against the drivers
 * stored by LeiteDbHelper. entrar checks both fields and starts one LoginTask. Its doInBackground
 * stores the driver and the reason list from the reply. onPostExecute then opens the session, sets
 * MainActivity.mMotorista and replaces this screen with MainActivity. mLoginTask stays set while a
 * login runs, so taps in the meantime are ignored.
 */
package com.lorvilio.lorvilio;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. The server checks user and password and sends the driver and the reasons for a
 * justification, which are stored so that the same login works offline against the stored
 * drivers. A successful login opens a session and the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private LoginTask mLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        carregar_coletadores();
    }

    /**
     * The drivers already stored on this device; picking one fills the user field.
     */
    public void carregar_coletadores() {
        // Final so the click listener can use it; list positions index straight into it.
        final List<Coletador> coletadores = new LeiteDbHelper(getApplicationContext()).getAllColetadores();
        ListView listView = (ListView) findViewById(R.id.listViewColetadores);
        listView.setAdapter(new AdapterColetador(coletadores, getApplicationContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ((EditText) findViewById(R.id.edtUsuario)).setText(coletadores.get(position).usuario);
            }
        });
    }

    public void entrar(View view) {
        // The user name is trimmed but the password is not, so spaces in a password count.
        String usuario = ((EditText) findViewById(R.id.edtUsuario)).getText().toString().trim();
        String senha = ((EditText) findViewById(R.id.edtSenha)).getText().toString();
        if (usuario.equals("") || senha.equals("")) {
            Toast.makeText(this, R.string.msg_informe_usuario_senha, Toast.LENGTH_SHORT).show();
            return;
        }
        // A login already running makes further taps do nothing.
        if (mLoginTask != null) {
            return;
        }
        mLoginTask = new LoginTask(new Coletador(usuario, senha));
        mLoginTask.execute((Void) null);
    }

    /**
     * Returns the logged driver, or one with id 0 when the login is refused.
     */
    public class LoginTask extends AsyncTask<Void, Void, Coletador> {

        private final Coletador mColetador;

        LoginTask(Coletador coletador) {
            mColetador = coletador;
        }

        @Override
        protected Coletador doInBackground(Void... params) {
            LeiteDbHelper db = new LeiteDbHelper(getApplicationContext());
            try {
                JSONObject resposta = Aux.post(Aux.URL_LOGIN, new Uri.Builder()
                        .appendQueryParameter("usuario", mColetador.usuario)
                        .appendQueryParameter("senha", mColetador.senha));
                // A refusal returns a driver with id 0 at once; there is no offline check in that
                // case.
                if (resposta.getBoolean("erro")) {
                    return new Coletador();
                }
                JSONObject c = resposta.getJSONObject("coletador");
                // The stored driver keeps the password typed here, along with the data from the
                // reply, and is marked active.
                Coletador coletador = new Coletador(c.getInt("id"), c.getString("usuario"),
                        c.getString("nome"), c.getString("cpf"), c.getString("telefone"),
                        mColetador.senha, mColetador.tipoStatus.ATIVO);
                db.add_ou_update_coletador(coletador);

                JSONArray motivos = resposta.getJSONArray("listaMotivos");
                for (int i = 0; i < motivos.length(); i++) {
                    JSONObject m = motivos.getJSONObject(i);
                    // Each reason is added or updated by its id and stored unchecked.
                    db.add_ou_update_motivo(new Motivo(m.getInt("id"), m.getString("descricao"), false, 0));
                }
                return coletador;
            } catch (IOException e) {
                // Sem servidor: confere com os motoristas guardados no aparelho.
                Log.d("LorviLio", "login offline: " + e.getMessage());
                // The stored-driver check decides the login the same way the server does, through
                // the returned driver's id.
                return db.login_coletador(mColetador);
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply is treated as a refused login and does not fall back to the
                // stored drivers.
                return new Coletador();
            }
        }

        @Override
        protected void onPostExecute(Coletador coletador) {
            mLoginTask = null;
            // Id 0 is the refusal marker from every path in doInBackground.
            if (coletador.id == 0) {
                Toast.makeText(LoginActivity.this, R.string.msg_login_invalido, Toast.LENGTH_SHORT).show();
                return;
            }
            // The session is opened before MainActivity starts. Its onCreate reads the session and
            // would send the user back here if none were open.
            Aux.sessao = new LeiteDbHelper(getApplicationContext()).atualiza_sessao(coletador.id);
            MainActivity.mMotorista = coletador;
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // Finishing keeps the back button from returning to the login screen.
            finish();
        }
    }
}

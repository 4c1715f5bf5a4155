/*
 * Lists the Linha records held in the local LeiteDbHelper database, returns the tapped one to the
 * calling activity as a result, and can refresh that database from a server. The refresh menu item
 * starts one AtualizarTask at a time. Its constructor RSA-encrypts the action name and the user id
 * with encriptar. Its background step POSTs them as a form body, parses the JSON reply and upserts
 * each Linha, Produtor and Percurso. Its completion step, on the UI thread, hides the progress
 * view and rebuilds the list; mAtualizarTask is non-null while a task is pending, which blocks a
 * second refresh.
 */
package com.lorvilio.lorvilio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelecionarLinhaActivity extends AppCompatActivity {

    /**
     * Pending refresh task; set in atualizar and set back to null in onPostExecute or onCancelled,
     * so null means a new refresh may start.
     */
    private AtualizarTask mAtualizarTask = null;
    /**
     * Assigned in onCreate before any showProgress call can reach it.
     */
    private View mProgressView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate (R.menu.menu_buscar_linhas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_atualizar:
                // Starts a refresh; a second tap while one is pending does nothing.
                atualizar();
                return true;
        }
        // Any other item, including the up arrow enabled in onCreate, is left to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_selecionar_linha);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressView = findViewById(R.id.progresso_get_linhas);

        // The list is filled from the local database at once, without waiting for any network
        // refresh.
        carregar_lista();

    }

    /**
     * Builds a new adapter over every Linha currently stored and attaches it to the ListView. It
     * runs at creation and again after a successful refresh, so the rows show what the task
     * upserted. A tap sends the row's id and name back to the caller and closes this screen.
     */
    public void carregar_lista (){
        LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());
        List<Linha> lista_linhas = mLeiteDbHelper.getAllLinhas();

        AdapterLinha adapterLinha = new AdapterLinha(lista_linhas, getApplicationContext());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapterLinha);
        //Listener ao evento single click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapter, View view, int position, long id) {
                // The id and name are read from the tapped row's views, not from the list by
                // position, so the row layout must contain these two TextViews.
                TextView tx_id = (TextView) view.findViewById(R.id.textViewId);
                TextView tx_nome = (TextView) view.findViewById(R.id.textViewNome);

                // Non-numeric text, such as an empty string, throws NumberFormatException here.
                // The parse and String.valueOf round trip normalizes text, so "007" is returned as
                // "7".
                int _id = Integer.parseInt(tx_id.getText().toString());
                String _nome = tx_nome.getText().toString();

                Intent data = new Intent();
                // The caller receives the id as a String extra, not as an int.
                data.putExtra("id", String.valueOf(_id));
                data.putExtra("nome", _nome);
                Log.d("LorviLio", _nome + ":" + _id);
                setResult(SelecionarLinhaActivity.RESULT_OK, data);
                finish();
            }
        });
    }


    /**
     * Shows the progress view and starts the background refresh, unless a task is already pending.
     */
    public void atualizar () {
        if (mAtualizarTask != null) {
            return;
        }
        showProgress(true);
        // Both values are encrypted inside the constructor, on this calling thread, before
        // execute. MainActivity.mMotorista must already be set here.
        mAtualizarTask = new AtualizarTask("atualizar_linhas", MainActivity.mMotorista.id);
        mAtualizarTask.execute((Void) null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress (final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger (android.R.integer.config_shortAnimTime);

            // Sets the target visibility first, so a spinner that is being shown is visible while
            // its alpha fades in.
            mProgressView.setVisibility (show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration (shortAnimTime).alpha (show ? 1 : 0).setListener (new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    // Applies the final visibility once the fade ends.
                    mProgressView.setVisibility (show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility (show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches all lines with their producers and route order from the server and writes them into
     * the local database. It returns true only if the reply is HTTP 200 with "erro" false and
     * every expected field parses.
     */
    public class AtualizarTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Base64 RSA ciphertext of the action name; empty if encriptar failed.
         */
        private final String acao_cripto;
        /**
         * Base64 RSA ciphertext of the user id as decimal text.
         */
        private final String idu_cripto;

        AtualizarTask (String acao, int idusuario) {

            acao_cripto = encriptar (acao);
            idu_cripto = encriptar (String.valueOf (idusuario));
        }

        @Override
        protected Boolean doInBackground (Void... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL _url = new URL (Aux.URL_GET_LINHAS);
                httpURLConnection = (HttpURLConnection) _url.openConnection();

                httpURLConnection.setRequestMethod ("POST");
                httpURLConnection.setDoInput (true);
                httpURLConnection.setDoOutput (true);

                // getEncodedQuery percent-encodes the Base64 text, including its '+', '/', '=' and
                // line breaks. For example, "a+b" becomes "a%2Bb", so the server gets the exact
                // ciphertext back after form decoding.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter ("acao", acao_cripto).appendQueryParameter("idusuario", idu_cripto);
                String query = builder.build().getEncodedQuery();

                // The request body has to be written and closed before getResponseCode, which
                // sends the request and waits for the reply.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                if (HttpURLConnection.HTTP_OK == httpURLConnection.getResponseCode()) {
                    // Only a 200 reply is read; every other status falls to the log branch and
                    // returns false.
                    String resposta = readStream(httpURLConnection.getInputStream());
                    Log.d("LorviLio", "+resp:"+ resposta);
                    try {
                        final JSONObject jsonObject = new JSONObject(resposta);
                        // A missing "erro" key throws JSONException, which is caught below, so the
                        // task returns false.
                        Boolean erro = jsonObject.getBoolean("erro");
                        if (!erro) {
                            Log.d("LorviLio", "obter linhas OK");
                            LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());
                            //adicionar linhas na base local, completo com percurso e produtores

                            JSONArray jsonArray_linhas = jsonObject.getJSONArray("listaLinhas");
                            for (int i = 0; i < jsonArray_linhas.length(); i++) {
                                JSONObject jsonObject_linha = jsonArray_linhas.getJSONObject(i);
                                Linha nova_linha = new Linha();
                                nova_linha.id = jsonObject_linha.getInt("id");
                                nova_linha.cod = jsonObject_linha.getInt("cod");
                                nova_linha.nome = jsonObject_linha.getString("nome");
                                // Each line is stored as soon as it is parsed. A JSONException on
                                // a later entry leaves earlier rows in place, and the task still
                                // returns false.
                                mLeiteDbHelper.add_ou_update_linha(nova_linha);
                                Log.d("LorviLio", "+linha:" + nova_linha.id + ":" + nova_linha.nome);

                                Log.d("LorviLio", "+linha:" + nova_linha.nome);
                                // isNull is true both for a missing key and for JSON null, so a
                                // line without producers is stored alone.
                                if (!jsonObject_linha.isNull("listaProdutores")){
                                    JSONArray jsonArray_produtores = jsonObject_linha.getJSONArray("listaProdutores");
                                    for (int ii = 0; ii < jsonArray_produtores.length(); ii++) {
                                        JSONObject jsonObject_produtor = jsonArray_produtores.getJSONObject(ii);
                                        Produtor nvo_produtor = new Produtor();
                                        nvo_produtor.id = jsonObject_produtor.getInt("id");
                                        nvo_produtor.matriz = jsonObject_produtor.getInt("matriz");
                                        nvo_produtor.matricula = jsonObject_produtor.getString("matricula");
                                        nvo_produtor.cod = jsonObject_produtor.getString("cod");
                                        nvo_produtor.nome = jsonObject_produtor.getString("nome");
                                        nvo_produtor.cpf = jsonObject_produtor.getString("cpf");
                                        nvo_produtor.telefone = jsonObject_produtor.getString("telefone");
                                        nvo_produtor.latiy = jsonObject_produtor.getDouble("latiy");
                                        nvo_produtor.longx = jsonObject_produtor.getDouble("longx");

                                        // "ordem" is the producer's position on this line; the
                                        // Percurso ties that position to the line id and the
                                        // producer id.
                                        int ia = jsonObject_produtor.getInt("ordem");
                                        Percurso nvo_percurso = new Percurso(ia, nova_linha.id, nvo_produtor.id);

                                        // The producer is upserted before the Percurso that refers
                                        // to it.
                                        mLeiteDbHelper.add_ou_update_produtor(nvo_produtor);
                                        mLeiteDbHelper.add_ou_update_percurso(nvo_percurso);
                                        Log.d("LorviLio", "+prod:" + nvo_produtor.id + ":" + nvo_produtor.nome);
                                    }
                                }
                            }

                            Log.d("LorviLio","getlinhas sucess");
                            return true;
                        } else {
                            Log.d("LorviLio", "Erro ao obter linhas");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("LorviLio", "falha atualizar linhas, resposta: não http_ok ("+ httpURLConnection.getResponseCode() + ")");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached on a non-200 status, on "erro" true, and on any JSON, URL or I/O exception.
            return false;
        }

        @Override
        protected void onPostExecute (final Boolean success) {
            // Runs on the UI thread. Clearing the field first lets the user start another refresh
            // even when this one failed.
            mAtualizarTask = null;
            showProgress(false);

            if (success) {
                // On failure the list is not rebuilt, but rows already written before the failure
                // are shown on the next load.
                carregar_lista();
            }
        }
        @Override
        protected void onCancelled() {
            // Same reset as onPostExecute, so a cancelled task does not block later refreshes.
            mAtualizarTask = null;
            showProgress(false);
        }
        /**
         * Joins every line of the reply without separators. That keeps JSON intact, because a JSON
         * string cannot hold a raw line break. An IOException mid-read returns only the text read
         * so far.
         */
        private String readStream(InputStream is) {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(is));
                String read;

                while ((read = br.readLine()) != null) {
                    sb.append(read);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }
    }



    /**
     * Encrypts the string's bytes with an RSA public key and returns the ciphertext as Base64
     * text. Any caught exception is printed, and the method returns an empty string.
     */
    public String encriptar (String palavra) {

        try {
            String chave = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCqX/afqZL9gy5zS79J+AeIEheerxBQSkuBQSWda5HZkL1R7pg/SEMJoG2ppQ4HjBuaotMZool0JiXkdcrCQyExFCFh7aBAROxpdiFVpvVlrO9PEHDwTH2WvSFNZsx3WDv3+Q0rkQ7Q783aMq0GYKgLFTKUqtXm5ezayBpPW0oOwwIDAQAB";
            // The Base64 text decodes to an X.509 SubjectPublicKeyInfo, which is the format
            // X509EncodedKeySpec expects.
            byte[] byteKey = Base64.decode (chave, Base64.DEFAULT);
            Log.d("cripto:","inicio");

            X509EncodedKeySpec KS = new X509EncodedKeySpec (byteKey);
            KeyFactory KF = KeyFactory.getInstance ("RSA");
            PublicKey publicKey = KF.generatePublic(KS);

            // PKCS#1 v1.5 padding is random, so the same input gives a different ciphertext on
            // each call. The input may be at most the key length in bytes minus 11; longer input
            // throws IllegalBlockSizeException.
            Cipher cipher = Cipher.getInstance ("RSA/ECB/PKCS1PADDING");
            cipher.init (Cipher.ENCRYPT_MODE, publicKey);

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte [] criptografado = cipher.doFinal (palavra.getBytes());
            // Base64.DEFAULT wraps the output into lines and ends it with a newline; both are kept
            // in the returned string.
            String cripto = new String (Base64.encode (criptografado, Base64.DEFAULT));
            return cripto;
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // The task then sends this empty value as the request parameter.
        return "";

    }

}

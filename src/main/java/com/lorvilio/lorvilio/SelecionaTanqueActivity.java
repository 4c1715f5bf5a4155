/*
 * Lets the user enter volumes for up to three compartments of the truck assigned to a trip, checks
 * them against each tank's capacity, and returns them to the caller. onCreate loads a local HTML
 * drawing of the truck; only after that page finishes does atualiza_tanques read the trip, its
 * truck's tanks and the volumes already collected from LeiteDbHelper, because the drawing is
 * updated through JavaScript calls to set_tanque that need the page loaded. atualiza_tanques also
 * fills arrayTanques, which confirmar needs. The confirm menu item runs confirmar, which may ask
 * through a dialog before salvar puts v1, v2 and v3 into the result with RESULT_OK and finishes.
 */
package com.lorvilio.lorvilio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SelecionaTanqueActivity extends AppCompatActivity {
    public String[] mTanques;
    public int[] idTanques;
    public double[] volumes;
    public double volume_total;
    /**
     * Tanks of the trip's truck with their already collected volume; stays null until the page has
     * loaded and atualiza_tanques has run.
     */
    List<Tanque> arrayTanques;
    /**
     * Extra margin, in the same units as capacidade, beyond which a tank cannot be saved; between
     * capacity and capacity plus this margin the user is only asked to confirm.
     */
    public final int tolerancia_capacidade = 1000;
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleciona_tanque);

        wv = (WebView) findViewById(R.id.webViewCaminhao);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());

        //------- Ao terminar de Carregar o site Atualiza os Progress Bar
        final WebViewClient WVClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A missing trip id yields 0, so the activity closes before any database lookup.
                int id_viagem = getIntent().getIntExtra("idv", 0);
                if (id_viagem==0){
                    Toast.makeText( SelecionaTanqueActivity.this, "Erro sem viagem.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                atualiza_tanques(id_viagem);
            }
        };
        wv.setWebViewClient(WVClient);

        wv.loadUrl("file:///android_asset/caminhao.html");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_seleciona_tanque, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_confirmar_selecao_tanque) {
            confirmar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void confirmar(){
        Boolean b = false;
        String t = "";
        Boolean c = false;
        String t2 = "";
        String s;
        // Blank fields count as 0.0, so compartments the truck lacks add nothing to any tank.
        Double vol1 = 0.0, vol2 = 0.0, vol3 = 0.0;

        s = ((EditText) findViewById(R.id.editTextBoca1)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol1 = Double.parseDouble(s);
        s = ((EditText) findViewById(R.id.editTextBoca2)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol2 = Double.parseDouble(s);
        s = ((EditText) findViewById(R.id.editTextBoca3)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol3 = Double.parseDouble(s);
        // Before the page has loaded there are no tanks to check against yet.
        if (arrayTanques == null) return;
        Tanque t1 = new Tanque(), t2r = new Tanque(), t3 = new Tanque();
        // Volumes pair with tanks by list position, first field with index 0 and so on, not by
        // each tank's numero.
        t1 = arrayTanques.get(0);
        // Example: capacity 5000 and 4500 already collected; entering 1200 gives 5700, above
        // capacity but within 6000, so it only asks; entering 1600 gives 6100 and blocks.
        if ((t1.capacidade + tolerancia_capacidade) < (t1.volume + vol1)) {
            b = true;
            // t gathers the numbers of blocking tanks and t2 those only over capacity, for
            // instance "[1][3]".
            t = "[" + t1.numero + "]";
        } else if (t1.capacidade < (t1.volume + vol1)) {
            c = true;
            t2 = "[" + t1.numero + "]";
        }
        if (arrayTanques.size() > 1) {
            t2r = arrayTanques.get(1);
            if ((t2r.capacidade + tolerancia_capacidade) < (t2r.volume + vol2)) {
                b = true;
                t = t + "[" + t2r.numero + "]";
            } else if (t2r.capacidade < (t2r.volume + vol2)) {
                c = true;
                t2 = t2 + "[" + t2r.numero + "]";
            }
        }
        if (arrayTanques.size() > 2) {
            t3 = arrayTanques.get(2);
            if ((t3.capacidade + tolerancia_capacidade) < (t3.volume + vol3)) {
                b = true;
                t = t + "[" + t3.numero + "]";
            } else if (t3.capacidade < (t3.volume + vol3)) {
                c = true;
                t2 = t2 + "[" + t3.numero + "]";
            }
        }
        // Any tank past the margin wins over the soft case: only the Corrigir dialog is shown,
        // with no way to save.
        if (b) {
            Log.w("LorviLio", "Supera tolerancia (" + tolerancia_capacidade + "): " + t);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Capacidade superada")
                    .setMessage("Superada a capacidade do tanque " + t)
                    .setNeutralButton("Corrigir", null)
                    .show();
        } else if (c) {
            Log.w("LorviLio", "Supera capacidade"+ t2);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Capacidade superada")
                    .setMessage("O tanque " + t2 + " possui volume acima da capacidade. \n Continuar?")
                    .setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            salvar();
                        }
                    })
                    .setNegativeButton(getString(R.string.botao_nao), null)
                    .show();
        } else {
            salvar();
        }
    }

    /**
     * Reads the fields again instead of taking the values from confirmar, so it saves what they
     * hold at that moment, including when called from the dialog.
     */
    public void salvar(){
        Double vol1 = 0.0, vol2 = 0.0, vol3 = 0.0;
        String s;

        s = ((EditText) findViewById(R.id.editTextBoca1)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol1 = Double.parseDouble(s);
        s = ((EditText) findViewById(R.id.editTextBoca2)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol2 = Double.parseDouble(s);
        s = ((EditText) findViewById(R.id.editTextBoca3)).getText().toString();
        if (s.equals("")) s = "0.0";
        vol3 = Double.parseDouble(s);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("v1", vol1);
        resultIntent.putExtra("v2", vol2);
        resultIntent.putExtra("v3", vol3);
        Log.d("LorviLio", "v1:" + vol1 + "v2:" + vol2 + "v3:" + vol3);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    public void atualiza_tanques (int idViagem){
        //-----------Define que acessa o caminhão cadastrado na viagem
        LinearLayout myLayout2 = (LinearLayout) findViewById(R.id.ll_boca2);
        // Compartments 2 and 3 start hidden and are shown below only if the truck has a tank with
        // that number.
        myLayout2.setVisibility(View.GONE);
        LinearLayout myLayout3 = (LinearLayout) findViewById(R.id.ll_boca3);
        myLayout3.setVisibility(View.GONE);
        //------------
        Log.d("LorviLio", "inicio atualiza tanques v="+idViagem);
        LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());
        Viagem v = helper.getViagem(idViagem);

        Caminhao car = helper.getCaminhao(v.idCaminhao);
        car.tanques = helper.getAllTanquesCaminhao(v.idCaminhao);
        arrayTanques = car.tanques;

        // Resets every tank's display to empty first, so a trip with no collected volume still
        // shows correct zeros.
        zera_tanques(car.id);

        // The single row of this cursor holds the trip's per-compartment totals in columns somav1,
        // somav2 and somav3.
        Cursor cursor = helper.get_total_por_tanque(idViagem,0);
        double vol1 = 0.0, vol2 = 0.0, vol3 =0.0;
        Log.d("LorviLio", "buscar tanques v="+idViagem);
        if (cursor.moveToFirst()) {
            Log.d("LorviLio", "buscou tanques");
            vol1 = cursor.getDouble(cursor.getColumnIndex("somav1"));
            vol2 = cursor.getDouble(cursor.getColumnIndex("somav2"));
            vol3 = cursor.getDouble(cursor.getColumnIndex("somav3"));

            for(int i = 0; i < arrayTanques.size(); i++){
                switch (arrayTanques.get(i).numero){
                    case 1: {
                        // Storing the total on the tank is what lets confirmar add new volumes to
                        // what is already loaded.
                        arrayTanques.get(i).volume = vol1;
                        ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBarBoca1);
                        TextView txtBoca1 = (TextView) findViewById(R.id.txtBoca1Percentual);
                        TextView txtBoca1C = (TextView) findViewById(R.id.txtBoca1Relatorio);
                        setup_tanque(car.tanques.get(i).capacidade, car.tanques.get(i).id, vol1, "tanque1", progressBar1, txtBoca1, txtBoca1C);
                        break;
                    }
                    case 2: {
                        arrayTanques.get(i).volume = vol2;
                        ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBarBoca2);
                        TextView txtBoca2 = (TextView) findViewById(R.id.txtBoca2Percentual);
                        TextView txtBoca2C = (TextView) findViewById(R.id.txtBoca2Relatorio);
                        setup_tanque(car.tanques.get(i).capacidade,car.tanques.get(i).id, vol2, "tanque2", progressBar2, txtBoca2, txtBoca2C);
                        //Mostra o Layout do Tanque2
                        myLayout2.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3: {
                        arrayTanques.get(i).volume = vol3;
                        ProgressBar progressBar3 = (ProgressBar) findViewById(R.id.progressBarBoca3);
                        TextView txtBoca3 = (TextView) findViewById(R.id.txtBoca3Percentual);
                        TextView txtBoca3C = (TextView) findViewById(R.id.txtBoca3Relatorio);
                        setup_tanque(car.tanques.get(i).capacidade,car.tanques.get(i).id, vol3, "tanque3", progressBar3, txtBoca3, txtBoca3C);
                        //Mostra o Layout do Tanque3
                        myLayout3.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            // Coleta Total
            TextView txtColetado = (TextView) findViewById(R.id.textViewVolumeColetado);
            // The label adds all three totals whichever tanks the truck has.
            txtColetado.setText("Volume Coletado:"+Aux.formataVolume(vol1+vol2+vol3) + " L");
        }
        cursor.close();
        final int idv = MainActivity.mViagem.id;
    }

    public void setup_tanque (Double cap, int tanque_id, double volume_t, String t, ProgressBar pb, TextView txtBoca, TextView txtBocaRel){
        // percentual feeds the bar and text and is not capped: 6000 in a 5000 tank gives 120;
        // per_tanque scales the same ratio to Aux.alturaXtanque for the drawing and is capped at
        // that height.
        int percentual = (int) Math.round((volume_t / cap) * 100.0);
        int per_tanque = (int) Math.round((volume_t / cap) * Aux.alturaXtanque);
        if (per_tanque > Aux.alturaXtanque) per_tanque = (int) Aux.alturaXtanque;
        Log.d("LorviLio", "T:"+ tanque_id + "=" + volume_t + " de " + cap + "=" + per_tanque );
        // The tank name and height go to the page's set_tanque function as quoted strings.
        String url = "javascript:set_tanque('"+t+"','"+per_tanque+"')";
        wv.loadUrl(url);
        Log.w("LorviLio", url);


        pb.setProgress(percentual);
        txtBoca.setText((percentual) + "%");
        txtBocaRel.setText(" Capacidade: " + cap + " L \n Coletado: " + (volume_t) + " L \n Livre: " + (cap - volume_t) + " L");
    }

    public void zera_tanques (int idCaminhao){
        LeiteDbHelper h = new LeiteDbHelper(getApplicationContext());
        // Reads the tank list again from the database rather than using arrayTanques, so it gives
        // the same list only while the database is unchanged.
        List<Tanque> tanques = h.getAllTanquesCaminhao(idCaminhao);

        for (int i=0; i < tanques.size(); i++){
            Tanque t = tanques.get(i);
                    switch (t.numero) {
                        case 1: {
                            // Here the height is passed as a plain number 0, unlike setup_tanque,
                            // which quotes it.
                            wv.loadUrl("javascript:set_tanque('tanque1',0)");
                            ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBarBoca1);
                            TextView txtBoca1 = (TextView) findViewById(R.id.txtBoca1Percentual);
                            TextView txtBoca1C = (TextView) findViewById(R.id.txtBoca1Relatorio);
                            progressBar1.setProgress(0);
                            txtBoca1.setText( "0%");
                            txtBoca1C.setText(" Capacidade: " + t.capacidade + " L \n Coletado: 0 L \n Livre: " + t.capacidade + " L");
                            break;
                        }
                        case 2: {
                            wv.loadUrl("javascript:set_tanque('tanque2',0)");
                            ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBarBoca2);
                            TextView txtBoca2 = (TextView) findViewById(R.id.txtBoca2Percentual);
                            TextView txtBoca2C = (TextView) findViewById(R.id.txtBoca2Relatorio);
                            progressBar2.setProgress(0);
                            txtBoca2.setText( "0%");
                            txtBoca2C.setText(" Capacidade: " + t.capacidade + " L \n Coletado: 0 L \n Livre: " + t.capacidade + " L");
                            break;
                        }
                        case 3: {
                            wv.loadUrl("javascript:set_tanque('tanque3',0)");
                            ProgressBar progressBar3 = (ProgressBar) findViewById(R.id.progressBarBoca3);
                            TextView txtBoca3 = (TextView) findViewById(R.id.txtBoca3Percentual);
                            TextView txtBoca3C = (TextView) findViewById(R.id.txtBoca3Relatorio);
                            progressBar3.setProgress(0);
                            txtBoca3.setText("0%");
                            txtBoca3C.setText(" Capacidade: " + t.capacidade + " L \n Coletado: 0 L \n Livre: " + t.capacidade + " L");
                            break;
                        }
                    }


        }
    }
}

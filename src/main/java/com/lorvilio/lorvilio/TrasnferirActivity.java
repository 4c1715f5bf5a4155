/*
 * Loads a trip's per-tank volumes and moves milk from the selected truck tanks into one selected
 * trailer tank. The trip id comes from the static MainActivity.mViagem. atualiza_tanques reads the
 * trip, its truck and trailer, and their tank totals from LeiteDbHelper, then shows one row per
 * existing tank. act_transferir reads six switches and rejects more than one destination. It then
 * rewrites the volume fields of each collection, saves the changed ones and updates a progress
 * bar. Last it shows a dialog and calls atualiza_tanques again, so the screen shows the new
 * totals.
 */
package com.lorvilio.lorvilio;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TrasnferirActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trasnferir);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // MainActivity.mViagem must already be set before this screen opens, because its id is
        // read here with no check.
        atualiza_tanques(MainActivity.mViagem.id);
    }

    /**
     * Fills the truck block (ct rows) and the trailer block (jt rows) in two passes with the same
     * shape. Each pass loads a vehicle and its tank list, asks for the summed volumes per tank and
     * shows only as many rows as the vehicle has tanks.
     */
    public void atualiza_tanques(int v){
        int idviagem = v;

        //busca dados do banco de dados
        LeiteDbHelper mydb;
        mydb = new LeiteDbHelper(getApplicationContext());

        Viagem mViagem ;
        // The trip is read again from the database rather than taken from MainActivity.mViagem, so
        // the truck and trailer ids come from the stored row.
        mViagem=mydb.getViagem(idviagem);

        Caminhao caminhterceiro ;
        caminhterceiro=mydb.getCaminhao(mViagem.idCaminhao);
        // Only the size of this list is used, to decide how many volume rows to show.
        caminhterceiro.tanques = mydb.getAllTanquesCaminhao(mViagem.idCaminhao);

        // The second argument is 0 for the truck and the trailer's id in the second pass. The
        // single result row carries the sums as columns somav1, somav2 and somav3.
        Cursor c = mydb.get_total_por_tanque(idviagem, 0);
        Log.d("LorviLio", "buscar tanques v="+idviagem);
        // With an empty cursor the labels and row visibility keep whatever they showed before.
        if (c.moveToFirst() ){
            Log.d("LorviLio", "buscou tanques");
            double v1 = c.getDouble(c.getColumnIndex("somav1"));
            double v2 = c.getDouble(c.getColumnIndex("somav2"));
            double v3 = c.getDouble(c.getColumnIndex("somav3"));

            LinearLayout l;
            // Rows 2 and 3 are hidden first and then shown again by tank count. This way a refresh
            // never leaves a row from an earlier, larger vehicle. For example, 2 tanks shows rows
            // 1 and 2 and keeps row 3 hidden. Row 1 is always filled.
            l = (LinearLayout) findViewById(R.id.ll_ct2);
            l.setVisibility(View.GONE);
            l = (LinearLayout) findViewById(R.id.ll_ct3);
            l.setVisibility(View.GONE);


            TextView t ;
            t = (TextView) findViewById(R.id.txt_ct1l);
            t.setText(Aux.formataVolume(v1) + " L");

            if (caminhterceiro.tanques.size() > 1) {
                t = (TextView) findViewById(R.id.txt_ct2l);
                t.setText(Aux.formataVolume(v2) + " L");
                l = (LinearLayout) findViewById(R.id.ll_ct2);
                l.setVisibility(View.VISIBLE);
            }
            if (caminhterceiro.tanques.size() > 2) {
                t = (TextView) findViewById(R.id.txt_ct3l);
                t.setText(Aux.formataVolume(v3) + " L");
                l = (LinearLayout) findViewById(R.id.ll_ct3);
                l.setVisibility(View.VISIBLE);
            }
        }
        // Closed whether or not a row was read, before the second cursor is opened.
        c.close();


        Caminhao caminhjulieta=mydb.getCaminhao(mViagem.idJulieta);
        caminhjulieta.tanques = mydb.getAllTanquesCaminhao(mViagem.idJulieta);

        Cursor ct = mydb.get_total_por_tanque(idviagem, caminhjulieta.id);
        Log.d("LorviLio", "buscar tanques julieta v="+idviagem);
        if (ct.moveToFirst() ){
            Log.d("LorviLio", "buscou tanques julieta");
            double v1 = ct.getDouble(ct.getColumnIndex("somav1"));
            double v2 = ct.getDouble(ct.getColumnIndex("somav2"));
            double v3 = ct.getDouble(ct.getColumnIndex("somav3"));

            LinearLayout l;
            l = (LinearLayout) findViewById(R.id.ll_jt2);
            l.setVisibility(View.GONE);
            l = (LinearLayout) findViewById(R.id.ll_jt3);
            l.setVisibility(View.GONE);


            TextView t ;
            t = (TextView) findViewById(R.id.txt_jt1l);
            t.setText(Aux.formataVolume(v1) + " L");

            if (caminhjulieta.tanques.size() > 1) {
                t = (TextView) findViewById(R.id.txt_jt2l);
                t.setText(Aux.formataVolume(v2) + " L");
                l = (LinearLayout) findViewById(R.id.ll_jt2);
                l.setVisibility(View.VISIBLE);
            }
            if (caminhjulieta.tanques.size() > 2) {
                t = (TextView) findViewById(R.id.txt_jt3l);
                t.setText(Aux.formataVolume(v3) + " L");
                l = (LinearLayout) findViewById(R.id.ll_jt3);
                l.setVisibility(View.VISIBLE);
            }
        }
        ct.close();
        // One helper serves both passes and is closed only after both cursors are done.
        mydb.close();
    }


    /**
     * The View argument is not used. Source switches (ct) may be combined freely, while
     * destination switches (jt) are limited to one. If no jt switch is on, no branch in the loop
     * fires and nothing is saved.
     */
    public void act_transferir (View v){
        Switch swch;

        //switchs do caminhao terceiro
        swch = (Switch) findViewById(R.id.sw_ct1);
        Switch swct1=swch;
        swch = (Switch) findViewById(R.id.sw_ct2);
        Switch swct2=swch;
        swch = (Switch) findViewById(R.id.sw_ct3);
        Switch swct3=swch;

        boolean ct1 = swct1.isChecked();
        boolean ct2 = swct2.isChecked();
        boolean ct3 = swct3.isChecked();

        //switchs da julieta
        swch = (Switch) findViewById(R.id.sw_jt1);
        Switch swjt1=swch;
        swch = (Switch) findViewById(R.id.sw_jt2);
        Switch swjt2=swch;
        swch = (Switch) findViewById(R.id.sw_jt3);
        Switch swjt3=swch;

        boolean jt1 = swjt1.isChecked();
        boolean jt2 = swjt2.isChecked();
        boolean jt3 = swjt3.isChecked();

        // True when two or more jt switches are on. For example, jt1 and jt3 on makes jt1 && jt3
        // true, so a toast appears and nothing is written.
        if ( jt1 && jt2 || jt1 && jt3 || jt2 && jt3 ){
            Toast.makeText(getApplicationContext(), "Selecione somente 1 tanque de destino", Toast.LENGTH_LONG).show();
            return;
        }

        final LeiteDbHelper mydb;
        mydb = new LeiteDbHelper(getApplicationContext());

        //busca coletas
        List<Coleta> coletas = mydb.getAllColetas(MainActivity.mViagem.id);
        // An empty list is only logged. The loop then does nothing and the completion dialog still
        // appears.
        if (coletas.size() == 0){
            Log.d("LorviLio", "Nenhuma coleta para trasnferir");
        }

        double total=0;

        Coleta mColetaTrasnf = new Coleta();

        // The destination tank accumulates the volume with +=, so moving ct1 and ct2 into jt2 adds
        // both sources to vj2.
        for (int j = 0; j < coletas.size(); j++) {
            mColetaTrasnf = coletas.get(j);
            boolean trasnferiu = false;

            // The v1 > 0.0 check skips an empty source tank. Each source volume is added to the
            // destination, so several source tanks can go to one julieta tank. The guard above
            // leaves only one jt flag true, so only one of the three branches runs.
            if (ct1 && mColetaTrasnf.v1 > 0.0) {
                if (jt3){
                    mColetaTrasnf.vj3 += mColetaTrasnf.v1;
                    mColetaTrasnf.v1 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt2){
                    mColetaTrasnf.vj2 += mColetaTrasnf.v1;
                    mColetaTrasnf.v1 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt1){
                    mColetaTrasnf.vj1 += mColetaTrasnf.v1;
                    mColetaTrasnf.v1 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
            }
            if (ct2 && mColetaTrasnf.v2 > 0.0) {
                if (jt3){
                    mColetaTrasnf.vj3 += mColetaTrasnf.v2;
                    mColetaTrasnf.v2 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt2){
                    mColetaTrasnf.vj2 += mColetaTrasnf.v2;
                    mColetaTrasnf.v2 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt1){
                    mColetaTrasnf.vj1 += mColetaTrasnf.v2;
                    mColetaTrasnf.v2 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
            }
            if (ct3 && mColetaTrasnf.v3 > 0.0) {
                if (jt3){
                    mColetaTrasnf.vj3 += mColetaTrasnf.v3;
                    mColetaTrasnf.v3 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt2){
                    mColetaTrasnf.vj2 += mColetaTrasnf.v3;
                    mColetaTrasnf.v3 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
                if (jt1){
                    mColetaTrasnf.vj1 += mColetaTrasnf.v3;
                    mColetaTrasnf.v3 = 0.0;
                    mColetaTrasnf.idjulieta = MainActivity.mViagem.idJulieta;
                    trasnferiu = true;
                }
            }
            Log.d("LorviLio", "Coleta trasnf teste: " + mColetaTrasnf.id);

            // Collections that had nothing to move are not written back.
            if (trasnferiu) {
                mydb.coleta_trasnferida_julieta(mColetaTrasnf);
            }

            //atualiza progessbar
            total++;
            // The bar gets the share of collections processed. With 3 collections it gets 33, 66
            // and then 100, because intValue truncates 33.33 and 66.67.
            Double porc = ( (total * 1.0 ) / ( coletas.size() * 1.0) )*100;

            ProgressBar pb;
            pb = (ProgressBar) findViewById(R.id.progressBar);
            pb.setProgress(porc.intValue());


        }
        mydb.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because setCancelable(false) is set, back and outside taps cannot close the dialog; the
        // empty OK listener relies on the button's default dismiss. show() does not block, so the
        // tank refresh after it runs right away with the saved values.
        builder.setMessage("Transferência concluída")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        //atualiza valores dos tanques no painel
        atualiza_tanques(MainActivity.mViagem.id);

    }
}

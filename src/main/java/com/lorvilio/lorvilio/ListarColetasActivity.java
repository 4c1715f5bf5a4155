/*
 * Lists the Coleta records of the trip passed as the "idv" extra. Tapping a row opens
 * ImprimirActivity with that row's collection id as "cId". The id is read back from the row's
 * TextView rather than from the list position.
 */
package com.lorvilio.lorvilio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ListarColetasActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listar_coletas);
        int vId = getIntent().getIntExtra("idv", 0);
        // 0 means the extra was missing. finish() does not end this method, so the query below
        // still runs once, with trip 0.
        if(vId == 0) {
            Toast.makeText(this, "Erro sem viagem.", Toast.LENGTH_SHORT).show();
            finish();
        }
        LeiteDbHelper dbHelper = new LeiteDbHelper(getApplicationContext());
        List<Coleta> coletas = dbHelper.getAllColetas(vId);

        final AdapterColeta mAdapter = new AdapterColeta(coletas, getApplicationContext());
        final ListView listViewColetas = (ListView) findViewById(R.id.listViewListarColetas);
        listViewColetas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                final TextView tv = (TextView) view.findViewById(R.id.textViewIdColeta);
                Intent intent = new Intent(ListarColetasActivity.this, ImprimirActivity.class);
                // The row's text must be a plain integer, or parseInt throws
                // NumberFormatException.
                intent.putExtra("cId", Integer.parseInt(tv.getText().toString()));
                startActivity(intent);

            }
        });
        listViewColetas.setAdapter(mAdapter);


    }

}

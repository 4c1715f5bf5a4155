/*
 * Lists the Justificativa records of the trip passed as the "idv" extra. A long press on a row
 * opens ImprimirActivity with that justification's id as "jId". The adapter must already be set,
 * as it is at the end of onCreate, for rows to appear.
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

public class ListarJustificativasActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listar_justificativas);

        int vId = getIntent().getIntExtra("idv", 0);
        if(vId == 0) {
            Toast.makeText(this, "Erro sem viagem.", Toast.LENGTH_SHORT).show();
            // finish() only requests closing; the lookup below still runs with trip 0.
            finish();
        }
        LeiteDbHelper dbHelper = new LeiteDbHelper(getApplicationContext());
        List<Justificativa> justificativas = dbHelper.getAllJustificativas(vId);

        final AdapterJustificativa mAdapter = new AdapterJustificativa(justificativas, getApplicationContext());
        final ListView listViewJustificativas = (ListView) findViewById(R.id.listViewListarJustificativas);

        // Printing is tied to a long press; a plain tap has no listener.
        listViewJustificativas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // AdapterJustificativa writes the justification id to textViewIdJustificativa.
                final TextView tv = (TextView) view.findViewById(R.id.textViewIdJustificativa);
                Intent intent = new Intent(ListarJustificativasActivity.this, ImprimirActivity.class);
                intent.putExtra("jId", Integer.parseInt(tv.getText().toString()));
                startActivity(intent);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        listViewJustificativas.setAdapter(mAdapter);


    }

}

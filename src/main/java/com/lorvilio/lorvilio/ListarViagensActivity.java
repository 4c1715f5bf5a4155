/*
 * Shows all trips and opens DetalheViagemActivity for the tapped one. The static flag reiniciar
 * links the two screens: a tap sets it, and the next onResume reloads the list from the database
 * and clears it. onCreate clears the flag and loads once, so the onResume that follows creation
 * does not reload again.
 */
package com.lorvilio.lorvilio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ListarViagensActivity extends AppCompatActivity {
    /**
     * Static, so it keeps its value across instances of this screen and other code can reach it.
     */
    public static boolean reiniciar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reiniciar = false;
        setContentView(R.layout.activity_listar_viagens);
        carregar_lista();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after a trip was opened from this list; other resumes keep the current
        // adapter.
        if(reiniciar) {
            reiniciar = false;
            Log.d("LorviLio", "recarregar lista viagens");
            carregar_lista();
        }
    }

    /**
     * Each call queries all trips again, sets a new adapter and sets the click listener again.
     */
    public void carregar_lista() {
        LeiteDbHelper dbHelper = new LeiteDbHelper(getApplicationContext());
        List<Viagem> viagens = dbHelper.getAllViagens();

        final AdapterViagem mAdapter = new AdapterViagem(viagens, getApplicationContext());
        final ListView listViewViagens = (ListView) findViewById(R.id.listViewListarViagens);
        listViewViagens.setAdapter(mAdapter);
        listViewViagens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                final TextView tv = (TextView) view.findViewById(R.id.textViewIdViagem);
                int vId = Integer.parseInt(tv.getText().toString());
                Intent intent = new Intent(ListarViagensActivity.this, DetalheViagemActivity.class);
                intent.putExtra("vId", vId);
                Log.d("LorviLio", "vId="+vId);
                startActivity(intent);
                // Set after startActivity, so the reload happens when the user comes back to this
                // screen.
                reiniciar = true;
            }
        });

    }

}

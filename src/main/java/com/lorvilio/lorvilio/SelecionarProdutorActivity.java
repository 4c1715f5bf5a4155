/*
 * Lists the producers on the line of the current trip, MainActivity.mViagem, taken from the local
 * database. A long press on a row returns that producer's id and name to the calling activity as a
 * result and closes the screen. A short tap does nothing. MainActivity.mViagem must be set before
 * this activity starts.
 */
package com.lorvilio.lorvilio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelecionarProdutorActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_selecionar_produtor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Viagem viagem_atual = MainActivity.mViagem;

        LeiteDbHelper mLeiteDbHelper = new LeiteDbHelper(getApplicationContext());
        // Only producers tied to the trip's idLinha are loaded; the list is built once, at
        // creation.
        List<Produtor> lista_produtores = mLeiteDbHelper.getProdutoresLinha(viagem_atual.idLinha);

        AdapterProdutor adapterProdutor = new AdapterProdutor(lista_produtores, getApplicationContext());
        ListView listView = (ListView) findViewById(R.id.listViewProdutores);
        listView.setAdapter(adapterProdutor);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

                // The values come from the pressed row's TextViews, so the row layout must contain
                // textViewId with numeric text, or parseInt throws.
                TextView tx_id = (TextView) view.findViewById(R.id.textViewId);
                TextView tx_nome = (TextView) view.findViewById(R.id.textViewNome);

                int _id = Integer.parseInt(tx_id.getText().toString());
                String _nome = tx_nome.getText().toString();
                Intent data = new Intent();
                // The extras are named "pId" and "pNome", and the id is sent as a String, as in
                // the line picker.
                data.putExtra("pId", String.valueOf(_id));
                data.putExtra("pNome", _nome);
                setResult(SelecionarProdutorActivity.RESULT_OK, data);
                finish();
                // Returning true consumes the long press, so no click event follows it.
                return true;
            }
        });

    }
}

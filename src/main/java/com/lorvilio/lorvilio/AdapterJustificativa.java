/*
 * Adapts Justificativa records for a list: getView fills an item_justificativa row with the record
 * id, the name of its producer and its formatted date-time. The producer is fetched through
 * LeiteDbHelper by the record's idprodutor for every row drawn.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterJustificativa extends BaseAdapter {
    LayoutInflater _inflater;
    List<Justificativa> _dados;
    /**
     * Held so getView can build the database helper.
     */
    Context _contexto;

    AdapterJustificativa(List<Justificativa> dados, Context contexto) {
        _dados = dados;
        _inflater = LayoutInflater.from(contexto);
        _contexto = contexto;
    }

    @Override
    public int getCount() {
        return _dados.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_justificativa, null);
        }
        Justificativa item = _dados.get(position);
        LeiteDbHelper dbHelper = new LeiteDbHelper(_contexto);
        Produtor produtor = dbHelper.getProdutor(item.idprodutor);
        TextView idJustificativa =  convertView.findViewById(R.id.textViewIdJustificativa);
        TextView nomeProdutor = convertView.findViewById(R.id.textViewNomeProdutor);
        TextView motivos = convertView.findViewById(R.id.textViewMotivos);
        TextView data = convertView.findViewById(R.id.textViewData);
        idJustificativa.setText(String.valueOf(item.id));
        nomeProdutor.setText(produtor.nome);
        // datahoraj must be stored as yyyy-MM-dd HH:mm text; otherwise Aux.formataDataHora returns
        // an empty string and the date column shows blank.
        data.setText(Aux.formataDataHora(item.datahoraj));
        return convertView;
    }
}

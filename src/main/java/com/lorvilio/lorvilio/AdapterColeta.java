/*
 * Feeds a list with Coleta records: getView fills an item_coleta row with the record id, the
 * producer's name, the volume and the date-time. The producer name comes from a database lookup on
 * the record's idprodutor through LeiteDbHelper each time a row is drawn. The volume and date pass
 * through Aux's formatters.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterColeta extends BaseAdapter {
    LayoutInflater _inflater;
    List<Coleta> _dados;
    /**
     * Kept so getView can build the database helper for producer lookups.
     */
    Context _contexto;

    AdapterColeta(List<Coleta> dados, Context contexto) {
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
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only a missing one is inflated. Every text field
        // is overwritten below, so nothing from the earlier row remains.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_coleta, null);
        }
        Coleta item = _dados.get(position);
        LeiteDbHelper dbHelper = new LeiteDbHelper(_contexto);
        Produtor produtor = dbHelper.getProdutor(item.idprodutor);
        TextView textViewIdColeta =  convertView.findViewById(R.id.textViewIdColeta);
        TextView textViewNomeProdutor = convertView.findViewById(R.id.textViewNomeProdutor);
        TextView textViewVolume = convertView.findViewById(R.id.textViewVolume);
        TextView textViewData = convertView.findViewById(R.id.textViewData);
        textViewIdColeta.setText(String.valueOf(item.id));
        textViewNomeProdutor.setText(produtor.nome);
        textViewVolume.setText(Aux.formataVolume(item.volume));
        textViewData.setText(Aux.formataDataHora(item.datahorac));
        return convertView;
    }
}

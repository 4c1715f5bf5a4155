/*
 * Adapts Linha records for a list: getView fills an item_linha row with each record's id and nome,
 * reusing the recycled view when one is given and inflating the layout otherwise. The row count is
 * the size of the list passed to the constructor. That list is kept by reference, so later changes
 * to it show once the adapter is asked to refresh.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterLinha extends BaseAdapter {
    LayoutInflater _mInflater;
    List<Linha> _dados;

    AdapterLinha(List<Linha> dados, Context contexto) {
        _dados = dados;
        _mInflater = LayoutInflater.from(contexto);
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
            convertView = _mInflater.inflate(R.layout.item_linha, null);
        }

        Linha item = _dados.get(position);

        TextView textId = convertView.findViewById(R.id.textViewId);
        TextView textNome = convertView.findViewById(R.id.textViewNome);
        TextView textCpf = convertView.findViewById(R.id.textViewCpf);

        textId.setText(String.valueOf(item.id));
        textNome.setText(item.nome);

        return convertView;

    }
}

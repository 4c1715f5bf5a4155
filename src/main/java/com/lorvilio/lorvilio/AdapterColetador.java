/*
 * Adapts a list of Coletador records for a list view. getCount reports the list size, and getView
 * fills an item_coletador row with each record's id, nome and cpf, reusing a recycled row when one
 * is passed in.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterColetador extends BaseAdapter {
    LayoutInflater _mInflater;
    List<Coletador> _dados;

    AdapterColetador(List<Coletador> dados, Context contexto) {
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

        // The layout is inflated only when no recycled view exists. All three text fields are
        // rewritten so no stale values remain.
        if (convertView == null) {
            convertView = _mInflater.inflate(R.layout.item_coletador, null);
        }

        Coletador item = _dados.get(position);

        TextView textId = convertView.findViewById(R.id.textViewId);
        TextView textNome = convertView.findViewById(R.id.textViewNome);
        TextView textCpf = convertView.findViewById(R.id.textViewCpf);

        textId.setText(String.valueOf(item.id));
        textNome.setText(item.nome);
        textCpf.setText(item.cpf);

        return convertView;

    }
}

/*
 * Adapts Produtor records for a list: getView fills an item_produtor row with each producer's id,
 * nome and cpf. getCount follows the size of the list given to the constructor, which is held by
 * reference.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterProdutor extends BaseAdapter {
    LayoutInflater _mInflater;
    List<Produtor> _dados;

    AdapterProdutor(List<Produtor> dados, Context contexto) {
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

        // A recycled view is reused without inflating. All three fields are set on every call, so
        // nothing from the earlier row survives.
        if (convertView == null) {
            convertView = _mInflater.inflate(R.layout.item_produtor, null);
        }

        Produtor item = _dados.get(position);

        TextView textId = convertView.findViewById(R.id.textViewId);
        TextView textNome = convertView.findViewById(R.id.textViewNome);
        TextView textCpf = convertView.findViewById(R.id.textViewCpf);

        textId.setText(String.valueOf(item.id));
        textNome.setText(item.nome);
        textCpf.setText(item.cpf);

        return convertView;

    }
}

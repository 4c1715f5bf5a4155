/*
 * Lists Motivo records as rows with a description and a checkbox whose label is the record id. The
 * adapter keeps no checked state of its own: getView reads it from the static
 * NovaJustificativaActivity.listaMotivos, matching entries by id. That list is the state this
 * adapter and the activity share.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class AdapterMotivo extends BaseAdapter {
    LayoutInflater _inflater;
    List<Motivo> _dados;

    AdapterMotivo(List<Motivo> dados, Context contexto) {
        _dados = dados;
        _inflater = LayoutInflater.from(contexto);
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
            convertView = _inflater.inflate(R.layout.item_motivo, null);
        }
        Motivo item = _dados.get(position);
        TextView descricaoMotivo =  convertView.findViewById(R.id.txtDescMotivo);
        CheckBox checkBox = convertView.findViewById(R.id.cbMotivo);
        descricaoMotivo.setText(item.descricao);
        checkBox.setText(""+item.id);
        List<Motivo> lista = NovaJustificativaActivity.listaMotivos;
        // The loop never stops early, so when several entries share an id, the last one decides
        // the checkbox.
        if(lista != null){
            for (int i = 0; i < lista.size(); i++) {
                Motivo m = lista.get(i);
                if (m.id == item.id) {
                    checkBox.setChecked(m.checked);
                }
            }
        }
        Log.d("LorviLio", "id:"+item.id+" desc:"+item.descricao);
        return convertView;
    }
}

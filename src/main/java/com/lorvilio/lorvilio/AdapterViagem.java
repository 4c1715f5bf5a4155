/*
 * Adapts Viagem records for a list, one item_viagem row per trip. Each row shows the trip's id,
 * start and end times, the counts of collections and justifications, a progress total, a situation
 * text, and a background color chosen by status. Start and end pass through Aux.formataDataHora,
 * so both must be stored as yyyy-MM-dd HH:mm text to appear.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterViagem extends BaseAdapter {
    LayoutInflater _inflater;
    List<Viagem> _dados;

    AdapterViagem(List<Viagem> dados, Context contexto) {
        _dados = dados;
        _inflater = LayoutInflater.from(contexto);
    }


    @Override
    public int getCount() {
        return _dados.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Log.d("LorviLio", "get view 01");
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_viagem, null);
        }
        Log.d("LorviLio", "get view 02");
        Viagem item = _dados.get(i);
        TextView id =  convertView.findViewById(R.id.textViewIdViagem);
        TextView inicio = convertView.findViewById(R.id.textViewInicio);
        TextView fim = convertView.findViewById(R.id.textViewFim);
        TextView ncolitas = convertView.findViewById(R.id.textViewColetas);
        TextView njusti = convertView.findViewById(R.id.textViewJustificativas);
        TextView total = convertView.findViewById(R.id.textViewTotal);
        TextView situacao = convertView.findViewById(R.id.textViewSituacao);
        // Concatenating with an empty string turns the id into text, the same result
        // String.valueOf gives.
        id.setText(""+item.id);
        inicio.setText(Aux.formataDataHora(item.inicio));
        // An empty or unparsable fim leaves the end column blank, because formataDataHora returns
        // an empty string in that case.
        fim.setText(Aux.formataDataHora(item.fim));
        ncolitas.setText(String.valueOf(item.nColetados));
        njusti.setText(String.valueOf(item.nJustificativas));
        // Progress is collections plus justifications, then a slash, then nColetasPrevistas. For
        // example, 3 collections and 1 justification with 6 planned show as 4/6.
        total.setText(String.valueOf(item.nColetados+item.nJustificativas)+"/"+item.nColetasPrevistas);
        situacao.setText(item.getSituacao());

        // cor de fundo conforme o código de status da viagem
        if(item.status == item.tipoStatus.ABERTA){
            convertView.setBackgroundColor(Color.parseColor("#FFFFCC"));
        }
        if(item.status == item.tipoStatus.ENVIADA){
            convertView.setBackgroundColor(Color.parseColor("#CCFFCC"));
        }
        if(item.status == item.tipoStatus.ENCERRADA){
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        return convertView;
    }
}

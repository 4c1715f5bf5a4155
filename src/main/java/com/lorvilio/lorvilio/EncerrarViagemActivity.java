/*
 * Closes the current trip. onCreate fills the end date and time with now and shows the GPS
 * distance from MyLocationListener.kmtotal. salvar checks the typed odometer reading, converts the
 * date from dd/MM/yyyy HH:mm to yyyy-MM-dd HH:mm, marks MainActivity.mViagem ENCERRADA and writes
 * it through LeiteDbHelper.encerrarViagem. On success it stops Rastreador, replaces
 * MainActivity.mViagem with an empty Viagem and returns the closed trip's id as vId with
 * RESULT_OK.
 */
package com.lorvilio.lorvilio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EncerrarViagemActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_encerrar_viagem);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab=getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    EditText edtDataFim = (EditText) findViewById(R.id.edtDataFim);
    EditText edtHoraFim = (EditText) findViewById(R.id.edtHoraFim);
    SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
    edtDataFim.setText(dtf.format(new Date()));
    dtf = new SimpleDateFormat("HH:mm");
    edtHoraFim.setText(dtf.format(new Date()));
    EditText edtKmFimGPS = (EditText) findViewById(R.id.edtKmFimGPS);
    // kmtotal is in metres: 12345 gives 12.345, shown as 12.35 km. The decimal separator follows
    // the default locale.
    double kmgps = MyLocationListener.kmtotal/1000.0;
    edtKmFimGPS.setText(String.format("%.02f",kmgps) + " km");
    Log.w("LorviLio","km gps:"+MyLocationListener.kmtotal + " m ");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_encerrar_viagem, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_confirmar) {
      salvar();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Each failed check shows a toast and returns, leaving the screen open. kmFim is set on the
   * shared trip before the date is parsed, so a bad date still leaves it changed.
   */
  public void salvar(){

    Viagem mViagem = MainActivity.mViagem;
    EditText edtKmFim = (EditText) findViewById(R.id.edtKmFim);
    String sKmFim = edtKmFim.getText().toString();
    if(sKmFim.equals("")){
      Toast.makeText(this,getString(R.string.msg_digite_kmfim),Toast.LENGTH_SHORT).show();
      Log.d(getString(R.string.tag_log_d),"digite kmf ");
      return;
    }
    Double dKmfim;
    try {
      dKmfim = Double.parseDouble(sKmFim);
    } catch (NumberFormatException e) {
      Toast.makeText(this,getString(R.string.msg_digite_kmfim),Toast.LENGTH_SHORT).show();
      return;
    }
    // The end reading must be strictly greater: with kmInicio 1000, 1000 is rejected and 1000.5
    // accepted.
    if(dKmfim <= mViagem.kmInicio){
      Toast.makeText(this,getString(R.string.msg_kmfim_menor),Toast.LENGTH_SHORT).show();
      Log.d(getString(R.string.tag_log_d),"kmi:" + mViagem.kmInicio + " kmf:" + dKmfim);
      return;
    }
    mViagem.kmFim = dKmfim;

    EditText edtDataFim = (EditText) findViewById(R.id.edtDataFim);
    EditText edtHoraFim = (EditText) findViewById(R.id.edtHoraFim);
    String sData = edtDataFim.getText().toString();
    String sHora = edtHoraFim.getText().toString();

    // The parser is lenient by default, so out-of-range fields roll over instead of failing, such
    // as day 32 of January becoming 1 February.
    SimpleDateFormat dateParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    Date dt = null;
    try {
      dt = dateParser.parse(sData + " " + sHora);
    } catch (ParseException e) {
      e.printStackTrace();
      Toast.makeText(this,getString(R.string.msg_data_hora_invalida),Toast.LENGTH_SHORT).show();
      return;
    }
    dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    String dhFim = dateParser.format(dt);
    mViagem.fim = dhFim;
    mViagem.status = mViagem.tipoStatus.ENCERRADA;

    LeiteDbHelper leiteDB = new LeiteDbHelper(getApplicationContext());

    // If the write fails, the shared trip stays marked ENCERRADA with fim and kmFim set, and the
    // user can press confirm again.
    if(leiteDB.encerrarViagem(mViagem)){
      stopService(new Intent(this,Rastreador.class)); //parar o serviço do GPS
      Toast.makeText(this, getString(R.string.msg_encerrar_ok),Toast.LENGTH_SHORT).show();
      Log.d("LorviLio", getString(R.string.msg_encerrar_ok));
      // The local mViagem still points to the closed trip, so the id sent below is the closed one.
      MainActivity.mViagem = new Viagem(); //zerar viagem atual

      Intent intencao = new Intent();
      intencao.putExtra("vId",String.valueOf(mViagem.id));
      setResult(RESULT_OK,intencao);
      finish();
    }else{
      Toast.makeText(this,getString(R.string.msg_erro_encerrar_bd),Toast.LENGTH_SHORT).show();
      Log.d("LorviLio",getString(R.string.msg_erro_encerrar_bd));
    }
  }
}

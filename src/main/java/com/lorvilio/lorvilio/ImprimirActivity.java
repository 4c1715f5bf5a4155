/*
 * Shows a receipt text and sends it to a Bluetooth printer. onCreate takes ready text from the
 * imprimir extra, or loads a Coleta, Justificativa or Viagem by id through LeiteDbHelper and
 * builds its text with getEspelho. prepara_conexao reads the saved printer from the impressora
 * preferences and opens ConfigurarActivity when none is set. It asks for Bluetooth to be enabled
 * when needed, continuing in onActivityResult, and conectar_bt starts a ConectaBT thread. print
 * checks pairing and hands the text to that thread.
 */
package com.lorvilio.lorvilio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;

public class ImprimirActivity extends AppCompatActivity {
  int idColeta;
  int idJustificativa;
  int idV;
  String espelho;
  String imprimir;
  BluetoothAdapter mBluetoothAdapter;
  ConectaBT conexaoBT;
  String devNome;
  String devEndereco;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imprimir);

    EditText editText = (EditText) findViewById(R.id.editTextComprovante);
    editText.setTypeface(Typeface.MONOSPACE);
    Intent it = getIntent();
    idColeta = it.getIntExtra("cId",0);
    idJustificativa = it.getIntExtra("jId",0);
    idV = it.getIntExtra("idV",0);
    espelho = it.getStringExtra("espelho");
    imprimir = it.getStringExtra("imprimir");

    // finish only schedules the close, so the rest of onCreate still runs with every field empty.
    if(idColeta == 0 && idJustificativa == 0 && idV == 0 && espelho==null && imprimir == null){
      Toast.makeText(this,"Erro sem conteúdo para imprimir.",Toast.LENGTH_SHORT).show();
      finish();
    }

    // Ids are read only when no text was passed. If several are set the later blocks win, so idV
    // overrides jId, which overrides cId.
    if(imprimir == null) {
      LeiteDbHelper leiteDbHelper = new LeiteDbHelper(getApplicationContext());
      if (idColeta > 0) {
        Coleta c = leiteDbHelper.getColeta(idColeta);
        // For a collection, the stored espelho and the printed text come from different sources.
        // For the other two types both hold the same string.
        espelho = c.espelho;
        imprimir = c.getEspelho(getApplicationContext());
      }

      if (idJustificativa > 0) {
        Justificativa j = leiteDbHelper.getJustificativa(idJustificativa);
        espelho = j.getEspelho(getApplicationContext());
        imprimir = espelho;
      }

      if(idV > 0){
        Viagem v = leiteDbHelper.getViagem(idV);
        espelho = v.getEspelho(getApplicationContext());
        imprimir = espelho;
      }
    }

    // print sends the field imprimir, not this EditText's contents, so edits typed here are not
    // printed.
    EditText edt = (EditText) findViewById(R.id.editTextComprovante);
    edt.setText(imprimir);

    prepara_conexao();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_imprimir, menu);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the enable request is handled. devEndereco was read by prepara_conexao before it asked.
    switch(requestCode)
    {
      case Aux.REQUEST_ENABLE_BT: //resposta de ativação do bluetooth
        if (resultCode == RESULT_OK){
          Log.d("LorviLio","Bluetooth ativado :D");
          conectar_bt(devEndereco);
        } else{
          Log.d("LorviLio","Bluetooth não ativado :(");
        }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_imprimir) {
      print();
      return true;
    }

    if (id == R.id.action_conectar) {
      Toast.makeText(this,"Estabelecendo conexão.",Toast.LENGTH_SHORT).show();
      prepara_conexao();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Rereads the preferences on each call, so pressing the connect item after configuring picks up
   * a new printer. Without a saved printer or an adapter, mBluetoothAdapter ends up null, and
   * print treats that as no pairing.
   */
  public void prepara_conexao(){
    SharedPreferences preferences = getSharedPreferences("impressora", Context.MODE_PRIVATE);
    devNome = preferences.getString("devNome","");
    devEndereco = preferences.getString("devEndereco","");

    if(devNome.equals("") || devEndereco.equals("")) {
      Intent confIntent = new Intent(this, ConfigurarActivity.class);
      startActivity(confIntent);
    }else {

      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (mBluetoothAdapter == null) {
        Log.d("LorviLio", "Hardware Bluetooth não está funcionando.");
        return;
      } else {
        Log.d("LorviLio", "Hardware Bluetooth está funcionando.");
      }
      if (!mBluetoothAdapter.isEnabled()) {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTIntent, Aux.REQUEST_ENABLE_BT);
        Log.d("LorviLio", "Solicitando ativação do Bluetooth...");
        // onActivityResult connects once the user has enabled Bluetooth.
        return;
      } else {
        Log.d("LorviLio", "Bluetooth já ativado :)");
      }

      conectar_bt(devEndereco);
    }
  }

  /**
   * mBluetoothAdapter must be non-null, which holds on both callers' paths. Any previous ConectaBT
   * thread is interrupted before it is replaced, so conexaoBT keeps only the newest one.
   * getRemoteDevice rejects a malformed address with IllegalArgumentException.
   */
  public void conectar_bt(String enderecoDevice){

    //evitar que o scan empacote a conexão
    mBluetoothAdapter.cancelDiscovery();

    BluetoothDevice dispositivo = mBluetoothAdapter.getRemoteDevice(enderecoDevice);
    //conectar-se ao dispositivo na thread conectaBT
    if(conexaoBT != null){
      conexaoBT.interrupt();
    }
    conexaoBT = new ConectaBT(dispositivo);
    conexaoBT.start();
  }


  /**
   * Closes the connection through cancel before interrupting its thread.
   */
  @Override
  protected void onDestroy() {
    if(conexaoBT != null) {
      conexaoBT.cancel();
      conexaoBT.interrupt();
    }
    imprimir = null;
    espelho = null;
    idColeta = 0;
    super.onDestroy();
  }

  public void print(){
    // A missing pairing only shows a warning. The text is still sent whenever conexaoBT exists.
    // Without a Bluetooth adapter (no printer set up, or no hardware) nothing is paired.
    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null
            ? Collections.<BluetoothDevice>emptySet() : mBluetoothAdapter.getBondedDevices();

    //relação de dispositivos pareados
    Boolean achou=false;

    if (pairedDevices.size() > 0) {
      // There are paired devices. Compare the address of each with the configured printer.
      SharedPreferences preferences = getSharedPreferences("impressora", Context.MODE_PRIVATE);
      // The comparison is exact and case-sensitive, so the saved address must match the form
      // getAddress returns.
      String endereco = preferences.getString("devEndereco","");
      for (BluetoothDevice device : pairedDevices) {
        String deviceHardwareAddress = device.getAddress(); // MAC address
        if(endereco.equals(deviceHardwareAddress)) achou = true;
      }
    }
    if(!achou)    Toast.makeText(this,"Impressora não pareada.",Toast.LENGTH_SHORT).show();

    // The toast appears whenever a ConectaBT exists, whatever the state of its connection.
    if(conexaoBT != null) {
      conexaoBT.print(imprimir);
      Toast.makeText(this, "Imprimindo",Toast.LENGTH_SHORT).show();
      Log.d("LorviLio",imprimir);
    }


  }
}

/*
 * Settings screen that keeps a printer name and a Bluetooth address in the "impressora"
 * SharedPreferences and copies the app's database files out to external storage. onCreate loads
 * the saved pair into two text fields. preparaBT fills two parallel lists from the paired
 * Bluetooth devices and opens a choice dialog, and a confirmed choice is copied into the fields by
 * preenche. salvar writes the fields back to the preferences. preparaBT must run before preenche,
 * because the index that preenche receives only has meaning against the lists that preparaBT
 * built.
 */
package com.lorvilio.lorvilio;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Set;

public class ConfigurarActivity extends AppCompatActivity {

    /**
     * Addresses of paired devices, kept in the same order as itensNomes so one dialog index
     * selects both the name and the address.
     */
    ArrayList<String> itensAddress;
    /**
     * Device names shown in the choice dialog, where index i belongs to the address at index i in
     * itensAddress.
     */
    ArrayList<String> itensNomes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurar);


        EditText edtImpressora = (EditText) findViewById(R.id.edtImpressora);
        EditText edtBluetooth = (EditText) findViewById(R.id.edtBluetooth);

        // Each field falls back to an empty string when nothing has been saved yet, so a first run
        // shows blank fields.
        SharedPreferences sharedPreferences = getSharedPreferences("impressora", Context.MODE_PRIVATE);
        edtImpressora.setText(sharedPreferences.getString("devNome",""));
        edtBluetooth.setText(sharedPreferences.getString("devEndereco", ""));

        TextView textViewVersao = (TextView) findViewById(R.id.textViewVersao);
        int versionCode = 13;
        String versionName = "1.13";
        // With the literal values above, the label reads "LorviLio Versão 1.13(13)".
        textViewVersao.setText("LorviLio Versão "+versionName+ "(" + versionCode + ")");



        TextView TxtBase = (TextView) findViewById(R.id.textViewBase);
        // The base label is hidden, so the text set on the next line stays invisible unless its
        // visibility is changed.
        TxtBase.setVisibility(View.GONE);

        TxtBase.setText("Base Produção");


        InstalacaoID instalacaoID = new InstalacaoID();
        // Shows the value returned by InstalacaoID.id for the application context.
        String instalacao_id =  instalacaoID.id(getApplicationContext());

        TextView textViewInstalacao = (TextView) findViewById(R.id.txtinstalacaoid);
        textViewInstalacao.setText("Instação: "+instalacao_id );



    }

    public void salvar(View view) {
        EditText edtImpressora = (EditText) findViewById(R.id.edtImpressora);
        EditText edtBluetooth = (EditText) findViewById(R.id.edtBluetooth);

        String devNome = edtImpressora.getText().toString() ;
        String devEndereco = edtBluetooth.getText().toString();



        // When either field is empty the screen closes without writing, so the previously saved
        // printer stays in effect.
        if(devNome.equals("")){
            finish();
            return;
        }
        if(devEndereco.equals("")){
            finish();
            return;
        }



        SharedPreferences sharedPreferences = getSharedPreferences("impressora", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("devNome",devNome);
        editor.putString("devEndereco", devEndereco);

        // commit writes synchronously, so the values are stored before finish() closes the screen.
        editor.commit();


        finish();

    }


    public void cancelar(View view) {
        finish();
    }

    /**
     * The list passed in is itensNomes, so the checked position also indexes itensAddress. There
     * is no preselection (-1) and no per-item listener: the choice is read from the list view only
     * when OK is pressed.
     */
    public void escolha_impressora (ArrayList<String> dispositivosPareados){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Escolha uma impressora");

        alertDialogBuilder.setSingleChoiceItems(dispositivosPareados.toArray(new String[dispositivosPareados.size()]), -1, null);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedItemPosition returns a negative value when nothing is checked, and in
                // that case OK only closes the dialog.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                // nenhum item escolhido
                if (selectedPosition < 0) {
                    return;
                }
                preenche(selectedPosition);

            }
        });
         alertDialogBuilder.create();
         // show() builds the dialog from the builder and displays it.
         alertDialogBuilder.show();

    }

    public void preparaBT(View view) {
        BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth hardware, so no device list is
        // offered.
        if (bA == null) {
            Log.d("LorviLio", "Hardware Bluetooth não está funcionando.");
            return;
        } else {
            Log.d("LorviLio", "Hardware Bluetooth está funcionando.");
        }

        if (!bA.isEnabled()) {
            // The enable request is sent to the system, but the code goes on to list bonded
            // devices straight away without waiting for the result.
            Intent ativaBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(ativaBTIntent, Aux.REQUEST_ENABLE_BT);
            Log.d("LorviLio", "Solicitando ativação do Bluetooth...");
        } else {
            Log.d("LorviLio", "Bluetooth já ativado :)");
        }
        // Both lists are replaced on every call, so a dialog index always refers to the lists
        // built for that dialog.
        itensAddress = new ArrayList<>();
        itensNomes = new ArrayList<>();

        Set<BluetoothDevice> dispositivosPareados = bA.getBondedDevices();
        // An empty bonded set leaves both lists empty, and the dialog then opens with no items.
        if (dispositivosPareados.size() > 0) {
            for (BluetoothDevice device : dispositivosPareados) {
                itensAddress.add(device.getAddress());
                itensNomes.add(device.getName());
            }
        }
        escolha_impressora(itensNomes);
    }

    /**
     * posicao must be a valid index into both itensNomes and itensAddress, as provided by the OK
     * handler.
     */
    public void preenche(int posicao) {
        EditText edtImpressora = (EditText) findViewById(R.id.edtImpressora);
        EditText edtBluetooth = (EditText) findViewById(R.id.edtBluetooth);

        edtImpressora.setText(itensNomes.get(posicao).toString());
        edtBluetooth.setText(itensAddress.get(posicao).toString());

    }

    public void exportar(View view) {
        // Copies the database file and then its journal file with the same routine. Each call
        // succeeds or fails on its own.
        exportDatabse("lorvilio.db");
        exportDatabse("lorvilio.db-journal");
    }

    public void exportDatabse(String databaseName) {
        try {
            // The target is the app-specific Pictures directory on external storage, and mkdirs
            // creates it if it is missing.
            String PATH=getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            File folder= new File(PATH);
            folder.mkdirs();
            File data= Environment.getDataDirectory();
            Log.d("LorviLio",folder.getPath().toString());
            String backupDBPath= databaseName;
            File currentDB= getDatabasePath(databaseName);
            Log.d("LorviLio",currentDB.toString());

            // A copy happens only when the folder is writable and the source database exists.
            // Otherwise the method does nothing.
            if (folder.canWrite())
            {
                File destino= new File(folder, backupDBPath);

                if (currentDB.exists())
                {
                    Log.d("LorviLio","gravando "+destino.getAbsolutePath()+destino.getName());

                    FileChannel src=new FileInputStream(currentDB).getChannel();
                    // FileOutputStream truncates any existing file of the same name, so each
                    // export overwrites the previous copy.
                    FileChannel dst=new FileOutputStream(destino).getChannel();
                    // Copies src.size() bytes into the destination, starting at position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e)
        {
        }
    }


}

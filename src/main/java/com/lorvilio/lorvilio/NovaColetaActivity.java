/*
 * Records one collection for a producer on the current trip held in MainActivity.mViagem and saves
 * it through LeiteDbHelper. The producer comes from a typed code, a selection screen or a scanned
 * QR code, and the volumes per opening come back from the tank screen through onActivityResult.
 * All of these write into the shared mColeta built in onCreate. Saving runs confirmar, then
 * salvar, which calls getCampos to validate and copy the form fields. It then checks for
 * duplicates and for an above-average volume, inserts the record, updates the trip statistics and
 * hands the printable text to ImprimirActivity. Dialog callbacks re-enter salvar with a flag set,
 * so every check runs again on each pass.
 */
package com.lorvilio.lorvilio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NovaColetaActivity extends AppCompatActivity {

	public Caminhao mCaminhao;
	/**
	 * The record being built: created in onCreate, filled by onActivityResult and getCampos, and
	 * replaced by the object returned from addColeta once the insert succeeds.
	 */
	public Coleta mColeta;
    public Produtor mProdutor;
    /**
     * Parallel arrays filled in seleciona_tanque_antigo, where list position i maps to the tank id
     * in idTanques[i].
     */
    public String[] mTanques;
    public int[] idTanques;
    /**
     * Counts save attempts made while neither the form nor the location listener has a fix; see
     * the GPS check in getCampos.
     */
    public int tentativas;
    /**
     * When true, getCampos skips the check that the producer belongs to the trip's line; confirmar
     * clears it and the contingency dialog sets it.
     */
    public boolean coleta_contingencia;
    /**
     * Once the user accepts an above-average volume, this stays true for every later save on this
     * screen, so the average is not asked about again.
     */
    boolean salvar_acima_media;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nova_coleta);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        salvar_acima_media = false;

        EditText edtDataColeta = (EditText) findViewById(R.id.edtDataColeta);
        EditText edtHoraColeta = (EditText) findViewById(R.id.edtHoraColeta);

        // Defaults date and time to now in the same day/month/year and hour:minute layout that
        // getCampos parses back with "dd/MM/yyyy HH:mm".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        edtDataColeta.setText(sdf.format(new Date()));

        SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm");
        edtHoraColeta.setText(sdfh.format(new Date()));

		Viagem mViagem = MainActivity.mViagem;

        EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
        // Tapping the name opens the selection list; its answer arrives in onActivityResult under
        // ID_ACTIVITY_SELECIONA_PRODUTOR.
        edtNomeProdutor.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(NovaColetaActivity.this, SelecionarProdutorActivity.class);
                startActivityForResult(i, Aux.ID_ACTIVITY_SELECIONA_PRODUTOR);
            }
        });

        // verificando o que informou o codigo produtor
        EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
        // Looks up the name on every edit of the code field. Empty or non-numeric text clears the
        // name, and a code with no row shows a placeholder name. That placeholder is not empty, so
        // getCampos lets it past the name check and then rejects it when the lookup returns id 0.
        edtCodProdutor.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
                String codproprieda = edtCodProdutor.getText().toString();
                Integer iCodprodutor =  Integer.valueOf(0);

                try {
                    iCodprodutor = Integer.parseInt(codproprieda);
                }
                catch( Exception e) {
                    Log.d("LorviLio", "Cod invalido");
                    EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
                    edtNomeProdutor.setText("");
                    return;
                }

                LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());
                Produtor p = helper.getProdutor(iCodprodutor);
                EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
                if (p.id > 0) {
                    edtNomeProdutor.setText(p.nome);
                }
                else {
                    edtNomeProdutor.setText("Produtor Não Cadastrado");
                }
            }
             public void beforeTextChanged(CharSequence s, int start, int count, int after){}
             public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

		// datahorac starts as now in yyyy-MM-dd HH:mm; getCampos overwrites it from the date and
		// time fields before saving.
		mColeta = new Coleta(mViagem);
        final SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mColeta.datahorac  = sdf3.format(new Date());

		// Fills the coordinate fields with whatever the static location listener holds when the
		// screen opens.
		buscar_gps(null);
        tentativas = 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The name is set before the code, and setting the code fires the TextWatcher, which
		// replaces the returned name with the one read from the database, or with the placeholder.
		if(requestCode == Aux.ID_ACTIVITY_SELECIONA_PRODUTOR) {
			if(resultCode == RESULT_OK) {
				String pNome = data.getStringExtra("pNome");
				String sId = data.getStringExtra("pId");
				int pId = Integer.parseInt(sId);
				EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
				edtNomeProdutor.setText(pNome);
				EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
				edtCodProdutor.setText(String.valueOf(pId));;
				mColeta.idprodutor = pId;
			}
		}

        // The scanned text must be JSON with a "produtor" object holding "id" and "nome". On a
        // parse error, id stays 0 and the name stays "sem produtor". mColeta.idprodutor is not set
        // here; getCampos reads it from the code field.
        if (requestCode == Aux.REQUEST_QRCODE_PRODUTOR) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                data.getStringExtra("SCAN_RESULT_FORMAT");
                Log.d("Coleta", contents);

                String nome = "sem produtor";
                int id = 0;

                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(contents);

                    JSONObject produtor = jObject.getJSONObject("produtor");
                    id = produtor.getInt("id");
                    nome = produtor.getString("nome");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());
                // Rejects a producer who already has a collection on this trip before anything is
                // written into the fields.
                if (helper.ja_coletou(id, MainActivity.mViagem.id)) {
                    Toast.makeText(this, getString(R.string.msg_coleta_ja_realizada), Toast.LENGTH_SHORT).show();
                    Log.d(getString(R.string.tag_log_d), "coleta ja realizada nesta viagem");
                    return;
                }

                EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
                edtCodProdutor.setText(String.valueOf(id));;

                // Set after the code so that the scanned name overrides the name the TextWatcher
                // just looked up.
                EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
                edtNomeProdutor.setText(nome);
            }
        }

		// Each volume defaults to 0 when missing; for example, 1000, 500 and 0 give volume 1500.
		// If all three are 0, getCampos refuses to save.
		if(requestCode == Aux.ID_ACTIVITY_SELECIONA_TANQUE) {
			if(resultCode == RESULT_OK) {
				Double v1 = data.getDoubleExtra("v1",0);
                Double v2 = data.getDoubleExtra("v2",0);
                Double v3 = data.getDoubleExtra("v3",0);

                mColeta.v1 = v1;
                mColeta.v2 = v2;
                mColeta.v3 = v3;

                String vol = " Boca 1: " + v1 + "\n";
                vol += " Boca 2: " + v2 + "\n";
                vol += " Boca 3: " + v3 + "\n";
                vol += " Total Coletado: " + (v1 + v2 + v3);

				TextView tvTanque = (TextView) findViewById(R.id.tvTanque);
				tvTanque.setText(vol);
				mColeta.volume = v1 + v2 + v3;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_nova_coleta, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The save menu item always goes through the confirmation dialog rather than saving
		// directly.
		if (id == R.id.action_nova_coleta) {
			confirmar();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void confirmar() {
		new android.app.AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.salvar_coleta_titulo))
				.setMessage(getString(R.string.salvar_coleta_msg_confirmar))
				.setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag makes every save the user starts check line membership
                        // again.
                        coleta_contingencia = false;
						salvar();
					}

				})
				.setNegativeButton(getString(R.string.botao_nao), null)
				.show();
	}

	public void salvar() {

		// getCampos stops at its first failing field and may already have copied the earlier
		// fields into mColeta.
		if (getCampos() == false) {
			return;
		}

        LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());
        if (helper.ja_coletou(mColeta.idprodutor, MainActivity.mViagem.id)) {
            Toast.makeText(this, getString(R.string.msg_coleta_ja_realizada), Toast.LENGTH_SHORT).show();
            Log.d(getString(R.string.tag_log_d), "coleta ja realizada nesta viagem");
            return;
        }

        // With an average of A and a factor k from Aux.LIMITE_MEDIA_COLETA, any volume above A·k
        // prompts. An average of 0 makes every positive volume prompt.
        double media_prodt = helper.getMediaProdutor(mColeta.idprodutor);
        Log.d("LorviLio","media das coletas do produtor: ulitmos 30 dias:[" + media_prodt + "]" );
        if (! salvar_acima_media) {
            if (mColeta.volume > media_prodt * Aux.LIMITE_MEDIA_COLETA) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.salvar_coleta_titulo))
                        .setMessage("Atenção: Coleta média deste produtor é [" + media_prodt + "] \n confirmar nova coleta de [" + mColeta.volume + "]?")
                        .setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                salvar_acima_media = true;
                                // Re-enters salvar with the flag set, so validation and the
                                // duplicate check run again before the insert.
                                salvar();
                                Log.d("LorviLio", "opção para salvar acima da media acionada");
                            }
                        })
                        .setNegativeButton(getString(R.string.botao_nao), null).show();
                return;
            }
        }

        // Restores the status captured before the call if addColeta throws.
        int statusl = mColeta.status;
        try {
            // The returned object supplies the id and espelho sent to the print screen.
            mColeta = helper.addColeta(mColeta, this.getApplicationContext());
            helper.close();
        } catch (Exception e) {
            mColeta.status = statusl;
            Toast.makeText(this.getApplicationContext(), "Erro ao gravar Coleta!", Toast.LENGTH_LONG).show();
            Log.d("LorviLio","erro ao gravar:"+e.getMessage().toString());
            return;
        }

        Toast.makeText(this.getApplicationContext(), "Coleta realizada com sucesso!", Toast.LENGTH_LONG).show();
        Log.d("LorviLio","gravado:"+mColeta.id);

        Intent intent = new Intent(this, ImprimirActivity.class);
        intent.putExtra("cId", mColeta.id);
        intent.putExtra("espelho", mColeta.espelho);

        String espelho = mColeta.getEspelho(this.getApplicationContext());
        intent.putExtra("imprimir", espelho);

        // atualiza estatisica
        MainActivity.mViagem = helper.atualizar_statistica_viagem(MainActivity.mViagem);

        // Finishing first takes this form off the back stack, so leaving the print screen does not
        // reopen a saved form.
        finish();
        startActivity(intent);
	}

    // seleciona o tanque do caminhao numa lista
    public void seleciona_tanque_antigo(View v) {
        // Older picker that sets only idtanque and fills no volume; it relies on both helper
        // arrays listing tanks in the same order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tanque));


        LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());
        mTanques = helper.getNomesTanquesCaminhao(mColeta.idcaminhao);
        idTanques = helper.getIdsTanquesCaminhao(mColeta.idcaminhao);

        builder.setItems(mTanques, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                TextView tvTanque = (TextView) findViewById(R.id.tvTanque);
                tvTanque.setText(mTanques[item]);
                mColeta.idtanque = idTanques[item];
            }
        });

        builder.show();
    }

    // abre a tela de tanques; o volume por boca volta em onActivityResult
    public void seleciona_tanque(View v) {

        // Passes the trip id as "idv"; the screen answers with v1, v2 and v3, read in
        // onActivityResult.
        Intent i = new Intent(this, SelecionaTanqueActivity.class);
        i.putExtra("idv",MainActivity.mViagem.id);
        startActivityForResult(i, Aux.ID_ACTIVITY_SELECIONA_TANQUE);
    }


	/**
	 * Validates in a fixed order: code and name, bottle, producer existence, line membership, date
	 * and time, ruler, volume, temperature, bottle number, coordinates, then GPS. Each failure
	 * shows a toast and returns false, and each value that passes is copied into mColeta.
	 */
	public boolean getCampos() {

        LeiteDbHelper helper = new LeiteDbHelper(getApplicationContext());

        // get edts
        EditText edtRegua 		= (EditText) findViewById(R.id.edtRegua);
        EditText edtCodProdutor = (EditText) findViewById(R.id.edtCodProdutor);
        EditText edtNomeProdutor = (EditText) findViewById(R.id.edtNomeProdutor);
        EditText edtTemperatura = (EditText) findViewById(R.id.edtTemperatura);
        EditText edtFrasco 		= (EditText) findViewById(R.id.edtFrasco);
        EditText edtDataColeta 	= (EditText) findViewById(R.id.edtDataColeta);
        EditText edtHoraColeta 	= (EditText) findViewById(R.id.edtHoraColeta);
        EditText edtLatitude 	= (EditText) findViewById(R.id.edtLatitude);
        EditText edtLongitude 	= (EditText) findViewById(R.id.edtLongitude);

        try {

            if (edtCodProdutor.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.msg_informe_o_cod_produtor), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), "Informe o produtor");
                return false;
            }

            if (edtNomeProdutor.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.msg_informe_o_cod_produtor), Toast.LENGTH_SHORT).show();
                Log.d(getString(R.string.tag_log_d), "Informe o produtor");
                return false;
            }
            // Integer.valueOf throws on non-numeric text, and the catch below turns that into a
            // failed validation.
            mColeta.idprodutor = Integer.valueOf(edtCodProdutor.getText().toString());
            mProdutor = new Produtor(mColeta.idprodutor,  edtNomeProdutor.getText().toString());
        }
        catch (Exception e) {
            Log.e("LorviLio","Nao foi possivel ler idprodutor"+e.getMessage().toString());
            Toast.makeText(this.getApplicationContext(), "Não foi possível ler idprodutor.", Toast.LENGTH_LONG).show();
            return false;
        }

        // ler FRASCO CHECK
        if (edtFrasco.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.msg_informe_frasco), Toast.LENGTH_SHORT).show();
            Log.d(getString(R.string.tag_log_d), "Informe o frasco");
            return false;
        }

        // verifa se produtor existe
        Produtor p = helper.getProdutor(mColeta.idprodutor);
        if (p.id == 0) {
            Toast.makeText(this, "Produtor não cadastrado.", Toast.LENGTH_SHORT).show();
            Log.d(getString(R.string.tag_log_d), "Produtor não cadastrado.");
            return false;
        }

        // verifica se produtor pertence a esta linha
        p = helper.getProdutorLinha(mColeta.idprodutor, MainActivity.mViagem.idLinha);
        if (p.id == 0 && !coleta_contingencia) {

            p = helper.getProdutor(mColeta.idprodutor);
            if (p.id == 0) {
                Log.e("LorviLio","Produtor não cadastrado."+mColeta.idprodutor+":"+MainActivity.mViagem.idLinha);
                Toast.makeText(this.getApplicationContext(), "Produtor não cadastrado.", Toast.LENGTH_LONG).show();
                return false;
            }
            else {
                Log.e("LorviLio","Produtor não está nesta linha."+mColeta.idprodutor+":"+MainActivity.mViagem.idLinha);
                Toast.makeText(this.getApplicationContext(), "Produtor não está nesta linha.", Toast.LENGTH_LONG).show();

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.coleta_contingencia_titulo))
                        .setMessage(getString(R.string.coleta_contigencia_msg_confirmar))
                        .setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                coleta_contingencia = true;
                                salvar();
                            }
                        })
                        .setNegativeButton(getString(R.string.botao_nao), null)
                        .show();
            }
            return false;
        }

        String data = edtDataColeta.getText().toString();
        String hora = edtHoraColeta.getText().toString();

        // The two fields are joined with a space and parsed together, then written back in
        // year-month-day order for storage.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Date converted = null;
        try {
            converted = fmt.parse(data + " " + hora);

        } catch (ParseException e) {
            converted = null;
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.msg_data_hora_invalida), Toast.LENGTH_SHORT).show();
            return false;
        }

        SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dt = sdfl.format(converted);
        mColeta.datahorac  = dt;


		// ler REGUA CHECK
		String regua = edtRegua.getText().toString();
		if (regua.equals("")) {
			Toast.makeText(this, getString(R.string.msg_digite_medida_regua), Toast.LENGTH_SHORT).show();
			Log.d(getString(R.string.tag_log_d), "digite REGUA ");
			return false;
		}
		mColeta.regua 		= Double.parseDouble(regua);

		// Verifica VOLUME CHECK
		if (mColeta.volume == 0) {
			Toast.makeText(this, getString(R.string.msg_digite_volume), Toast.LENGTH_SHORT).show();
			Log.d(getString(R.string.tag_log_d), "digite VOLUME ");
			return false;
		}

		// ler TEMP CHECK
		String temperatura = edtTemperatura.getText().toString();
		if (temperatura.equals("")) {
			Toast.makeText(this, getString(R.string.msg_digite_temperatura), Toast.LENGTH_SHORT).show();
			Log.d(getString(R.string.tag_log_d), "digite temperatura ");
			return false;
		}

		mColeta.temperatura = Double.parseDouble(temperatura);

		// ler FRASCO CHECK
		String frasco = edtFrasco.getText().toString();
		if (frasco.equals("")) {
			Toast.makeText(this, getString(R.string.msg_digite_frasco), Toast.LENGTH_SHORT).show();
			Log.d(getString(R.string.tag_log_d), "digite o frasco ");
			return false;
		}
		mColeta.frasco = Integer.valueOf(frasco);;

		// Coordinate fields that don't hold numbers reject the form.
		try {
			mColeta.latiy 		= Double.parseDouble(edtLatitude.getText().toString());
			mColeta.longx 		= Double.parseDouble(edtLongitude.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, getString(R.string.msg_coordenadas_invalidas), Toast.LENGTH_SHORT).show();
			return false;
		}

        Log.w("LorviLio","Y="+mColeta.latiy+ " X="+mColeta.longx);
        Log.w("LorviLio","Ys="+MyLocationListener.latitude + " Xs="+MyLocationListener.longitude);

		// Verifica GPS CHECK
		if (mColeta.latiy > -0.0001) {

            if (MyLocationListener.latitude > -0.0001) {
                // The post-increment rejects attempts while tentativas is 0 to 4, so the sixth
                // attempt saves without location and resets the counter to 0.
                if (tentativas++ < 5) {
                    Toast.makeText(this, "Aguarde localização GPS", Toast.LENGTH_SHORT).show();
                    Log.d(getString(R.string.tag_log_d), "Aguarde Localização GPS ");
                    return false;
                } else {
                    Toast.makeText(this, "Coleta sem localização GPS", Toast.LENGTH_SHORT).show();
                    Log.d(getString(R.string.tag_log_d), "Coleta sem localização GPS");
                    tentativas = 0;
                }
            }
            else {
                mColeta.latiy = MyLocationListener.latitude;
                mColeta.longx = MyLocationListener.longitude;
            }
		}

		return true;
	}

	// busca gps
	public void buscar_gps(View v) {
		EditText edtLatitude 	= (EditText) findViewById(R.id.edtLatitude);
        EditText edtLongitude 	= (EditText) findViewById(R.id.edtLongitude);
		edtLatitude.setText(String.valueOf(MyLocationListener.latitude));
		edtLongitude.setText(String.valueOf(MyLocationListener.longitude));
	}

    /**
     * Starts the ZXing scanner in QR mode only when its package is installed; the scan comes back
     * under REQUEST_QRCODE_PRODUTOR.
     */
    public void act_ler_qrcode(View v) {

        if (zebra_instalado()) {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, Aux.REQUEST_QRCODE_PRODUTOR);
        }
        else {
            Toast.makeText(this.getApplicationContext(), "Zebra Crossing não disponível", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is read as not
     * installed.
     */
    private boolean zebra_instalado()
    {
        PackageManager pm = this.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo("com.google.zxing.client.android",
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

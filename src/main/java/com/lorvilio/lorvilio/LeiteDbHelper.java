/*
 * Keeps the app's local SQLite data for trips, collections, justifications and their reasons,
 * collectors, producers, routes, lines, trucks, tanks, sessions and rest periods, turning rows
 * into model objects and back. Model classes supply ContentValues through getValues(mode), where
 * the mode string picks the columns a write sets, and they rebuild themselves from a Cursor. Each
 * add_ou_update_* method first looks the row up through its matching getter and updates on a
 * positive id, otherwise it inserts. Trip statistics go from atualizar_statistica_viagem into
 * updateEstatisticasViagem, which writes only while some trip has status 1. Collections and
 * justifications are inserted first, then updated with an espelho computed once the insert has set
 * the id.
 */
package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the local database lorvilio.db. Each method opens its own handle, and the write
 * methods close it when they finish. Lookups that find nothing never return null; they return a
 * default object, usually with id 0. Single-row getters loop over the whole cursor, so if several
 * rows match, the last one wins. Status 0 is the active state in every table queried with
 * status=?.
 */
public class LeiteDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on installed databases with a
	 * lower version, which drops and recreates every table.
	 */
	static final int versao = 32;
	static final String nome = "lorvilio.db";
	/**
	 * onCreate and onUpgrade read string-array resources through auxiliar.mContexto, so it must
	 * hold a context before the database is first created or upgraded.
	 */
	static Aux auxiliar;
	
	public LeiteDbHelper(Context context) {
		// The context passed to the helper is whatever pega_contexto returns for the given one;
		// name and version come from the static fields above.
		super(new Aux().pega_contexto(context), nome, null, versao);
	}
	
	//cria o banco de dados
	public void onCreate(SQLiteDatabase db) {
		// Every table is built by running, in array order, each statement of the
		// sql_create_entries resource, so a table that references another must come after it in
		// that array.
		String[] tabelas = auxiliar.mContexto.getResources().getStringArray(R.array.sql_create_entries); 
		
		
		for(String sql_query : tabelas){
			db.execSQL(sql_query);
		}
	}

	//atualiza o banco de dados, obs: deleta tudo antes de atualizar
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("LorviLio","atualizando DB");
		
		// Runs every statement in sql_delete_entries, then rebuilds through onCreate, so all local
		// rows are lost on any version change whatever oldVersion and newVersion are.
		String[] tabelas = auxiliar.mContexto.getResources().getStringArray(R.array.sql_delete_entries);
		
		for(String sql_query : tabelas){
			db.execSQL(sql_query);
		}
		onCreate(db);
	}

	//adiciona uma viagem no banco local
    long addViagem(Viagem viagem){
        SQLiteDatabase db = this.getWritableDatabase();

        // insert returns the new row id, or -1 when the insert fails, and that value is passed
        // straight back to the caller.
        long id = db.insert("viagens", null, viagem.getValues("adicionar"));
        db.close();
        
        return id;
    }



    boolean viagem_enviada(Viagem viagem){
    	SQLiteDatabase db = this.getWritableDatabase();

        db.update("viagens", viagem.getValues("enviada"), 
        		" id=? ", new String[] { String.valueOf(viagem.id) });

        db.close();
    	
    	return true;
    }

    boolean viagem_envio_parcial(Viagem viagem){
    	SQLiteDatabase db = this.getWritableDatabase();

        db.update("viagens", viagem.getValues("envio_parcial"), 
        		" id=? ", new String[] { String.valueOf(viagem.id) });
    	db.close();
    	
    	return true;
    }


    /**
     * Recounts the trip's figures from the tables instead of keeping running totals, so repeated
     * calls always give the current counts. The caller's object is changed in place and also
     * returned.
     */
    Viagem atualizar_statistica_viagem(Viagem viagem){
    	int total = 0;
  		int coletados = 0;
  		int justificativas = 0;

        //pega o numero total de coletas previstas pelos percursos da linha
  		SQLiteDatabase db0 = this.getReadableDatabase();
  		// count(*) returns exactly one row even when nothing matches, so the loops below set each
  		// total once, to 0 when empty. Example: a line with 12 percursos, a trip with 5 coletas
  		// and 2 justificativas gives 12, 5 and 2.
  		String query0 = "SELECT count(*) AS total FROM percursos"+
				" WHERE idlinha="+viagem.idLinha;  	
		// idLinha and id are ints joined into the SQL text, so no bind arguments are needed here.
		Cursor c0 = db0.rawQuery( query0, null );

		for (int i = 0; i < c0.getCount(); i++) {
			c0.moveToPosition( i );
			total = c0.getInt( c0.getColumnIndex("total") );
		}
		c0.close();
		//fim calcular coletas previstas

        
        //pega o numero total de coletas realizadas
			String query1 = "SELECT count(*) AS coletados FROM coletas"
				+" WHERE idviagem="+viagem.id;  	
			Cursor c = db0.rawQuery( query1, null );
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition( i );
				coletados = c.getInt( c.getColumnIndex("coletados") );
			}
			c.close();
		//fim calcular coletados



        //pega o numero total de justificativas realizadas
			String query2 = "SELECT count(*) AS justificados FROM justificativas"
				+" WHERE idviagem="+viagem.id;  	
			Cursor c2 = db0.rawQuery( query2, null );
			for (int i = 0; i < c2.getCount(); i++) {
				c2.moveToPosition( i );
				justificativas = c2.getInt( c2.getColumnIndex("justificados") );
			}
			c2.close();
		//fim calcular justificativas

		db0.close();

        viagem.nColetasPrevistas = total;
        viagem.nColetados = coletados;
        viagem.nJustificativas = justificativas;

        // The counts are saved only if some trip is open; either way the object returned carries
        // the new counts.
        updateEstatisticasViagem(viagem);
        
        return viagem;
  		
  	}


	boolean encerrarViagem(Viagem viagem){
    	SQLiteDatabase db = this.getWritableDatabase();

        // The value from MyLocationListener.kmtotal is divided by 1000 before saving, so 15300
        // becomes 15.3.
        viagem.kmestimado = MyLocationListener.kmtotal / 1000.0;

        db.update("viagens", viagem.getValues("encerrar"), 
        		" id=? ", new String[] { String.valueOf(viagem.id) });

        db.close();
    	
    	return true;
    }
	
	
	boolean updateEstatisticasViagem(Viagem viagem){
       	//se tiver uma viagem aberta (status 1), faz update na viagem
        	Viagem v = getViagemAberta();
        	// The check is only that some trip has status 1; the update below is keyed by the id
        	// of the trip passed in, not by the open trip fetched here. It returns true whether or
        	// not a row was written.
        	if( v.status == v.tipoStatus.ABERTA ){

        		//faz update das estatisticas da viagem
            	SQLiteDatabase db = this.getWritableDatabase();
              	db.update("viagens", viagem.getValues("estatisticas"), 
              		" id=? ", new String[] { String.valueOf(viagem.id) });
              	db.close();
        	
        	}
        
        	return true;
        
        }
    
    
    //obtem a viagem aberta do banco local, se nao encontrar retorna uma viagem vazia com status 2
    Viagem getViagemAberta(){
        Viagem viagem = new Viagem();
        // Starting from ENCERRADA lets callers test status against ABERTA without checking for a
        // missing row.
        viagem.status = viagem.tipoStatus.ENCERRADA;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM viagens WHERE status=?",
                new String[]{String.valueOf(1)});
        
        // Only the first row with status 1 is read here, unlike the single-row getters that keep
        // the last match.
        if (cursor.moveToFirst()) {
            viagem = new Viagem(cursor);
        }
        cursor.close();  
        
        return viagem;
    }
    

    List<Viagem> getAllViagens(){
    	List<Viagem> viagens = new ArrayList<Viagem>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Newest trips come first because rows are sorted by descending id.
        Cursor cursor = db.rawQuery("SELECT * FROM viagens ORDER BY id DESC"
        		,null);
        
        if ( cursor.moveToFirst()) {
            do {
            	Viagem viagem = new Viagem(cursor);
            	viagens.add(viagem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return viagens;
    	
    }
    
    Viagem getViagem(int id){
        Viagem viagem = new Viagem();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM viagens WHERE id=? ",
                new String[]{String.valueOf(id)});
        
        if (cursor.moveToFirst()) {
            viagem = new Viagem(cursor);
        }
        cursor.close();

      return  viagem; 
    }

    //retorna o volume total coletados em uma viagem
    double getVolumeTotal(int id){
        double volume = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        // SUM always yields one row, so moveToFirst succeeds even for a trip with no coletas.
        Cursor cursor = db.rawQuery("SELECT SUM(volume) as total FROM coletas"
        		+" WHERE (idviagem=?)",
                new String[]{String.valueOf(id)});
        
        if (cursor.moveToFirst()) {
            volume = cursor.getDouble( cursor.getColumnIndex("total") );
        }
        cursor.close();

      return  volume; 
    }
    
    //retorna a media da coleta do leite do produtor no ultimo mes
    double getMediaProdutor(int id){
        double volume = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        // Averages the producer's volumes whose datahorac is later than one month before the
        // current UTC date. The test is a text comparison, so datahorac must be stored in a
        // year-month-day text form for the cutoff to hold.
        Cursor cursor = db.rawQuery("SELECT AVG(volume) as media FROM coletas"
        		+" WHERE (idprodutor=?)"
        		+"AND (datahorac > date('now','-1 month'))",
                new String[]{String.valueOf(id)});
        
        if (cursor.moveToFirst()) {
        	volume = cursor.getDouble( cursor.getColumnIndex("media") );
        }
        cursor.close();

      return  volume; 
    }
    
    
    //todos os coletadores do banco de dados
    List<Coletador> getAllColetadores(){
        List<Coletador> contactList = new ArrayList<Coletador>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM coletadores", null);

        if (cursor.moveToFirst()) {
            do {
            	Coletador coletador = new Coletador(cursor);
                contactList.add(coletador);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return contactList;
    }
    

 
    
    
    //salva um coletador no banco de dados
    long addColetador(Coletador coletador){
        SQLiteDatabase db = this.getWritableDatabase();

        long id = db.insert("coletadores", null, coletador.getValues());
        db.close();

        return id;
    }
    
    
    
    //obtem um coletador ativo, se nao encontrar retorna coletador vazio
    Coletador getColetador(int id){
        Coletador coletador = new Coletador();
        SQLiteDatabase db = this.getReadableDatabase();
        
        // SQLite treats == and = the same; only a row with status 0 is accepted, so an inactive
        // collector yields the empty default.
        Cursor cursor = db.rawQuery("SELECT * FROM coletadores"
                +" WHERE (id==? ) AND (status=?)", 
                new String[] {String.valueOf(id),
        		String.valueOf( 0 )});
        
        if (cursor.moveToFirst()) {
            do {
            	coletador = new Coletador(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  coletador; 
    }
    
    
    
    
    //obtem um coletador pelo usuario e senha, se nao encontrar retorna o proprio coletador informado
    Coletador login_coletador(Coletador mcoletador){
        // When nothing matches, the same instance passed in is returned unchanged, so success
        // cannot be told by the object being new; callers must inspect its fields.
        Coletador coletador = mcoletador;
        SQLiteDatabase db = this.getReadableDatabase();
        
        // Login succeeds only for an active row (status 0) whose usuario and senha both equal the
        // given values exactly.
        String query = "SELECT *  FROM coletadores"
                +" WHERE (usuario==? ) AND (senha=?) AND (status=?)";
        
        Cursor cursor = db.rawQuery( query, 
                new String[] { mcoletador.usuario, mcoletador.senha, 
        		String.valueOf( 0 )});
        if (cursor.moveToFirst()) {
            do {
            	coletador = new Coletador(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  coletador; 
    }
    
    //se nao existir adiciona, se existir altera e retorna o id do coletador
    long add_ou_update_coletador(Coletador mcoletador){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// getColetador only finds active rows, so a collector stored with this id but a non-zero
    	// status falls into the insert branch.
    	Coletador cl = getColetador(mcoletador.id);

        if (cl.id > 0){
        	//update
        	db.update("coletadores", mcoletador.getValues(), 
        			" id=? ", new String[] { String.valueOf(mcoletador.id)});
        	db.close();
        	// On update the id found by the lookup is returned, which equals mcoletador.id.
        	return cl.id;
        }else{
        	//insert
        	long id = db.insert("coletadores", null, mcoletador.getValues());
            db.close();
            return id;
        }
    }
    
    
    //obtem os produtores de uma linha 
    List<Produtor> getProdutoresLinha(int idlinha){
        List<Produtor> produtores = new ArrayList<Produtor>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idlinha )};

        // Joins producers with the line's percursos, so a producer appears once per route entry on
        // this line and in route order; ordem is selected but only used for sorting.
        Cursor cursor = db.rawQuery("SELECT P1.id, P1.nome, P1.cpf, P2.ordem FROM produtores P1, percursos P2 WHERE P1.id=P2.idprodutor AND P2.idlinha=? ORDER BY P2.ordem",
                parametros);
       
        //faz a relacao entre tabela percurso e produtor
        if (cursor.moveToFirst()) {
            do {
				Produtor produtor = new Produtor(cursor.getInt( cursor.getColumnIndex("id") ), 
						cursor.getString( cursor.getColumnIndex("nome")));
				produtor.cpf = cursor.getString( cursor.getColumnIndex("cpf") );
		                        
                produtores.add(produtor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  produtores; 
    }
    


    //obtem um produtor pelo id e idlinha, produtor auxiliar para relacionar a tabela produtores com a tabela percursos
    Produtor getProdutorLinha(int idprodutor, int idlinha){
        // Default empty Produtor when the producer has no percurso on that line.
        Produtor produtor = new Produtor();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idprodutor ), String.valueOf( idlinha )};

        Cursor cursor = db.rawQuery("SELECT P1.id, P1.nome, P1.cpf, P2.ordem FROM produtores P1, percursos" +
        		" P2 WHERE (P1.id=P2.idprodutor)  AND ( P2.idprodutor = ?) AND (P2.idlinha = ? )ORDER BY P2.ordem",
                parametros);
       
        if (cursor.moveToFirst()) {
            do {
                produtor = new Produtor(cursor.getInt( cursor.getColumnIndex("id") ), 
                		cursor.getString( cursor.getColumnIndex("nome")));
				produtor.cpf = cursor.getString( cursor.getColumnIndex("cpf") );
            } while (cursor.moveToNext());
        }

        cursor.close();

      return  produtor; 
    }
    
    
    
    //obtem um produtor pelo id
    Produtor getProdutor(int idprodutor){
        // The placeholder has id 0, which add_ou_update_produtor reads as not found; its name is a
        // run of asterisks.
        Produtor produtor = new Produtor(0, "**********");
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idprodutor )};

        Cursor cursor = db.rawQuery("SELECT * FROM produtores WHERE id==? ",
                parametros);
       
        if (cursor.moveToFirst()) {
            do {
                produtor = new Produtor(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  produtor; 
    }
    
    
    
    //se nao existir adiciona, se existir altera e retorna o id do produtor
    long add_ou_update_produtor(Produtor mproduto){
    	SQLiteDatabase db = this.getWritableDatabase();

        // Unlike most getters used for this test, getProdutor does not filter by status, so any
        // existing row with this id is updated.
        if (getProdutor(mproduto.id).id > 0){
        	//update
           	db.update("produtores", mproduto.getValues(), 
        			" id=? ", new String[] { String.valueOf(mproduto.id)});
        	db.close();
        	return mproduto.id;
        		
        }else{
        	//insert
        	long id = db.insert("produtores", null, mproduto.getValues());
           	db.close();
           	return id;
        		
        	    
        }
    }


    //retorna um cursor com o total coletado por tanque na viagem
    Cursor get_total_por_tanque(int idViagem, int idJulieta){
    	// Returns the cursor still open; the caller must move to the first row, read somav1 to
    	// somav3 and close it.
    	Tanque totalportanque = new Tanque();
    	SQLiteDatabase db = this.getReadableDatabase();

    	Cursor cursor;

    	// Both branches name the sums somav1, somav2 and somav3 so the caller reads the same
    	// columns. A positive idJulieta sums vj1..vj3 for that julieta in the trip; otherwise
    	// v1..v3 for every coleta in the trip.
    	if( idJulieta > 0 ){
    		cursor = db.rawQuery( "SELECT SUM(vj1) as somav1, SUM(vj2) as somav2, SUM(vj3) as somav3"+
                " FROM coletas"
		    	+" WHERE (idviagem= ? ) AND (idjulieta= ?) ",
		    	new String[]{String.valueOf( idViagem ), String.valueOf( idJulieta )} );
    	
    	} else {
	    	cursor = db.rawQuery( "SELECT SUM(v1) as somav1, SUM(v2) as somav2, SUM(v3) as somav3"+
                " FROM coletas"
		    	+" WHERE (idviagem= ? )  ",
		    	new String[]{String.valueOf( idViagem )} );
    	}
       
      return cursor;
    }

    


	//obtem um tanque passando o id, por default retorna um tanque nulo.
	Tanque getTanque(int idtanque){
		Tanque tanque = new Tanque();
		SQLiteDatabase db = this.getReadableDatabase();

		// Only an active tank (status 0) is found, which add_ou_update_tanque relies on.
		Cursor cursor = db.rawQuery( "SELECT id, numero, idcaminhao, capacidade FROM tanques"
			+" WHERE (id==? ) AND (status=?)"    ,  
			new String[]{String.valueOf( idtanque ), 
		  	String.valueOf(0)} ); 

		if (cursor.moveToFirst()) {
		  do {
		  	tanque = new Tanque( cursor );  
		  } while (cursor.moveToNext());
		}
		cursor.close();

		return tanque;
	}

	//obtem lista com os nomes dos tanques de um caminhao  
	String[] getNomesTanquesCaminhao( int idcaminhao ){
	  SQLiteDatabase db = this.getReadableDatabase();

	  // This query and the one in getIdsTanquesCaminhao are the same and sorted by numero, so
	  // index i of both arrays names the same tank if the table does not change between the calls.
	  // Tanks of every status are included.
	  Cursor cursor = db.rawQuery( "SELECT id, numero FROM tanques"
		+" WHERE idcaminhao=? ORDER BY numero ASC "    ,    
		new String[]{ String.valueOf(idcaminhao) } );

	  // The array is sized from the row count, so a truck with no tanks gives an empty array, not
	  // null.
	  String[] dados = new String[ cursor.getCount() ];
	  int i = 0;

	  if (cursor.moveToFirst()) {
		  do {
			// Each label is "Boca " followed by the tank number, so numero 2 becomes "Boca 2".
			String str = "Boca "+cursor.getString( cursor.getColumnIndex("numero") );
	
		  	dados[ i++ ] = str;  
		  } while (cursor.moveToNext());
	  }
	  cursor.close();

	return dados;
	}


    //obtem lista com ids de tanques de um caminhao  
	int[] getIdsTanquesCaminhao( int idcaminhao ){
	SQLiteDatabase db = this.getReadableDatabase();

	Cursor cursor = db.rawQuery( "SELECT id, numero FROM tanques"
		+" WHERE idcaminhao=? ORDER BY numero ASC "   ,      
		new String[]{ String.valueOf(idcaminhao) } );

		int[] dados = new int[ cursor.getCount() ];
		int j = 0;
	
		if (cursor.moveToFirst()) {
		  do {
		  	int id = cursor.getInt( cursor.getColumnIndex("id") );
		  
		  	dados[ j++ ] = id;  
		  } while (cursor.moveToNext());
		}
		cursor.close();

		return dados;
	}


	//obtem todos os tanques cadastrados de um caminhao.
	List<Tanque> getAllTanquesCaminhao( int idcaminhao ){
	  List<Tanque> tanques = new ArrayList<Tanque>();
	  SQLiteDatabase db = this.getReadableDatabase();

	  Cursor cursor = db.rawQuery( "SELECT * FROM tanques"
		+" WHERE idcaminhao=? ORDER BY numero ASC"  ,    
		new String[]{ String.valueOf(idcaminhao) } );
	         
	  if (cursor.moveToFirst()) {
		  do {    
			  Tanque tanque = new Tanque( cursor );                        
			  tanques.add(tanque);
		  } while (cursor.moveToNext());
	  }
	  cursor.close();

	  return tanques;
	}


	//verifica se o tanque ja existe no banco de dados, se nao existir adiciona, se existir altera e retorna o id do tanque
	long add_ou_update_tanque(Tanque tanque){
	SQLiteDatabase db = this.getWritableDatabase();

	Tanque temptanque = getTanque( tanque.id );

	// A tank stored with a non-zero status is not found by getTanque, so the insert branch runs
	// for it.
	if (temptanque.id > 0){
	    //update
	    db.update("tanques", tanque.getValues("alterar"), 
	        " id=? ", new String[] { String.valueOf(tanque.id)});
	    db.close();

	    return tanque.id;
	}else{
	    //insert   
	    long id = db.insert("tanques", null, tanque.getValues("adicionar"));
	    db.close();

	    return id;
	}
	}




    /*******  COLETAS   *************/
    //coloca a flag de coleta_enviada para TRUE
    boolean coleta_enviada(Coleta mcoleta){
    	SQLiteDatabase db = this.getWritableDatabase();

        db.update("coletas", mcoleta.getValues("enviada"), 
        		" id=? ", new String[] { String.valueOf(mcoleta.id) });

        db.close();
    	
    	return true;
    }
   
    //coloca a flag de coleta_transferida_julieta para TRUE
    boolean coleta_trasnferida_julieta(Coleta mcoleta){
    	// Logs the id and then the exact values written, before the update.
    	Log.d("LorviLio","Coleta trasnf: "+mcoleta.id);
    	SQLiteDatabase db = this.getWritableDatabase();

    	ContentValues valores = mcoleta.getValues("transferida_julieta");
    	Log.d("LorviLio", valores.toString() );

        db.update("coletas", valores, 
        		" id=? ", new String[] { String.valueOf(mcoleta.id) });

        db.close();
    	return true;
    }
   
        
    //adiciona uma coleta do banco local
    Coleta addColeta(Coleta mcoleta, Context pcontext){
        SQLiteDatabase db = this.getWritableDatabase();
        
        // The status is set before getValues so the stored row has COLLETADA from the start; the
        // caller's object is changed too.
        mcoleta.status = mcoleta.tipoStatus.COLETADA;
        
        ContentValues values = mcoleta.getValues("adicionar");
        //cria a linha no banco de dados para poder pegar o id
        mcoleta.id = (int) db.insert("coletas", null, values); 
        
        mcoleta.espelho = mcoleta.getEspelho(pcontext);
        
        ContentValues valores = new ContentValues();
        valores.put("espelho", mcoleta.espelho);
        
        //atualiza a linha no banco de dados com o espelho
        db.update("coletas", valores, 
        		" id=? ", new String[] { String.valueOf(mcoleta.id) });
        
        db.close();
        
        Log.d("LorviLio","Coleta Salva!" );
        
        return mcoleta;
    }
    
	
    
    
    //obtem o codigo espelho de uma coleta
    String getEspelhoColeta(int id){
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( id )};

        Cursor cursor = db.rawQuery("SELECT espelho" + 
        		" FROM coletas" +
                " WHERE id=? ",
                parametros);
        
        // Returns an empty string when no coleta has this id.
        String espelho = "";
        
        if (cursor.moveToFirst()) {
            do {
            	espelho = cursor.getString( cursor.getColumnIndex("espelho") );
            } while (cursor.moveToNext());
        }
        cursor.close();

      return espelho;
    }
    
    
    //verifica se o produtor ja foi coletado na viagem informada
    //idprodutor e idviagem
    boolean ja_coletou(int idprodutor, int idviagem){

        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idprodutor ), String.valueOf( idviagem )};

        Cursor cursor = db.rawQuery("SELECT id FROM coletas"
        		+" WHERE (idprodutor= ? ) AND (idviagem= ?) ",
                parametros);
         
        // Any matching row means true; the cursor is closed on both paths before returning.
        if (cursor.moveToFirst()) {
      	  cursor.close();
      	  return  true;
        }
        cursor.close();
        
        return false;
    }
 
    
    //obtem uma coleta, por default retorna uma coleta nula
    Coleta getColeta(int id){

        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( id )};

        Cursor cursor = db.rawQuery("SELECT * FROM coletas"+
                " WHERE id=? ",
                parametros);
        
        Coleta coleta = new Coleta();
        
        if (cursor.moveToFirst()) {
            do {
            	coleta = new Coleta(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  coleta;
    }
    
    
    
    //obtem as coletas da viagem 0 do banco local
    List<Coleta> getAllColetas(){
    	
    	// Delegates with trip id 0, so only coletas stored with idviagem 0 are returned.
    	return getAllColetas(0);
    }
    
  //obtem todas as coletas de uma viagem do banco local
    List<Coleta> getAllColetas(int idviagem){
    	List<Coleta> coletas = new ArrayList<Coleta>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idviagem )};
        
        // Oldest first, by ascending id.
        Cursor cursor = db.rawQuery("SELECT * FROM coletas"+
        		" WHERE idviagem=? ORDER BY id ASC",
                parametros);
        
        if (cursor.moveToFirst()) {
            do {
            	Coleta coleta = new Coleta(cursor);               
                
            	coletas.add(coleta);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return coletas;
    }
    
    
    /**************** CAMINHAO   ************/
    //obtem um caminhao 
    //se nao encontrar ou o status nao for ATIVO retorna um caminhao nulo
    Caminhao getCaminhao(int idcaminhao){
        // Default has id 0 and the text "n encontrado"; add_ou_update_caminhao reads id 0 as not
        // found.
        Caminhao caminhao = new Caminhao(0, "n encontrado");
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT id, placa FROM caminhoes"
		+" WHERE (id==? ) AND (status=?)";
        
        Cursor cursor = db.rawQuery(query,
                new String[]{String.valueOf( idcaminhao ),
        		String.valueOf( 0 )});
                
        if (cursor.moveToFirst()) {
            do {
            	caminhao = new Caminhao(cursor.getInt( cursor.getColumnIndex("id") ),
						cursor.getString( cursor.getColumnIndex("placa") ) );
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  caminhao; 
    }


    
    //se nao existe adiciona, se existe altera e retorna o id do caminhao
    long add_ou_update_caminhao( Caminhao caminhao){
    	SQLiteDatabase db = this.getWritableDatabase();
    	long id = 0;
    	
    	// Only an active truck (status 0) is found by getCaminhao, so an inactive one takes the
    	// insert branch.
    	Caminhao caminhaotemp = getCaminhao( caminhao.id );

        if (caminhaotemp.id > 0){
        	//update
        	db.update("caminhoes", caminhao.getValues(), 
        			" id=? ", new String[] { String.valueOf(caminhao.id)});
        	db.close();
        		
        	id = caminhao.id;
        	// Logged at warning level on both branches, with the inserted row values on insert.
        	Log.w("LorviLio","Update caminhao id:"+caminhao.id );
        			
        }else{
        	//insert
        	 ContentValues valores = caminhao.getValues();
        	id = db.insert("caminhoes", null, valores);
           	db.close();
           	Log.w("LorviLio","Insert caminhao id:"+caminhao.id+" id inserido:"+id  );
        	Log.w("LorviLio","Insert cam - contents:"+valores.toString() );
           	
        }
        
        return id;
    }
    
    
    /**************** LINHA   ************/
    //obtem as linhas do banco de dados com id positivo
    List<Linha> getAllLinhas(){
        List<Linha> linhas = new ArrayList<Linha>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Rows with id 0 or below are left out, and rows of any status are included.
        String query = "SELECT id, cod, nome, status" +
            " FROM linhas" +
            " WHERE id > 0";

        Cursor cursor = db.rawQuery( query, null);

        if (cursor.moveToFirst()) {
            do {
                Linha linha = new Linha(cursor);

                linhas.add(linha);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return  linhas;
    }
    
    
    //se nao existe adiciona, se existe altera e retorna o id da linha
    long add_ou_update_linha( Linha linha){
    	SQLiteDatabase db = this.getWritableDatabase();
    	long id = 0;

        Linha templinha = getLinha( linha.id );

        // Logs the looked-up id and name, which show which branch below is taken.
        Log.d("LorviLio", templinha.id +":"+templinha.nome);

        // A line found with id 0 is updated only when its name is "Contingencia"; any other id 0
        // result counts as not found and is inserted. Both branches write the "adicionar" column
        // set.
        if ( (templinha.id > 0) || (templinha.id == 0 && templinha.nome.equals("Contingencia")) ){
        	//update
        	db.update("linhas", linha.getValues("adicionar"), 
        			" id=? ", new String[] { String.valueOf(linha.id)});
        	db.close();
        		
        	id = linha.id;
        			
        }else{
        	//insert
        	id = db.insert("linhas", null, linha.getValues("adicionar"));
           	db.close();
        	    
        }
        
        return id;
    }

    
    //obtem um linha 
    //se nao encontrar ou o status nao for ATIVO retorna uma linha nula
    Linha getLinha(int idlinha){
        Linha linha = new Linha();
        SQLiteDatabase db = this.getReadableDatabase();

        // Only an active line (status 0) is returned.
        String query = "SELECT id, cod, nome FROM linhas"
		+" WHERE (id==? ) AND (status=?)";
        
        Cursor cursor = db.rawQuery(query,
                new String[]{String.valueOf( idlinha ),
        		String.valueOf( 0 )});

        if (cursor.moveToFirst()) {
            do {
            	linha = new Linha( cursor );
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  linha; 
    }
    
    
    
    /**********************
     *  PERCURSOS  **********
     */
    //se nao existe adiciona, se existe altera e retorna o id do percurso
    long add_ou_update_percurso( Percurso percurso){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// The lookup is by line and producer, not by percurso id, so one producer keeps a single
    	// active route entry per line.
    	Percurso percursoTemp = getPercurso( percurso.idLinha, percurso.idProdutor );

        if (percursoTemp.id > 0){
        	//update
        	percurso.id = percursoTemp.id;
        	db.update("percursos", percurso.getValues("alterar"), 
        			" id=? ", new String[] { String.valueOf(percurso.id)});
        	db.close();

        	return percurso.id;
        			
			}
			else {	//insert
					long id = db.insert("percursos", null, 
							percurso.getValues("adicionar"));
					db.close();
					return id;
			}
    }

    
    //obtem um percurso 
    //se nao encontrar ou o status nao for ATIVO retorna um percurso nulo
    Percurso getPercurso( int idlinha, int idproduto ){
        Percurso percurso = new Percurso();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT id, ordem, idlinha, idprodutor FROM percursos"
        		+" WHERE (idlinha==? ) AND (idprodutor==?) AND (status=?)";
        
        Cursor cursor = db.rawQuery(query,
                new String[]{String.valueOf( idlinha ), String.valueOf( idproduto),
        				String.valueOf( 0 )});
                
        if (cursor.moveToFirst()) {
            do {
            	percurso = new Percurso(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  percurso; 
    }    
    
 



    /*********** TIPOMOTIVOS ****************/

    //adiciona um motivo
    long add_motivo(Motivo motivo){
        SQLiteDatabase db = this.getWritableDatabase();

        // Inserts use the "alterar" column set, the same set the update branch of
        // add_ou_update_motivo writes.
        ContentValues valores = motivo.getValues("alterar");
        long id = db.insert("tipomotivo", null, valores);
        db.close();

        return id;
    }

    
    //obtem um motivo pelo id, por default retorna um motivo nulo
    Motivo getMotivo( int id_motivo ){
        Motivo motivo = new Motivo();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT id, descricao FROM tipomotivo"
        		+" WHERE (id==? ) AND (status=?)";
        
        Cursor cursor = db.rawQuery(query,
                new String[]{String.valueOf( id_motivo ),
        		String.valueOf( 0 )});
                
        if (cursor.moveToFirst()) {
            do {
            	motivo = new Motivo(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  motivo; 
    }    
    
    
  //se nao existe adiciona, se existe altera e retorna o id do motivo
    long add_ou_update_motivo( Motivo motivo){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Only an active motivo (status 0) is found, so an inactive one goes to add_motivo.
    	Motivo motivoTemp = getMotivo( motivo.id );

        if (motivoTemp.id > 0){
        	//update
        	db.update("tipomotivo", motivo.getValues("alterar"), 
        			" id=? ", new String[] { String.valueOf(motivo.id)});
        	db.close();
        	return motivo.id;
							
		}
		else{
			// add_motivo opens and closes its own writable handle for the insert.
			return add_motivo(motivo);
		}
    }


    //obtem todos os motivos 
    List<Motivo> getAllMotivos(){
    	List<Motivo> motivos = new ArrayList<Motivo>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM tipomotivo";  	
		Cursor cursor = db.rawQuery( query, null );
		
		if (cursor.moveToFirst()) {
			do {
				Motivo motivo = new Motivo(cursor);     	
            	motivos.add(motivo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return motivos;
    	
    }


    //obtem a lista de tipo de motivos relacionados com a justificativa informada
    List<Motivo> getMotivos(int idjustificativa){
    	List<Motivo> motivos = new ArrayList<Motivo>();
        SQLiteDatabase db = this.getReadableDatabase();

        // The LEFT JOIN starts from the link table, so a link whose tipomotivo has no matching row
        // still gives a Motivo, built from null columns.
        String query = "SELECT M.id, M.descricao"+            
              " FROM motivo_justificativa MJ"+   
              " LEFT JOIN tipomotivo M ON (MJ.tipomotivo=M.id)"+  
              " WHERE MJ.idjustificativa=?  ORDER BY M.id ";

        String[] parametros = new String[] {   String.valueOf( idjustificativa ) };  
               
        Cursor cursor = db.rawQuery( query, parametros);
               
        if (cursor.moveToFirst()) {
              do {
                  Motivo motivo = new Motivo(cursor);
              
                  motivos.add(motivo);
              } while (cursor.moveToNext());
        }              
        cursor.close();              

        return motivos;
    }


    /**************** JUSTIFICATIVAS ************/
    
  //verifica se o produtor ja foi justificado na viagem informada
    //idprodutor e idviagem
    boolean ja_justificou(int idprodutor, int idviagem){

        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idprodutor ), String.valueOf( idviagem )};

        // Any justificativa for this producer on this trip makes the result true.
        Cursor cursor = db.rawQuery("SELECT id FROM justificativas"
                +" WHERE (idprodutor= ? ) AND (idviagem= ?) ",
                parametros);
         
        if (cursor.moveToFirst()) {
      	  cursor.close();
      	  return  true;
        }
        cursor.close();
        
        return false;
    }
    
    
    //adiciona uma justificativa do banco local
    Justificativa addJustificativa(Justificativa justificativa, Context pcontext){
        SQLiteDatabase db = this.getWritableDatabase();
        
        // Same two-step write as addColeta: status set, row inserted to get the id, then the
        // espelho computed and written back.
        justificativa.status = justificativa.tipoStatus.JUSTIFICADA;

        ContentValues values = justificativa.getValues("adicionar");
        //cria a linha no banco de dados para poder pegar o id
        justificativa.id = (int) db.insert("justificativas", null, values); 
        
        justificativa.espelho = justificativa.getEspelho(pcontext);
        
        ContentValues valores = new ContentValues();
        valores.put("espelho", justificativa.espelho);
        
        //atualiza a linha no banco de dados com o espelho
        db.update("justificativas", valores, 
        		" id=? ", new String[] { String.valueOf(justificativa.id) });
        
        db.close();
        return justificativa;
    }


    //adicionar o id do motivo com o id da sua justificativa para relacionar em motivo_justificativa
    long add_motivo_justificativa(int idtipomotivo, int idjustificativa){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues valores = new ContentValues();
        valores.put("tipomotivo", idtipomotivo);
        valores.put("idjustificativa", idjustificativa);

        // Nothing here checks for an existing pair, so calling twice with the same ids stores two
        // link rows unless the schema forbids it.
        long id = db.insert("motivo_justificativa", null, valores);
        db.close();

        return id;

    }
    
    
    //todas as justificativas de uma viagem do banco local
    List<Justificativa> getAllJustificativas(int pidviagem){
    	List<Justificativa> justificativas = new ArrayList<Justificativa>();
        SQLiteDatabase db = this.getReadableDatabase();

      // Newest first, by descending id, unlike getAllColetas, which sorts ascending.
      String query = "SELECT * FROM justificativas"+
       		" WHERE idviagem=? ORDER BY id"+		
    		" DESC";
        
        String[] parametros = new String[] {String.valueOf( pidviagem )};  
        Cursor cursor =	db.rawQuery( query, parametros );
                
        
        if (cursor.moveToFirst()) {
            do {
            	Justificativa justificativa = new Justificativa(cursor);
            	
            	justificativas.add(justificativa);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return justificativas;
    }


    //obtem uma justificativa se nao encontrar retorna uma justificativa nula
    Justificativa getJustificativa(int id){

        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( id )};

        Cursor cursor = db.rawQuery("SELECT * FROM justificativas" 
        		+" WHERE id=? ",
                parametros);
        
        // Default empty Justificativa when no row has this id.
        Justificativa justificativa = new Justificativa();
        
        if (cursor.moveToFirst()) {
            do {
            	justificativa = new Justificativa(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

      return  justificativa;
    }


    //coloca a flag de justificativa_enviada para TRUE
    boolean justificativa_enviada(Justificativa justificativa){
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("justificativas", justificativa.getValues("enviada"),
                " id=? ", new String[] { String.valueOf(justificativa.id) });

        db.close();

        return true;
    }



    /**************** SESSAO ************/
    public Sessao atualiza_sessao( int idusuario ){
        SQLiteDatabase db = this.getWritableDatabase();
        String pdatahora = "";
        // Starts with id 0 and aberta false; a user id of 0 or less skips the lookup and always
        // leads to the insert branch.
        Sessao sessao = new Sessao(0,idusuario, pdatahora, false); 

        if ( idusuario > 0 ){
            //obtem id da ultima sessao do usuario.
            Cursor cursor = db.rawQuery("SELECT id FROM sessoes"
            	+" WHERE (idusuario=?) ORDER BY ID DESC LIMIT 1 ",
               new String[]{String.valueOf( idusuario)} );             
            
            if (cursor.moveToFirst()) {
                do {           
                    sessao.id = cursor.getInt( cursor.getColumnIndex("id") );
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if( sessao.id > 0 ){
            // On this branch aberta is set before getValues, so the update stores it as true.
            sessao.aberta = true;

            //update
            db.update("sessoes", sessao.getValues("alterar"),  
                " id=? ", new String[] { String.valueOf( sessao.id) } );

            db.close();
            
            Log.d("LorviLio", "update sessao : " + sessao.id );
            return sessao;
        }
        else{
            //insert
            ContentValues valores = sessao.getValues("adicionar");
            sessao.aberta = true;

            sessao.id = (int) db.insert("sessoes", null, valores);        
            db.close();

            Log.d("LorviLio", "insert sessao : " + sessao.id + " idu:"+sessao.idusuario);
            return sessao;
        }
    }   

    public Sessao get_sessao(){
        SQLiteDatabase db = this.getReadableDatabase();        

        // Returns one open session of any user whose datahora is later than UTC now minus 3 hours
        // and 20 minutes; at 15:00 UTC the cutoff is 11:40. Without a match, the default Sessao is
        // returned.
        String str = "SELECT * FROM sessoes " +
               " WHERE (aberta=1) AND " +
               " (datahora > DATETIME(DATETIME('now'), '-20 minute', '-3 hour')) LIMIT 1;";

        Cursor cursor = db.rawQuery( str, null);        

        Sessao sessao = new Sessao();

        if (cursor.moveToFirst()) {         
            sessao = new Sessao( cursor );        
        }
        cursor.close();

      return sessao;
    }  


    public void fim_sessao(){
        SQLiteDatabase db = this.getWritableDatabase();   

        // Deletes every session row, for all users, not only the current one.
        db.delete("sessoes", null, null);     

        db.close();                             
    }

    //obtem descanso aberto, caso nao haja retorna descanso nulo.
    public Descanso get_descanso_aberto( Viagem viagem ){
        SQLiteDatabase db = this.getReadableDatabase();  
        
        // Both status placeholders are bound to 3, so only status 3 matches; the newest such rest
        // of the trip is returned.
        String query = "SELECT * FROM descansos "
          +" WHERE (idviagem=?) AND ((status=?) OR (status=?)) ORDER BY id DESC  LIMIT 1;";
          
        String[] parametros = new String[]{ String.valueOf(viagem.id), String.valueOf(3), String.valueOf(3) };  
          
        Cursor cursor = db.rawQuery(query, parametros);  
          
        // The default rest is built from the trip, so callers get an object tied to it even when
        // none is open.
        Descanso descanso = new Descanso( viagem );

        if (cursor.moveToFirst()) {      
            descanso = new Descanso( cursor );    
        }
        cursor.close();

      return descanso; 
    }

    //obtem ultimo descanso da viagem
    public Descanso get_ultimo_descanso( Viagem viagem ){
          SQLiteDatabase db = this.getReadableDatabase();  
          
          String query = "SELECT * FROM descansos "
            +" WHERE (idviagem=?) AND ((status=?)  OR (status=?) ) ORDER BY id DESC LIMIT 1;";
          
          // Matches rest periods of the trip with status 6 or 4 and keeps the newest by id.
          String[] parametros = new String[]{ String.valueOf(viagem.id), String.valueOf(6), String.valueOf(4) };  
          
          Cursor cursor = db.rawQuery(query, parametros);        
          
          Descanso descanso = new Descanso(viagem);
          if (cursor.moveToFirst()) {      
              descanso = new Descanso( cursor );    
              
              Log.d("LorviLio", "descanso id:" + descanso.id );
          }
          cursor.close();

        return descanso; 
  }


//se nao existe adiciona, se existe altera e retorna o descanso
    public Descanso gravar_descanso( Descanso descanso){
        SQLiteDatabase db = this.getWritableDatabase();

        // Insert or update is chosen by the object's own id, without reading the table first, so a
        // positive id whose row is missing makes an update that changes nothing.
        if ( descanso.id > 0 ){
            //update
            db.update( "descansos", descanso.getValues("alterar"),  
                " id=? ", new String[] { String.valueOf( descanso.id) } );

            db.close();
            
            Log.d("LorviLio", "update descanso : " + descanso.id );
            return descanso;
        }
        else{
            //insert
            ContentValues valores = descanso.getValues("adicionar");
            
            // The new row id is stored on the object, so a second call with the same object
            // updates instead of inserting again.
            descanso.id = (int) db.insert("descansos", null, valores);        
            db.close();

            Log.d("LorviLio", "insert descanso : " + descanso.id + " datahorai:"+descanso.datahorai);
            return descanso;
        }
    }  

    //obtem todos os descansos da viagem informada
    public List<Descanso> getAllDescansos(int idviagem){
    	List<Descanso> descansos = new ArrayList<Descanso>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] parametros = new String[] {String.valueOf( idviagem )};
        
        // Oldest first, by ascending id.
        Cursor cursor = db.rawQuery("SELECT * FROM descansos"+
        		" WHERE idviagem=? ORDER BY id ASC",
                parametros);
        
        if (cursor.moveToFirst()) {
            do {
            	Descanso descanso = new Descanso(cursor);               
                
            	descansos.add(descanso);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return descansos;
    }

    //obtem um descanso pelo id. Por default retorna um nulo.
    public Descanso getDescanso( int id ){
          SQLiteDatabase db = this.getReadableDatabase();

          String[] parametros = new String[] { String.valueOf( id) };
          
          Cursor cursor = db.rawQuery("SELECT * FROM descansos" +
              " WHERE id=? ", parametros);
          
          // Default rest built from a new empty Viagem, since no trip is known here.
          Descanso descanso = new Descanso(new Viagem());
          
          if(cursor.moveToFirst()){
              do{
                  descanso = new Descanso( cursor );  
              } while (cursor.moveToNext());
          }

          cursor.close();

          return  descanso;
    }


    //coloca a flag de descanso enviado para TRUE
    public boolean descanso_enviado( Descanso descanso ){
        SQLiteDatabase db = this.getWritableDatabase();

        // Writes the "enviada" column set for this rest's row; returns true whether or not a row
        // matched.
        db.update("descansos", descanso.getValues("enviada"), 
          " id=? ", new String[] { String.valueOf(descanso.id) });

        db.close();
      
        return true;
    }


}

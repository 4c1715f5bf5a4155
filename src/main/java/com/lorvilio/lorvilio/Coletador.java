package com.lorvilio.lorvilio;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Classe que define o objeto Coletador
 */

public class Coletador {

    public final TipoStatus tipoStatus = new TipoStatus();

    public class TipoStatus{

        /**
         * ATIVO is 0, which matches the constructors' default, while EXCLUIDO is 1 and DESATIVADO
         * is -1.
         */
        public final int EXCLUIDO = 1;
        public final int ATIVO = 0;
        public final int DESATIVADO = -1;

    }

    // Campos da tabela de coletadores
    int id;
    String usuario;
    String nome;
    String cpf;
    String telefone;
    String senha;
    int status;

    Coletador(){
        this.id = 0;
        this.usuario = "";
        this.nome = "";
        this.cpf = "";
        this.telefone = "";
        this.senha = "";
        this.status = tipoStatus.ATIVO; // 0
    }

    /**
     * Only user and password are set. nome, cpf and telefone stay null and are written as nulls by
     * getValues.
     */
    Coletador(String usuario, String senha){
        this.id = 0;
        this.usuario = usuario;
        this.senha = senha;
        this.status = tipoStatus.ATIVO; // 0
    }

    /**
     * Metodo que inicializa a classe a partir de variaveis
     * @param id Id do coletador
     * @param usuario Nome de usuario
     * @param nome Nome
     * @param cpf CPF do coletador
     * @param telefone Telefone do coletador
     * @param senha Senha de acesso
     * @param status status do coletador, ver:Coletador.tipoStatus
     */
    Coletador(int id, String usuario, String nome, String cpf, String telefone, String senha, int status){
        this.id = id;
        this.usuario = usuario;
        this.nome = nome;
        this.cpf = cpf;
        this.telefone = telefone;
        this.senha = senha;
        this.status = status;
    }

    /**
     *
     * @param c Cursor
     */
    Coletador(Cursor c){
        this.id = c.getInt(c.getColumnIndex("id"));
        this.usuario = c.getString(c.getColumnIndex("usuario"));
        this.nome = c.getString(c.getColumnIndex("nome"));
        this.cpf = c.getString(c.getColumnIndex("cpf"));
        this.telefone = c.getString(c.getColumnIndex("telefone"));
        this.senha = c.getString(c.getColumnIndex("senha"));
        this.status = c.getInt(c.getColumnIndex("status"));
    }

    /**
     * Metodo que retorna o objeto ContetValues para ser utilizado nas transacoes no banco de dados
     * @return os valores do coletador
     */
    public ContentValues getValues(){
        ContentValues cv = new ContentValues();
        // A zero or negative id is left out of the values, so only known ids are written.
        if (this.id > 0) cv.put("id", this.id);
        cv.put("usuario", this.usuario);
        cv.put("nome", this.nome);
        cv.put("cpf", this.cpf);
        cv.put("telefone", this.telefone);
        cv.put("senha", this.senha);
        cv.put("status", this.status);

        return cv;

    }

}

/*
 * Plain holder for a photo record's id, button id and file path; get_json renders only id and
 * caminho as a JSON object string.
 */
package com.lorvilio.lorvilio;

public class Foto {
        int id;
        int idbtn;
        String caminho;

        Foto(){
            id=0;
            idbtn=0;
            caminho="";
        }

        Foto(int id_, String caminho_){
            id=id_;
            caminho=caminho_;
        }

        String get_json(){
            return "{"+
                    "\"id\":"+ id+", "+
                    "\"caminho\": \"" +caminho+"\"}";
        }

    }

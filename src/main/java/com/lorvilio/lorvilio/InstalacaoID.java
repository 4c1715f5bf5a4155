package com.lorvilio.lorvilio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This installation's id: a random UUID made on first use and kept in the file INSTALACAO of the
 * app's files folder, so it stays the same until the app is reinstalled.
 */
public class InstalacaoID {

    private static final String ARQUIVO = "INSTALACAO";
    private static String sID = null;

    public synchronized String id(Context context) {
        if (sID == null) {
            File arquivo = new File(context.getFilesDir(), ARQUIVO);
            try {
                if (!arquivo.exists()) {
                    FileOutputStream out = new FileOutputStream(arquivo);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                byte[] bytes = new byte[(int) arquivo.length()];
                FileInputStream in = new FileInputStream(arquivo);
                in.read(bytes);
                in.close();
                sID = new String(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}

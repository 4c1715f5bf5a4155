/*
 * Manages one RFCOMM Bluetooth socket on its own thread. The constructor creates the socket, run()
 * connects it and sets the static conectado flag, and print() sends text through write(). Callers
 * are expected to construct the object, start the thread so run() connects, then call print();
 * cancel() closes the socket. gerenciarConexao() works instead on a socket the caller passes in.
 * The output field is set by print() or gerenciarConexao() and read by write().
 */
package com.lorvilio.lorvilio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classe responsável pela conexão com dispositivos Bluetooth
 * e funções como impressão
 */

public class ConectaBT extends Thread {
    /**
     * Static, so every instance reads and writes the same flag, including through this.conectado
     * and the conectado() method.
     */
    public static volatile Boolean conectado = false;
    private final BluetoothSocket btSocket;
    private final BluetoothDevice btDevice;
    private static  UUID MY_UUID;
    OutputStream output = null;

    /**
     * Construtor
     * @param btd Dispositivo bluetooth
     */
    public ConectaBT(BluetoothDevice btd) {

        this.btDevice = btd;

        // The well-known Serial Port Profile UUID, used only when the device's own UUID list
        // cannot be read.
        MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        BluetoothSocket tmp = null;
        // Get a BluetoothSocket  to connect with the given BluetoothDevice

        try {

            if (this.btDevice != null) {
                Log.i("BTj", "Device Name: " + btDevice.getName());
                // If getUuids() returns null, indexing it throws NullPointerException, which is
                // caught below and retried with MY_UUID.
                Log.i("BTj", "Device UUID: " + btDevice.getUuids()[0].getUuid());
                tmp = this.btDevice.createRfcommSocketToServiceRecord(btDevice.getUuids()[0].getUuid());
            } else {
                Log.d("BTj", "Device nulo.");
            }
        } catch (NullPointerException e) {
            Log.d("BTj", " Using Default UUID, Device name: " + btd.getName());
            try {
                tmp = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        } catch (IOException e) {
        }
        // Stays null when the device is null or socket creation fails with IOException.
        btSocket = tmp;
    }

    public Boolean conectado() {
        return this.conectado;
    }

    public void run() {
        try {
            // connect() blocks until it succeeds or fails, so this belongs on the thread started
            // with start(). A null socket throws here and is handled by the generic catch, leaving
            // conectado false.
            btSocket.connect();
            if (btSocket.isConnected()) {
                this.conectado = true;
            }
        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            try {
                btSocket.close();
                Log.d("BTj", "Não Conectado");
                this.conectado = false;
            } catch (IOException closeException) {
                this.conectado = false;
            }
            return;
        }catch (Exception er){
            Log.d("LorviLio","Erro ao conectar bluetooth");
            this.conectado = false;
            return;
        }

        // Do work to manage the connection (in a separate thread)
        Log.d("BTj", "Conectado");
        // Reached only when connect() returned without throwing.
        this.conectado = true;
    }

    /**
     * Metodo utilizado para cancelar a conexao bluetooth
     */
    public void cancel() {
        try {
            btSocket.close();
            Log.d("BTj", "CONEXAO CANCELADA");
            this.conectado = false;
        } catch (IOException e) {
            this.conectado = false;
        }
    }

    public void gerenciarConexao(BluetoothSocket mBluetoothSocket) {

        String x;
        if (mBluetoothSocket != null) {
            try {
                // Stores the stream in the shared output field, so later write() calls go to this
                // socket.
                output = mBluetoothSocket.getOutputStream(); // inicializa saida

                if (!mBluetoothSocket.isConnected()) {
                    mBluetoothSocket.connect();
                }

                // Polls up to 1000 times with 1 ms sleeps, about one second at least, before
                // giving up silently.
                int t = 1000;
                while (t > 0 && !mBluetoothSocket.isConnected()) {
                    Log.d("BTj", "conectando socket, t=" + t);
                    Thread.sleep(1);
                    t = t - 1;
                }

                if (mBluetoothSocket.isConnected()) {
                    Log.d("BTj", "socket conectado...");
                    Log.d("BTj", "iniciando impressao...");
                    // Fixed command string, written only if the socket ended up connected.
                    x = "! 0 200 200 210 1\r\nTEXT 4 0 30 40 ReverData.\r\nFORM\r\nPRINT\r\n";

                    write(x.getBytes());

                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    public void print(String msg){

        if (btSocket != null) {

            try {
                // Re-reads the stream from this instance's socket on each call; nothing is sent
                // while disconnected.
                this.output = this.btSocket.getOutputStream();

                if (btSocket.isConnected()) {
                    this.write(msg.getBytes("ISO-8859-1"));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Função base para writes
     *
     * @param writeBuf bytes a serem enviados
     */
    public void write(byte[] writeBuf) {

        // output stays null until print() or gerenciarConexao() sets it.
        if (this.output != null) {
            try {
                this.output.write(writeBuf);
                // String.valueOf on a byte array logs the array reference, not the bytes sent.
                Log.d("BTj", String.valueOf(writeBuf));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("BTj", "---N");
        }
    }

}

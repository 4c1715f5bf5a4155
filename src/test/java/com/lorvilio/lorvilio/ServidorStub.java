/*
 * Starts the stubs/servidor.py script as a separate python3 process, with a new temporary data
 * folder, and waits for it to print its port. It then rewrites the app's static server URLs so the
 * app talks to it. Tests must call iniciar before building screens that use the network, and call
 * parar afterwards. Because the URLs are static, they keep pointing at the last server started.
 */
package com.lorvilio.lorvilio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Runs the company server stand-in (stubs/servidor.py) on a free loopback port with an empty data
 * folder, and points Aux's server URLs at it.
 */
public class ServidorStub {

    Process processo;
    File dados;
    String base;

    static ServidorStub iniciar() throws IOException {
        ServidorStub s = new ServidorStub();
        // A new temporary folder on each start, so no state carries over from an earlier server.
        s.dados = Files.createTempDirectory("lorvilio-servidor").toFile();
        // Port 0 lets the script choose a free port. Its error output is discarded so an unread
        // pipe cannot stall it.
        s.processo = new ProcessBuilder("python3", "stubs/servidor.py", "--porta", "0",
                "--dados", s.dados.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the script prints its first line. It gets null if the process exits first.
        String linha = new BufferedReader(new InputStreamReader(s.processo.getInputStream())).readLine();
        if (linha == null || !linha.startsWith("porta=")) {
            throw new IOException("servidor stub não iniciou: " + linha);
        }
        s.base = "http://127.0.0.1:" + linha.substring("porta=".length());
        apontar(s.base);
        return s;
    }

    /**
     * Keeps each URL's path and swaps its scheme and host for base.
     */
    static void apontar(String base) {
        // The pattern removes the scheme and host up to the first slash of the path. It also
        // matches http, so a later start repoints URLs that already point at an earlier server.
        Aux.URL_GET_LINHAS = Aux.URL_GET_LINHAS.replaceFirst("^https?://[^/]+", base);
        Aux.URL_LOGIN = Aux.URL_LOGIN.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_FOTO = Aux.URL_ENVIAR_FOTO.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_GPX = Aux.URL_ENVIAR_GPX.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_COLETA = Aux.URL_ENVIAR_COLETA.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_VIAGEM = Aux.URL_ENVIAR_VIAGEM.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_JUSTIFICATIVA = Aux.URL_ENVIAR_JUSTIFICATIVA.replaceFirst("^https?://[^/]+", base);
        Aux.URL_ENVIAR_DESCANSO = Aux.URL_ENVIAR_DESCANSO.replaceFirst("^https?://[^/]+", base);
    }

    /**
     * What the stand-in holds (its estado.json).
     */
    String estado() throws IOException {
        // Read as UTF-8 from the data folder created for this run.
        return new String(Files.readAllBytes(new File(dados, "estado.json").toPath()), "UTF-8");
    }

    void parar() throws InterruptedException {
        processo.destroy();
        // Waits for the process to end so it is gone before the next test starts another.
        processo.waitFor();
    }
}

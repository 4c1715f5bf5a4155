/*
 * Holds app-wide constants and static helpers: server endpoints, request and notification ids,
 * limits, and header lines. The helpers reformat date-time text, copy files, size a list view to
 * fit its rows, pad text and strip its accents, format numbers, and post form data to get a JSON
 * reply. The only mutable shared fields are the context set by pega_contexto, the sessao holder,
 * and the non-final URL and header strings.
 */
package com.lorvilio.lorvilio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Aux {

    public static final String tag = "LorviLio";

    public static final boolean DEBUG_MODE = true;
    public static final boolean VERSAO_TESTE = false;
    public static final String TAG_WAKE_LOCK = "com.lorvilio.lorvilio:Rastreador_Wakelock";
    public static final long gps_tempo_atualizar = 10000;
    public static final float gps_distancia_atualizar = 10;
    public static final double LIMITE_MEDIA_COLETA = 1.25;

    public static final boolean HABILITAR_DESCANSO = true;
    public static final long DESCANSO_tempo_trabalho = 5 * 60 * 1000;
    public static final long DESCANSO_tempo_descanso = 5 * 60 * 1000;

    public static String URL_GET_LINHAS = "https://servidor.example/android_api/get_linhas_v2.php";
    public static String URL_LOGIN = "https://servidor.example/android_api/login.php";
    public static String URL_ENVIAR_FOTO = "https://servidor.example/fotos/actionUploadFotoJustificativa.php";
    public static String URL_ENVIAR_GPX = "https://servidor.example/android_api/sendgpx.php";
    public static String URL_ENVIAR_COLETA = "https://servidor.example/android_api/actionImportaColeta.php";
    public static String URL_ENVIAR_VIAGEM = "https://servidor.example/android_api/actionImportaViagem.php";
    public static String URL_ENVIAR_JUSTIFICATIVA = "https://servidor.example/android_api/actionImportaJustificativa.php";
    public static String URL_ENVIAR_DESCANSO = "https://servidor.example/android_api/actionImportaDescanso.php";

    static public final int altura_foto_max = 1024;
    static public final int lagura_foto_max = 1024;

    static Context mContexto;

    /**
     * Request and notification ids run from 100 to 115 with no repeats. Give any new one an unused
     * value so callbacks that compare these codes stay unambiguous.
     */
    public final static int ID_NOTIFICA_VIAGEM = 100;
    public final static int ID_ACTIVITY_INICIA_VIAGEM = 101;
    public final static int ID_ACTIVITY_ENCERRA_VIAGEM = 102;
    public final static int ID_ACTIVITY_SELECIONA_PRODUTOR = 103;
    public final static int LOCATION_PERMISSION = 104;
    public final static int REQUEST_ENABLE_BT = 105;
    public final static int REQUEST_QRCODE_PRODUTOR = 106;
    public final static int REQUEST_QRCODE_CAMINHAO = 107;
    public final static int ID_ACTIVITY_SELECIONA_LINHA = 108;
    public final static int REQUEST_IMAGE_CAPTURE = 109;
    public final static int ID_ACTIVITY_SELECIONA_TANQUE = 110;
    public final static int WRITE_PERMISSION = 111;
    public final static int WAKE_PERMISSION = 112;
    public final static int REQUEST_PERMISSOES = 113;
    public final static int REQUEST_QRCODE_JULIETA = 114;
    public final static int ID_NOTIFICA_DESCANSO = 115;

    public static final String DIR_FOTOS_J = "/fj/";
    public static final double alturaXtanque = 110;

    public static Sessao sessao;

    /**
     * Stores the context in mContexto and hands back the same object, so a caller can save and use
     * it in one expression.
     */
    public static Context pega_contexto(Context contexto) {
        mContexto = contexto;
        return contexto;
    }

    /**
     * Rewrites yyyy-MM-dd HH:mm as dd/MM/yyyy HH:mm. Both formats use the default time zone, so
     * the clock time is unchanged. DateFormat.parse reads only from the start of the text, so
     * trailing seconds are ignored. Unparsable text prints a stack trace and returns an empty
     * string. Formatters are created on each call, so no SimpleDateFormat is shared between
     * threads.
     */
    public static String formataDataHora(String s){
        SimpleDateFormat formatOld = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String res = "";
        try {
            Date d = formatOld.parse(s);
            SimpleDateFormat formatNew = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            res  = formatNew.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same conversion for input written with slashes; dashed input fails to parse and returns an
     * empty string.
     */
    public static String formataDataHoraBarra(String s){
        SimpleDateFormat formatOld = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String res = "";
        try {
            Date d = formatOld.parse(s);
            SimpleDateFormat formatNew = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            res  = formatNew.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Keeps only the date part, but the input still needs its time; a bare yyyy-MM-dd fails to
     * parse and returns an empty string.
     */
    public static String formataData(String s){
        SimpleDateFormat formatOld = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String res = "";
        try {
            Date d = formatOld.parse(s);
            SimpleDateFormat formatNew = new SimpleDateFormat("dd/MM/yyyy");
            res  = formatNew.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String formataHora(String s){
        SimpleDateFormat formatOld = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String res = "";
        try {
            Date d = formatOld.parse(s);
            SimpleDateFormat formatNew = new SimpleDateFormat("HH:mm");
            res  = formatNew.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Copies srcDir into dstDir under its own name, recursing through subfolders: a source
     * /a/fotos holding x.jpg, copied to /b, becomes /b/fotos/x.jpg. Folders are created only by
     * copyFile, as parents of files, so an empty source folder produces nothing. Each call catches
     * its own exceptions, so one failed file does not stop its siblings.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {
        Log.d("LorviLio", "Origem:"+srcDir);
        Log.d("LorviLio", "Destino:"+dstDir);
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1);

                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here dst is the full target file path, not a folder. Errors are printed and not rethrown.
     */
    public static void copia_foto(String src, String dst){
        Log.d("LorviLio", "Origem:"+src);
        Log.d("LorviLio", "Destino:"+dst);
        try {
            File f_src = new File(src);
            File f_dst = new File(dst);
            copyFile(f_src, f_dst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the target's parent folders and the file itself if they are missing, then copies the
     * whole source starting at position 0. FileOutputStream truncates an existing target first, so
     * the result is an exact copy. IOException reaches the caller, and both channels are closed in
     * finally.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        if(!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            Log.d("LorviLio", "copiado foto");
        } finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Each row is built fresh with a null convertView, measured unconstrained, and the heights are
     * summed; one divider is added per gap. Three 50 px rows with 2 px dividers give 150 + 2 × 2 =
     * 154. Call this after setting the adapter and again whenever the data changes.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int index = 0; index < listAdapter.getCount(); index++) {
            View listItem = listAdapter.getView(index, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public static final String BROADCAST_DESCANSO = "com.lorvilio.lorvilio.APTO_AO_DESCANSO";

    public static String CABECALHO_TESTE_L1 = "       EMPRESA MODELO           \n";
    public static String CABECALHO_TESTE_L2 = "CNPJ. 00.000.000/0000-00        \n";
    public static String CABECALHO_TESTE_L3 = "Av. Exemplo, 100                \n";
    public static String CABECALHO_TESTE_L4 = "Cidade - UF,  00000-000         \n";

    public static String CABECALHO_L1 = "         EMPRESA MODELO         \n";
    public static String CABECALHO_L2 = "    CNPJ. 00.000.000/0000-00    \n";
    public static String CABECALHO_L3 = "    Av. Exemplo, 100            \n";
    public static String CABECALHO_L4 = "    Cidade - UF,  00000-000     \n";

    // alinha o texto à direita quando cabe na largura da linha
    public static String formataD(String msg){
        // A msg no longer than w gets left padding so it ends in w's last column; a longer msg is
        // kept whole. NFD then splits each accented letter into its base letter plus a mark, and
        // the ASCII filter drops the mark, so São becomes Sao.
        String w = "                               ";
        String s = msg;
        if (msg.length() <= w.length()) {
            s = w.substring(0, w.length() - msg.length()) + msg;
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Puts msg on the left and msg2 flush right. Past 30 and 60 characters of msg, w grows by
     * another block of spaces, and beyond 90 characters msg is cut to 80. This keeps w at least as
     * long as msg, so w.substring(msg.length()) stays valid. If msg2 alone is wider than w, the
     * two are joined by a single space instead.
     */
    public static String formataED(String msg, String msg2){
        String w = "                               ";
        if (msg.length() > 30) {
            w = w + "                               ";
        }
        if (msg.length() > 60) {
            w = w + "                               ";
        }
        if (msg.length() > 90) {
            msg = msg.substring(0, 80);
        }
        String m = "";
        if(msg2.length() > w.length()){
            m = msg+" "+msg2;
        }else {
            // Pad msg to w's width, drop as many trailing characters as msg2 has, then append
            // msg2; with msg2 500, the 0 lands in w's last column.
            m = msg + w.substring(msg.length());
            m = m.substring(0, m.length() - msg2.length());
            m = m + msg2;
        }
        return Normalizer.normalize(m, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static String formataE(String msg){
        return Normalizer.normalize(msg, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * intValue truncates toward zero, then thousands are grouped by the default locale: 1234.9
     * becomes 1,234 in English or 1.234 in Portuguese. A null value fails inside the try and
     * returns ###.
     */
    public static  String formataVolume(Double val){
        String retorno = "###";
        try {
            NumberFormat nf = NumberFormat.getIntegerInstance();
            retorno = nf.format(val.intValue());
        } catch (Exception e) {
            retorno = "###";
            Log.e(Aux.tag, "Erro ao Formatar:"+val);
        }
        return retorno;
    }

    /**
     * Always shows one decimal, using half-even rounding and the locale's decimal separator: 12.34
     * gives 12.3 and 5 gives 5.0. Any failure returns ###.
     */
    public static  String formataKm(Double val){
        String retorno = "###";
        try {
            DecimalFormat dformat = new DecimalFormat("0.0");
            retorno = dformat.format(val);
        } catch (Exception e) {
            retorno = "###";
            Log.e(Aux.tag, "Erro ao Formatar:"+val);
        }
        return retorno;
    }

    /**
     * Posts the fields form-encoded to url, as SelecionarLinhaActivity.AtualizarTask does, and
     * returns the server's JSON reply. No connection or a status other than HTTP 200 throws
     * IOException. Runs the request on the calling thread.
     */
    public static JSONObject post(String url, Uri.Builder campos) throws IOException, JSONException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        try {
            conexao.setRequestMethod("POST");
            conexao.setDoInput(true);
            conexao.setDoOutput(true);
            OutputStream os = conexao.getOutputStream();
            // getEncodedQuery gives the percent-encoded a=1&b=2 form of the fields, which is sent
            // as the request body.
            os.write(campos.build().getEncodedQuery().getBytes("UTF-8"));
            os.close();
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("resposta " + conexao.getResponseCode() + " de " + url);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String linha;
            // Lines are joined without separators. JSON allows raw line breaks only between
            // tokens, so dropping them leaves the parsed object unchanged.
            while ((linha = br.readLine()) != null) {
                sb.append(linha);
            }
            br.close();
            return new JSONObject(sb.toString());
        } finally {
            // Runs on every exit path, including the non-200 throw and JSON errors.
            conexao.disconnect();
        }
    }
}

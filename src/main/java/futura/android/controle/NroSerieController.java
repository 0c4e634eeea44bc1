package futura.android.controle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.BaseApplication;
import futura.android.util.br.InfoUtility;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cadastro do numero de serie do aparelho no servico de licencas da empresa, uma vez por dia
 * para cada cliente.
 */
public class NroSerieController {

    public static final String URL_SERVICO_LICENCA = "http://licenca.example/";
    private static final String METODO_NRO_SERIE = "nroserie";

    /**
     * The client id is added to this prefix, so each client keeps its own date of the last
     * accepted send.
     */
    private static final String PREF_ULTIMO_ENVIO = "nro_serie_ultimo_envio_";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Sistema em que o aparelho e cadastrado no controle de acesso.
     */
    public enum CadastroControleAcessoTipo {
        FUTURA_CEO
    }

    public interface OnEventListener {
        void onSuccess();

        void onError(Exception e);
    }

    /**
     * Se o numero de serie ainda precisa ser enviado para o cliente pId: verdadeiro enquanto nao
     * houver um envio aceito hoje.
     */
    public static boolean enviar(int pId) {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences();
        // Without preferences no send can be recorded, so the send is always due.
        if (prefs == null)
            return true;

        // The default "" never equals a date, so a client with no record always needs a send. The
        // record stops matching when the day changes.
        return !hoje().equals(prefs.getString(PREF_ULTIMO_ENVIO + pId, ""));
    }

    private static void registrarEnvio(int pId) {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences();
        if (prefs != null)
            prefs.edit().putString(PREF_ULTIMO_ENVIO + pId, hoje()).apply();
    }

    /**
     * O dia de hoje como "yyyy-MM-dd", a marca dos envios e liberacoes do dia.
     */
    public static String hoje() {
        // Locale.US keeps ASCII digits whatever the device language. The date follows the device's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Envia em segundo plano o numero de serie do aparelho e o id do cliente ao servico de
     * licencas. O servico aceitar (HTTP 2xx) chama onSuccess; uma recusa ou qualquer falha chama
     * onError, na thread principal.
     */
    public static class NroSerieControllerAsync extends AsyncTask<Void, Void, Exception> {

        private final int mId;
        private final OnEventListener mListener;

        public NroSerieControllerAsync(int pId, OnEventListener pListener) {
            mId = pId;
            mListener = pListener;
        }

        @Override
        protected Exception doInBackground(Void... pParams) {
            try {
                enviarNroSerie();
                // A send is recorded only after an accepted response. Any failure leaves enviar()
                // true, so the send is tried again.
                registrarEnvio(mId);
                return null;
            } catch (Exception e) {
                // The exception is returned instead of thrown, so onPostExecute can report it on
                // the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception pErro) {
            if (mListener == null)
                return;

            if (pErro == null)
                mListener.onSuccess();
            else
                mListener.onError(pErro);
        }

        private void enviarNroSerie() throws Exception {
            Context context = ApplicationContext.get();
            if (context == null)
                throw new Exception("Aplicação não inicializada.");

            String nroSerie = new InfoUtility(context).getDeviceSerieNumber();
            if (nroSerie.isEmpty())
                throw new Exception("Número de série do aparelho indisponível.");

            HttpURLConnection connection = postServicoLicenca(context, METODO_NRO_SERIE, mId, nroSerie);
            try {
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300)
                    return;

                // getErrorStream may be null when there is no body; that reads as "". For example,
                // a 403 with no body becomes "Número de série recusado (HTTP 403)."
                String mensagem = getMensagem(lerTexto(connection.getErrorStream()));
                throw new Exception(mensagem.isEmpty() ? "Número de série recusado (HTTP " + status + ")." : mensagem);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * POST <servico>/<metodo> com {"cliente_id", "nro_serie", "sistema"}; devolve a conexao com a
     * resposta (quem chama le o status e a desconecta).
     */
    public static HttpURLConnection postServicoLicenca(Context pContext, String pMetodo, int pClienteId, String pNroSerie) throws Exception {
        JSONObject json = new JSONObject();
        json.put("cliente_id", pClienteId);
        json.put("nro_serie", pNroSerie);
        // "sistema" is sent only when the context is a BaseApplication that reports a type.
        if (pContext instanceof BaseApplication && ((BaseApplication) pContext).getCadastroControleAcessoTipo() != null)
            json.put("sistema", ((BaseApplication) pContext).getCadastroControleAcessoTipo().name());

        HttpURLConnection connection = (HttpURLConnection) new URL(URL_SERVICO_LICENCA + pMetodo).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");

        OutputStream os = connection.getOutputStream();
        os.write(json.toString().getBytes(StandardCharsets.UTF_8));
        // Only the body is written here. The caller's getResponseCode waits for the answer.
        os.close();
        return connection;
    }

    /**
     * O texto de "mensagem" quando a resposta do servico e um JSON (vazio se nao o traz), senao a
     * propria resposta.
     */
    public static String getMensagem(String pResposta) {
        String resposta = pResposta == null ? "" : pResposta.trim();
        if (resposta.startsWith("{")) {
            try {
                // A JSON answer without "mensagem" gives "", which makes the caller fall back to
                // the HTTP status text.
                return new JSONObject(resposta).optString("mensagem", "").trim();
            } catch (Exception e) {
                // Not JSON after all: the text itself is the message.
            }
        }
        return resposta;
    }

    public static String lerTexto(InputStream pStream) throws Exception {
        if (pStream == null)
            return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(pStream, StandardCharsets.UTF_8));
        StringBuilder texto = new StringBuilder();
        String linha;
        // readLine drops line breaks, so the lines are joined with no separator.
        while ((linha = reader.readLine()) != null)
            texto.append(linha);
        reader.close();
        return texto.toString();
    }
}

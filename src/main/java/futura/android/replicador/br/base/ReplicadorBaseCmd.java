package futura.android.replicador.br.base;

import android.database.Cursor;

import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.BaseApplication;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Comandos do replicador ao servidor do PDV: um pedido JSON por HTTP (POST em
 * http://servidor:porta/pdv/comando, com o servidor e a porta que a aplicacao informa) e a resposta
 * JSON. Uma resposta de erro traz {"erro": texto}, que vira a mensagem da excecao. Tambem le
 * registros do banco local em JSON, como o servidor os recebe.
 */
public class ReplicadorBaseCmd {

    private static final int TEMPO_LIMITE_MS = 20000;

    /** Envia pPedido ao comando do servidor e devolve a resposta; erro do servidor ou da conexao sai como excecao. */
    public static JSONObject executar(String pComando, JSONObject pPedido) throws Exception {
        BaseApplication aplicacao = MobileApp.getInstance();
        // The host and port come from the application. For example, the command "replicacao/envio"
        // becomes the path "/pdv/replicacao/envio".
        HttpURLConnection conexao = (HttpURLConnection) new URL("http", aplicacao.getServidorIP(), aplicacao.getServidorPort(), "/pdv/" + pComando).openConnection();
        try {
            conexao.setConnectTimeout(TEMPO_LIMITE_MS);
            conexao.setReadTimeout(TEMPO_LIMITE_MS);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            String texto;
            int status;
            try {
                try (OutputStream saida = conexao.getOutputStream()) {
                    saida.write(pPedido.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = conexao.getResponseCode();
                // Below 400 the body comes from the normal stream. For 400 and above it comes from
                // the error stream, since getInputStream throws for those.
                texto = ler(status < 400 ? conexao.getInputStream() : conexao.getErrorStream());
            } catch (IOException e) {
                throw new Exception(FuncoesUteis.formatDoisPontos(R.string.servidor_pdv_sem_conexao, FuncoesUteis.getExceptionMessage(e)), e);
            }
            // An empty body reads as {}: a success returns an empty object, and an error falls
            // back to "HTTP <status>".
            JSONObject resposta = new JSONObject(texto.isEmpty() ? "{}" : texto);
            if (status >= 400)
                throw new Exception(resposta.optString("erro", "HTTP " + status));
            return resposta;
        } finally {
            conexao.disconnect();
        }
    }

    private static String ler(InputStream pEntrada) throws IOException {
        if (pEntrada == null)
            return "";
        try (InputStream entrada = pEntrada) {
            ByteArrayOutputStream texto = new ByteArrayOutputStream();
            byte[] bloco = new byte[4096];
            for (int lidos; (lidos = entrada.read(bloco)) > 0; )
                texto.write(bloco, 0, lidos);
            // The bytes are decoded only after the whole body is read, so a UTF-8 character split
            // across blocks stays whole.
            return texto.toString("UTF-8");
        }
    }

    /**
     * Registro do banco local onde pCampo = pValor, com o _id na chave "id"; null quando nao ha.
     */
    public static JSONObject getRegistro(String pTabela, String pCampo, String pValor) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        // pTabela and pCampo go straight into the SQL and must be valid names. Only pValor is
        // bound.
        Cursor cursor = baseDados.select("select * from " + pTabela + " where " + pCampo + " = ?", new String[]{pValor});
        if (cursor == null)
            throw new Exception(baseDados.getUltimoErro().Menssage);
        try {
            // Only the first matching row is returned.
            if (!cursor.moveToFirst())
                return null;
            JSONObject registro = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String nome = "_id".equals(cursor.getColumnName(i)) ? "id" : cursor.getColumnName(i);
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        registro.put(nome, JSONObject.NULL);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integers are read as long, so values past the int range are kept.
                        registro.put(nome, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        registro.put(nome, cursor.getDouble(i));
                        break;
                    default:
                        registro.put(nome, cursor.getString(i));
                }
            }
            return registro;
        } finally {
            cursor.close();
        }
    }

    /** O registro local de getRegistro como TJSONObject; null quando nao ha. */
    public static TJSONObject CursorToJSonObject(String pTabela, String pCampo, String pValor) throws Exception {
        JSONObject registro = getRegistro(pTabela, pCampo, pValor);
        // The record goes through its JSON text to build the TJSONObject.
        return registro == null ? null : new TJSONObject(registro.toString());
    }
}

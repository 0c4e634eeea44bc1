package melbeTec.controleterminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.controle.NroSerieController;
import futura.android.util.br.InfoUtility;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controle de uso do terminal: pergunta ao servico de licencas da empresa se este aparelho pode
 * ser usado pelo cliente e, quando o servico recusa, mostra a mensagem da recusa.
 *
 * A consulta roda fora da thread principal. Uma liberacao vale pelo resto do dia: sem
 * pForcarValidacao o terminal ja liberado hoje nao e consultado de novo. Se o servico nao
 * responde, nada e mostrado e a proxima chamada consulta outra vez.
 */
public class ControleUsoTerminal {

    private static final String TAG = "ControleUsoTerminal";
    private static final String METODO_USO_TERMINAL = "usoterminal";
    /**
     * The client id is appended to the key, so each client keeps its own release day. The value is
     * the string from hoje().
     */
    private static final String PREF_LIBERADO = "uso_terminal_liberado_";
    private static final String MENSAGEM_RECUSA_PADRAO = "O uso deste terminal não está liberado. Entre em contato com o suporte.";


    // One query at a time: the check is asked again on every onResume.
    private static final AtomicBoolean mValidando = new AtomicBoolean(false);

    private final FragmentManager mFragmentManager;
    private final int mIdCliente;
    private final boolean mForcarValidacao;

    private enum Situacao {
        LIBERADO, RECUSADO, INDISPONIVEL
    }

    public ControleUsoTerminal(FragmentManager pFragmentManager, int pIdCliente, boolean pForcarValidacao) {
        mFragmentManager = pFragmentManager;
        mIdCliente = pIdCliente;
        mForcarValidacao = pForcarValidacao;
    }

    public void validaUsoTerminal() {
        // A forced check skips the daily release but still waits for the one-query guard.
        if (!mForcarValidacao && isLiberadoHoje())
            return;

        // A call made while a query is running returns without querying, and its forcing is not
        // remembered.
        if (!mValidando.compareAndSet(false, true))
            return;

        // Bound to the main looper so that the reply and the dialog are handled on the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the worker hand back the message along with the
                // situation.
                final String[] mensagem = new String[1];
                final Situacao situacao = consultar(mensagem);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the reply is handled, so the next
                        // onResume can query again.
                        mValidando.set(false);
                        tratarResposta(situacao, mensagem[0]);
                    }
                });
            }
        }, TAG).start();
    }

    private void tratarResposta(Situacao pSituacao, String pMensagem) {
        switch (pSituacao) {
            case LIBERADO:
                // The release is stored for today only; another day queries again.
                setLiberadoHoje(true);
                break;

            case RECUSADO:
                // A refusal clears today's release, so every later call asks the service again.
                setLiberadoHoje(false);
                mostrarRecusa(pMensagem);
                break;

            // An unavailable service leaves the stored release untouched and is only logged.
            default:
                Log.w(TAG, "Uso do terminal não validado: " + pMensagem);
                break;
        }
    }

    private void mostrarRecusa(String pMensagem) {
        // The activity may have finished while the service was asked.
        if (mFragmentManager == null || mFragmentManager.isDestroyed())
            return;

        // The message of an earlier check is still open.
        if (mFragmentManager.findFragmentByTag(TAG) != null)
            return;

        // The reply may arrive after the activity has saved its state, when a plain commit would
        // throw.
        mFragmentManager.beginTransaction()
                .add(RecusaDialogFragment.newInstance(pMensagem), TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Pergunta ao servico. POST <servico>/usoterminal com {"cliente_id", "nro_serie", "sistema"}:
     * HTTP 2xx libera (a nao ser que a resposta traga "liberado": false); 4xx e recusa; o texto de
     * "mensagem" (ou a resposta em texto) e a mensagem da recusa. pMensagem[0] recebe a mensagem.
     */
    private Situacao consultar(String[] pMensagem) {
        // The connection is disconnected in finally on every path, exceptions included.
        HttpURLConnection connection = null;
        try {
            Context context = ApplicationContext.get();
            if (context == null)
                throw new Exception("Aplicação não inicializada.");

            connection = NroSerieController.postServicoLicenca(context, METODO_USO_TERMINAL, mIdCliente,
                    new InfoUtility(context).getDeviceSerieNumber());

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                String resposta = NroSerieController.lerTexto(connection.getInputStream()).trim();
                // Only a body starting with "{" is parsed. Plain text or an empty body on 2xx
                // counts as released.
                JSONObject jsonResposta = resposta.startsWith("{") ? new JSONObject(resposta) : null;
                // A missing "liberado" key releases. A key that is present but not true refuses.
                if (jsonResposta != null && jsonResposta.has("liberado") && !jsonResposta.optBoolean("liberado", false)) {
                    pMensagem[0] = getMensagemRecusa(resposta);
                    return Situacao.RECUSADO;
                }
                return Situacao.LIBERADO;
            }

            if (status >= 400 && status < 500) {
                // On 4xx the body is read from the error stream, not the input stream.
                pMensagem[0] = getMensagemRecusa(NroSerieController.lerTexto(connection.getErrorStream()));
                return Situacao.RECUSADO;
            }

            // Statuses 1xx, 3xx and 5xx count as unavailable, neither released nor refused.
            pMensagem[0] = "HTTP " + status;
            return Situacao.INDISPONIVEL;
        } catch (Exception e) {
            // Any exception, including a parse failure of a body that starts with "{", counts as
            // unavailable.
            pMensagem[0] = e.getMessage();
            return Situacao.INDISPONIVEL;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String getMensagemRecusa(String pResposta) {
        String mensagem = NroSerieController.getMensagem(pResposta);
        // An empty message falls back to the default refusal text.
        return mensagem.isEmpty() ? MENSAGEM_RECUSA_PADRAO : mensagem;
    }

    private boolean isLiberadoHoje() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences();
        // Only a stored day equal to today's string matches. Without preferences the terminal is
        // never treated as already released.
        return prefs != null && NroSerieController.hoje().equals(prefs.getString(PREF_LIBERADO + mIdCliente, ""));
    }

    private void setLiberadoHoje(boolean pLiberado) {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences();
        // Without preferences nothing is stored, and the next call queries again.
        if (prefs == null)
            return;

        if (pLiberado)
            prefs.edit().putString(PREF_LIBERADO + mIdCliente, NroSerieController.hoje()).apply();
        else
            prefs.edit().remove(PREF_LIBERADO + mIdCliente).apply();
    }

    /**
     * Mensagem da recusa, com o botao OK.
     */
    public static class RecusaDialogFragment extends DialogFragment {

        private static final String ARG_MENSAGEM = "mensagem";

        /**
         * The message is passed through the arguments so that it survives recreation of the
         * fragment.
         */
        static RecusaDialogFragment newInstance(String pMensagem) {
            Bundle args = new Bundle();
            args.putString(ARG_MENSAGEM, pMensagem);

            RecusaDialogFragment fragment = new RecusaDialogFragment();
            fragment.setArguments(args);
            // Not cancelable, so only OK closes the message.
            fragment.setCancelable(false);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String mensagem = getArguments() != null ? getArguments().getString(ARG_MENSAGEM) : null;

            // OK has no listener and only closes the dialog.
            return new AlertDialog.Builder(requireContext())
                    .setTitle("Uso do terminal")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(mensagem != null ? mensagem : MENSAGEM_RECUSA_PADRAO)
                    .setPositiveButton(R.string.Ok, null)
                    .create();
        }
    }
}

package futura.android.mensage.br;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import futura.android.br.R;

/**
 * Mensagem modal ao usuario: um AlertDialog com o texto, titulo conforme o tipo e o botao OK. Uma
 * activity que implementa OnMensagemListener e avisada quando a mensagem aparece (com os dados dela,
 * para mostra-la de novo se for recriada) e quando o usuario a fecha.
 */
public class MensagemView {

    private static final String TAG = "MensagemView";

    public enum MensageTipo {
        ERRO("Erro", android.R.drawable.ic_dialog_alert),
        AVISO("Aviso", android.R.drawable.ic_dialog_info);

        private final String mTitulo;
        private final int mIcone;

        MensageTipo(String pTitulo, int pIcone) {
            mTitulo = pTitulo;
            mIcone = pIcone;
        }
    }

    public interface OnMensageClickOK {
        void OnClickOK();
    }

    /** A mensagem mostrada: o texto, o tipo e o que roda no OK. */
    public static class MensagemDados {
        public String mTexto;
        public MensageTipo mTipo;
        public OnMensageClickOK mOnClickOK;
    }

    public interface OnMensagemListener {
        void OnMensagemViewShow(MensagemDados pMensagemDados);

        void OnMensagemViewClose();
    }

    public static void show(Activity pActivity, String pTexto, MensageTipo pTipo) {
        show(pActivity, pTexto, pTipo, null);
    }

    /**
     * Mostra a mensagem na activity. pOnClickOK (pode ser null) roda quando o usuario toca em OK.
     *
     * A mensagem e mostrada na proxima volta da thread principal, de modo que pode ser chamada de
     * qualquer thread e logo antes de finish(): se a activity ja estiver encerrando, o texto vai
     * num Toast e pOnClickOK roda em seguida, porque nao ha mais onde esperar o OK.
     */
    public static void show(final Activity pActivity, final String pTexto, final MensageTipo pTipo, final OnMensageClickOK pOnClickOK) {
        // With no activity the text is only logged, and pOnClickOK never runs.
        if (pActivity == null) {
            Log.w(TAG, "Mensagem sem activity: " + pTexto);
            return;
        }

        // The call is posted even when it is made on the main thread. It runs after the caller
        // returns, so a finish() called just after show() is already visible to exibir.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                exibir(pActivity, pTexto, pTipo, pOnClickOK);
            }
        });
    }

    private static void exibir(Activity pActivity, String pTexto, MensageTipo pTipo, final OnMensageClickOK pOnClickOK) {
        String texto = pTexto != null ? pTexto : "";

        // The activity's window is going away, so the Toast uses the application context.
        // pOnClickOK runs at once so the caller's flow still continues.
        if (pActivity.isFinishing() || pActivity.isDestroyed()) {
            Toast.makeText(pActivity.getApplicationContext(), texto, Toast.LENGTH_LONG).show();
            if (pOnClickOK != null)
                pOnClickOK.OnClickOK();
            return;
        }

        // A null type is shown as AVISO.
        MensageTipo tipo = pTipo != null ? pTipo : MensageTipo.AVISO;
        final OnMensagemListener listener = pActivity instanceof OnMensagemListener ? (OnMensagemListener) pActivity : null;
        if (listener != null) {
            MensagemDados dados = new MensagemDados();
            dados.mTexto = texto;
            dados.mTipo = tipo;
            dados.mOnClickOK = pOnClickOK;
            // The listener gets the text and type after the defaults are applied, before the
            // dialog appears.
            listener.OnMensagemViewShow(dados);
        }

        new AlertDialog.Builder(pActivity)
                .setTitle(tipo.mTitulo)
                .setIcon(tipo.mIcone)
                .setMessage(texto)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pDialog.dismiss();
                        // The close is reported before pOnClickOK. A message the callback shows is
                        // then reported after this one is cleared.
                        if (listener != null)
                            listener.OnMensagemViewClose();
                        if (pOnClickOK != null)
                            pOnClickOK.OnClickOK();
                    }
                })
                .show();
    }
}

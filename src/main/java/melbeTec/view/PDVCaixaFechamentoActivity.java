package melbeTec.view;

import android.app.Activity;
import android.content.Intent;

import melbeTec.geral.ControleCaixa;

/**
 * Fechamento do caixa aberto neste aparelho no PDV (o caixa de ControleCaixa.getConfig).
 */
public class PDVCaixaFechamentoActivity extends CaixaFechamentoActivity {

    public static void execute(Activity pActivity, CaixaFechamentoActivity.Listener pListener) {
        // A later execute replaces this listener for any fechamento screen still open.
        mListener = pListener;
        pActivity.startActivity(new Intent(pActivity, PDVCaixaFechamentoActivity.class)
                .putExtra(EXTRA_CAIXA_ID, ControleCaixa.getConfig().getCaixaId()));
    }
}

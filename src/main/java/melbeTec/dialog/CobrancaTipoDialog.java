package melbeTec.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;

/**
 * Escolha do tipo de cobranca (em carteira, bancaria) da conta que a venda gera. Fechar sem
 * escolher nao avisa o listener.
 */
public class CobrancaTipoDialog {

    public interface Listener {
        void onGetCobrancaTipo(TiposComum.CobrancaTipo pCobrancaTipo);
    }

    public static void show(Activity pActivity, final Listener pListener) {
        // Choices appear in enum declaration order, and the tapped position maps back into the
        // same array.
        final TiposComum.CobrancaTipo[] tipos = TiposComum.CobrancaTipo.values();
        String[] descricoes = new String[tipos.length];
        for (int i = 0; i < tipos.length; i++)
            descricoes[i] = tipos[i].toString();

        // Cancel, the back key and an outside touch all just close the dialog without calling the
        // listener.
        new AlertDialog.Builder(pActivity)
                .setTitle(R.string.cobranca_tipo_titulo)
                .setItems(descricoes, (pDialog, pPosicao) -> pListener.onGetCobrancaTipo(tipos[pPosicao]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

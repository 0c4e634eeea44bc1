/*
 * Builds one plain-text message in a StringBuilder and shows it in an alert dialog with a single
 * OK button. Header lines come from pConta, then one line per installment from pParcelas, with
 * money fields parsed and formatted through valor. The dismiss listener is set on the dialog
 * itself before it is shown.
 */
package melbeTec.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.syrotix.genericmodel.R;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import melbeTec.utils.GenericUtils;

/**
 * A conta a receber que a baixa do pedido gerou no servidor: o documento, o cliente, o prazo, o
 * total e as parcelas (documento, vencimento, valor). O fim vai para pOnDismiss.
 */
public class ContaDialog {

    public static void show(Activity pActivity, TJSONObject pConta, TJSONArray pParcelas, DialogInterface.OnDismissListener pOnDismiss) {
        StringBuilder texto = new StringBuilder();
        texto.append(pActivity.getString(R.string.conta_documento, pConta.getString("DOCUMENTO"))).append('\n');
        texto.append(pActivity.getString(R.string.conta_cliente, pConta.getString("CLIENTE"))).append('\n');
        texto.append(pActivity.getString(R.string.conta_prazo, pConta.getString("FATURA_PRAZO"))).append('\n');
        // The double newline leaves a blank line between the total and the installment list.
        texto.append(pActivity.getString(R.string.conta_total, valor(pConta, "TOTAL_NOMINAL"))).append("\n\n");
        texto.append(pActivity.getString(R.string.conta_parcelas));
        // With an empty pParcelas only the installments heading is shown.
        for (int i = 0; i < pParcelas.size(); i++) {
            TJSONObject parcela = pParcelas.getAsJsonObject(i);
            texto.append('\n').append(parcela.getString("DOCUMENTO"))
                    .append("   ").append(parcela.getString("DATA_VENCIMENTO"))
                    .append("   R$ ").append(valor(parcela, "VALOR_PARCELA"));
        }

        AlertDialog dialog = new AlertDialog.Builder(pActivity)
                .setTitle(R.string.conta_titulo)
                .setMessage(texto.toString())
                .setPositiveButton(R.string.Ok, null)
                .create();
        // Set on the dialog rather than on the OK button, so pOnDismiss runs however the dialog
        // closes, including the back key.
        dialog.setOnDismissListener(pOnDismiss);
        dialog.show();
    }

    private static String valor(TJSONObject pJson, String pCampo) {
        // The field's text must parse as a float (for example "25.5"); otherwise Float.parseFloat
        // throws and show fails before any dialog appears.
        return GenericUtils.formatarValor(Float.parseFloat(pJson.getString(pCampo)));
    }
}

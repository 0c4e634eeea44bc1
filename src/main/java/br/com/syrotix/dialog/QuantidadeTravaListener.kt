package br.com.syrotix.dialog

import android.app.Activity
import br.com.syrotix.genericmodel.R
import br.com.syrotix.widget.NumericInput
import futura.android.mensage.br.MensagemView
import melbeTec.model.pedido.PedidoItemTravaValorQtde

/**
 * Resposta da trava de quantidade (PedidoItemTravaValorQtde) no dialogo de item: a entrada de
 * quantidade deixa o foco e mostra a quantidade que ficou no item, e o usuario recebe o aviso.
 */
class QuantidadeTravaListener(private val dialog: PDVPedidoItemDialog, private val activity: Activity?) :
    PedidoItemTravaValorQtde.QuantidadeListener {

    /**
     * pQuantidade is the quantity the item kept and pMensagem the warning text. pedidoItemView
     * must already be set when this runs, or the !! throws.
     */
    override fun onQuantidadeTravada(pQuantidade: Float, pMensagem: String) {
        val entrada = dialog.pedidoItemView!!.findViewById<NumericInput>(R.id.dialog_pedido_item_quantidade_numeric_input_cell)
        // A entrada deixa o foco, e o que se digitava nela da lugar ao valor travado.
        entrada.clearFocus()
        entrada.setNumericValue(pQuantidade.toDouble())
        MensagemView.show(activity, pMensagem, MensagemView.MensageTipo.AVISO)
    }
}

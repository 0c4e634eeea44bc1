/*
 * Edits one payment's amount in a full-screen dialog. newInstance puts the entity and the callback
 * straight into fields, and onCreateView needs both. The view shows the payment type and the
 * current amount. onDismiss reports to the callback whenever the dialog closes.
 */
package melbeTec.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.syrotix.extensions.toFormattedCurrencyDouble
import br.com.syrotix.extensions.toFormattedCurrencyString
import br.com.syrotix.genericmodel.R
import br.com.syrotix.interactor.PagamentoEntity
import br.com.syrotix.view.fragment.dialog.common.FullscreenDialogFragment

/**
 * O valor de um pagamento que esta sendo lancado na tela de pagamento, ja com o que falta pagar.
 * Confirmar grava o valor no pagamento e responde true; cancelar ou fechar responde false.
 */
class PagamentoDetailDialogFragment : FullscreenDialogFragment() {

    private lateinit var pagamento: PagamentoEntity
    private var retornoCallback: (Boolean) -> Unit = { }

    companion object {
        /**
         * These are plain fields, not Bundle arguments, so only a dialog built through this
         * factory has them set.
         */
        fun newInstance(pagamento: PagamentoEntity, retornoCallback: (Boolean) -> Unit) = PagamentoDetailDialogFragment().apply {
            this.pagamento = pagamento
            this.retornoCallback = retornoCallback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_pagamento_detalhe, container, false)
        v.findViewById<TextView>(R.id.dialog_pagamento_detalhe_descricao).text = pagamento.tipoPagamento.descricao
        val valor = v.findViewById<EditText>(R.id.dialog_pagamento_detalhe_valor)
        valor.setText(pagamento.valor.toFormattedCurrencyString())
        v.findViewById<View>(R.id.dialog_pagamento_detalhe_confirmar_button).setOnClickListener {
            // The parsed text is written onto the caller's PagamentoEntity itself before the
            // callback runs.
            pagamento.valor = valor.text.toString().toFormattedCurrencyDouble()
            retornoCallback(true)
            // dismiss then leads to onDismiss, so after a confirmation the callback receives true
            // and then false.
            dismiss()
        }
        v.findViewById<View>(R.id.dialog_pagamento_detalhe_cancelar_button).setOnClickListener {
            dismiss()
        }
        return v
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        retornoCallback(false)
    }
}

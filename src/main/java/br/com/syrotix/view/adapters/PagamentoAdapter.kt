/*
 * Shows each launched payment in an item_pagamento_lancado row, reading the given list by position
 * on each bind. A row shows the payment type description, the TEF document number when it is set,
 * and the value in Brazilian currency format. When the adapter is editable, the delete icon is
 * visible and a tap on the row passes that payment to the callback from setOnItemClick.
 */
package br.com.syrotix.view.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.syrotix.extensions.toFormattedCurrencyString
import br.com.syrotix.genericmodel.R
import br.com.syrotix.interactor.PagamentoEntity

/**
 * Os pagamentos lancados: a forma, o valor e, no cartao, o documento do TEF. Editavel, cada um
 * mostra o icone de excluir e o toque vai para setOnItemClick.
 */
class PagamentoAdapter(private val pagamentos: List<PagamentoEntity>, private val editable: Boolean) :
    RecyclerView.Adapter<PagamentoAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClick is called, so taps before that do nothing.
     */
    private var onItemClick: ((PagamentoEntity) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val descricao: TextView = view.findViewById(R.id.PagamentoLancadoItem_tvDescricao)
        val valor: TextView = view.findViewById(R.id.PagamentoLancadoItem_tvValor)
        val excluir: View = view.findViewById(R.id.PagamentoLancadoItem_ivExcluir)
    }

    fun setOnItemClick(onItemClick: (PagamentoEntity) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pagamento_lancado, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pagamento = pagamentos[position]
        // nroDocumento is set only by setDadosTef and cleared by limparDadosCartao. Document 123
        // gives "<descricao>  (doc. 123)", and a payment without TEF data shows only the
        // description.
        holder.descricao.text = pagamento.tipoPagamento.descricao +
                (pagamento.nroDocumento?.let { "  (doc. $it)" } ?: "")
        // A value of 1234.5 shows as "R$  1.234,50".
        holder.valor.text = "R$  ${pagamento.valor.toFormattedCurrencyString()}"
        holder.excluir.visibility = if (editable) View.VISIBLE else View.GONE
        // The listener is set again on every bind because a recycled row still holds the previous
        // payment. It is also checked against editable, so read-only rows ignore taps.
        holder.itemView.setOnClickListener { if (editable) onItemClick?.invoke(pagamento) }
    }

    override fun getItemCount() = pagamentos.size
}

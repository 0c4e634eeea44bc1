/*
 * Shows one row per payment type, painted with the colour of the type's kind. A tap passes that
 * TipoPagamento to the callback set by setOnItemClick.
 */
package br.com.syrotix.view.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.syrotix.genericmodel.R
import melbeTec.model.geral.TipoPagamento

/** As formas de pagamento, um botao cada (na cor do tipo); o toque vai para setOnItemClick. */
class TipoPagamentoAdapter(private val tipos: List<TipoPagamento>) : RecyclerView.Adapter<TipoPagamentoAdapter.ViewHolder>() {

    private var onItemClick: ((TipoPagamento) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val descricao: TextView = view.findViewById(R.id.TipoPagamentoItem_tvDescricao)
    }

    fun setOnItemClick(onItemClick: (TipoPagamento) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tipo_pagamento, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tipo = tipos[position]
        holder.descricao.text = tipo.descricao
        // Color.parseColor accepts text such as "#2E7D32" and throws IllegalArgumentException on
        // text it cannot parse, so a bad colour fails the bind.
        holder.descricao.setBackgroundColor(Color.parseColor(tipo.tipo.color))
        // onItemClick is read when the tap happens, so a callback set after binding still receives
        // taps, and taps are ignored while none is set.
        holder.itemView.setOnClickListener { onItemClick?.invoke(tipo) }
    }

    override fun getItemCount() = tipos.size
}

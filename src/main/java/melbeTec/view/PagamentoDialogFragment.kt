/*
 * Shows a fullscreen payment dialog for an order and connects its layout to a PagamentoViewModel
 * held by this fragment. newInstance registers a setOnAttach callback that passes the order and
 * host activity into the view model's setup. onAttach subscribes to the view model's LiveData to
 * fill in the money summary, toggle sections and open detail dialogs. databinding, run once the
 * activity is created, binds the payment-type grids and the selected-payment list. Button clicks
 * in iniciaComponentes only forward actions to the view model, and the observers redraw the screen
 * from what it emits.
 */
package melbeTec.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.syrotix.architecture.SuspendableEventObserver
import br.com.syrotix.extensions.toFormattedCurrencyString
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.adapters.PagamentoAdapter
import br.com.syrotix.view.adapters.TipoPagamentoAdapter
import br.com.syrotix.view.fragment.dialog.common.FullscreenDialogFragment
import br.com.syrotix.viewmodel.PagamentoScreenState.ADICIONANDO_OUTRO
import br.com.syrotix.viewmodel.PagamentoScreenState.PRINCIPAL
import br.com.syrotix.viewmodel.PagamentoViewModel
import futura.android.application.br.MobileApp
import melbeTec.model.pedido.PedidoLookup
import kotlin.math.max

class PagamentoDialogFragment: FullscreenDialogFragment() {

    /**
     * The view model is scoped to this fragment through ownerProducer. The factory ignores
     * modelClass and always builds a PagamentoViewModel, so it serves only this type, which is why
     * the unchecked cast is suppressed.
     */
    private val pagamentoViewModel by viewModels<PagamentoViewModel>(
            ownerProducer = { this },
            factoryProducer = {
                object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T = PagamentoViewModel() as T
                }
            }
    )

    /**
     * Runs from onActivityCreated, after onCreateView, so requireView() already has a view. These
     * observers use viewLifecycleOwner and are dropped with the view. Each emission builds new
     * adapters instead of updating the old ones.
     */
    private fun databinding() {
        pagamentoViewModel.pagamentos.observe(viewLifecycleOwner, { pagamentos ->
            val mAdapter = TipoPagamentoAdapter(pagamentos)
            // Tapping a payment type passes that entry to addPagamento.
            mAdapter.setOnItemClick {
                pagamentoViewModel.addPagamento(it)
            }

            // The one adapter built above is attached to both two-column grids, the main one and
            // the one in the "add another" panel, so a tap in either grid makes the same
            // addPagamento call.
            requireView().findViewById<RecyclerView>(R.id.dialog_pagamento_tipos_recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = GridLayoutManager(context, 2)
                isNestedScrollingEnabled = true
                adapter = mAdapter
            }

            requireView().findViewById<RecyclerView>(R.id.dialog_pagamento_adding_tipos_recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = GridLayoutManager(context, 2)
                adapter = mAdapter
            }
        })

        pagamentoViewModel.pagamentosSelecionados.observe(viewLifecycleOwner, { pagamentos ->
            val isConsulta = pagamentoViewModel.isReadOnly().value ?: false
            val mAdapter = PagamentoAdapter(pagamentos, !isConsulta)
            // In read-only mode the adapter gets false and no click handler, so selected payments
            // can't be removed.
            if (!isConsulta) {
                mAdapter.setOnItemClick { item -> pagamentoViewModel.removePagamento(item) }
            }
            requireView().findViewById<RecyclerView>(R.id.dialog_pagamentos_selecionados_recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context)
                isNestedScrollingEnabled = true
                adapter = mAdapter
            }
        })
    }

    companion object {
        /**
         * The order and activity are held only by the attach callback and are not saved in the
         * fragment's arguments.
         */
        fun newInstance(pedido: PedidoLookup, pActivity: Activity) = PagamentoDialogFragment().apply {
            setOnAttach { pagamentoViewModel.setup(pedido, pActivity) }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflater is cloned onto a theme wrapper, so the dialog takes the theme returned by
        // MobileApp rather than the host's theme. attachToRoot is false because the view is
        // returned to the framework.
        val contextThemeWrapper = ContextThemeWrapper(inflater.context, MobileApp.getInstance().getThemes())
        val localInflater = inflater.cloneInContext(contextThemeWrapper)
        val v = localInflater.inflate(R.layout.dialog_pagamento, container, false)

        // Click listeners are set on the new view before it is returned.
        iniciaComponentes(v)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bound here because requireView() and viewLifecycleOwner are both available at this
        // point.
        databinding()
    }

    /**
     * Each listener only calls the view model. Screen changes come back through the screenState
     * observer. The clear-all text and icon both remove every payment, and back, close and cancel
     * all go through cancelarPagamento.
     */
    private fun iniciaComponentes(v: View) {
        v.apply {
            findViewById<AppCompatButton>(R.id.dialog_pagamento_add_pgto_button).setOnClickListener {
                pagamentoViewModel.setScreenState(ADICIONANDO_OUTRO)
            }
            findViewById<ImageView>(R.id.dialog_pagamento_adding_close_button).setOnClickListener {
                pagamentoViewModel.setScreenState(PRINCIPAL)
            }
            findViewById<View>(R.id.dialog_pagamento_clear_all_header_text).setOnClickListener {
                pagamentoViewModel.removeAllPagamentos()
            }
            findViewById<View>(R.id.dialog_pagamento_clear_all_header_icon).setOnClickListener {
                pagamentoViewModel.removeAllPagamentos()
            }
            findViewById<ImageView>(R.id.dialog_pagamento_back_button).setOnClickListener {
                cancelarPagamento()
            }
            findViewById<ImageView>(R.id.dialog_pagamento_close_button).setOnClickListener {
                cancelarPagamento()
            }
            findViewById<AppCompatButton>(R.id.dialog_pagamento_cancel_button).setOnClickListener {
                cancelarPagamento()
            }
            findViewById<AppCompatButton>(R.id.dialog_pagamento_finalizar_button).setOnClickListener {
                pagamentoViewModel.finalizar()
            }
        }
    }

    private fun cancelarPagamento() {
        // When the host is PDVPedidoVendaPagamentoView the whole activity is finished. Otherwise
        // only this dialog is dismissed.
        if (activity is PDVPedidoVendaPagamentoView)
            requireActivity().finish()
        else
            dismiss()
    }

    /**
     * Gives callers outside the fragment the same cancel path as the dialog's own buttons.
     */
    fun onCancelDialogFragment() {
        cancelarPagamento()
    }

    @SuppressLint("SetTextI18n")
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The observers below use the fragment itself as owner, not viewLifecycleOwner. They stay
        // active from attach until the fragment is destroyed and call requireView() whenever a
        // value arrives.
        observeBaseUserEvents(pagamentoViewModel)

        // Each selection event opens a detail dialog on parentFragmentManager and hands it the
        // callback, so the detail dialog can return its result to the view model.
        pagamentoViewModel.pagamentoEntitySelectionEvent.observe(this, SuspendableEventObserver { pagamento, retornoCallback ->
            PagamentoDetailDialogFragment.newInstance(pagamento, retornoCallback).show(parentFragmentManager)
        })

        // Only the add-payment button follows this flag.
        pagamentoViewModel.isActionVisible().observe(this, {
            if (it) requireView().findViewById<View>(R.id.dialog_pagamento_add_pgto_button).visibility = View.VISIBLE
            else requireView().findViewById<View>(R.id.dialog_pagamento_add_pgto_button).visibility = View.GONE
        })

        pagamentoViewModel.isReadOnly().observe(this, {
            aplicarModoConsulta(it)
        })

        pagamentoViewModel.troco.observe(this, {
            requireView().findViewById<TextView>(R.id.dialog_pagamento_summary_troco_currency_text_view).apply {
                // The change amount is written with the same "R$  " prefix used by every summary
                // field.
                text = "R$  ${it.toFormattedCurrencyString()}"
            }
        })

        // pagar carries the amount still to pay, and the other totals are read from the order.
        // Taxes are IPI plus FCP ST plus ST: for example 10 + 2 + 5 gives 17. Taxes are 0 when
        // there is no order.
        pagamentoViewModel.pagar.observe(this, {
            val pedido = pagamentoViewModel.pagamentoInteractor.pedido.value
            val impostos = pedido?.let { p -> p.ipiValor + p.totalFCPSTValor + p.totalStValor } ?: 0f
            requireView().findViewById<TextView>(R.id.dialog_pagamento_total_currency_text_view).apply {
                text = "R$  ${pedido?.totalPedido!!.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_total_descontos_currency_text_view).apply {
                text = "R$  ${pedido.totalDesconto.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_acrescimo_currency_text_view).apply {
                text = "R$  ${pedido.totalAcrescimo.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_impostos_currency_text_view).apply {
                text = "R$  ${impostos.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_pago_currency_text_view).apply {
                // The paid amount comes from the pago LiveData and falls back to 0.0 while it has
                // no value.
                text = "R$  ${(pagamentoViewModel.pago.value ?: 0.0).toFormattedCurrencyString()}"
            }

            // A negative remainder, for example -12.5 when more was paid than owed, is clamped by
            // max so it shows as 0.0.
            val restante = max(it, 0.0)
            requireView().findViewById<TextView>(R.id.dialog_pagamento_restante_currency_text_view).apply {
                text = "R$  ${restante.toFormattedCurrencyString()}"
            }
        })

        // Redraws the same summary fields when the selected list changes. Here the paid amount is
        // the sum of each payment's valor, for example 50.0 + 30.0 = 80.0.
        pagamentoViewModel.pagamentosSelecionados.observe(this, { pagamentos ->
            val pedido = pagamentoViewModel.pagamentoInteractor.pedido.value
            val impostos = pedido?.let { p -> p.ipiValor + p.totalFCPSTValor + p.totalStValor } ?: 0f
            requireView().findViewById<TextView>(R.id.dialog_pagamento_total_currency_text_view).apply {
                text = "R$  ${pedido?.totalPedido!!.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_total_descontos_currency_text_view).apply {
                text = "R$  ${pedido.totalDesconto.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_acrescimo_currency_text_view).apply {
                text = "R$  ${pedido.totalAcrescimo.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_impostos_currency_text_view).apply {
                text = "R$  ${impostos.toDouble().toFormattedCurrencyString()}"
            }
            requireView().findViewById<TextView>(R.id.dialog_pagamento_pago_currency_text_view).apply {
                text = "R$  ${pagamentos.sumOf { it.valor }.toFormattedCurrencyString()}"
            }
            // The "launched payments" header and its list are shown only when at least one payment
            // is selected.
            if (!pagamentos.isEmpty()) {
                requireView().findViewById<View>(R.id.dialog_pagamento_lancados_header).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.dialog_pagamentos_selecionados_recycler_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.dialog_pagamento_lancados_header).visibility = View.GONE
                requireView().findViewById<View>(R.id.dialog_pagamentos_selecionados_recycler_view).visibility = View.GONE
            }
        })

        pagamentoViewModel.screenState.observe(this, {
            // PRINCIPAL hides the top bar and the transparent overlay of the add panel, and
            // ADICIONANDO_OUTRO shows both.
            when (it) {
                PRINCIPAL -> {
                    requireView().findViewById<View>(R.id.dialog_pagamento_constraintlayout_top_bar).visibility = View.GONE
                    requireView().findViewById<View>(R.id.dialog_pagamento_adding_transparent_bar).visibility = View.GONE
                }
                ADICIONANDO_OUTRO -> {
                    requireView().findViewById<View>(R.id.dialog_pagamento_constraintlayout_top_bar).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.dialog_pagamento_adding_transparent_bar).visibility = View.VISIBLE
                }
            }
        })

        pagamentoViewModel.descontosEvent.observe(this, SuspendableEventObserver { descontos, retornoCallback ->

        })
    }

    /**
     * Read-only mode hides every control that selects, clears or finalizes payments. The else
     * branch restores the title, main grid, clear-all controls and finalize button, but leaves the
     * add-panel grid and the add button as they are. The add button's visibility is otherwise set
     * by the isActionVisible observer.
     */
    private fun aplicarModoConsulta(readOnly: Boolean) {
        requireView().apply {
            if (readOnly) {
                findViewById<View>(R.id.dialog_pagamento_metodos_title).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_tipos_recycler_view).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_adding_tipos_recycler_view).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_add_pgto_button).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_clear_all_header_text).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_clear_all_header_icon).visibility = View.GONE
                findViewById<View>(R.id.dialog_pagamento_finalizar_button).visibility = View.GONE
            } else {
                findViewById<View>(R.id.dialog_pagamento_metodos_title).visibility = View.VISIBLE
                findViewById<View>(R.id.dialog_pagamento_tipos_recycler_view).visibility = View.VISIBLE
                findViewById<View>(R.id.dialog_pagamento_clear_all_header_text).visibility = View.VISIBLE
                findViewById<View>(R.id.dialog_pagamento_clear_all_header_icon).visibility = View.VISIBLE
                findViewById<View>(R.id.dialog_pagamento_finalizar_button).visibility = View.VISIBLE
            }
        }
    }

}

package br.com.syrotix.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import br.com.syrotix.architecture.SuspendableEvent
import br.com.syrotix.architecture.aguardar
import br.com.syrotix.interactor.PagamentoEntity
import br.com.syrotix.interactor.PagamentoInteractor
import br.com.syrotix.interactor.PagamentoList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import melbeTec.model.geral.TipoPagamento
import melbeTec.model.pedido.PedidoLookup

/**
 * Estado da tela de pagamento do pedido (PagamentoDialogFragment), tirado do PagamentoInteractor:
 * as formas de pagamento, os pagamentos lancados e os totais. Lancar um pagamento pede o valor a
 * tela (pagamentoEntitySelectionEvent); os erros das operacoes vao para a tela (erroEvent).
 */
class PagamentoViewModel : BaseViewModel() {

    /** O lancamento cujo valor a tela deixou de confirmar. */
    private class LancamentoCancelado : Exception()

    /**
     * One interactor per view model, and every LiveData below is fed from it.
     */
    val pagamentoInteractor = PagamentoInteractor()

    /**
     * Holds no value until the flow first emits. Collection runs in viewModelScope until the view
     * model is cleared.
     */
    val pagamentos: LiveData<List<TipoPagamento>> = pagamentoInteractor.pagamentos.paraLiveData()
    val pagamentosSelecionados: LiveData<PagamentoList> = pagamentoInteractor.pagamentosSelecionados.paraLiveData()
    private val mPago = MutableLiveData<Double>()
    private val mPagar = MutableLiveData<Double>()
    private val mTroco = MutableLiveData<Double>()
    val pago: LiveData<Double> = mPago
    val pagar: LiveData<Double> = mPagar
    val troco: LiveData<Double> = mTroco

    private val mScreenState = MutableLiveData(PagamentoScreenState.PRINCIPAL)
    val screenState: LiveData<PagamentoScreenState> = mScreenState

    /** O lancamento a confirmar na tela (o valor); a resposta e true quando confirmado. */
    val pagamentoEntitySelectionEvent = MutableLiveData<SuspendableEvent<PagamentoEntity, Boolean>>()

    /** Desconto ou acrescimo no total do pedido a informar na tela; a resposta e true quando informado. */
    val descontosEvent = MutableLiveData<SuspendableEvent<PedidoLookup, Boolean>>()

    private val mReadOnly = pagamentoInteractor.isReadOnly().paraLiveData()
    /**
     * Emits only after all three flows have emitted once. The action shows only when not
     * read-only, not isNoPayment, and at least one payment is selected.
     */
    private val mActionVisible = combine(
        pagamentoInteractor.isReadOnly(),
        pagamentoInteractor.isNoPayment(),
        pagamentoInteractor.pagamentosSelecionados
    ) { readOnly, semPagar, selecionados -> !readOnly && !semPagar && selecionados.isNotEmpty() }.paraLiveData()

    init {
        // The three totals change together, pago first, so whoever reads pago on a pagar or troco
        // change sees the value that goes with it.
        viewModelScope.launch {
            combine(pagamentoInteractor.pago, pagamentoInteractor.pagar, pagamentoInteractor.troco) { pago, pagar, troco ->
                Triple(pago, pagar, troco)
            }.collect { (pago, pagar, troco) ->
                mPago.value = pago
                // troco is set before pagar, so an observer of pagar reads the troco that goes
                // with it.
                mTroco.value = troco
                mPagar.value = pagar
            }
        }
    }

    fun isReadOnly(): LiveData<Boolean> = mReadOnly

    /** Se a tela oferece lancar mais uma forma de pagamento (ainda ha o que pagar). */
    fun isActionVisible(): LiveData<Boolean> = mActionVisible

    fun setup(pedido: PedidoLookup, activity: Activity) = executar {
        pagamentoInteractor.setup(pedido, activity)
    }

    /**
     * A false answer from the screen throws LancamentoCancelado out of the interactor call.
     * executar drops it, so no error shows and the screen state is left as it was.
     */
    fun addPagamento(tipoPagamento: TipoPagamento) = executar {
        pagamentoInteractor.addPagamento(tipoPagamento) { pagamento ->
            if (!pagamentoEntitySelectionEvent.aguardar(pagamento)) throw LancamentoCancelado()
        }
        mScreenState.value = PagamentoScreenState.PRINCIPAL
    }

    /**
     * Runs directly rather than through executar, so exceptions reach the caller instead of
     * erroEvent.
     */
    fun removePagamento(pagamento: PagamentoEntity) {
        pagamentoInteractor.removePagamento(pagamento)
    }

    fun removeAllPagamentos() {
        pagamentoInteractor.removeAllPagamentos()
    }

    fun setScreenState(screenState: PagamentoScreenState) {
        mScreenState.value = screenState
    }

    fun finalizar() = executar {
        pagamentoInteractor.finalizar()
    }

    /**
     * Callers get no Job back. Catch order matters: cancellation is rethrown so it is never shown
     * as an error, and LancamentoCancelado is caught before the generic Exception.
     */
    private fun executar(operacao: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                operacao()
            } catch (e: CancellationException) {
                throw e
            } catch (e: LancamentoCancelado) {
                // o operador desistiu do lancamento
            } catch (e: Exception) {
                mostrarErro(e)
            }
        }
    }

    /**
     * Each call starts its own collector. Setting value is allowed here because viewModelScope
     * runs on the main thread.
     */
    private fun <T> Flow<T>.paraLiveData(): LiveData<T> {
        val liveData = MutableLiveData<T>()
        viewModelScope.launch { collect { liveData.value = it } }
        return liveData
    }
}

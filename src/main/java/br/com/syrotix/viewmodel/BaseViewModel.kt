package br.com.syrotix.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableEvent
import futura.android.util.br.FuncoesUteis

/**
 * View model com os avisos comuns ao usuario: cada erro de uma operacao vai uma vez para a tela
 * (erroEvent), que o mostra (FullscreenDialogFragment.observeBaseUserEvents).
 */
open class BaseViewModel : ViewModel() {

    /**
     * Each error replaces the previous event. The screen's answer is not used, because the
     * callback does nothing.
     */
    val erroEvent = MutableLiveData<SuspendableEvent<String, Unit>>()

    protected fun mostrarErro(erro: Exception) {
        // Sets value directly, so this must be called on the main thread.
        erroEvent.value = SuspendableEvent(FuncoesUteis.getExceptionMessage(erro)) { }
    }
}

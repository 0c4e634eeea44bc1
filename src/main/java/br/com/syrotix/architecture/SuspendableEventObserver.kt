package br.com.syrotix.architecture

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Um pedido da view model a tela, que espera a resposta: value e o que a tela deve mostrar, e a
 * tela responde uma vez por responder (a primeira resposta vale).
 */
class SuspendableEvent<T, R>(val value: T, private val retorno: (R) -> Unit) {
    /**
     * The first observer to see the event sets tratado, so LiveData re-delivering its last value
     * to a new observer does not show the request again.
     */
    internal var tratado = false
    private var respondido = false

    fun responder(resposta: R) {
        // Later answers are ignored, so the waiting continuation is resumed only once; a second
        // resume would throw.
        if (respondido) return
        respondido = true
        retorno(resposta)
    }
}

/** Observa os pedidos de um SuspendableEvent: cada um chega uma so vez a onEvent, com a forma de responder. */
class SuspendableEventObserver<T, R>(private val onEvent: (T, (R) -> Unit) -> Unit) : Observer<SuspendableEvent<T, R>> {
    override fun onChanged(event: SuspendableEvent<T, R>?) {
        if (event == null || event.tratado) return
        event.tratado = true
        onEvent(event.value) { event.responder(it) }
    }
}

/** Faz o pedido a tela (na thread principal) e espera a resposta. */
suspend fun <T, R> MutableLiveData<SuspendableEvent<T, R>>.aguardar(value: T): R =
    suspendCancellableCoroutine { continuation ->
        this.value = SuspendableEvent(value) { continuation.resume(it) }
    }

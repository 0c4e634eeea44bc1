package br.com.syrotix.extensions

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Um StateFlow calculado de outro Flow (asStateFlow): value e o ultimo valor calculado. */
class CustomStateFlow<T>(private val stateFlow: StateFlow<T>) : StateFlow<T> by stateFlow

/**
 * O Flow como StateFlow, calculado desde ja no dispatcher, com o valor inicial ate o primeiro valor
 * do Flow.
 */
fun <T> Flow<T>.asStateFlow(dispatcher: CoroutineDispatcher, initial: T): CustomStateFlow<T> =
    CustomStateFlow(stateIn(CoroutineScope(SupervisorJob() + dispatcher), SharingStarted.Eagerly, initial))

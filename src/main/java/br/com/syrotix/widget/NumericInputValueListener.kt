package br.com.syrotix.widget

/**
 * Avisado pelo NumericInput a cada mudanca do valor digitado.
 */
interface NumericInputValueListener {
    /**
     * Takes no arguments; the listener reads the current value from the input itself.
     */
    fun onChangeValue()
}

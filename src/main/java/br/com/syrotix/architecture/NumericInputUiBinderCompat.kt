package br.com.syrotix.architecture

import br.com.syrotix.extensions.findLifecycleOwner
import br.com.syrotix.widget.NumericInput

/**
 * Liga um NumericInput a uma propriedade Float: mostra o valor dela e grava nela cada valor novo
 * da entrada, antes do listener da entrada ser avisado.
 */
object NumericInputUiBinderCompat {

    fun bindFloat(input: NumericInput, getter: () -> Float, setter: (Float) -> Unit) {
        input.setNumericValueDouble(getter().toDouble())
        // shown holds the last value passed on, so setter runs only on a real change and not for
        // the value just loaded from getter.
        var shown = input.getNumericValueDouble()
        input.numInputViewModel.displayText.observe(input.context.findLifecycleOwner()) {
            val value = input.getNumericValueDouble()
            if (value != shown) {
                shown = value
                setter(value.toFloat())
            }
        }
    }
}

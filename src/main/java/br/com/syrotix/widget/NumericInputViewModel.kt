package br.com.syrotix.widget

import androidx.lifecycle.MutableLiveData

/**
 * Estado de um NumericInput: o texto mostrado e se a entrada esta selecionada (com foco).
 */
class NumericInputViewModel {
    /**
     * Starts empty and unselected, so an observer gets a value as soon as it observes.
     */
    val displayText = MutableLiveData("")
    val selected = MutableLiveData(false)
}

package br.com.syrotix.widget

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

/**
 * View em que um IntegerKeyboard digita, pela ligacao que ela cria para ele.
 */
interface IntegerKeyboardInputView {
    /**
     * NumericInput gives it a connection on focus and null on blur.
     */
    var integerKeyboard: IntegerKeyboard?

    fun onCreateInputIntegerConnection(outAttrs: EditorInfo?): InputConnection
}

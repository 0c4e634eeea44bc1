package br.com.syrotix.widget

import android.view.View
import android.view.inputmethod.BaseInputConnection

/**
 * Ligacao de um NumericKeyboard com a view em que ele digita. As teclas chegam a view como
 * eventos de tecla (sendKeyEvent); o apagar de um caractere vai para onDelete e o apagar de tudo
 * (Limpar) para onClear.
 */
open class NumericKeyboardInputConnection(
    view: View,
    private val onDelete: () -> Unit,
    private val onClear: () -> Unit
) : BaseInputConnection(view, false) {

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // Always reports success. Only exactly (1, 0) deletes one character; any other pair, (0,
        // 0) included, clears.
        if (beforeLength == 1 && afterLength == 0) onDelete() else onClear()
        return true
    }
}

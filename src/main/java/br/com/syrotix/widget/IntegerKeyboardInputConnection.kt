package br.com.syrotix.widget

import android.view.View

/**
 * Ligacao de um IntegerKeyboard com a view em que ele digita; a mesma do teclado numerico.
 */
class IntegerKeyboardInputConnection(
    view: View,
    onDelete: () -> Unit,
    onClear: () -> Unit
) : NumericKeyboardInputConnection(view, onDelete, onClear)

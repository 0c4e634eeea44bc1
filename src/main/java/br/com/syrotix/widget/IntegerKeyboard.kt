package br.com.syrotix.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import br.com.syrotix.genericmodel.R

/**
 * Teclado de numeros inteiros: o NumericKeyboard sem a tecla de virgula.
 */
class IntegerKeyboard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NumericKeyboard(context, attrs, defStyleAttr) {

    init {
        // INVISIBLE keeps the key's space in the layout, unlike GONE. The superclass is fully
        // initialised before this block runs.
        findViewById<View>(R.id.view_numeric_keyboard_virgula).visibility = View.INVISIBLE
    }
}

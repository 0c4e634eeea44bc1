package br.com.syrotix.widget

import android.view.View
import android.view.ViewGroup
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Guarda o NumericKeyboard de uma NumericKeyboardInputView. Enquanto nenhum e dado, o teclado e o
 * NumericKeyboard que estiver na mesma janela da view (no layout de um dialogo, por exemplo), se
 * houver um.
 */
class NumericKeyboardDelegate : ReadWriteProperty<NumericKeyboardInputView, NumericKeyboard?> {

    private var keyboard: NumericKeyboard? = null

    /**
     * A keyboard that was set wins; otherwise the window's view tree is searched again on every
     * read, and nothing is cached.
     */
    override fun getValue(thisRef: NumericKeyboardInputView, property: KProperty<*>): NumericKeyboard? =
        keyboard ?: (thisRef as? View)?.let { procurar(it.rootView) }

    override fun setValue(thisRef: NumericKeyboardInputView, property: KProperty<*>, value: NumericKeyboard?) {
        keyboard = value
    }

    private fun procurar(view: View): NumericKeyboard? {
        // Depth-first, first match wins. An IntegerKeyboard is never returned, even when it is the
        // only keyboard in the tree.
        if (view is NumericKeyboard && view !is IntegerKeyboard) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                procurar(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}

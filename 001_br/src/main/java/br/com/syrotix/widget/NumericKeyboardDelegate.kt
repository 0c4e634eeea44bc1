package br.com.syrotix.widget

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Guarda o NumericKeyboard de uma NumericKeyboardInputView.
 */
class NumericKeyboardDelegate : ReadWriteProperty<NumericKeyboardInputView, NumericKeyboard?> {

    private var keyboard: NumericKeyboard? = null

    override fun getValue(thisRef: NumericKeyboardInputView, property: KProperty<*>): NumericKeyboard? = keyboard

    override fun setValue(thisRef: NumericKeyboardInputView, property: KProperty<*>, value: NumericKeyboard?) {
        keyboard = value
    }
}

/*
 * Stores the IntegerKeyboard of an IntegerKeyboardInputView as a plain property delegate, one
 * instance per delegated property.
 */
package br.com.syrotix.widget

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Guarda o IntegerKeyboard de uma IntegerKeyboardInputView.
 */
class IntegerKeyboardDelegate : ReadWriteProperty<IntegerKeyboardInputView, IntegerKeyboard?> {

    private var keyboard: IntegerKeyboard? = null

    /**
     * Unlike NumericKeyboardDelegate, there is no window search here, so this is null until a
     * keyboard is set.
     */
    override fun getValue(thisRef: IntegerKeyboardInputView, property: KProperty<*>): IntegerKeyboard? = keyboard

    override fun setValue(thisRef: IntegerKeyboardInputView, property: KProperty<*>, value: IntegerKeyboard?) {
        keyboard = value
    }
}

package br.com.syrotix.widget

/**
 * View em que um NumericKeyboard digita.
 */
interface NumericKeyboardInputView {
    /**
     * Can be set to null; NumericKeyboardDelegate can back this property.
     */
    var numericKeyboard: NumericKeyboard?
}

/*
 * Builds the on-screen keypad from its layout and sends every button press to whichever
 * InputConnection was set last, which is its only state. Digit, comma and OK keys go out as key
 * events, while Apagar and Limpar go out as deleteSurroundingText calls with different lengths.
 */
package br.com.syrotix.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import br.com.syrotix.genericmodel.R

/**
 * Teclado numerico na tela (0-9, virgula, Apagar, Limpar, OK). Digita na InputConnection que a
 * view com foco lhe liga (setInputConnection); sem ligacao, as teclas nao fazem nada.
 */
open class NumericKeyboard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var inputConnection: InputConnection? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_numeric_keyboard, this, true)
        // The list index is the digit, so the list must stay in order from 0 to 9. For example,
        // digit 7 sends KEYCODE_0 + 7, which is KEYCODE_7 because Android's digit key codes are
        // consecutive.
        listOf(
            R.id.view_numeric_keyboard_0, R.id.view_numeric_keyboard_1, R.id.view_numeric_keyboard_2,
            R.id.view_numeric_keyboard_3, R.id.view_numeric_keyboard_4, R.id.view_numeric_keyboard_5,
            R.id.view_numeric_keyboard_6, R.id.view_numeric_keyboard_7, R.id.view_numeric_keyboard_8,
            R.id.view_numeric_keyboard_9
        ).forEachIndexed { digit, id ->
            findViewById<View>(id).setOnClickListener { sendKey(KeyEvent.KEYCODE_0 + digit) }
        }
        findViewById<View>(R.id.view_numeric_keyboard_virgula).setOnClickListener { sendKey(KeyEvent.KEYCODE_COMMA) }
        findViewById<View>(R.id.view_numeric_keyboard_confirmar).setOnClickListener { sendKey(KeyEvent.KEYCODE_ENTER) }
        findViewById<View>(R.id.view_numeric_keyboard_apagar).setOnClickListener { inputConnection?.deleteSurroundingText(1, 0) }
        findViewById<View>(R.id.view_numeric_keyboard_limpar).setOnClickListener {
            // Both lengths at MAX_VALUE tell the connection to clear everything, not delete one
            // character.
            inputConnection?.deleteSurroundingText(Int.MAX_VALUE, Int.MAX_VALUE)
        }
    }

    fun setInputConnection(inputConnection: InputConnection?) {
        this.inputConnection = inputConnection
    }

    /**
     * Sends a down event and then an up event, like a real key press; with no connection, both
     * calls are skipped.
     */
    private fun sendKey(keyCode: Int) {
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}

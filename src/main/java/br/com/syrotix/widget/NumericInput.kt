/*
 * A custom ConstraintLayout view that shows one value in a TextView and edits it only through key
 * callbacks: digit, comma, delete, clear and enter. The shown text lives in
 * numInputViewModel.displayText, and the observer set up in init copies it into valueTextView.
 * Each edit reads the current value with getInputValue, builds a new one, writes it back with
 * setInputValue (which formats it for numericInputType) and then notifies the single listener.
 * Focus changes go through updateBackground, which resets firstDigit, rawValue and inFocus and
 * hands fresh input connections to the attached keyboards. The editable types rely on that reset
 * coming before the next keystroke.
 */
package br.com.syrotix.widget

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import br.com.syrotix.extensions.digitsOnly
import br.com.syrotix.extensions.findLifecycleOwner
import br.com.syrotix.extensions.getBooleanAttribute
import br.com.syrotix.extensions.insertChar
import br.com.syrotix.extensions.toFormattedCurrencyDouble
import br.com.syrotix.extensions.toFormattedCurrencyString
import br.com.syrotix.extensions.toFormattedQuantityDouble
import br.com.syrotix.extensions.toFormattedQuantityString
import br.com.syrotix.genericmodel.R

/**
 * Implementing both keyboard view interfaces lets a NumericKeyboard and an IntegerKeyboard each
 * get an input connection from this view while it holds focus.
 */
class NumericInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), NumericKeyboardInputView, IntegerKeyboardInputView {

    companion object {
        /**
         * getInputValue strips exactly this string, two spaces included, so the currency branches
         * of setInputValue must write it unchanged for parsing to work.
         */
        const val CURRENCY_PREFIX = "R$  "
        const val PERCENTAGE_PREFIX = "% "
        /**
         * getInputValue removes this suffix after the prefix, and removeSuffix leaves the text
         * unchanged when the suffix is absent.
         */
        const val PERCENTAGE_SUFFIX = " %"
    }
    private lateinit var valueTextView: TextView
    private lateinit var backgroundView: View
    private lateinit var focusLineView: View
    /**
     * Mirrors focus and decides in updateDisplay whether the background drawable and focus line
     * are shown.
     */
    private var selected = false
    /**
     * Makes the refocus in onAttachedToWindow run at most once for this instance, even if the view
     * is detached and attached again.
     */
    private var hasHandledInitialFocus = false
    var onFocusChanged: ((Boolean) -> Unit)? = null
    /**
     * Set by updateBackground; while it is true and rawValue is non-empty, the editable types show
     * rawValue as typed instead of reformatting.
     */
    var inFocus: Boolean = false

    private var listener: NumericInputValueListener? = null
    fun setListener(listener: NumericInputValueListener?) { this.listener = listener }

    /**
     * Filled through delegates; when a keyboard is present, the focus listener gives it a
     * connection on focus and null on blur.
     */
    override var numericKeyboard: NumericKeyboard? by NumericKeyboardDelegate()
    override var integerKeyboard: IntegerKeyboard? by IntegerKeyboardDelegate()
    val numInputViewModel = NumericInputViewModel()

    /**
     * Chooses whether a click or focus shows the system soft input or hides it.
     */
    val openKeyboard: Boolean = context.theme.getBooleanAttribute(attrs, R.styleable.NumericInput, R.styleable.NumericInput_openKeyboard, false)
    val firstInput: Boolean = context.theme.getBooleanAttribute(attrs, R.styleable.NumericInput, R.styleable.NumericInput_firstInput, false)
    /**
     * The attribute integer is used as an index into values(), so the attribute values must follow
     * the enum order; an out-of-range integer throws. The TypedArray is recycled in finally even
     * when that happens.
     */
    val numericInputType: NumericInputType = context.theme.obtainStyledAttributes(attrs, R.styleable.NumericInput, 0, 0).let {
        try {
            NumericInputType.values()[
                it.getInteger(R.styleable.NumericInput_numericInputType, NumericInputType.CURRENCY.ordinal)
            ]
        } finally {
            it.recycle()
        }
    }
    /**
     * Read the same way as numericInputType, by ordinal, defaulting to MEDIUM; it chooses sizes
     * and margins in init.
     */
    val inputStyle: InputStyle = context.theme.obtainStyledAttributes(attrs, R.styleable.NumericInput, 0, 0).let {
        try {
            InputStyle.values()[
                it.getInteger(R.styleable.NumericInput_inputStyle, InputStyle.MEDIUM.ordinal)
            ]
        } finally {
            it.recycle()
        }
    }

    /**
     * Ordinal lookup as above, defaulting to RIGHT.
     */
    val inputGravity: InputGravity = context.theme.obtainStyledAttributes(attrs, R.styleable.NumericInput, 0, 0).let {
        try {
            InputGravity.values()[
                it.getInteger(R.styleable.NumericInput_inputGravity, InputGravity.RIGHT.ordinal)
            ]
        } finally {
            it.recycle()
        }
    }

    /**
     * True after each focus change, so the first digit typed into an editable type replaces the
     * old value instead of being appended to it.
     */
    var firstDigit = true
    /**
     * Characters typed in comma-decimal form, such as "12,5"; cleared on every focus change and by
     * onClearKeyClick.
     */
    var rawValue: String = ""

    init {
        // attachToRoot is true, so the returned view is this layout and the lookups below search
        // the inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_numeric_input, this, true)

        // Clones the constraints the inflated children already have and applies them back to this
        // layout.
        val constraintSet = ConstraintSet().apply {
            clone(this@NumericInput)
        }
        constraintSet.applyTo(this@NumericInput)

        valueTextView = view.findViewById(R.id.view_numeric_input_value_text_view)
        backgroundView = view.findViewById(R.id.view_numeric_input_background)
        focusLineView = view.findViewById(R.id.view_numeric_input_focus_line)

        // Each style sets a minimum width and a pixel text size from dimens, and the same margin
        // on all four sides of the text.
        when (inputStyle) {
            InputStyle.MEDIUM -> {
                setMinWidth(resources.getDimension(R.dimen.numeric_input_medium_min_width).toInt())
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_4))
                val params = valueTextView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    resources.getDimension(R.dimen.numeric_input_medium_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_medium_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_medium_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_medium_text_margin).toInt()
                )
                valueTextView.layoutParams = params
            }
            InputStyle.LARGE -> {
                setMinWidth(resources.getDimension(R.dimen.numeric_input_large_min_width).toInt())
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_5))
                val params = valueTextView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    resources.getDimension(R.dimen.numeric_input_large_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_large_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_large_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_large_text_margin).toInt()
                )
                valueTextView.layoutParams = params
            }
            InputStyle.MINIMUM -> {
                setMinWidth(resources.getDimension(R.dimen.numeric_input_minimum_min_width).toInt())
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_4))
                val params = valueTextView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    resources.getDimension(R.dimen.numeric_input_minimum_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_minimum_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_minimum_text_margin).toInt(),
                    resources.getDimension(R.dimen.numeric_input_minimum_text_margin).toInt()
                )
                valueTextView.layoutParams = params
            }
        }
        // selected is still false here, so the background is cleared and the focus line is
        // invisible.
        updateDisplay()

        //Ajuste minwidth para cpf/cnpj
        if (numericInputType == NumericInputType.CPF || numericInputType == NumericInputType.CNPJ || numericInputType == NumericInputType.CPF_CNPJ) {
            if(inputStyle != InputStyle.MEDIUM){
                setMinWidth(resources.getDimension(R.dimen.numeric_input_cpf_text_min_width).toInt())
            }
        }

        // Without openKeyboard a click hides the system soft input from this window.
        setOnClickListener {
            if (openKeyboard) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
            } else {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(windowToken, 0)
            }
        }
        // updateBackground runs first, because on blur it reformats the editable types and clears
        // rawValue before the keyboards lose their connection and onFocusChanged is called.
        setOnFocusChangeListener { view, focus ->
            updateBackground(focus)
            numericKeyboard?.setInputConnection(if (focus) onCreateInputConnection(EditorInfo()) else null)
            integerKeyboard?.setInputConnection(if (focus) onCreateInputIntegerConnection(EditorInfo()) else null)
            if (openKeyboard and focus) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(view, InputMethodManager.SHOW_FORCED)
            } else {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(windowToken, 0)
            }
            onFocusChanged?.invoke(focus)
        }
        // Makes the view clickable and focusable from the start; setEnabled toggles this later.
        onUpdateEditableState(true)
        updateBackground(isFocused)
        // Every write to displayText, from setInputValue or setText, reaches the screen only
        // through this observer, tied to the lifecycle owner found from the context. LiveData
        // setValue must be called on the main thread.
        numInputViewModel.displayText.observe(
            context.findLifecycleOwner()
        ) {
            valueTextView.text = it.toString()
        }
    }

    /**
     * The isInitialized checks make this a no-op for views not yet assigned.
     */
    private fun updateDisplay() {
        if (::backgroundView.isInitialized) {
            backgroundView.background = (if (selected) context.getDrawable(R.drawable.text_input_background) else null)
        }
        if (::focusLineView.isInitialized) {
            focusLineView.visibility = (if (selected) View.VISIBLE else View.INVISIBLE)
        }

    }

    /**
     * Formats value by numericInputType and stores it as the display text. Callers pass Double,
     * Int or String, and each branch falls back to a default for the types it does not handle.
     */
    fun setInputValue(value: Any) {
        numInputViewModel.displayText.value = when (numericInputType) {
            NumericInputType.CURRENCY -> {
                // A Double is formatted first so that its digits match the shown form; the last
                // two digits become decimals, e.g. "1234" becomes "12.34", giving 12.34. Text that
                // does not parse gives 0.0.
                val digits = ((value as? Double)?.toFormattedCurrencyString() ?: value.toString()).digitsOnly()
                CURRENCY_PREFIX + (digits.insertChar('.', if (digits.length >= 2) digits.length - 2 else 0)
                    .toDoubleOrNull() ?: 0.0).toFormattedCurrencyString()
            }
            // Three implied decimals: "12345" gets a dot before the last three digits, "12.345",
            // giving 12.345.
            NumericInputType.QUANTITY -> {
                val digits = ((value as? Double)?.toFormattedQuantityString() ?: value.toString()).digitsOnly()
                (digits.insertChar('.', if (digits.length >= 3) digits.length - 3 else 0)
                    .toDoubleOrNull() ?: 0.0).toFormattedQuantityString()
            }
            // An Int is shown as is; a String is reduced with digitsOnly and parsed; a blank
            // String or any other type shows "0".
            NumericInputType.INTEGER -> {
                when (value) {
                    is Int -> value.toString()
                    is String -> if (value.isNotBlank()) value.digitsOnly().toInt().toString() else "0"
                    else -> "0"
                }
            }
            // Anything that is not a String shows as empty.
            NumericInputType.TEXT -> {
                (value as? String)?.toString() ?: "".toString()
            }
            NumericInputType.BIG_TEXT -> {
                (value as? String)?.toString() ?: "".toString()
            }
            // Digits are left-padded with '_' to 11 and split 3/3/3/2, e.g. "12345" becomes
            // "______12345", shown as "___.___.123-45". Digits past the eleventh are not shown.
            NumericInputType.CPF -> {
                val cleanValue = ((value as? String) ?: "").digitsOnly().padStart(11, '_')
                val part1 = cleanValue.substring(0, 3)
                val part2 = cleanValue.substring(3, 6)
                val part3 = cleanValue.substring(6, 9)
                val part4 = cleanValue.substring(9, 11)
                "$part1.$part2.$part3-$part4"
            }
            // The same mask for 14 places split 2/3/3/4/2, e.g. "12.345.678/0001-90" once all
            // digits are present.
            NumericInputType.CNPJ -> {
                val cleanValue = ((value as? String) ?: "").digitsOnly().padStart(14, '_')
                val part1 = cleanValue.substring(0, 2)
                val part2 = cleanValue.substring(2, 5)
                val part3 = cleanValue.substring(5, 8)
                val part4 = cleanValue.substring(8, 12)
                val part5 = cleanValue.substring(12, 14)
                "$part1.$part2.$part3/$part4-$part5"
            }
            // Up to 11 digits use the CPF mask; 12 or more switch to the CNPJ mask.
            NumericInputType.CPF_CNPJ -> {
                val inputValue = (value as? String)
                if ((inputValue ?: "").digitsOnly().length <= 11) {
                    val cleanValue = ((value as? String) ?: "").digitsOnly().padStart(11, '_')
                    val part1 = cleanValue.substring(0, 3)
                    val part2 = cleanValue.substring(3, 6)
                    val part3 = cleanValue.substring(6, 9)
                    val part4 = cleanValue.substring(9, 11)
                    "$part1.$part2.$part3-$part4"
                } else {
                    val cleanValue = ((value as? String) ?: "").digitsOnly().padStart(14, '_')
                    val part1 = cleanValue.substring(0, 2)
                    val part2 = cleanValue.substring(2, 5)
                    val part3 = cleanValue.substring(5, 8)
                    val part4 = cleanValue.substring(8, 12)
                    val part5 = cleanValue.substring(12, 14)
                    "$part1.$part2.$part3/$part4-$part5"
                }
            }
            // While focused with typed text, rawValue is shown without the prefix; otherwise a
            // Double is formatted after the prefix and any other value shows "0,00".
            NumericInputType.EDITABLE_CURRENCY -> {
                if (inFocus && rawValue != "") {
                    rawValue
                } else
                    ("$CURRENCY_PREFIX${(value as? Double)?.toFormattedCurrencyString() ?: "0,00"}")
            }

            // Same rule as currency, but without a prefix and with "0" as the fallback.
            NumericInputType.EDITABLE_QUANTITY -> {
                if (inFocus && rawValue != ""){
                    rawValue
                }
                else
                    ((value as? Double)?.toFormattedQuantityString() ?: "0")
            }

            NumericInputType.TERMINAL -> {
                when (value) {
                    is Int -> value.toString()
                    is String -> if (value.isNotBlank()) value.digitsOnly().toInt().toString() else "0"
                    else -> "0"
                }
            }
            // Same rule again, with the percentage prefix and currency formatting for the digits.
            NumericInputType.EDITABLE_PERCENTAGE -> if (inFocus && rawValue != "") {
                rawValue
            } else {
                "${PERCENTAGE_PREFIX}${(value as? Double)?.toFormattedCurrencyString() ?: "0,00"}"
            }
        }
    }

    /**
     * Parses the display text back: Double for the currency, quantity and editable types, Int for
     * INTEGER and TERMINAL, String for the rest. Key handlers cast the result by type.
     */
    fun getInputValue(): Any {
        val value = numInputViewModel.displayText.value as String
        return when (numericInputType) {
            NumericInputType.CURRENCY -> {
                value.removePrefix(CURRENCY_PREFIX).toFormattedCurrencyDouble()
            }
            NumericInputType.QUANTITY -> {
                (value.toFormattedQuantityDouble())
            }
            NumericInputType.INTEGER -> {
                value.toInt()
            }
            NumericInputType.TEXT -> value
            NumericInputType.BIG_TEXT -> value
            // Only the '_' padding is removed, so "___.___.123-45" gives "...123-45"; callers
            // apply digitsOnly when they need the bare digits.
            NumericInputType.CPF -> value.replace("_","")
            NumericInputType.CNPJ -> value.replace("_","")
            NumericInputType.CPF_CNPJ -> value.replace("_","")
            // While rawValue is shown there is no prefix, so removePrefix changes nothing and the
            // typed text is parsed directly; empty text gives 0.00.
            NumericInputType.EDITABLE_CURRENCY -> { if(value != "") (value.removePrefix(CURRENCY_PREFIX).toFormattedCurrencyDouble()) else 0.00 }
            NumericInputType.EDITABLE_QUANTITY -> { if(value != "") (value.toFormattedQuantityDouble()) else 0.00 }
            NumericInputType.TERMINAL -> {
                value.toInt()
            }
            // Both the prefix and the suffix are stripped before parsing with the currency parser.
            NumericInputType.EDITABLE_PERCENTAGE -> {
                (value.removePrefix(PERCENTAGE_PREFIX).removeSuffix(PERCENTAGE_SUFFIX).toFormattedCurrencyDouble())
            }
        }
    }

    /**
     * Returns the text exactly as shown, with its prefix or mask.
     */
    fun getText(): String {
        return numInputViewModel.displayText.value as String
    }

    /**
     * Numeric types read comma-decimal text: "1.234,56" loses its dots to become "1234,56", then
     * its comma becomes a dot, "1234.56", giving 1234.56; text that does not parse gives 0.0.
     */
    fun setText(text: String) {
        val trimmedText = text.trim()

        when (numericInputType) {
            NumericInputType.CURRENCY, NumericInputType.QUANTITY, NumericInputType.EDITABLE_CURRENCY, NumericInputType.EDITABLE_QUANTITY, NumericInputType.EDITABLE_PERCENTAGE -> {
                val doubleValue = trimmedText.replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0
                setInputValue(doubleValue)
            }

            NumericInputType.INTEGER, NumericInputType.TERMINAL -> {
                val intValue = trimmedText.digitsOnly().toIntOrNull() ?: 0
                setInputValue(intValue)
            }

            // These types store the trimmed text directly, without applying the mask.
            NumericInputType.TEXT, NumericInputType.BIG_TEXT, NumericInputType.CPF, NumericInputType.CNPJ, NumericInputType.CPF_CNPJ -> {
                numInputViewModel.displayText.value = trimmedText
            }
        }
    }

    /**
     * Posting the clearFocus and requestFocus pair makes a real focus change after attach, so the
     * focus listener runs and attaches the keyboards even if the view already had focus.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (firstInput && openKeyboard && !hasHandledInitialFocus) {
            hasHandledInitialFocus = true
            post {
                clearFocus()
                requestFocus()
            }
        }

        // If the view is attached again while still focused, no focus change fires, so the
        // keyboards are reconnected here.
        if (isFocused) {
            numericKeyboard?.setInputConnection(onCreateInputConnection(EditorInfo()))
            integerKeyboard?.setInputConnection(onCreateInputIntegerConnection(EditorInfo()))
        }
    }

    /**
     * Runs on every focus change and resets the editing state. inFocus and rawValue are set before
     * the reformat below, so setInputValue no longer returns the typed text.
     */
    private fun updateBackground(focus: Boolean) {
        selected = focus
        numInputViewModel.selected.value = focus
        updateDisplay()
        firstDigit = true
        inFocus = focus
        rawValue = ""

        val resetEmptyValue = !focus && (
                numericInputType == NumericInputType.EDITABLE_CURRENCY ||
                        numericInputType == NumericInputType.EDITABLE_QUANTITY
                )

        // On blur the editable types parse what was shown and format it again, e.g. typed "12,5"
        // becomes 12.5 and then the full currency form with its prefix.
        if (!focus && (numericInputType == NumericInputType.EDITABLE_PERCENTAGE || resetEmptyValue)) {
            setInputValue(getInputValue())
        }
    }

    /**
     * Keeps clickability and focusability in step with the enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        onUpdateEditableState(enabled)
    }

    /**
     * Disabling clears focus and also calls updateBackground(false) directly, so the editing state
     * is reset and the editable types are reformatted here.
     */
    fun onUpdateEditableState(value: Boolean) {
        isClickable = value
        isFocusable = value
        isFocusableInTouchMode = value
        if (::valueTextView.isInitialized) {
            valueTextView.isEnabled = value
        }
        if (::focusLineView.isInitialized) {
            focusLineView.isEnabled = value
        }
        if (!value) {
            clearFocus()
            updateBackground(false)
        }
    }

    /**
     * outAttrs must be non-null. The connection receives the delete and clear actions as callbacks
     * into this view.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        outAttrs!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        return NumericKeyboardInputConnection(this,{onDeleteKeyClick()},{ onClearKeyClick() })
    }

    /**
     * Same as onCreateInputConnection but without the decimal flag, for the integer keyboard.
     */
    override fun onCreateInputIntegerConnection(outAttrs: EditorInfo?): InputConnection {
        outAttrs!!.inputType = InputType.TYPE_CLASS_NUMBER
        return IntegerKeyboardInputConnection(this,{onDeleteKeyClick()},{ onClearKeyClick() })
    }

    /**
     * Handles digits, comma, delete and enter, then returns the superclass result in every case.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        event?.let { event ->
            when {
                // The digit is read from the event, not from the keycode.
                keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // getNumericValue turns the key character, e.g. '7', into the integer 7.
                    val digit = Character.getNumericValue(event.number)
                    onNumericKeyClick(digit)
                }

                // The comma applies only to editable types, and only while rawValue has neither a
                // comma nor a dot.
                keyCode == KeyEvent.KEYCODE_COMMA -> {
                    if (numericInputType == NumericInputType.EDITABLE_CURRENCY || numericInputType == NumericInputType.EDITABLE_QUANTITY || numericInputType == NumericInputType.EDITABLE_PERCENTAGE) {
                        if (!rawValue.contains(',') && !rawValue.contains('.')) {
                            rawValue = when {
                                // An empty rawValue becomes "0,", and firstDigit is cleared so the
                                // next digit appends, giving "0,5".
                                rawValue.isEmpty() -> {
                                    firstDigit = false
                                    "0,"
                                }
                                getInputValue().toString().length < numericInputType.maxAllowedDigits -> "$rawValue,"
                                else -> rawValue
                            }

                            // Dots are dropped and the comma becomes a dot; a trailing comma gets
                            // a "0" appended so that "12," parses as 12.0. The display still shows
                            // rawValue while focused.
                            setInputValue((rawValue.replace(".","").replace(",",".")+(if(rawValue.endsWith(",")) "0" else "")).toDouble())
                            listener?.onChangeValue()
                        }
                    }
                }

                keyCode == KeyEvent.KEYCODE_DEL -> {
                    onDeleteKeyClick()
                }

                keyCode == KeyEvent.KEYCODE_ENTER -> {
                    onEnterClick()
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // Enter is forwarded as a Tab key press
    private fun onEnterClick(){
        // A new connection is built for each press, and only an ACTION_DOWN Tab event is sent
        // through it.
        onCreateInputConnection(EditorInfo()).apply {
            sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        }
    }

    /**
     * Reads the current value as a digit string, appends number under a type-specific length rule,
     * writes it back and notifies the listener.
     */
    fun onNumericKeyClick(number: Int) {
        // Primeiro, obtemos e processamos o valor atual
        val currentValue = when (numericInputType) {
            // The formatted form is reduced to its digits, so a following setInputValue moves the
            // decimal point one place to the right.
            NumericInputType.CURRENCY -> {
                ((getInputValue() as? Double)?.toFormattedCurrencyString() ?: getInputValue().toString()).digitsOnly()
            }

            NumericInputType.QUANTITY -> {
                ((getInputValue() as? Double)?.toFormattedQuantityString() ?: getInputValue().toString()).digitsOnly()
            }

            NumericInputType.INTEGER -> {
                (getInputValue() as Int).toString()
            }

            NumericInputType.TEXT -> {
                getInputValue().toString()
            }

            NumericInputType.BIG_TEXT -> {
                getInputValue().toString()
            }

            // digitsOnly removes the dots and dash that getInputValue keeps, so "...123-45"
            // becomes "12345".
            NumericInputType.CPF -> {
                getInputValue().toString().digitsOnly()
            }

            NumericInputType.CNPJ -> {
                getInputValue().toString().digitsOnly()
            }
            NumericInputType.CPF_CNPJ -> {
                getInputValue().toString().digitsOnly()
            }
            NumericInputType.TERMINAL -> {
                (getInputValue() as Int).toString()
            }

            NumericInputType.EDITABLE_CURRENCY -> {
                (getInputValue() as? Double)?.toFormattedCurrencyString() ?: getInputValue().toString()
            }

            NumericInputType.EDITABLE_QUANTITY -> {
                (getInputValue() as? Double)?.toFormattedQuantityString() ?: getInputValue().toString()
            }
            NumericInputType.EDITABLE_PERCENTAGE -> {
                (getInputValue() as? Double)?.toFormattedQuantityString() ?: getInputValue().toString()
            }
        }

        // These types append while the current value is shorter than maxAllowedDigits, e.g.
        // INTEGER 42 plus 7 becomes "427", then the Int 427.
        if ((getInputValue().toString().length < numericInputType.maxAllowedDigits) && (
                    NumericInputType.TERMINAL == numericInputType ||
                            NumericInputType.INTEGER == numericInputType ||
                            NumericInputType.TEXT == numericInputType ||
                            NumericInputType.BIG_TEXT == numericInputType
                    )) {
            rawValue = "$currentValue$number"

            setInputValue(rawValue)
            listener?.onChangeValue()

        } else if ((NumericInputType.TERMINAL != numericInputType &&
                        NumericInputType.INTEGER != numericInputType &&
                        NumericInputType.TEXT != numericInputType &&
                        NumericInputType.BIG_TEXT != numericInputType) &&
            ((rawValue.length < numericInputType.maxAllowedDigits) || firstDigit ||
                    ((NumericInputType.EDITABLE_CURRENCY == numericInputType || NumericInputType.EDITABLE_QUANTITY == numericInputType
                            || NumericInputType.EDITABLE_PERCENTAGE == numericInputType) && rawValue.contains(",")))
        ) {
            // This branch is reached when rawValue is under the limit, on the first digit, or for
            // an editable type whose rawValue already has a comma, so decimals can still be typed
            // at the limit.
            if ((NumericInputType.EDITABLE_CURRENCY == numericInputType || NumericInputType.EDITABLE_QUANTITY == numericInputType
                        || NumericInputType.EDITABLE_PERCENTAGE == numericInputType)) {
                // The first digit after focus replaces the shown value: with 12.5 shown, typing 3
                // gives rawValue "3", stored as 3.0 and shown as "3".
                if (firstDigit) {
                    rawValue = "${number}"
                    firstDigit = false
                    setInputValue(
                        (rawValue.replace(".","").replace(",",".")+".0").toDouble()
                    )
                }
                else {
                    // Later digits append, e.g. "3," plus 5 gives "3,5", stored as 3.5.
                    rawValue = "$rawValue$number"
                    setInputValue(
                        (rawValue.replace(".","").replace(",",".")+(if(rawValue.endsWith(",")) "0" else "")).toDouble()
                    )
                }

            }
            else if (currentValue.length < numericInputType.maxAllowedDigits) {
                // Fixed-decimal types rebuild from the digits while fewer than maxAllowedDigits are
                // shown: currency "1,23" (digits "123") plus 4 gives "1234", shown as 12,34.
                rawValue = "$currentValue$number"
                setInputValue(rawValue)
            }

            // The listener is notified once this branch is entered, whether or not the inner
            // length check changed the value.
            listener?.onChangeValue()
        }
    }
    /**
     * The fixed-decimal types drop the last character of the formatted value and let setInputValue
     * rebuild from the digits, e.g. currency 12,34 becomes "12,3", digits "123", giving 1.23.
     */
    fun onDeleteKeyClick() {
        val newValue = when (numericInputType) {
            NumericInputType.CURRENCY -> {
                (getInputValue() as Double).toFormattedCurrencyString().dropLast(1)
            }
            NumericInputType.QUANTITY -> {
                (getInputValue() as Double).toFormattedQuantityString().dropLast(1)
            }
            // Dropping the last digit of a single-digit value leaves "", which setInputValue shows
            // as "0".
            NumericInputType.INTEGER -> {
                (getInputValue() as Int).toString().dropLast(1)
            }

            NumericInputType.TEXT -> {
                (getInputValue().toString()).dropLast(1)
            }
            NumericInputType.BIG_TEXT -> {
                (getInputValue().toString()).dropLast(1)
            }

            // "...123-45" loses its last character, and the CPF branch of setInputValue masks the
            // remaining digits "1234" again.
            NumericInputType.CPF -> {
                getInputValue().toString().dropLast(1)
            }
            NumericInputType.CNPJ -> {
                getInputValue().toString().dropLast(1)
            }
            NumericInputType.CPF_CNPJ -> {
                getInputValue().toString().dropLast(1)
            }
            NumericInputType.TERMINAL -> {
                (getInputValue() as Int).toString().dropLast(1)
            }

            // The first delete after focus seeds rawValue from the shown value. Dots are then
            // removed and one character is dropped, e.g. "1.234,50" becomes "1234,5", giving
            // 1234.5; a trailing comma gets a "0".
            NumericInputType.EDITABLE_CURRENCY -> {
                if (firstDigit) {
                    rawValue = (getInputValue() as? Double)?.toFormattedCurrencyString() ?: "0,00"
                    firstDigit = false
                }
                rawValue = rawValue.replace(".","").dropLast(1)
                if (rawValue.isNotEmpty()) (rawValue.replace(",",".")+(if(rawValue.endsWith(",")) "0" else "") ).toDouble()
                else 0.00
            }
            NumericInputType.EDITABLE_QUANTITY -> {
                if (firstDigit) {
                    rawValue = (getInputValue() as? Double)?.toFormattedQuantityString() ?: "0"
                    firstDigit = false
                }
                rawValue = rawValue.replace(".","").dropLast(1)
                if (rawValue.isNotEmpty()) (rawValue.replace(",",".")+(if(rawValue.endsWith(",")) "0" else "") ).toDouble()
                else 0.00
            }
            // The seed uses the currency format with "0" as the fallback, then follows the same
            // drop-and-parse steps.
            NumericInputType.EDITABLE_PERCENTAGE -> {
                if (firstDigit) {
                    rawValue = (getInputValue() as? Double)?.toFormattedCurrencyString() ?: "0"
                    firstDigit = false
                }
                rawValue = rawValue.replace(".","").dropLast(1)
                if (rawValue.isNotEmpty()) (rawValue.replace(",",".")+(if(rawValue.endsWith(",")) "0" else "") ).toDouble()
                else 0.00
            }
        }
        setInputValue(newValue)
        listener?.onChangeValue()
    }


    /**
     * With rawValue empty, the editable types take their non-Double fallback, e.g. "R$  0,00", and
     * CURRENCY parses the empty digits as 0.0.
     */
    fun onClearKeyClick() {
        rawValue = ""
        setInputValue("")
        listener?.onChangeValue()
    }

    /**
     * All of the listener setters write the same field, so the last call wins and only one
     * listener is kept.
     */
    fun setNumericValueListener(listener: NumericInputValueListener?) {
        this.listener = listener
    }

    /**
     * null becomes a plain object, which the type-specific branches treat as an unsupported type
     * and replace with their defaults.
     */
    fun setNumericValue(value: Any?) {
        setInputValue(value ?: Any())
    }

    fun getNumericValue(): Any {
        return getInputValue()
    }

    fun setNumericValueDoubleListener(listener: NumericInputValueListener?) {
        this.listener = listener
    }

    /**
     * Wraps the lambda as a NumericInputValueListener; passing null removes the listener.
     */
    fun setOnValueChangeListener(listenerAction: (() -> Unit)?){
        this.listener = listenerAction?.let {
            object : NumericInputValueListener {
                override fun onChangeValue() {
                    it()
                }
            }
        }
    }

    fun setNumericValueDouble(value: Double?) {
        setInputValue(value ?: 0.0)
    }

    /**
     * Returns 0.0 when the type's value is not a Double.
     */
    fun getNumericValueDouble(): Double {
        return (getInputValue() as? Double) ?: 0.0
    }

    fun setNumericValueIntListener(listener: NumericInputValueListener?) {
        this.listener = listener
    }

    fun setNumericValueInt(value: Int?) {
        setInputValue(value ?: 0)
    }

    /**
     * Returns 0 when the type's value is not an Int.
     */
    fun getNumericValueInt(): Int {
        return (getInputValue() as? Int) ?: 0
    }

    fun setNumericValueStringListener(listener: NumericInputValueListener?) {
        this.listener = listener
    }

    /**
     * null becomes "0" before formatting.
     */
    fun setNumericValueString(value: String?) {
        setInputValue(value ?: "0")
    }

    /**
     * Returns "0" when the type's value is not a String.
     */
    fun getNumericValueString(): String {
        return (getInputValue() as? String) ?: "0"
    }

    /**
     * Pins the given side of view to the same side of its ConstraintLayout parent with no margin
     * and clears the opposite horizontal side; it does nothing if the parent is not a
     * ConstraintLayout.
     */
    fun setHorizontalConstraintToParent(view: View, side: Int) {
        val parent = view.parent as? ConstraintLayout ?: return

        val constraintSet = ConstraintSet()
        constraintSet.clone(parent)

        // Only LEFT maps to RIGHT; every other side value, RIGHT included, clears LEFT.
        val targetSide = if (side == ConstraintSet.LEFT) ConstraintSet.RIGHT else ConstraintSet.LEFT
        constraintSet.connect(view.id, side, ConstraintSet.PARENT_ID, side, 0)
        constraintSet.clear(view.id, targetSide)

        constraintSet.applyTo(parent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setError(text: String?) {
        
    }

}

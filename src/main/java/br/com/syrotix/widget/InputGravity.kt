package br.com.syrotix.widget

/**
 * Lado do NumericInput em que o valor fica, na ordem do enum inputGravity do atributo XML.
 */
enum class InputGravity {
    /**
     * Order must match the XML enum, because the attribute's integer indexes values(). RIGHT,
     * ordinal 0, is the default.
     */
    RIGHT,
    LEFT
}

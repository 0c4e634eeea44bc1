package br.com.syrotix.widget

/**
 * Tipos de valor do NumericInput, na ordem do enum numericInputType do atributo XML.
 * maxAllowedDigits e o maximo de digitos (de caracteres digitados, nos tipos editaveis) que a
 * entrada aceita.
 */
enum class NumericInputType(val maxAllowedDigits: Int) {
    CURRENCY(9),
    QUANTITY(9),
    INTEGER(9),
    TEXT(20),
    BIG_TEXT(44),
    CPF(11),
    CNPJ(14),
    /**
     * CPF_CNPJ takes the larger of the two limits (CPF 11, CNPJ 14), so either document fits.
     */
    CPF_CNPJ(14),
    EDITABLE_CURRENCY(10),
    EDITABLE_QUANTITY(10),
    TERMINAL(4),
    EDITABLE_PERCENTAGE(6)
}

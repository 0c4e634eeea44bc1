package br.com.syrotix.widget

/**
 * Tamanho do NumericInput (largura minima, margem e tamanho do texto), na ordem do enum
 * inputStyle do atributo XML.
 */
enum class InputStyle {
    /**
     * This is the default. The XML integer indexes values(), so reordering changes which style a
     * layout gets.
     */
    MEDIUM,
    LARGE,
    MINIMUM
}

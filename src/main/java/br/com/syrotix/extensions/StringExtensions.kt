package br.com.syrotix.extensions

/** So os digitos do texto: "R$  1.234,56" da "123456". */
fun String.digitsOnly(): String = filter { it.isDigit() }

/** O texto com o caractere posto na posicao dada: "12345".insertChar('.', 3) da "123.45". */
fun String.insertChar(char: Char, index: Int): String = StringBuilder(this).insert(index, char).toString()

/** Le um valor em moeda no formato brasileiro ("1.234,56"); texto sem numero vale 0.0. */
fun String.toFormattedCurrencyDouble(): Double = parseBrazilianNumber(this)

/** Le uma quantidade no formato brasileiro ("1.234,500"); texto sem numero vale 0.0. */
fun String.toFormattedQuantityDouble(): Double = parseBrazilianNumber(this)

/**
 * Dots are removed as grouping before the comma becomes the decimal point, so "1.234,56" gives
 * 1234.56, but "1.5" gives 15.0.
 */
private fun parseBrazilianNumber(text: String): Double =
    text.trim().replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0

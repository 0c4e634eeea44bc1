package br.com.syrotix.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Fixed pt-BR symbols, so output uses '.' for grouping and ',' for decimals whatever the device
 * locale is.
 */
private val BRAZIL = Locale("pt", "BR")

/** O valor em moeda no formato brasileiro, com duas casas: 1234.5 da "1.234,50". */
fun Double.toFormattedCurrencyString(): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(BRAZIL)).format(this)

/** A quantidade no formato brasileiro, com tres casas: 1234.5 da "1.234,500". */
fun Double.toFormattedQuantityString(): String = DecimalFormat("#,##0.000", DecimalFormatSymbols(BRAZIL)).format(this)

/** O valor arredondado (meio para cima) ao numero de casas dado: 2.675.round(2) da 2.68. */
fun Double.round(decimals: Int): Double = BigDecimal.valueOf(this).setScale(decimals, RoundingMode.HALF_UP).toDouble()

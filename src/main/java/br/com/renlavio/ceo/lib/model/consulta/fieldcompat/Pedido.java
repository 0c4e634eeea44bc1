/*
 * Declares two enum constants usable wherever a ConsultaFieldCompat.Field is expected.
 */
package br.com.renlavio.ceo.lib.model.consulta.fieldcompat;

import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;

public enum Pedido implements ConsultaFieldCompat.Field {
    DATA_MOVIMENTACAO, IND_DATA_MOVIMENTACAO
}

package br.com.syrotix.tipo;

/**
 * CAIXA_ITEM.ENTRADA_SAIDA visto pelo pagamento do PDV: dinheiro que entra ou sai do caixa, pelo
 * ordinal, como TiposCaixa.TipoMovimento.
 */
public enum TipoMovimento {
    /**
     * ENTRADA is 0 and SAIDA is 1. The order must match TiposCaixa.TipoMovimento.
     */
    ENTRADA,
    SAIDA
}

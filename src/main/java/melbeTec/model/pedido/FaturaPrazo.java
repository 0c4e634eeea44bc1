package melbeTec.model.pedido;

/**
 * Prazo de faturamento de um pedido (as condicoes das parcelas da conta que a venda gera).
 */
public class FaturaPrazo {

    /** Contas para as quais o prazo vale. */
    public enum FaturaPrazoTipoConta {
        /**
         * RECEBER has ordinal 0 and PAGAR ordinal 1, by declaration order.
         */
        RECEBER,
        PAGAR
    }
}

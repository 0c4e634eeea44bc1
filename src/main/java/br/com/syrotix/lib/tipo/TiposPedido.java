/*
 * Order enums: each constant's toString() gives its Portuguese label, and its ordinal() is what
 * the database column stores. FuturaLibUtils.getOrdinalFromEnum and getEnumFromOrdinal convert
 * between the two, so PedidoOrigem.TABLET is stored as 2.
 */
package br.com.syrotix.lib.tipo;

/**
 * Enums of orders (PEDIDO, TIPO_PEDIDO), stored as ordinal().
 */
public class TiposPedido {

    /**
     * TIPO_PEDIDO.TIPO.
     */
    public enum TipoPedidoTipo {
        /**
         * VENDA is stored as 0 and COMPRA as 1, so swapping these lines would swap the meaning of
         * rows already saved.
         */
        VENDA("Venda"),
        COMPRA("Compra");

        private final String mDescricao;

        TipoPedidoTipo(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * PEDIDO.ORIGEM: where the order was typed.
     */
    public enum PedidoOrigem {
        /**
         * Stored as 0, 1 and 2 in this order, so getEnumFromOrdinal(PedidoOrigem.class, 3) gives
         * null because 3 is out of range.
         */
        RETAGUARDA("Retaguarda"),
        PDV("PDV"),
        TABLET("Tablet");

        private final String mDescricao;

        PedidoOrigem(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * PEDIDO.FRETE_POR_CONTA: who pays the freight.
     */
    public enum PedidoFretePorConta {
        EMITENTE("Emitente"),
        DESTINATARIO("Destinatário"),
        TERCEIROS("Terceiros"),
        /**
         * SEM_FRETE is ordinal 3. New values go after it so the existing numbers keep their
         * meaning.
         */
        SEM_FRETE("Sem frete");

        private final String mDescricao;

        PedidoFretePorConta(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * PEDIDO.FINALIDADE_NFE: purpose of the invoice issued for the order.
     */
    public enum PedidoFinalidadeNfe {
        NORMAL("Normal"),
        COMPLEMENTAR("Complementar"),
        AJUSTE("Ajuste"),
        DEVOLUCAO("Devolução");

        private final String mDescricao;

        PedidoFinalidadeNfe(final String descricao) {
            this.mDescricao = descricao;
        }

        /**
         * Returns the accented label, so DEVOLUCAO prints "Devolução". EnumLocalization reads
         * name() and would print "Devolucao" instead.
         */
        @Override
        public String toString() {
            return mDescricao;
        }
    }
}

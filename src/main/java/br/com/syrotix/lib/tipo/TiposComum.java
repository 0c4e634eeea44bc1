package br.com.syrotix.lib.tipo;

/**
 * Shared enums of the point-of-sale and management database. Every value is stored and queried as
 * its ordinal(), so the order of the constants is part of the database format: add new constants
 * only at the end. Not the same class as br.com.renlavio.ceo.lib.tipo.TiposComum.
 */
public class TiposComum {

    /**
     * PEDIDO.STATUS.
     */
    public enum PedidoStatus {
        /**
         * The ordinals run from DIGITACAO 0 to BAIXADO 4, so [FATURADO, BAIXADO] gives "(2, 4)" in
         * IN filters. Reordering changes what those filters match.
         */
        DIGITACAO("Digitação"),
        ABERTO("Aberto"),
        FATURADO("Faturado"),
        CANCELADO("Cancelado"),
        BAIXADO("Baixado");

        private final String mDescricao;

        PedidoStatus(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * PEDIDO_SITUACAO.STATUS.
     */
    public enum PedidoSituacaoStatus {
        /**
         * Here ATIVO is 0, the reverse of CadastroStatus, where ATIVO is 1.
         */
        ATIVO("Ativo"),
        INATIVO("Inativo");

        private final String mDescricao;

        PedidoSituacaoStatus(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * CONTA.ORIGEM. Some queries write the literals 0 and 1, so RECEBER must stay 0 and PAGAR 1.
     */
    public enum ContaOrigem {
        RECEBER("Receber"),
        PAGAR("Pagar");

        private final String mDescricao;

        ContaOrigem(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * CONTA_PARCELA.STATUS. Exactly two values: a filter writes "STATUS <> the other one".
     */
    public enum ParcelaStatus {
        /**
         * A third value would also match the "STATUS <> other" filter.
         */
        ABERTO("Aberto"),
        FECHADO("Fechado");

        private final String mDescricao;

        ParcelaStatus(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * CAIXA_ITEM.TIPO_PAGAMENTO: what the cash register entry is for.
     */
    public enum TipoCaixaItem {
        /**
         * These are stored as VENDA 0 through TROCA_DEVOLUCAO 4. Append only.
         */
        VENDA("Venda"),
        FECHAMENTO("Fechamento"),
        MOVIMENTO("Movimento"),
        PAGTO_CONTAS("Pagamento de contas"),
        TROCA_DEVOLUCAO("Troca/devolução");

        private final String mDescricao;

        TipoCaixaItem(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * TIPO_PAGAMENTO.TIPO: the kind of a payment type. getColor() is the chart colour, toString()
     * the label. FATURA, CONVENIO and VENDAFUNC create an account receivable at the point of sale.
     */
    public enum TipoPgto {
        /**
         * The third argument is geraContaPDV. Only CONVENIO, FATURA and VENDAFUNC pass true.
         */
        DINHEIRO("Dinheiro", "#2E7D32", false),
        CARTAOCREDITO("Cartão de crédito", "#1565C0", false),
        CARTAODEBITO("Cartão de débito", "#6A1B9A", false),
        CONVENIO("Convênio", "#EF6C00", true),
        FATURA("Fatura", "#C62828", true),
        VENDAFUNC("Venda a funcionário", "#00838F", true),
        TROCADEVOLUCAO("Troca/devolução", "#757575", false);

        private final String mDescricao;
        private final String mColor;
        private final boolean mGeraContaPDV;

        TipoPgto(final String descricao, final String color, final boolean geraContaPDV) {
            this.mDescricao = descricao;
            this.mColor = color;
            this.mGeraContaPDV = geraContaPDV;
        }

        /**
         * "#RRGGBB", one distinct colour per constant.
         */
        public String getColor() {
            return mColor;
        }

        public boolean isGeraContaPDV() {
            return mGeraContaPDV;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * Card kind of a card payment (CARTAOCREDITO or CARTAODEBITO).
     */
    public enum CartaoTipo {
        /**
         * CREDITO is 0 and DEBITO is 1. These ordinals are independent of the TipoPgto ordinals.
         */
        CREDITO("Crédito"),
        DEBITO("Débito");

        private final String mDescricao;

        CartaoTipo(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * How the account created by a settled order is collected.
     */
    public enum CobrancaTipo {
        /**
         * EM_CARTEIRA is 0 and BANCARIA is 1 as stored. Append new kinds at the end.
         */
        EM_CARTEIRA("Em carteira"),
        BANCARIA("Bancária");

        private final String mDescricao;

        CobrancaTipo(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }
}

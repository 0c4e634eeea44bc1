package br.com.syrotix.lib.tipo;

/**
 * Enums of the cash register (CAIXA, CAIXA_ITEM), stored as ordinal().
 */
public class TiposCaixa {

    /**
     * CAIXA_ITEM.ENTRADA_SAIDA: money in or out of the register.
     */
    public enum TipoMovimento {
        /**
         * ENTRADA is 0 and SAIDA is 1 in the database. The PDV TipoMovimento uses the same
         * ordinals.
         */
        ENTRADA("Entrada"),
        SAIDA("Saída");

        private final String mDescricao;

        TipoMovimento(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }
}

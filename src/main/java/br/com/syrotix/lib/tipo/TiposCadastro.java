package br.com.syrotix.lib.tipo;

/**
 * Enums of the CADASTRO table (companies, clients, suppliers, employees), stored as ordinal().
 */
public class TiposCadastro {

    /**
     * CADASTRO.STATUS. Some queries write the literal 1 for ATIVO, so ATIVO must stay 1.
     */
    public enum CadastroStatus {
        /**
         * INATIVO takes ordinal 0 so that ATIVO keeps ordinal 1. Insert nothing before them.
         */
        INATIVO("Inativo"),
        ATIVO("Ativo");

        private final String mDescricao;

        CadastroStatus(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * CADASTRO.REGIME_APURACAO_ICMS of a company.
     */
    public enum CadastroRegimeTributacao {
        /**
         * These are stored as SIMPLES_NACIONAL 0, LUCRO_PRESUMIDO 1 and LUCRO_REAL 2. New regimes
         * go at the end.
         */
        SIMPLES_NACIONAL("Simples Nacional"),
        LUCRO_PRESUMIDO("Lucro presumido"),
        LUCRO_REAL("Lucro real");

        private final String mDescricao;

        CadastroRegimeTributacao(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }

    /**
     * CADASTRO.STATUS_APROVACAO of a client.
     */
    public enum CadastroStatusAprovacao {
        /**
         * PENDENTE is ordinal 0. Reordering would change the meaning of rows already stored.
         */
        PENDENTE("Pendente"),
        APROVADO("Aprovado"),
        REPROVADO("Reprovado");

        private final String mDescricao;

        CadastroStatusAprovacao(final String descricao) {
            this.mDescricao = descricao;
        }

        @Override
        public String toString() {
            return mDescricao;
        }
    }
}

/*
 * Groups shared enum types as nested members. The two period enums share the PeriodoBase marker,
 * so either can be stored where a PeriodoBase is expected. Two enums override toString to supply
 * display text instead of the constant name.
 */
package br.com.renlavio.ceo.lib.tipo;

import br.com.syrotix.lib.localization.EnumLocalization;

public class TiposComum {

    public interface PeriodoBase {
    }

    public enum PeriodoConsulta implements PeriodoBase {
        DIA, SEMANA, MES, ANO
    }

    public enum PeriodoConsultaPonto implements PeriodoBase {
        HOJE, ONTEM
    }

    public enum GrupoColaboradorTipo {
        TRABALHANDO, EM_DESCANSO, NAO_CHEGOU, FOLGA, AFASTAMENTO, FERIAS
    }

    public enum HorHeTipo {
        HE_Diurno_Uteis, HE_Diurno_Sabado, HE_Diurno_Domingo, HE_Diurno_Feriado, HE_Diurno_Folga, HE_Diurno_Ferias, HE_Diurno_Afastamento
    }

    public enum ProdutoTipoGrafico {
        /**
         * toString returns the label passed here, so lists built from toString, such as
         * EnumSelector's, show these labels rather than the constant names.
         */
        POR_GRUPO("Gráfico por Grupo"), POR_SUBGRUPO("Grafico por Subgrupo");

        private String mCadastroFieldName;

        ProdutoTipoGrafico(String pCadastroFieldName) {
            mCadastroFieldName = pCadastroFieldName;
        }

        public String getCadastroFieldName() {
            return mCadastroFieldName;
        }

        @Override
        public String toString() {
            return mCadastroFieldName;
        }
    }

    public enum ApuracaoStatus {
        ABERTA, FECHADA;

        @Override
        public String toString() {
            // Display text comes from the EnumLocalization singleton, so the label can differ from
            // the constant name.
            return EnumLocalization.getInstance().toString(this);
        }
    }
}

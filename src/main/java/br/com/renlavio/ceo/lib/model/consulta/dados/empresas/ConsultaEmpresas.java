/*
 * Supplies one fixed query listing ID and FANTASIA of CADASTRO rows whose STATUS equals the
 * ordinal of CadastroStatus.ATIVO and whose CHK_EMPRESA is 'S', sorted by FANTASIA descending. The
 * other hooks are empty.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.empresas;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public class ConsultaEmpresas extends ConsultaBase {

    /**
     * The status is embedded as an enum ordinal, so reordering CadastroStatus changes which rows
     * match.
     */
    private static final String SQL =
                    "SELECT ID,    FANTASIA" +
                    " FROM CADASTRO" +
                    " WHERE (STATUS = " + TiposCadastro.CadastroStatus.ATIVO.ordinal() + ")" +
                    "   AND (CHK_EMPRESA = 'S') " +
                    "ORDER BY FANTASIA DESC";

    @Override
    public void onCreate() {
    }

    @Override
    public String[] getSQL() {
        return new String[]{SQL};
    }

    @Override
    public void setFiltrosPadrao() {
    }

    @Override
    public void limparFiltros() {
    }

}

/*
 * Holds SQL text given by the caller and returns it unchanged from getSQL. Its creation and
 * filter-clearing hooks do nothing.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.geral;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public class ConsultaGenerica extends ConsultaBase {

    private String[] mSQL;

    public ConsultaGenerica(String[] sqls) {
        // Stores the caller's array itself, so later changes to it show up in getSQL.
        mSQL = sqls;
    }

    public ConsultaGenerica(String sql) {
        mSQL = new String[] {sql};
    }

    @Override
    public void onCreate() {
    }

    @Override
    public String[] getSQL() {
        return mSQL;
    }

    @Override
    public void limparFiltros() {
    }

}

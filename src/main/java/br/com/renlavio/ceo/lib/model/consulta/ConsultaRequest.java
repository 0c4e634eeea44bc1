/*
 * Bundles a user with an ordered list of queries to send. Each query pairs SQL text with an
 * optional Registros target, which is null when only SQL is given.
 */
package br.com.renlavio.ceo.lib.model.consulta;

import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;

import java.util.ArrayList;

public class ConsultaRequest {

    private Usuario mUsuario;
    private final ArrayList<Query> mQueries = new ArrayList<>();

    public Usuario getUsuario() { return mUsuario; }

    public void setUsuario(Usuario usuario) { this.mUsuario = usuario; }

    public void addQuery(Query query) { this.mQueries.add(query); }

    /**
     * Returns a new list, so adding to or removing from the result leaves the request unchanged,
     * though the Query objects themselves are shared.
     */
    public ArrayList<Query> getQueries() { return new ArrayList<>(this.mQueries); }

    public static class Query {
        private Registros mRegistros;
        private String mSQL;

        public Query(String sql) {
            this(null, sql);
        }

        public Query(Registros registros, String sql) {
            mRegistros = registros;
            mSQL = sql;
        }

        public Registros getRegistros() {
            return mRegistros;
        }

        public void setRegistros(Registros registros) {
            mRegistros = registros;
        }

        public String getSQL() {
            return mSQL;
        }

        public void setSQL(String sql) {
            mSQL = sql;
        }
    }
}

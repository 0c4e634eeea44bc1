/*
 * Keeps, per user, the SQL text that stands for each Field marker, so queries can adapt to whether
 * the database has the PEDIDO.DATA_MOVIMENTACAO column. execute runs one query for a user, fills
 * that user's definitions and sets the user's CI. get looks up definitions for the Usuario
 * attached to the calling thread. So attachUsuarioWithThread must run on that thread first, or the
 * lookup finds nothing and throws. One shared instance comes from getInstance.
 */
package br.com.renlavio.ceo.lib.core;

import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultaFieldCompat {

    /**
     * Placeholder put in front of column names; get swaps it for the caller's table alias.
     */
    private static final String ALIAS = "field_compat_alias";

    /**
     * Holds at most one entry per (usuario, field) pair, because add removes the old entry before
     * adding.
     */
    private final List<FieldDef> mFieldDefs = Collections.synchronizedList(
            new ArrayList<FieldDef>());
    /**
     * Entries stay until detachUsuarioFromThread or clear, so a pooled thread keeps its last user
     * if detach is skipped.
     */
    private final Map<Thread , Usuario> mUsuarios = Collections.synchronizedMap(
            new HashMap<Thread, Usuario>());

    private ConsultaFieldCompat() {}

    public String get(Field field) {
        return get(field, null);
    }

    public String get(Field field, String alias) {
        FieldDef def = getFieldDef(field);
        if (def == null)
            throw new RuntimeException("FieldCompat: campo não inicializado");

        // Example: "field_compat_alias" + "DATA_MOVIMENTACAO" with alias "P" gives
        // "P.DATA_MOVIMENTACAO", and with a null alias gives "DATA_MOVIMENTACAO".
        return def.getName().replaceAll(ALIAS, alias == null ? "" : alias + ".");
    }

    private FieldDef getFieldDef(Field field) {
        return getFieldDef(field, findUsuarioByThread());
    }

    private FieldDef getFieldDef(Field field, Usuario usuario) {
        synchronized (mFieldDefs) {
            for (FieldDef fieldDef : mFieldDefs) {
                // Both sides are compared by reference, so only the same Usuario object that
                // execute received will match.
                if (fieldDef.getUsuario() == usuario && fieldDef.getField() == field)
                    return fieldDef;
            }
        }

        return null;
    }

    private void add(Field field, String value, Usuario usuario) {
        // The lock spans lookup, removal and insert, so two callers cannot leave duplicate entries
        // for one pair.
        synchronized (mFieldDefs) {
            FieldDef def = getFieldDef(field, usuario);
            if (def != null)
                mFieldDefs.remove(def);

            mFieldDefs.add(new FieldDef(usuario, field, value));
        }
    }

    private Usuario findUsuarioByThread() {
        return mUsuarios.get(Thread.currentThread());
    }

    public void attachUsuarioWithThread(Usuario usuario) {
        mUsuarios.put(Thread.currentThread(), usuario);
    }

    public void detachUsuarioFromThread() {
        mUsuarios.remove(Thread.currentThread());
    }

    public void execute(Usuario usuario) throws Exception {
        ConsultaResult result = ConsultaLoader.getInstance().loadConsulta(new
                ConsultaFields(), usuario);
        // Verifica se a coluna PEDIDO.DATA_MOVIMENTACAO existe na base
        boolean fieldPedidoDataMovimentacao = result.getDados().getRegistros().getRegistro().get
                ("pedido_data_movimentacao") != null;
        usuario.setCI(result.getDados().getRegistros().getRegistro().get("ci").toString());

        // When the column is absent, the movement date falls back to the exit/entry date, then to
        // the issue date.
        add(Pedido.DATA_MOVIMENTACAO, fieldPedidoDataMovimentacao
                ? ALIAS + "DATA_MOVIMENTACAO"
                : "COALESCE(" + ALIAS + "DATA_SAIDA_ENTRADA, " +
                ALIAS + "DATA_EMISSAO)",
                usuario);

        // Holds a leading comma, or nothing, for appending to a select list; it has no
        // placeholder, so any alias is ignored.
        add(Pedido.IND_DATA_MOVIMENTACAO, fieldPedidoDataMovimentacao ?
                ", " + "IND_DATA_MOVIMENTACAO_PED" : "", usuario);
    }

    /**
     * Removes every user's definitions, so execute must run again before get.
     */
    public void clear() {
        mFieldDefs.clear();
        mUsuarios.clear();
    }

    public static synchronized ConsultaFieldCompat getInstance() {
        if (sInstance == null)
            sInstance = new ConsultaFieldCompat();

        return sInstance;
    }

    private static class FieldDef {

        private final Usuario mUsuario;
        private final Field mField;
        private final String mName;

        private FieldDef(final Usuario usuario, final Field field, final String name) {
            mUsuario = usuario;
            mField = field;
            mName = name;
        }

        private Usuario getUsuario() {
            return mUsuario;
        }

        private Field getField() {
            return mField;
        }

        private String getName() {
            return mName;
        }

    }

    public interface Field {}

    private static class ConsultaFields extends ConsultaBase {

        @Override
        public String[] getSQL() {
            // RDB$DATABASE has a single row, so the LEFT JOIN keeps a row even when PARAMETROS has
            // none.
            return new String[] {
                    String.format("SELECT %s, P.CI FROM RDB$DATABASE LEFT JOIN PARAMETROS P ON " +
                            "(1=1)",
                            getFieldExistsColumn("PEDIDO", "DATA_MOVIMENTACAO",
                                    "PEDIDO_DATA_MOVIMENTACAO"))
            };
        }

        private String getFieldExistsColumn(final String tableName, final String fieldName, final
        String alias) {
            return String.format("(SELECT RDB$FIELD_NAME FROM RDB$RELATION_FIELDS WHERE " +
                            "RDB$RELATION_NAME = '%s' AND RDB$FIELD_NAME = '%s')%s",
                    tableName, fieldName, alias);
        }

    }

    private static ConsultaFieldCompat sInstance;

}

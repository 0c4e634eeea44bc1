package futura.android.basedados.br;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;

/**
 * Banco local do aparelho (SQLite), com as tabelas que a aplicacao informa em
 * BaseApplication.getBaseDadosConstante(). Enquanto a replicacao esta ligada, cada insert, update
 * e delete fica registrado na tabela change, que e o que o replicador envia ao servidor.
 * Registros novos recebem ids negativos ate o servidor devolver os seus.
 */
public class BaseDados {

    /**
     * Returned by insert, update and delete on failure; callers compare with getCodigoErro, which
     * returns this value.
     */
    public static final int CODIGO_ERRO = Integer.MIN_VALUE;

    /** Ultimo erro do banco. */
    public static class Erro {
        /**
         * Overwritten by each failure and never cleared on success, so read it right after an
         * error return.
         */
        public String Menssage;
    }

    private static BaseDados mInstance;

    private final BaseDadosConstantes mConstantes;
    private final SQLiteDatabase mDb;
    private final Erro mUltimoErro = new Erro();
    private Boolean mReplicacao = true;

    /**
     * Opens the database on first use with the running BaseApplication's constants; synchronized
     * so concurrent callers share one instance.
     */
    public static synchronized BaseDados getInstance() {
        if (mInstance == null)
            mInstance = new BaseDados(MobileApp.getInstance().getBaseDadosConstante());
        return mInstance;
    }

    /** Fecha o banco; a proxima chamada de getInstance o abre de novo. */
    public static synchronized void fechar() {
        if (mInstance != null)
            mInstance.mDb.close();
        mInstance = null;
    }

    private BaseDados(final BaseDadosConstantes pConstantes) {
        mConstantes = pConstantes;
        // getWritableDatabase creates the file and runs onCreate when it does not exist yet; only
        // the database is kept, not the helper.
        mDb = new SQLiteOpenHelper(ApplicationContext.get(), pConstantes.getNome(), null, pConstantes.getVersao()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Scripts run in the order given; one that fails throws out of the constructor,
                // and no instance is stored.
                for (String script : pConstantes.getScripts())
                    db.execSQL(script);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    public int getCodigoErro() {
        return CODIGO_ERRO;
    }

    public Erro getUltimoErro() {
        return mUltimoErro;
    }

    public Boolean getReplicacao() {
        return mReplicacao;
    }

    public void setReplicacao(Boolean pReplicacao) {
        // Null counts as off.
        mReplicacao = pReplicacao != null && pReplicacao;
    }

    public void StartTransaction() {
        mDb.beginTransaction();
    }

    public void CommitTransaction() {
        // endTransaction commits only because setTransactionSuccessful was called before it.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void RollbackTransaction() {
        // Does nothing outside a transaction, where endTransaction would throw.
        if (mDb.inTransaction())
            mDb.endTransaction();
    }

    /** Consulta; null quando o comando falha (o erro fica em getUltimoErro). */
    public Cursor select(String pSql, String[] pArgs) {
        try {
            // The caller must close the returned cursor.
            return mDb.rawQuery(pSql, pArgs);
        } catch (Exception e) {
            mUltimoErro.Menssage = e.getMessage();
            return null;
        }
    }

    /**
     * Primeira coluna pResultado da tabela onde pCampo = pValor (e o filtro pWhere, se houver);
     * "" quando nao ha registro.
     */
    public String getLoockup(String pValor, String pTabela, String pCampo, String pResultado, String pWhere) {
        // Only pValor is bound as an argument; the table and column names and pWhere go into the
        // SQL as written.
        String sql = "select " + pResultado + " from " + pTabela + " where " + pCampo + " = ?"
                + (pWhere == null || pWhere.trim().isEmpty() ? "" : " and " + pWhere);
        Cursor cursor = select(sql, new String[]{pValor});
        if (cursor == null)
            return "";
        try {
            // Only the first row is read; a null value also gives "".
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Grava um registro novo. Sem _id nos valores, recebe o proximo id negativo da tabela.
     * Devolve o id gravado, ou getCodigoErro().
     */
    public int insert(String pTabela, ContentValues pValores) {
        // The row and its change entry are written separately; they commit together only inside a
        // caller's transaction.
        try {
            // A missing _id or 0 gets a new one. With min(_id) = -4 the new id is -5; with an
            // empty table, or only positive ids such as min 3, it is -1.
            if (pValores.getAsInteger("_id") == null || pValores.getAsInteger("_id") == 0) {
                Cursor cursor = mDb.rawQuery("select min(_id) from " + pTabela, null);
                int menor = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
                pValores.put("_id", Math.min(menor, 0) - 1);
            }
            // insertOrThrow sends failures to the catch, so a failed insert writes no change
            // entry.
            mDb.insertOrThrow(pTabela, null, pValores);
            int id = pValores.getAsInteger("_id");
            // Logged after the row exists; the master id is taken from the inserted values, so it
            // has to be among them.
            registrarChange(pTabela, id, getMestre(pTabela, pValores), 'I');
            return id;
        } catch (Exception e) {
            mUltimoErro.Menssage = e.getMessage();
            return CODIGO_ERRO;
        }
    }

    /** Devolve o numero de registros alterados, ou getCodigoErro(). */
    public int update(String pTabela, ContentValues pValores, String pWhere, String[] pArgs) {
        try {
            // The ids are read before the update, because the update may change the very columns
            // the filter matches.
            Integer[][] registros = getRegistros(pTabela, pWhere, pArgs);
            int total = mDb.update(pTabela, pValores, pWhere, pArgs);
            for (Integer[] registro : registros)
                registrarChange(pTabela, pValores.containsKey("_id") ? pValores.getAsInteger("_id") : registro[0], registro[1], 'U');
            return total;
        } catch (Exception e) {
            mUltimoErro.Menssage = e.getMessage();
            return CODIGO_ERRO;
        }
    }

    /** Devolve o numero de registros excluidos, ou getCodigoErro(). */
    public int delete(String pTabela, String pWhere, String[] pArgs) {
        try {
            // Read before deleting, while the rows still exist.
            Integer[][] registros = getRegistros(pTabela, pWhere, pArgs);
            int total = mDb.delete(pTabela, pWhere, pArgs);
            for (Integer[] registro : registros)
                registrarChange(pTabela, registro[0], registro[1], 'D');
            return total;
        } catch (Exception e) {
            mUltimoErro.Menssage = e.getMessage();
            return CODIGO_ERRO;
        }
    }

    private Integer getMestre(String pTabela, ContentValues pValores) {
        String campo = mConstantes.getCampoMestre(pTabela);
        return campo == null ? null : pValores.getAsInteger(campo);
    }

    /** Id e id do mestre (null sem mestre) de cada registro que o filtro alcanca (so quando a replicacao registra). */
    private Integer[][] getRegistros(String pTabela, String pWhere, String[] pArgs) {
        // Nothing is collected when replication is off or for the change table, so edits to the
        // log never log themselves.
        if (!mReplicacao || "change".equals(pTabela))
            return new Integer[0][];
        String campo = mConstantes.getCampoMestre(pTabela);
        Cursor cursor = mDb.rawQuery("select _id, " + (campo == null ? "null" : campo) + " from " + pTabela
                + (pWhere == null ? "" : " where " + pWhere), pArgs);
        try {
            // Sized by getCount, then filled in cursor order.
            Integer[][] registros = new Integer[cursor.getCount()][];
            for (int i = 0; cursor.moveToNext(); i++)
                registros[i] = new Integer[]{cursor.getInt(0), cursor.isNull(1) ? null : cursor.getInt(1)};
            return registros;
        } finally {
            cursor.close();
        }
    }

    /**
     * Um registro por chave: um insert ainda nao enviado continua insert quando e alterado, e
     * some do log quando e excluido.
     */
    private void registrarChange(String pTabela, int pId, Integer pMestre, char pOperacao) {
        if (!mReplicacao || "change".equals(pTabela))
            return;
        String[] chave = new String[]{pTabela, String.valueOf(pId)};
        Cursor cursor = mDb.rawQuery("select type_operation from change where table_name = ? and pk_value = ?", chave);
        String anterior = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        if ("I".equals(anterior) && pOperacao == 'U')
            return;
        mDb.delete("change", "table_name = ? and pk_value = ?", chave);
        if ("I".equals(anterior) && pOperacao == 'D')
            return;
        ContentValues valores = new ContentValues();
        valores.put("table_name", pTabela);
        valores.put("pk_value", pId);
        // pk_master_value stays null when the table has no master column or the value is null.
        if (pMestre != null)
            valores.put("pk_master_value", pMestre);
        valores.put("type_operation", String.valueOf(pOperacao));
        mDb.insertOrThrow("change", null, valores);
    }
}

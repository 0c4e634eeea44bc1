package futura.android.replicador.br.controle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.replicador.br.base.ReplicadorBaseCmd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Envio ao servidor dos registros do log de alteracoes (tabela change) que o filtro alcanca, na
 * ordem em que foram registrados, cada um com os valores atuais do registro local. Os ids que o
 * servidor devolve para os registros novos sao aplicados no banco local (o _id do registro, as
 * colunas que apontam para ele e o log), e os registros enviados saem do log.
 */
public class ReplicadorEnvio {

    private final String mFiltro;
    private final String[] mArgs;

    /** pFiltro: condicao sobre as colunas do log (table_name, pk_value, pk_master_value, type_operation). */
    public ReplicadorEnvio(String pFiltro, String[] pArgs) {
        mFiltro = pFiltro;
        mArgs = pArgs;
    }

    /** Envia e devolve o que foi enviado (vazio quando nao havia nada a enviar). */
    public ArrayList<ReplicadorLogEnvio> enviar() throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        JSONArray registros = new JSONArray();
        ArrayList<String> enviados = new ArrayList<>();

        // mFiltro is placed in the SQL and mArgs fill its "?". Ordering by _id keeps the order in
        // which the changes were logged.
        Cursor cursor = baseDados.select("select _id, table_name, pk_value, type_operation from change where " + mFiltro + " order by _id", mArgs);
        if (cursor == null)
            throw new Exception(baseDados.getUltimoErro().Menssage);
        try {
            while (cursor.moveToNext()) {
                // Every log row read is listed for deletion, including rows skipped below.
                enviados.add(cursor.getString(0));
                JSONObject registro = new JSONObject();
                registro.put("tabela", cursor.getString(1));
                registro.put("operacao", cursor.getString(3));
                registro.put("id", cursor.getInt(2));
                // A delete sends only the table, operation and id, since the local row no longer
                // exists.
                if (!"D".equals(cursor.getString(3))) {
                    JSONObject valores = ReplicadorBaseCmd.getRegistro(cursor.getString(1), "_id", cursor.getString(2));
                    // If the row is gone from the local table, it is not sent, but its log entry
                    // is still deleted.
                    if (valores == null)
                        continue;
                    // The id already goes as the record's "id", so it is taken out of the values.
                    valores.remove("id");
                    registro.put("valores", valores);
                }
                registros.put(registro);
            }
        } finally {
            cursor.close();
        }

        ArrayList<ReplicadorLogEnvio> resultado = new ArrayList<>();
        // With an empty log there is no request and no transaction.
        if (enviados.isEmpty())
            return resultado;
        // When every entry was skipped, no request is made, but the log entries are still deleted
        // below.
        JSONArray resposta = registros.length() == 0 ? new JSONArray()
                : ReplicadorBaseCmd.executar("replicacao/envio", new JSONObject().put("registros", registros)).getJSONArray("resultado");

        // The ids are applied on the database itself, so that none of these writes is logged.
        SQLiteDatabase db = baseDados.getDatabase();
        BaseDadosConstantes constantes = MobileApp.getInstance().getBaseDadosConstante();
        // The id changes and the log cleanup commit together. On any failure everything rolls back
        // and the log stays for the next send.
        baseDados.StartTransaction();
        try {
            for (int i = 0; i < resposta.length(); i++) {
                JSONObject item = resposta.getJSONObject(i);
                ReplicadorLogEnvio log = new ReplicadorLogEnvio(item.getString("tabela"), item.getInt("id_old"), item.getInt("id_new"), item.getString("operacao").charAt(0));
                // Ids are compared with equals because they are Integer. Records whose id did not
                // change are still returned.
                if (!log.getIDNew().equals(log.getIDOld()))
                    aplicarId(db, constantes, log);
                resultado.add(log);
            }
            for (String id : enviados)
                db.delete("change", "_id = ?", new String[]{id});
            baseDados.CommitTransaction();
        } catch (Exception e) {
            baseDados.RollbackTransaction();
            throw e;
        }
        return resultado;
    }

    /** O id do servidor no registro, nas colunas que apontam para ele e no log dos registros ligados a ele. */
    private static void aplicarId(SQLiteDatabase pDb, BaseDadosConstantes pConstantes, ReplicadorLogEnvio pLog) {
        Object[] ids = new Object[]{pLog.getIDNew(), pLog.getIDOld()};
        // The row's id, the table's log entries and every column that refers to the row all move
        // to the new id together.
        pDb.execSQL("update " + pLog.getTableName() + " set _id = ? where _id = ?", ids);
        pDb.execSQL("update change set pk_value = ? where pk_value = ? and table_name = ?", new Object[]{pLog.getIDNew(), pLog.getIDOld(), pLog.getTableName()});
        for (String[] referencia : pConstantes.getReferencias(pLog.getTableName())) {
            pDb.execSQL("update " + referencia[0] + " set " + referencia[1] + " = ? where " + referencia[1] + " = ?", ids);
            // A log's pk_master_value changes only when the referencing column is that table's
            // master field.
            if (referencia[1].equals(pConstantes.getCampoMestre(referencia[0])))
                pDb.execSQL("update change set pk_master_value = ? where pk_master_value = ? and table_name = ?", new Object[]{pLog.getIDNew(), pLog.getIDOld(), referencia[0]});
        }
    }
}

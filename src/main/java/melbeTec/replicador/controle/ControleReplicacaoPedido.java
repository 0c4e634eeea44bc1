/*
 * Pulls one order and its items from pedido/consulta and overwrites the local copy in a single
 * transaction. setPedidoID takes the server's id. The local row is written under the _id the
 * server returns, and getPedidoID exposes it only after a commit. valores reduces each record to
 * the columns that colunas finds in the local table, so extra server fields are dropped.
 */
package melbeTec.replicador.controle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Recebe do servidor um pedido e os seus itens e os grava no banco local no lugar da copia local
 * (sem registrar no log de alteracoes, pois vieram do servidor). getPedidoID da o id gravado.
 */
public class ControleReplicacaoPedido extends ReplicadorSincronoRunnable {

    private int mPedidoIDServidor;
    /**
     * Stays null until a run commits; a failed run leaves the earlier value in place.
     */
    private Integer mPedidoID;

    public void setPedidoID(int pPedidoID) {
        mPedidoIDServidor = pPedidoID;
    }

    /** O id do pedido gravado (depois do fim do recebimento). */
    public Integer getPedidoID() {
        return mPedidoID;
    }

    @Override
    protected TJSONArray executar() throws Exception {
        JSONObject resposta = ReplicadorBaseCmd.executar("pedido/consulta", new JSONObject().put("id", mPedidoIDServidor));
        JSONObject pedido = resposta.getJSONObject("pedido");
        JSONArray itens = resposta.getJSONArray("itens");
        int id = pedido.getInt("_id");

        BaseDados baseDados = BaseDados.getInstance();
        SQLiteDatabase db = baseDados.getDatabase();
        baseDados.StartTransaction();
        try {
            // The old items are deleted first, so items the server no longer has do not remain
            // beside the new ones. Replace alone would only overwrite rows with the same key.
            db.delete("pedido_item", "fk_pedido = ?", new String[]{String.valueOf(id)});
            // replaceOrThrow inserts the row, or replaces the row whose key conflicts. It throws
            // instead of returning -1, so one bad row rolls everything back.
            db.replaceOrThrow("pedido", null, valores(pedido, colunas(db, "pedido")));
            Set<String> colunasItem = colunas(db, "pedido_item");
            for (int i = 0; i < itens.length(); i++)
                db.replaceOrThrow("pedido_item", null, valores(itens.getJSONObject(i), colunasItem));
            baseDados.CommitTransaction();
        } catch (Exception e) {
            baseDados.RollbackTransaction();
            throw e;
        }
        mPedidoID = id;
        return new TJSONArray(new JSONArray().put(pedido));
    }

    /** The columns of the local table: the server's other columns are not kept here. */
    private static Set<String> colunas(SQLiteDatabase pDb, String pTabela) {
        Set<String> colunas = new HashSet<>();
        try (Cursor cursor = pDb.rawQuery("pragma table_info(" + pTabela + ")", null)) {
            while (cursor.moveToNext())
                colunas.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        return colunas;
    }

    /**
     * Integer and Long values are stored as long, other numbers as double, JSON null as SQL NULL,
     * and anything else, booleans included, as its text. For example, {_id: 5, valor: 12.5, obs:
     * null, extra: 1} with columns _id, valor and obs gives 5, 12.5 and NULL, and extra is
     * skipped.
     */
    private static ContentValues valores(JSONObject pRegistro, Set<String> pColunas) {
        ContentValues valores = new ContentValues();
        for (Iterator<String> chaves = pRegistro.keys(); chaves.hasNext(); ) {
            String chave = chaves.next();
            if (!pColunas.contains(chave))
                continue;
            Object valor = pRegistro.opt(chave);
            if (valor == JSONObject.NULL)
                valores.putNull(chave);
            else if (valor instanceof Integer || valor instanceof Long)
                valores.put(chave, ((Number) valor).longValue());
            else if (valor instanceof Number)
                valores.put(chave, ((Number) valor).doubleValue());
            else
                valores.put(chave, valor.toString());
        }
        return valores;
    }
}

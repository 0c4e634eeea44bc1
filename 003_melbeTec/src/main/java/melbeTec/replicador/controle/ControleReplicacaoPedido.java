package melbeTec.replicador.controle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Recebe do servidor um pedido e os seus itens e os grava no banco local no lugar da copia local
 * (sem registrar no log de alteracoes, pois vieram do servidor). getPedidoID da o id gravado.
 */
public class ControleReplicacaoPedido extends ReplicadorSincronoRunnable {

    private int mPedidoIDServidor;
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
            db.delete("pedido_item", "fk_pedido = ?", new String[]{String.valueOf(id)});
            db.replaceOrThrow("pedido", null, valores(pedido));
            for (int i = 0; i < itens.length(); i++)
                db.replaceOrThrow("pedido_item", null, valores(itens.getJSONObject(i)));
            baseDados.CommitTransaction();
        } catch (Exception e) {
            baseDados.RollbackTransaction();
            throw e;
        }
        mPedidoID = id;
        return new TJSONArray(new JSONArray().put(pedido));
    }

    private static ContentValues valores(JSONObject pRegistro) {
        ContentValues valores = new ContentValues();
        for (Iterator<String> chaves = pRegistro.keys(); chaves.hasNext(); ) {
            String chave = chaves.next();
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

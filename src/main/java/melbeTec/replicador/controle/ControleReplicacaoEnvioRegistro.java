package melbeTec.replicador.controle;

import android.app.Activity;
import android.database.Cursor;

import br.com.syrotix.genericmodel.R;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.controle.ReplicadorEnvio;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import java.util.ArrayList;

/**
 * Envio ao servidor dos registros de um pedido que estao no log de alteracoes (o pedido e os seus
 * itens). O resultado tem, por registro enviado, a tabela e o id antes e depois do envio (o pedido
 * novo recebe o id do servidor).
 */
public class ControleReplicacaoEnvioRegistro extends ReplicadorSincronoRunnable {

    /**
     * Two placeholders, both bound to the same pedido id. It matches the pedido row by pk_value
     * and its items by pk_master_value.
     */
    private static final String FILTRO_PEDIDO = "(table_name = 'pedido' and pk_value = ?) or (table_name = 'pedido_item' and pk_master_value = ?)";

    /**
     * Filled by BuscaPedidos. The envio reuses this filter with these args, so it sends the
     * records of the pedido last searched.
     */
    private String[] mArgs = new String[0];
    private final ArrayList<Integer> mRegistros = new ArrayList<>();
    private boolean mNotificarErroReplicadorOcupado;
    private ArrayList<ReplicadorLogEnvio> mResultado = new ArrayList<>();
    /**
     * Kept here as well because the busy path below calls the listener directly, without going
     * through the base class.
     */
    private ReplicacaoFinalizada mOnFinalizada;

    /** Busca no log os registros do pedido (ficam em getRegistros) e os marca para o envio. */
    public void BuscaPedidos(int pPedidoId) {
        mArgs = new String[]{String.valueOf(pPedidoId), String.valueOf(pPedidoId)};
        mRegistros.clear();
        BaseDados baseDados = BaseDados.getInstance();
        Cursor cursor = baseDados.select("select _id from change where " + FILTRO_PEDIDO + " order by _id", mArgs);
        // select returns null on failure. The database's last error message is raised instead.
        if (cursor == null)
            throw new IllegalStateException(baseDados.getUltimoErro().Menssage);
        try {
            while (cursor.moveToNext())
                mRegistros.add(cursor.getInt(0));
        } finally {
            cursor.close();
        }
    }

    /** Os registros do log achados por BuscaPedidos (os _id do log). */
    public ArrayList<Integer> getRegistros() {
        return mRegistros;
    }

    /**
     * Com true, o envio pedido enquanto o replicador tem outra operacao termina ja em erro
     * (replicador_ocupado), em vez de esperar a vez dela.
     */
    public void setNotificarErroReplicadorOcupado(boolean pNotificar) {
        mNotificarErroReplicadorOcupado = pNotificar;
    }

    /** O que foi enviado (depois do fim do envio). */
    public ArrayList<ReplicadorLogEnvio> getResultado() {
        return mResultado;
    }

    @Override
    public void setOnFinalizada(ReplicacaoFinalizada pOnFinalizada) {
        mOnFinalizada = pOnFinalizada;
        super.setOnFinalizada(pOnFinalizada);
    }

    @Override
    public void execute(final Activity pActivity) {
        // Checked before queueing, so isOcupado counts only operations already queued or running.
        // This path never enters the queue and leaves the pending count unchanged.
        if (mNotificarErroReplicadorOcupado && isOcupado()) {
            pActivity.runOnUiThread(() -> {
                TJSONObject erro = new TJSONObject();
                erro.addPairs("erro", pActivity.getString(R.string.replicador_ocupado));
                if (mOnFinalizada != null)
                    mOnFinalizada.onError(erro);
            });
            return;
        }
        super.execute(pActivity);
    }

    @Override
    protected TJSONArray executar() throws Exception {
        // Replaced, not filled. A list obtained from getResultado before the end still holds the
        // previous result.
        mResultado = new ReplicadorEnvio(FILTRO_PEDIDO, mArgs).enviar();
        return new TJSONArray();
    }
}

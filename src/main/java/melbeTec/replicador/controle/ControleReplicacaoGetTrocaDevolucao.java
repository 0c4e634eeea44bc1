package melbeTec.replicador.controle;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONObject;

/**
 * Asks the server for the exchange/return credit that can pay an order: the client's return
 * orders not used yet, each with ID and TOTAL_PEDIDO, and how the point of sale takes it
 * (TrocaPDVTipo): COMPLETA, the whole credit (getCredito, the sum of those orders); SIMPLES, the
 * total of the one order chosen. A client without credit ends in OnErro with the server's text.
 */
public class ControleReplicacaoGetTrocaDevolucao extends ReplicadorSincronoRunnable {

    public enum TrocaPDVTipo {
        COMPLETA,
        SIMPLES
    }

    /**
     * Sent as an int, so without setPedidoId the request carries fk_pedido 0.
     */
    private int mPedidoId;
    private TrocaPDVTipo mTrocaPDVTipo;
    private float mCredito;
    private TJSONArray mPedidos;

    /** The order being paid (its server id). */
    public void setPedidoId(int pPedidoId) {
        mPedidoId = pPedidoId;
    }

    public TrocaPDVTipo getTrocaPDVTipo() {
        return mTrocaPDVTipo;
    }

    public float getCredito() {
        return mCredito;
    }

    public TJSONArray getPedidos() {
        return mPedidos;
    }

    @Override
    protected TJSONArray executar() throws Exception {
        JSONObject resposta = ReplicadorBaseCmd.executar("troca/consulta", new JSONObject().put("fk_pedido", mPedidoId));
        // valueOf needs the exact constant name. Any other "tipo" throws, and the operation ends
        // in onError.
        mTrocaPDVTipo = TrocaPDVTipo.valueOf(resposta.getString("tipo"));
        // The server's double is narrowed to float.
        mCredito = (float) resposta.getDouble("credito");
        mPedidos = new TJSONArray(resposta.getJSONArray("pedidos"));
        return mPedidos;
    }
}

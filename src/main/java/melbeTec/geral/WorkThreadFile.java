package melbeTec.geral;

import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;

/**
 * Base da digitacao de um pedido guardada em arquivo por uma thread de trabalho: o pedido ligado
 * a ela (Pedido.setWorkThreadFile) a avisa de cada item incluido ou excluido, e ela grava a
 * digitacao para que o pedido possa ser restaurado depois.
 */
public abstract class WorkThreadFile {

    /** Comeca a guardar o pedido; com pLoadFromFile, antes o restaura da digitacao guardada. */
    public abstract void init(Pedido pPedido, boolean pLoadFromFile) throws Exception;

    /**
     * Called by the linked order for each item included, so the saved typing keeps up with the
     * order.
     */
    public abstract void addItem(PedidoItem pPedidoItem);

    public abstract void removeItem(PedidoItem pPedidoItem);
}

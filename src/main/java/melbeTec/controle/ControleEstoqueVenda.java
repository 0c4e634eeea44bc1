package melbeTec.controle;

import android.database.Cursor;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ApplicationContext;
import futura.android.basedados.br.BaseDados;

import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;
import melbeTec.utils.GenericUtils;

/**
 * Conferencia de estoque de um item de venda, pelo estoque do produto no banco local (produto.estoque).
 * A quantidade conferida e a do produto no pedido todo (o item e os outros itens do mesmo produto).
 * Dentro do estoque, o item segue (onResult); acima dele, o usuario confirma a venda assim mesmo
 * (onShowConfirmacao, e onResult depois da confirmacao); um produto que nao esta no banco local da
 * erro (onError).
 */
public class ControleEstoqueVenda {

    public interface CalculoEstoqueConfirmacaoListener {
        void onConfirmacao();
    }

    public interface CalculoEstoqueListener {
        void onShowConfirmacao(CalculoEstoqueConfirmacaoListener pListener, String pMsg);

        void onPreExecute();

        void onError(String pMensagem);

        void onResult();
    }

    public void calcularEstoque(PedidoItem pItem, Pedido pPedido, final CalculoEstoqueListener pListener) {
        // Always called first, even when the check ends in onError.
        pListener.onPreExecute();

        Float estoque = null;
        // A null cursor or a missing product row leaves estoque null.
        Cursor cursor = BaseDados.getInstance().select("select estoque from produto where _id = ?",
                new String[]{String.valueOf(pItem.getProdutoInteger())});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    estoque = cursor.getFloat(0);
            } finally {
                cursor.close();
            }
        }
        if (estoque == null) {
            pListener.onError(ApplicationContext.get().getString(R.string.estoque_produto_nao_encontrado, String.valueOf(pItem.getProdutoInteger())));
            return;
        }

        float quantidade = pItem.getQuantidade();
        for (PedidoItem item : pPedido.getPedidoItens()) {
            // Compared by reference, so the item is counted once even if it is already in the
            // list. Example: 3 units here plus other lines of 2 and 1 gives 6 checked against the
            // stock.
            if (item != pItem && pItem.getProdutoInteger().equals(item.getProdutoInteger()))
                quantidade += item.getQuantidade();
        }

        // A quantity exactly equal to the stock passes without confirmation.
        if (quantidade <= estoque) {
            pListener.onResult();
            return;
        }

        // onResult runs only if the user confirms. Declining leads to no further callback.
        pListener.onShowConfirmacao(new CalculoEstoqueConfirmacaoListener() {
            @Override
            public void onConfirmacao() {
                pListener.onResult();
            }
        }, ApplicationContext.get().getString(R.string.estoque_insuficiente_confirmacao, pItem.getProdutoDescricao(),
                GenericUtils.formatarValor(estoque), GenericUtils.formatarValor(quantidade)));
    }
}

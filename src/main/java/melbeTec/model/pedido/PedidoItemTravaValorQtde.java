package melbeTec.model.pedido;

import android.database.Cursor;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ApplicationContext;
import futura.android.basedados.br.BaseDados;

import melbeTec.utils.GenericUtils;

/**
 * Trava de valor e quantidade de um item de venda. Um produto travado no cadastro
 * (produto.trava_valor_qtde = 'S': uma recarga, um vale de valor fixo) e vendido pelo preco de venda
 * do cadastro, uma unidade por item. Um item dele com outra quantidade ou outro valor unitario volta
 * a 1 ou ao preco de venda, e o listener e avisado do que ficou; um produto sem trava fica como esta.
 */
public class PedidoItemTravaValorQtde {

    public static final float QUANTIDADE_TRAVADA = 1;

    public interface QuantidadeListener {
        void onQuantidadeTravada(float pQuantidade, String pMensagem);
    }

    public interface ValorUnitarioListener {
        void onValorUnitarioTravado(float pValor, String pMensagem);
    }

    public static void execute(PedidoItem pItem, QuantidadeListener pListener) {
        // If the quantity is already 1, nothing is changed and the listener is not called.
        if (getValorTravado(pItem) == null || pItem.getQuantidade() == QUANTIDADE_TRAVADA)
            return;

        // The item is changed before the listener is called, so the listener already sees the
        // locked quantity.
        pItem.setQuantidade(QUANTIDADE_TRAVADA);
        pListener.onQuantidadeTravada(QUANTIDADE_TRAVADA, ApplicationContext.get().getString(R.string.item_quantidade_travada,
                pItem.getProdutoDescricao(), GenericUtils.formatarValor(QUANTIDADE_TRAVADA)));
    }

    public static void execute(PedidoItem pItem, ValorUnitarioListener pListener) {
        Float valor = getValorTravado(pItem);
        // This is an exact float comparison with the sale price from the product row.
        if (valor == null || pItem.getUnitValor() == valor)
            return;

        pItem.setUnitValor(valor);
        pListener.onValorUnitarioTravado(valor, ApplicationContext.get().getString(R.string.item_valor_travado,
                pItem.getProdutoDescricao(), GenericUtils.formatarValor(valor)));
    }

    /** O preco de venda do produto do item, quando o produto e travado; null quando nao e. */
    private static Float getValorTravado(PedidoItem pItem) {
        // A null product id is sent as the text "null", which matches no row, so the item counts
        // as unlocked.
        Cursor cursor = BaseDados.getInstance().select("select trava_valor_qtde, valor_venda from produto where _id = ?",
                new String[]{String.valueOf(pItem.getProdutoInteger())});
        // A missing cursor, or no row, means the product is not locked.
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToFirst() && "S".equals(cursor.getString(0)))
                return cursor.getFloat(1);
            return null;
        } finally {
            cursor.close();
        }
    }
}

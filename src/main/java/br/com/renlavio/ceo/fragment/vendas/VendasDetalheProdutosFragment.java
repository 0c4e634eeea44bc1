/*
 * Shows the products tab of a sales order: order totals with surcharges, discounts, insurance,
 * freight and taxes, a line counting the items, and a list with one row per order item. Like the
 * information tab, it pulls the order and its item records from the host through
 * VendasDetalheProdutoFragmentListener on every refresh. The first refresh runs right after its
 * views are set up, and later ones run whenever the parent finishes loading. Rows are bound by a
 * RecyclerView adapter that reads the item list at bind time, so a notify after each load is all
 * that is needed to redraw them.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class VendasDetalheProdutosFragment extends BaseDataFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendas_detalhe_produtos, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Views and the adapter must exist before this first refresh, which draws any data already
        // loaded and otherwise does nothing.
        notifyDataSetChanged();
    }

    private void initViews() {
        // getView is not null-checked here because this runs only from onActivityCreated, after
        // onCreateView has returned the layout.
        RecyclerView rvItens = getView().findViewById(R.id.VendasDetalheProdutosFrag_rvItens);
        // With nested scrolling disabled, the item list leaves scrolling to its parent.
        rvItens.setNestedScrollingEnabled(false);
        rvItens.setFocusable(false);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.setAdapter(new RegistrosAdapter());
    }

    @Override
    public Class getListenerInterface() {
        return VendasDetalheProdutoFragmentListener.class;
    }

    @Override
    public VendasDetalheProdutoFragmentListener getListener() {
        // The cast assumes the listener held by the base fragment implements the interface named
        // by getListenerInterface.
        return (VendasDetalheProdutoFragmentListener) super.getListener();
    }

    @Override
    public String getTitle() {
        return "PRODUTOS";
    }

    @Override
    public void notifyDataSetChanged() {
        // All three must be present. If the order has arrived but its items have not, the totals
        // are left unwritten as well.
        if (getView() == null || getPedido() == null || getPedidoItem() == null) {
            return;
        }

        // Money fields use "R$ %s" with the FLOAT format. The percentage fields write %% so that a
        // literal percent sign follows the value, as in "Total desconto (…%)".
        ConsultaViewUtils.createRegistroViewBinder(getPedido(), getView())
                .updateTextView("total_pedido", R.id.VendasDetalheProdutosFrag_tvTotalPedido,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))

                .updateTextView("total_produto", R.id.VendasDetalheProdutosFrag_tvTotalProduto,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_acrescimo", R.id.VendasDetalheProdutosFrag_tvTotalAcrescimo,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_acrescimo_percentual", R.id.VendasDetalheProdutosFrag_tvTotalAcrescimoPercentual,
                        new ConsultaViewUtils.FormatSettings("Total acréscimo (%s%%)", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_desconto", R.id.VendasDetalheProdutosFrag_tvTotalDesconto,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_desconto_percentual", R.id.VendasDetalheProdutosFrag_tvTotalDescontoPercentual,
                        new ConsultaViewUtils.FormatSettings("Total desconto (%s%%)", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_seguro", R.id.VendasDetalheProdutosFrag_tvTotalSeguro,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_frete", R.id.VendasDetalheProdutosFrag_tvTotalFrete,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_ipi", R.id.VendasDetalheProdutosFrag_tvTotalIpi,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_subs_trib_valor", R.id.VendasDetalheProdutosFrag_tvTotalIcmsSt,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_fcp_st_valor", R.id.VendasDetalheProdutosFrag_tvTotalFcpSt,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
        ;

        // Singular or plural from the count: 1 gives "1 item no pedido", while 0 gives "0 itens no
        // pedido" and 3 gives "3 itens no pedido".
        int items = getPedidoItem().size();
        String itens = items == 1 ? "item" : "itens";
        ((TextView) getView().findViewById(R.id.VendasDetalheProdutosFrag_tvTotalQuantidade)).setText(String.format("%s %s no pedido", items, itens));

        RecyclerView rvItens = getView().findViewById(R.id.VendasDetalheProdutosFrag_rvItens);
        // Rows read the items through the listener on bind, so this notify is what redraws them
        // after a new load.
        rvItens.getAdapter().notifyDataSetChanged();
    }

    private ConsultaResult.Registro getPedido() {
        // A null here makes notifyDataSetChanged return without touching any view.
        return getListener() != null ? getListener().onGetPedido() : null;
    }

    private ConsultaResult.Registros getPedidoItem() {
        // A null here makes notifyDataSetChanged return early and getItemCount report zero rows.
        return getListener() != null ? getListener().onGetPedidoItem() : null;
    }

    //region managers

    public interface VendasDetalheProdutoFragmentListener {
        /**
         * Called on every refresh, row bind and item count, so the host's current data is read
         * each time.
         */
        ConsultaResult.Registro onGetPedido();

        ConsultaResult.Registros onGetPedidoItem();
    }

    //endregion managers

    //region class Registros ViewHolder

    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    //endregion class Registros ViewHolder

    //region class Registros Adapter

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            // The inflater comes from the activity, so rows can only be created while the fragment
            // is attached.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.vendas_detalhe_item, container, false);
            return new RegistrosViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            // position indexes the list that getItemCount measured, so both must see the same list
            // between notifications.
            ConsultaResult.Registro registro = getPedidoItem().get(position);
            View itemView = holder.itemView;

            // Text-only fields pass null as the format type, and numeric ones use FLOAT. For
            // example, sequencia 3 gives "3.", and quantidade goes into "• %s unidades".
            ConsultaViewUtils.createRegistroViewBinder(registro, itemView)
                    .updateTextView("sequencia", R.id.VendasDetalheItem_tvSequencia,
                            new ConsultaViewUtils.FormatSettings("%s.", null))
                    .updateTextView("produto", R.id.VendasDetalheItem_tvProduto)
                    .updateTextView("codigo_barra", R.id.VendasDetalheItem_tvCodBarra,
                            new ConsultaViewUtils.FormatSettings("Código de barras: %s", null))
                    .updateTextView("referencia", R.id.VendasDetalheItem_tvReferencia,
                            new ConsultaViewUtils.FormatSettings("Referência: %s", null))
                    .updateTextView("quantidade", R.id.VendasDetalheItem_tvQuantidade,
                            new ConsultaViewUtils.FormatSettings("• %s unidades", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("valor_unitario", R.id.VendasDetalheItem_tvValorUnit,
                            new ConsultaViewUtils.FormatSettings("R$ %s cada", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("total", R.id.VendasDetalheItem_tvTotal,
                            new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));

            // Only the last row hides its divider. Because rows are recycled, visibility is set on
            // every bind so that a reused view shows its divider again.
            itemView.findViewById(R.id.VendasDetalheItem_bottomDivider).setVisibility(
                    position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // With no listener or no item list, the count is 0, so the list stays empty.
            return getPedidoItem() != null ? getPedidoItem().size() : 0;
        }

    }

    //endregion class Registros Adapter
}

/*
 * Shows the general information tab of a sales order: customer, company, status, related records,
 * dates, identifiers and notes, plus a list of point-of-sale payments. The data is pulled, not
 * pushed. The order record and the payment records come from the host through
 * VendasDetalheInfoFragmentListener each time notifyDataSetChanged runs. That happens once right
 * after the views are set up and again whenever the parent finishes a load. Fields are written by
 * chained calls on a ConsultaViewUtils binder, which maps record keys to view ids under the given
 * format settings.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class VendasDetalheInfoFragment extends BaseDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendas_detalhe_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // This immediate refresh covers data that was loaded before this view existed. It does
        // nothing while the listener has no order to return.
        notifyDataSetChanged();
    }

    private void initViews() {
        // getView is not null-checked here because this runs only from onActivityCreated, after
        // onCreateView has returned the inflated layout.
        RecyclerView rvPgtosPdv = getView().findViewById(R.id.VendasDetalheInfoFrag_rvPgtosPDV);
        // With nested scrolling disabled, the list leaves scrolling to its parent instead of
        // scrolling on its own.
        rvPgtosPdv.setNestedScrollingEnabled(false);
        rvPgtosPdv.setFocusable(false);
        rvPgtosPdv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvPgtosPdv.setAdapter(new RegistrosAdapter());
    }

    @Override
    public Class getListenerInterface() {
        return VendasDetalheInfoFragmentListener.class;
    }

    @Override
    public VendasDetalheInfoFragmentListener getListener() {
        // The cast assumes the listener held by the base fragment implements the interface named
        // by getListenerInterface.
        return (VendasDetalheInfoFragmentListener) super.getListener();
    }

    @Override
    public String getTitle() {
        return "INFORMAÇÕES";
    }

    @Override
    public void notifyDataSetChanged() {
        // Returns early until both the view and the order exist, so calls from the parent before
        // inflation or before the first load do nothing.
        if (getView() == null || getPedido() == null)
            return;

        // Composite fields join two keys through one format: cliente_id 15 with cliente_fantasia
        // "Loja" gives "#15 Loja". Status, freight responsibility and NF-e purpose get a type
        // class instead of format settings.
        ConsultaViewUtils.createRegistroViewBinder(getPedido(), getView())
                .updateTextView(new String[]{"cliente_id", "cliente_fantasia"}, R.id.VendasDetalheInfoFrag_tvCliente,
                        new ConsultaViewUtils.FormatSettings("#%s %s"))
                .updateTextView(new String[]{"empresa_id", "empresa_fantasia"}, R.id.VendasDetalheInfoFrag_tvEmpresa,
                        new ConsultaViewUtils.FormatSettings("#%s %s"))
                .updateTextViewWithEnum("status", R.id.VendasDetalheInfoFrag_tvStatus, TiposComum.PedidoStatus.class)
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyVendedor, "Vendedor", "vendedor_id", "vendedor_fantasia")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyVendedorExterno, "Vendedor externo", "vendedor_ext_id", "vendedor_ext_fantasia")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyTransportadora, "Transportadora", "transportadora_id", "transportadora_fantasia")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyTabelaPreco, "Tabela de preço", "tabela_id", "tabela_descricao")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyTipoPedido, "Tipo de pedido", "tipo_pedido_id", "tipo_pedido_descricao")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyFormaPagamento, "Forma de pagamento", "fatura_id", "fatura_descricao")
                .updateCadastro(R.id.VendasDetalheInfoFrag_lyUsuario, "Usuário", "usuario_id", "usuario_nome")
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyDataEmissao, "Data de emissão", "data_emissao", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyDataPrevisao, "Data de previsão", "data_previsao", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyDataSaida, "Data de saída", "data_saida_entrada", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyDataHoraVenda, "Horário da Venda", "horario_venda", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE_TIME))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyId, "Id", "id", new ConsultaViewUtils.FormatSettings("#%s"))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lySeuNroPedido, "Seu nro. do pedido", "seu_nro_pedido", new ConsultaViewUtils.FormatSettings(true))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyFrete, "Frete por conta", "frete_por_conta", TiposPedido.PedidoFretePorConta.class)
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyFinalidadeNfe, "Finalidade NF-e", "finalidade_nfe", TiposPedido.PedidoFinalidadeNfe.class)
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyContato, "Contato", "contato", new ConsultaViewUtils.FormatSettings(true))
                .updateRegistroItem(R.id.VendasDetalheInfoFrag_lyObservacao, "Observação", "observacao", new ConsultaViewUtils.FormatSettings(true).setMultipleLines(true))
        ;

        // The payments heading is hidden when the list is empty. size is read here without a null
        // check, so the listener must return a list whenever it returns an order.
        getView().findViewById(R.id.VendasDetalheInfoFrag_tvPgtosPdvTitle).setVisibility(
                getPgtosPDV().size() > 0 ? View.VISIBLE : View.GONE
        );
        RecyclerView rvPgtosPdv = getView().findViewById(R.id.VendasDetalheInfoFrag_rvPgtosPDV);
        // The adapter reads the payment list through the listener on every bind, so a plain notify
        // is enough to show new rows.
        rvPgtosPdv.getAdapter().notifyDataSetChanged();
    }

    private ConsultaResult.Registro getPedido() {
        // A null here makes notifyDataSetChanged return without touching any view.
        return getListener() != null ? getListener().onGetPedido() : null;
    }

    private ConsultaResult.Registros getPgtosPDV() {
        // A null here makes getItemCount report zero rows.
        return getListener() != null ? getListener().onGetPgtosPDV() : null;
    }

    //region managers

    public interface VendasDetalheInfoFragmentListener {
        /**
         * Called on every refresh and every row bind, so after a new load the current values are
         * read without registering anything again.
         */
        ConsultaResult.Registro onGetPedido();

        ConsultaResult.Registros onGetPgtosPDV();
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
            View itemView = inflater.inflate(R.layout.vendas_detalhe_info_pgtospdv_item, container, false);
            return new RegistrosViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            // position indexes the same list that getItemCount measured. Between notifications,
            // both must see the same list or this call can go out of range.
            ConsultaResult.Registro registro = getPgtosPDV().get(position);

            // The payment type is shown as stored, and valor goes through the FLOAT format inside
            // "R$ %s".
            ConsultaViewUtils.createRegistroViewBinder(registro, holder.itemView)
                    .updateTextView("lkp_tipo_pagamento", R.id.VendasDetalheInfoPgtosPdv_tvPagamentoTipo)
                    .updateTextView("valor", R.id.VendasDetalheInfoPgtosPdv_tvTotal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));
        }

        @Override
        public int getItemCount() {
            // With no listener or no payment list, the row count is 0, so the list stays empty
            // instead of failing.
            return getPgtosPDV() != null ? getPgtosPDV().size() : 0;
        }
    }

    //endregion class Registros Adapter
}

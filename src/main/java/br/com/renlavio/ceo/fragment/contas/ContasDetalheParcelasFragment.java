/*
 * Shows the account's totals and a list of its installments, reading both through its listener.
 * The list adapter keeps no data of its own: each count and each bind asks the listener again. So
 * notifyDataSetChanged only has to rebind the totals, rewrite the installment count and tell the
 * adapter to refresh. It refreshes after onActivityCreated sets up the list and whenever the
 * parent reports a finished load. Until the view, the account and the installments are all
 * available, it does nothing.
 */
package br.com.renlavio.ceo.fragment.contas;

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
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase;

public class ContasDetalheParcelasFragment extends BaseDataFragment{

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contas_detalhe_parcelas, container, false);
    }

    /**
     * initViews must run first, because notifyDataSetChanged looks up the adapter on the list and
     * calls it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        notifyDataSetChanged();
    }

    /**
     * Turns off nested scrolling and focus on the list, and attaches an adapter that reads the
     * installments on demand.
     */
    private void initViews() {
        RecyclerView recyclerView = getView().findViewById(R.id.ContasDetalheParcelasFrag_rvItens);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RegistrosAdapter());
    }

    public Class getListenerInterface() {
        return ContasDetalheProdutoFragmentListener.class;
    }

    public ContasDetalheProdutoFragmentListener getListener() {
        return (ContasDetalheProdutoFragmentListener) super.getListener();
    }

    public String getTitle() {
        return "PARCELAS";
    }

    @Override
    public void notifyDataSetChanged() {
        // All three must be present: the totals come from the account record, and the count and
        // the list come from the installments.
        if(getView() == null || getConta() == null|| getContaParcela() == null)
            return;

        ConsultaViewUtils.createRegistroViewBinder(getConta(), getView())
                .updateTextView("saldo", R.id.ContasDetalheParcelasFrag_tvSaldo, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_conta", R.id.ContasDetalheParcelasFrag_tvTotalConta, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_nominal", R.id.ContasDetalheParcelasFrag_tvTotalNominal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_pago", R.id.ContasDetalheParcelasFrag_tvTotalPago, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_acrescimo", R.id.ContasDetalheParcelasFrag_tvTotalAcrescimo, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_desconto", R.id.ContasDetalheParcelasFrag_tvTotalDesconto, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_multa", R.id.ContasDetalheParcelasFrag_tvTotalMulta, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_juros", R.id.ContasDetalheParcelasFrag_tvTotalJuros, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("total_taxa_financeira", R.id.ContasDetalheParcelasFrag_tvTotalTaxaFinanceira, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));

        // Uses the singular only for exactly one: 1 gives "1 parcela na conta", while 0 or 3 give
        // "0 parcelas na conta" and "3 parcelas na conta".
        int size = getContaParcela().size();
        String quantidade = size == 1 ? "parcela" : "parcelas";
        ((TextView)getView().findViewById(R.id.ContasDetalheParcelasFrag_tvTotalQuantidade)).setText(String.format("%s %s na conta", size, quantidade));
        ((RecyclerView) getView().findViewById(R.id.ContasDetalheParcelasFrag_rvItens)).getAdapter().notifyDataSetChanged();
    }

    private ConsultaResult.Registro getConta() {
        return getListener() != null ? getListener().onGetConta() : null;
    }

    private ConsultaResult.Registros getContaParcela() {
        return getListener() != null ? getListener().onGetContaParcela() : null;
    }

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        /**
         * Each row is inflated with the activity's inflater without attaching it to the parent;
         * the recycler view attaches it itself.
         */
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new RegistrosViewHolder(inflater.inflate(R.layout.contas_detalhe_item, parent, false));
        }

        /**
         * Looks up the installment at this position on every bind, so rows always show the
         * listener's current list. Rows are numbered from one, so position 0 shows "1.".
         */
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            ConsultaResult.Registro registro = getContaParcela().get(position);

            View itemView = holder.itemView;
            ConsultaViewUtils.createRegistroViewBinder(registro, itemView)
                    .updateTextView("documento", R.id.ContasDetalheItem_tvDocumento)
                    .updateRegistroItem(R.id.ContasDetalheItem_lyStatus, "Status", "status", ConsultaContasBase.ContaStatus.class)
                    .updateRegistroItem(R.id.ContasDetalheItem_lyDataVencimento, "Data de vencimento", "data_vencimento", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE))
                    .updateRegistroItem(R.id.ContasDetalheItem_lyTotalParcela, "Valor parcela", "total_parcela", new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                    .updateRegistroItem(R.id.ContasDetalheItem_lyValorPago, "Valor pago", "valor_pago", new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("saldo", R.id.ContasDetalheItem_tvSaldo, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));

            ((TextView)itemView.findViewById(R.id.ContasDetalheItem_tvSequencia)).setText(position+1 + ".");
            // Hides the divider only on the last row; for example, with 3 items only position 2
            // loses it.
            itemView.findViewById(R.id.ContasDetalheItem_bottomDivider).setVisibility(position == getItemCount() -1 ? View.GONE : View.VISIBLE);
        }

        /**
         * Counts zero while there is no listener or no list, so the list stays empty before the
         * first load.
         */
        public int getItemCount() {
            return getContaParcela() != null ? getContaParcela().size() : 0;
        }
    }

    /**
     * Holds only the row view; onBindViewHolder finds the child views again on each bind.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by ContasDetalheFragment, which answers both calls from its consulta controller;
     * this fragment returns early until both give a non-null value.
     */
    public interface ContasDetalheProdutoFragmentListener {
        ConsultaResult.Registro onGetConta();
        ConsultaResult.Registros onGetContaParcela();
    }
}

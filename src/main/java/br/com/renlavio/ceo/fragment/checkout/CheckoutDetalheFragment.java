/*
 * Fragment that shows the result of one checkout query as a series of sections: header, calculated
 * values, hourly sales, returns, supplies, withdrawals, cancellations and the final difference.
 * After the activity is created, the content is hidden, a callback is attached to the controller
 * and the load starts. When the controller reports completion, notifyDataSetChanged fills every
 * section from the controller's getters. The header must be filled first, because it stores
 * mStatus, which setDiferenca reads later. List sections share setItems and ItemAdapter, and
 * totals share setValorTotal; all of them format label/value pairs through setValor.
 */
package br.com.renlavio.ceo.fragment.checkout;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.contas.CheckoutDetalheConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutDetalhe;
import br.com.renlavio.ceo.ui.RegistrosAdapter;

public class CheckoutDetalheFragment extends CheckoutBaseFragment {
    /**
     * Created with the fragment, so the query and loaded results it holds are what every section
     * setter reads on each refresh.
     */
    private final CheckoutDetalheConsultaController mConsultaController = new CheckoutDetalheConsultaController();
    /**
     * Set by setCabecalho from the header's status field and read by setDiferenca, so it is only
     * valid after the header has been filled.
     */
    private ConsultaCheckoutBase.CaixaStatus mStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the returned view to the fragment
        // machinery.
        return inflater.inflate(R.layout.fragment_checkout_detalhe, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: content starts hidden, and the callback is installed before the load
        // starts so the load's start, completion and error events reach it.
        initViews();
        initController();
        loadConsulta();
    }

    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    @Override
    public String getTitle() {
        return "Movimentação de Caixa";
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        return false;
    }

    private void initViews() {
        setContentVisible(false);
    }

    private void initController() {
        // Keeps a query the controller already holds and only assigns one when it has none; the
        // cast throws ClassCastException if getConsulta returns any other type.
        if (mConsultaController.getConsulta() == null)
            mConsultaController.setConsulta((ConsultaCheckoutDetalhe) getConsulta());

        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // Sections are rendered before the progress indicator is hidden, so the user never
                // sees an empty, non-loading screen.
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                setProgressVisible(false);
                // The error can arrive after the fragment has left its activity; in that case the
                // toast is skipped and only the progress indicator is hidden.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtroBase) {
                // Filter events are forwarded to the listener only when one is set; otherwise they
                // are dropped.
                if (getListener() != null)
                    getListener().onAbrirFiltros(CheckoutDetalheFragment.this, filtroBase);
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null)
                    getListener().onUpdateFiltros(CheckoutDetalheFragment.this, filtro);
            }
        });
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    private void notifyDataSetChanged() {
        // The load can finish after the view is destroyed. This guard is what lets the section
        // setters below call getView() without their own null checks.
        if (getView() == null)
            return;

        setContentVisible(true);
        // Must run before setDiferenca, which depends on the mStatus stored here.
        setCabecalho();
        setValoresCalculados();
        setVendas();
        setDevolucoes();
        setSuprimentos();
        setSangrias();
        setCancelamentos();
        setDiferenca();
    }

    private void setContentVisible(boolean visivel) {
        if (getView() != null)
            getView().findViewById(R.id.CheckoutDetalheFrag_lyContent).setVisibility(visivel ? View.VISIBLE : View.GONE);
    }

    private void setCabecalho() {
        ConsultaResult.Registro registro = mConsultaController.getCabecalho();
        // The status is read as an index into CaixaStatus.values(), e.g. 0 selects the first
        // constant. A value outside the range throws ArrayIndexOutOfBoundsException, and a null
        // throws NullPointerException on unboxing, neither caught here.
        int statusId = (Integer) mConsultaController.getCabecalho().get("status");
        mStatus = ConsultaCheckoutBase.CaixaStatus.values()[statusId];

        // Each call binds header fields into one TextView; two fields can be merged through one
        // pattern, e.g. ids 5 and a name give "#5 name".
        ConsultaViewUtils.createRegistroViewBinder(registro, getView())
                .updateTextView(new String[]{"empresa_id", "empresa_fantasia"}, R.id.CheckoutDetalheCabecalho_tvEmpresa, new ConsultaViewUtils.FormatSettings("#%s %s"))
                .updateTextView("total_caixa", R.id.CheckoutDetalheCabecalho_tvTotalVendas, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("cod_terminal", R.id.CheckoutDetalheCabecalho_tvNroCaixa, new ConsultaViewUtils.FormatSettings("#%s"))
                .updateTextViewWithEnum("status", R.id.CheckoutDetalheCabecalho_tvStatus, ConsultaCheckoutBase.CaixaStatus.class);

        // Opening and closing use the same field naming scheme, so one helper covers both rows.
        setLayoutOperacao(registro, "abertura", R.id.CheckoutDetalheCabecalho_lyAbertura, R.id.CheckoutDetalheCabecalho_tvAbertura);
        setLayoutOperacao(registro, "fechamento", R.id.CheckoutDetalheCabecalho_lyFechamento, R.id.CheckoutDetalheCabecalho_tvFechamento);
    }

    private void setLayoutOperacao(ConsultaResult.Registro registro, String tipoOperacao, int layoutId, int tvId) {
        try {
            View layout = getView().findViewById(layoutId);
            TextView tv = getView().findViewById(tvId);
            // Field names derive from the operation, e.g. "fechamento" gives
            // fk_fechamento_usuario, fechamento_usuario and fechamento_data_hora.
            String fieldUsuarioId = String.format("fk_%s_usuario", tipoOperacao);
            String fieldUsuario = String.format("%s_usuario", tipoOperacao);
            String fieldData = String.format("%s_data_hora", tipoOperacao);

            // The row is shown only when all three fields are valid, and then reads like "#12
            // <user> — <formatted date/time>"; otherwise the whole row is hidden.
            if (ConsultaUtils.isAllFieldsValid(registro, new String[]{fieldUsuarioId, fieldUsuario, fieldData})) {
                layout.setVisibility(View.VISIBLE);
                tv.setText(
                        "#" + registro.get(fieldUsuarioId).toString() + " " +
                        registro.get(fieldUsuario).toString() + " — " +
                        ConsultaViewUtils.formatDateTime(registro.get(fieldData).toString())
                );
            } else {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while filling the row is logged and swallowed, leaving the row's
            // visibility as it was before.
            Log.e(getClass().getSimpleName(), "setLayoutOperacao", e);
        }
    }

    private void setValoresCalculados() {
        // This flag controls only the total row; the list and its placeholder use setItems' own
        // empty check.
        boolean isEmpty = ConsultaUtils.isRegistrosEmpty(mConsultaController.getValoresCalculados());

        setItems(
                R.id.CheckoutDetalheValoresCalculados_rvItems,
                R.id.CheckoutDetalheValoresCalculados_tvSemRegistro,
                mConsultaController.getValoresCalculados(),
                "tipo_pagamento",
                "valor"
        );

        setValorTotal(
                R.id.CheckoutDetalheValoresCalculados_lyTotal,
                R.string.Total,
                mConsultaController.getTotalCalculado(),
                !isEmpty,
                Mask.CURRENCY
        );
    }

    private void setVendas() {
        boolean isEmpty = ConsultaUtils.isRegistrosEmpty(mConsultaController.getVendas());
        // Four columns with weights 0.175, 0.2 and 0.375; the value column sets no weight. Hours
        // format like 9 to "09:00", and item counts keep two decimals with grouping.
        RegistrosAdapter adapter = new RegistrosAdapter.Builder()
                .setRegistros(mConsultaController.getVendas())
                .addFieldDef(new RegistrosAdapter.FieldDef.Builder()
                        .setName("hora")
                        .setTitle("Hora")
                        .setFormat("%02d:00")
                        .setGravity(Gravity.START)
                        .setWeight(0.175f))
                .addFieldDef(new RegistrosAdapter.FieldDef.Builder()
                        .setName("qtd_produtos")
                        .setTitle("Itens")
                        .setFormat("%1$,.2f")
                        .setGravity(Gravity.END)
                        .setWeight(0.2f))
                .addFieldDef(new RegistrosAdapter.FieldDef.Builder()
                        .setName("qtd_clientes")
                        .setTitle("Clientes")
                        .setWeight(0.375f))
                .addFieldDef(new RegistrosAdapter.FieldDef.Builder()
                        .setName("valor_pedidos")
                        .setTitle("Valor")
                        .setFormat("R$ %1$,.2f")
                        .setGravity(Gravity.END))
                .build();
        RecyclerView rvItens = getView().findViewById(R.id.CheckoutDetalheVendas_rvItems);

        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getContext()));
        // An empty result hides the list and shows the placeholder text in its place; both totals
        // below follow the same flag.
        rvItens.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        ((TextView) getView().findViewById(R.id.CheckoutDetalheVendas_tvSemRegistro)).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        setValorTotal(
                R.id.CheckoutDetalheVendas_lyTotalClientes,
                R.string.total_de_clientes,
                mConsultaController.getTotalVendasClientes(),
                !isEmpty,
                Mask.INTEGER
        );
        setValorTotal(
                R.id.CheckoutDetalheVendas_lyTotalPedidos,
                R.string.total_em_pedidos,
                mConsultaController.getTotalVendasPedidos(),
                !isEmpty,
                Mask.CURRENCY
        );
    }

    private void setDevolucoes() {
        // The section counts as empty only when the sum is exactly zero; e.g. items 2 and orders
        // -2 would sum to 0 and hide both totals.
        float total = mConsultaController.getTotalDevolucoesItens() + mConsultaController.getTotalDevolucoesPedidos();
        boolean temDevolucao = total != 0;

        setValorTotal(
                R.id.CheckoutDetalheDevolucoes_lyTotalItens,
                R.string.total_de_itens,
                mConsultaController.getTotalDevolucoesItens(),
                temDevolucao,
                Mask.FLOAT
        );

        setValorTotal(
                R.id.CheckoutDetalheDevolucoes_lyTotalPedidos,
                R.string.total_em_pedidos,
                mConsultaController.getTotalDevolucoesPedidos(),
                temDevolucao,
                Mask.CURRENCY
        );

        ((TextView) getView().findViewById(R.id.CheckoutDetalheDevolucoes_tvSemRegistro)).setVisibility(temDevolucao ? View.GONE : View.VISIBLE);
    }

    private void setSuprimentos() {
        setItems(
                R.id.CheckoutDetalheSuprimentos_rvItems,
                R.id.CheckoutDetalheSuprimentos_tvSemRegistro,
                mConsultaController.getSuprimentos(),
                "historico",
                "valor"
        );
    }

    private void setSangrias() {
        setItems(
                R.id.CheckoutDetalheSangrias_rvItems,
                R.id.CheckoutDetalheSangrias_tvSemRegistro,
                mConsultaController.getSangrias(),
                "historico",
                "valor"
        );
    }

    private void setCancelamentos() {
        setItems(
                R.id.CheckoutDetalheCancelamentos_rvItems,
                R.id.CheckoutDetalheCancelamentos_tvSemRegistro,
                mConsultaController.getCancelamentos(),
                "descricao",
                "valor_total"
        );
    }

    private void setDiferenca() {
        TextView tvDiferenca = getView().findViewById(R.id.CheckoutDetalheDiferenca_tvDescricao);
        float diferenca = mConsultaController.getTotalDiferenca();
        int resId;

        // An open register always shows the no-balance text whatever the difference; otherwise
        // zero, positive and negative each pick their own string.
        if (mStatus == ConsultaCheckoutBase.CaixaStatus.ABERTO)
            resId = R.string.checkout_diferenca_sem_saldo;
        else if (diferenca == 0)
            resId = R.string.checkout_diferenca_zerada;
        else if (diferenca > 0)
            resId = R.string.checkout_diferenca_saldo;
        else
            resId = R.string.checkout_diferenca_falta;

        // The absolute value is formatted, so the sign is carried by the chosen string; the
        // resource must hold one float placeholder and may contain HTML markup.
        tvDiferenca.setText(
                Html.fromHtml(String.format(getResources().getString(resId), Math.abs(diferenca)))
        );
    }

    /**
     * Fills a list row using the item layout's description and value ids; isVisivel is passed
     * through but setValor does not use it.
     */
    private void setValorItem(View view, String descricao, float valor, boolean isVisivel, Mask mask) {
        setValor(
                R.id.CheckoutDetalheItem_tvDescricao,
                R.id.CheckoutDetalheItem_tvValor,
                view,
                descricao,
                valor,
                isVisivel,
                mask
        );
    }

    /**
     * Looks up the total's container and toggles its visibility, but its texts are still written
     * when it is hidden, so they are current if it shows later.
     */
    private void setValorTotal(int layoutId, int descricaoId, float valor, boolean isVisivel, Mask mask) {
        View view = getView().findViewById(layoutId);
        view.setVisibility(isVisivel ? View.VISIBLE : View.GONE);

        setValor(
                R.id.CheckoutDetalheTotal_tvDescricao,
                R.id.CheckoutDetalheTotal_tvValor,
                view,
                getResources().getString(descricaoId),
                valor,
                isVisivel,
                mask
        );
    }

    private void setValor(
            int tvDescricaoId,
            int tvValorId,
            View view,
            String descricao,
            float valor,
            boolean isVisivel,
            Mask mask
    ) {
        TextView tvDescricao = view.findViewById(tvDescricaoId);
        TextView tvValor = view.findViewById(tvValorId);

        String strValor;
        // INTEGER truncates toward zero, e.g. 3.9 becomes "3"; CURRENCY is FLOAT's text with an
        // "R$ " prefix. Any Mask constant not handled here throws.
        switch (mask) {
            case INTEGER:
                strValor = String.valueOf((int) valor);
                break;
            case CURRENCY:
                strValor = "R$ " + ConsultaViewUtils.formatFloat(valor);
                break;
            case FLOAT:
                strValor = ConsultaViewUtils.formatFloat(valor);
                break;
            default:
                throw new RuntimeException("Formatação não implementada.");
        }

        tvDescricao.setText(descricao);
        tvValor.setText(strValor);
    }

    private void setItems(int rvItemsId, int tvSemRegistroId, ConsultaResult.Registros registros, String campoDescricao, String campoValor) {
        // A null or empty record set shows the placeholder instead of the list.
        boolean isEmpty = registros == null || registros.size() <= 0;
        RecyclerView rvItens = getView().findViewById(rvItemsId);
        View tvSemRegistro = getView().findViewById(tvSemRegistroId);

        if (!isEmpty) {
            // The overload builds a new adapter and layout manager on every refresh, replacing
            // whatever the list showed before.
            setItems(rvItemsId, registros, campoDescricao, campoValor);

            rvItens.setVisibility(View.VISIBLE);
            tvSemRegistro.setVisibility(View.GONE);
        } else {
            rvItens.setVisibility(View.GONE);
            tvSemRegistro.setVisibility(View.VISIBLE);
        }
    }

    private void setItems(int rvItensId, ConsultaResult.Registros registros, String campoDescricao, String campoValor) {
        RecyclerView rvItens = getView().findViewById(rvItensId);
        ItemAdapter adapter = new ItemAdapter(registros, campoDescricao, campoValor);

        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Chooses how setValor turns a float into text.
     */
    private enum Mask {
        INTEGER,
        FLOAT,
        CURRENCY
    }

    /**
     * Holds no view references; every bind looks its views up again through setValorItem.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ItemViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Two-column rows for the list sections; each section passes the names of its description and
     * value fields, e.g. "historico" and "valor".
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final ConsultaResult.Registros mRegistros;
        private final String mCampoDescricao;
        private final String mCampoValor;

        private ItemAdapter(final ConsultaResult.Registros registros, final String campoDescricao, final String campoValor) {
            mRegistros = registros;
            mCampoDescricao = campoDescricao;
            mCampoValor = campoValor;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_checkout_detalhe_item, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int pos) {
            ConsultaResult.Registro registro = mRegistros.get(pos);
            String descricao = registro.get(mCampoDescricao).toString();
            // The value is parsed from the record by field name, so sections whose values arrive
            // in non-numeric form still get a float.
            float valor = ConsultaUtils.parseFloat(registro, mCampoValor);

            // List rows are always visible and always formatted as currency, unlike the totals,
            // which take their mask as a parameter.
            setValorItem(holder.itemView, descricao, valor, true, Mask.CURRENCY);
        }

        @Override
        public int getItemCount() {
            // A null record set yields zero rows instead of an exception.
            return mRegistros == null ? 0 : mRegistros.size();
        }
    }
}

/*
 * Shows the records of a ConsultaCheckoutAnalitico query in a RecyclerView, with group headers
 * built by an ItemHeaderManager from the data_abertura and total_caixa fields. onActivityCreated
 * sets up the views, seeds the controller with the query and a callback, and then starts the load.
 * The controller callback shows progress, and on completion it refreshes the list, the title and
 * the filter menu item. Both the adapter and the scroll listener read the records straight from
 * the controller. Tapping a row opens a CheckoutDetalheFragment as a child, passing a
 * ConsultaCheckoutDetalhe built from the row's id.
 */
package br.com.renlavio.ceo.fragment.checkout;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.checkout.CheckoutAnaliticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.ViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutDetalhe;
import br.com.renlavio.ceo.ui.ItemHeaderManager;
import br.com.renlavio.ceo.ui.ItemHeaderManager.ItemHeader;

public class CheckoutAnaliticoFragment extends CheckoutBaseFragment {

    /**
     * Created with the fragment and kept for its lifetime; it holds the query, the result records
     * and the callback.
     */
    private final CheckoutAnaliticoConsultaController mConsultaController;

    public CheckoutAnaliticoFragment() {
        mConsultaController = new CheckoutAnaliticoConsultaController();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout_analitico, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initController must run before loadConsulta so that the query and the callback are set
        // before loading starts.
        initViews();
        initController();
        loadConsulta();
    }

    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    private void initViews() {
        if (getView() == null)
            return;
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The listener below drives the pinned header lyHeader: it updates it with the current
        // header, or hides it when there is no data.
        final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("data_abertura", "total_caixa", linearLayoutManager,
                new ItemHeaderManager.ItemHeaderListener() {

                    @Override
                    public void onUpdateItemHeader(ItemHeaderManager.ItemHeader itemHeader) {
                        if (getView() != null) {
                            // The update is queued on the main looper through
                            // postUpdateHeaderLayout instead of being applied during the scroll
                            // callback.
                            postUpdateHeaderLayout(itemHeader, getView().findViewById(R.id.CheckoutAnaliticoFrag_lyHeader));
                        }
                    }

                    @Override
                    public void onEmptyData() {
                        if (getView() != null) {
                            getView().findViewById(R.id.CheckoutAnaliticoFrag_lyHeader).setVisibility(View.GONE);
                        }
                    }
                });

        RecyclerView recyclerView = getView().findViewById(R.id.CheckoutAnaliticoFrag_rvItens);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new RegistrosAdapter(itemHeaderManager));
        // The same ItemHeaderManager is shared by this scroll listener and the adapter.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll event recomputes the pinned header from the current records.
                itemHeaderManager.updateItemHeader(getRegistros());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void initController() {
        // Seeds the controller only when it has no query yet; getConsulta then falls back to the
        // arguments or to initConsulta. The result must be a ConsultaCheckoutAnalitico or the cast
        // throws.
        if (mConsultaController.getConsulta() == null)
            mConsultaController.setConsulta((ConsultaCheckoutAnalitico) getConsulta());
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // The list, title and filter badge are refreshed before the progress indicator is
                // hidden.
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                setProgressVisible(false);
                // The toast is shown only while attached; its text is the exception message, which
                // can be null.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // Filter requests are forwarded to the BaseFragmentListener, with this fragment as
                // the query fragment.
                if (getListener() != null) {
                    getListener().onAbrirFiltros(CheckoutAnaliticoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(CheckoutAnaliticoFragment.this, filtro);
                }
            }
        });
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    private void notifyDataSetChanged() {
        updateRegistros();
        updateTitle();
        // Refreshes the filter menu item through the filter handler in CheckoutBaseFragment.
        updateFiltrosMenuItem();
    }

    private void updateRegistros() {
        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.CheckoutAnaliticoFrag_rvItens);
            RegistrosAdapter adapter = (RegistrosAdapter) recyclerView.getAdapter();
            // The adapter is missing when initViews returned early with no view.
            if (adapter != null)
                adapter.updateRegistros();
        }
    }

    @Override
    public String getSubTitle() {
        // Overrides the parent-chain lookup: this fragment always shows its own query period, so
        // children that inherit getSubTitle show it too.
        return getPeriodo();
    }

    private String getPeriodo() {
        ConsultaCheckoutAnalitico consulta = (ConsultaCheckoutAnalitico) getConsulta();
        // The period text is built from the query's start and end dates.
        return ConsultaUtils.getPeriodoStr(consulta.getDataIni(), consulta.getDataFim());
    }

    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    private ConsultaResult.Registros getRegistros() {
        return mConsultaController.getRegistros();
    }


    /**
     * Reads the controller's current records on every call and keeps no list of its own, so the
     * controller's result must be up to date before notifyDataSetChanged.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        private final ItemHeaderManager mItemHeaderManager;

        private RegistrosAdapter(final ItemHeaderManager itemHeaderManager) {
            mItemHeaderManager = itemHeaderManager;
        }

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Needs an attached activity to get the inflater service.
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new RegistrosViewHolder(inflater.inflate(R.layout.checkout_analitico_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            final ConsultaResult.Registro registro = getRegistros().get(position);
            View itemView = holder.itemView;
            // The header is computed for this record from the full record list.
            ItemHeader itemHeader = mItemHeaderManager.getItemHeader(getRegistros(), registro);
            View itemHeaderView = itemView.findViewById(R.id.CheckoutAnaliticoItem_lyHeader);
            // Identity comparison: the header block appears only on the row the returned header
            // points to. Both branches set the visibility because recycled views may still show a
            // header from an earlier bind.
            if (itemHeader != null && itemHeader.getRegistro() == registro) {
                updateHeaderLayout(itemHeader, itemHeaderView);
                itemHeaderView.setVisibility(View.VISIBLE);
            } else {
                itemHeaderView.setVisibility(View.GONE);
            }

            // Maps record fields to TextViews. Terminal and company ids get a "#" prefix, the
            // total is formatted as a float after "R$ ", the opening and closing times as
            // date-time, and status as a CaixaStatus constant.
            ConsultaViewUtils.createRegistroViewBinder(registro, itemView)
                    .updateTextView("cod_terminal", R.id.CheckoutAnaliticoItem_tvNroCaixa,
                            new ConsultaViewUtils.FormatSettings("#%s"))
                    .updateTextView("total_caixa", R.id.CheckoutAnaliticoItem_tvTotal,
                            new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("usuario_abertura", R.id.CheckoutAnaliticoItem_tvUsuarioAbertura)
                    .updateTextView("empresa_fantasia", R.id.CheckoutAnaliticoItem_tvEmpresaFantasia)
                    .updateTextView("empresa_id", R.id.CheckoutAnaliticoItem_tvEmpresaId,
                            new ConsultaViewUtils.FormatSettings("#%s"))
                    .updateTextView("abertura_data_hora", R.id.CheckoutAnaliticoItem_tvDataHoraAbertura,
                            new ConsultaViewUtils.FormatSettings("%s", ConsultaViewUtils.Format.DATE_TIME))
                    .updateTextView("fechamento_data_hora", R.id.CheckoutAnaliticoItem_tvDataHoraFechamento,
                            new ConsultaViewUtils.FormatSettings("%s", ConsultaViewUtils.Format.DATE_TIME))
                    .updateTextViewWithEnum("status", R.id.CheckoutAnaliticoItem_tvStatus, ConsultaCheckoutBase.CaixaStatus.class);
            View contentView = itemView.findViewById(R.id.CheckoutAnaliticoItem_lyContent);
            // The listener is set again on every bind so that it captures this row's record rather
            // than one from a recycled view.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckoutDetalheFragment fragment = new CheckoutDetalheFragment();
                    // setParent must come before setFragment so that back navigation and the title
                    // chain lead from the detail fragment back here.
                    fragment.setParent(CheckoutAnaliticoFragment.this);
                    fragment.setArguments(buildFragArgs(registro));
                    setFragment(fragment);
                }
            });
            setStatusLayout(itemView, registro);
        }

        private void setStatusLayout(View itemView, ConsultaResult.Registro registro) {
            // ABERTO is passed as the fallback status for getEnum.
            ConsultaCheckoutBase.CaixaStatus status = ConsultaUtils.getEnum(registro, "status", ConsultaCheckoutBase.CaixaStatus.class, ConsultaCheckoutBase.CaixaStatus.ABERTO);
            int statusColor = R.color.caixaStatusAberto;
            // Only FECHADO changes the colour; every other status keeps the open colour.
            switch (status) {
                case FECHADO:
                    statusColor = R.color.caixaStatusFechado;
                    break;
            }
            ViewUtils.setViewBackgroundColor(itemView.findViewById(R.id.CheckoutAnaliticoItem_viewStatusColor), statusColor);
            // The closing-time row is shown only for FECHADO.
            itemView.findViewById(R.id.CheckoutAnaliticoItem_lyDataHoraFechamento).setVisibility(status == ConsultaCheckoutBase.CaixaStatus.FECHADO ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // Zero before any result has been loaded.
            return getRegistros() != null ? getRegistros().size() : 0;
        }

        public void updateRegistros() {
            // Clears and then recomputes the headers so that they reflect the new records, then
            // toggles the empty view before redrawing.
            mItemHeaderManager.clearItems();
            mItemHeaderManager.updateItemHeader(getRegistros());
            setEmptyDataView(getItemCount() == 0);
            this.notifyDataSetChanged();
        }
    }

    private void postUpdateHeaderLayout(final ItemHeader pItemHeader, final View pHeader) {
        // A Handler built with no arguments uses the current thread's looper, which is the main
        // thread when called from the scroll callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHeaderLayout(pItemHeader, pHeader);
            }
        });
    }
    
    private void updateHeaderLayout(final ItemHeader itemHeader, View headerView) {
        ((TextView)headerView.findViewById(R.id.CheckoutAnaliticoItemHeader_tvDataAbertura)).setText(
                ConsultaViewUtils.formatDate(itemHeader.getRegistro(), "data_abertura"));
        ((TextView)headerView.findViewById(R.id.CheckoutAnaliticoItemHeader_tvQtdCaixas)).setText(itemHeader.getCount() + " caixas");
        ((TextView)headerView.findViewById(R.id.CheckoutAnaliticoItemHeader_tvTotalCaixas)).setText("R$ " + ConsultaViewUtils.formatFloat(itemHeader.getTotal()));
        headerView.setVisibility(View.VISIBLE);
    }

    private void setEmptyDataView(boolean visible) {
        if (getView() != null) {
            if (visible) {
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.GONE);
            }
        }
    }

    private Bundle buildFragArgs(ConsultaResult.Registro registro) {
        Bundle args = new Bundle();
        args.putSerializable(BaseConsultaFragment.BUNDLE_NAME_CONSULTA,
                new ConsultaCheckoutDetalhe(((Integer) registro.get("id")).intValue()));
        return args;
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        // This screen always offers the filter menu.
        return true;
    }
}

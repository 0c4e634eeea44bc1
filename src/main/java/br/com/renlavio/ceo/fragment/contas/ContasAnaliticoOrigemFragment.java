/*
 * Lists the rows of one account origin from the parent's analytic query in a RecyclerView, with a
 * pinned date header above the list. The origin comes from the arguments bundle. Rows and the
 * query are fetched through ContasAnaliticoOrigemFragmentListener on each use, so they are not
 * held here. An ItemHeaderManager is cleared and recomputed on every data refresh and recomputed
 * on scroll to fill the pinned header. Each row shows its own inline header only when the manager
 * names that row as its group's header row.
 */
package br.com.renlavio.ceo.fragment.contas;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.ViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase;
import br.com.renlavio.ceo.ui.ItemHeaderManager;

import futura.android.util.br.BundleUtils;

public class ContasAnaliticoOrigemFragment extends BaseDataFragment {

    /**
     * Written by the parent with BundleUtils.putEnum and read back by getContaOrigem.
     */
    public static final String BUNDLE_NAME_CONTA_ORIGEM = "conta_origem";

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState){
        return pInflater.inflate(R.layout.fragment_contas_analitico_origem, pContainer, false);
    }

    @Override
    public void onActivityCreated(Bundle pState){
        super.onActivityCreated(pState);
        // initViews installs the adapter before this refresh; without it notifyDataSetChanged
        // finds no adapter and shows nothing for data loaded before the view existed.
        initViews();

        notifyDataSetChanged();
    }

    @Override
    public Class getListenerInterface(){
        return ContasAnaliticoOrigemFragmentListener.class;
    }

    //region ==== VIEWS ====
    @Override
    public String getTitle(){
        // Built from the arguments alone, so the pager can ask for it before this page has a view;
        // for example an origin printing as X gives "A X".
        return "A " + getContaOrigem().toString();
    }

    private void initViews(){
        if(getView() == null)
            return ;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // The manager gets the "data" and "total_parcela" field names plus the layout manager; its
        // callbacks fill or hide the pinned header ContasAnaliticoOrigem_lyHeader.
        final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("data", "total_parcela", layoutManager, new ItemHeaderManager.ItemHeaderListener() {
            @Override
            public void onUpdateItemHeader(ItemHeaderManager.ItemHeader itemHeader){
                // Callbacks can arrive after the view is destroyed, so the view is checked before
                // the header lookup.
                if(getView() != null)
                    postUpdateHeaderLayout(itemHeader, getView().findViewById(R.id.ContasAnaliticoOrigem_lyHeader));
            }

            @Override
            public void onEmptyData() {
                if(getView() != null)
                    getView().findViewById(R.id.ContasAnaliticoOrigem_lyHeader).setVisibility(View.GONE);
            }
        });

        final RecyclerView rvItens = getView().findViewById(R.id.ContasAnaliticoOrigem_rvItens);
        rvItens.setNestedScrollingEnabled(false);
        rvItens.setFocusable(false);
        rvItens.setLayoutManager(layoutManager);
        rvItens.setAdapter(new RegistrosAdapter(itemHeaderManager));
        rvItens.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll step recomputes the pinned header from the current rows, so the
                // header follows the list position.
                itemHeaderManager.updateItemHeader(getRegistros());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void notifyDataSetChanged(){
        // Returns early before the view exists; onActivityCreated runs this again once the adapter
        // is installed.
        if(getView() == null)
            return ;

        final RecyclerView rvItens = getView().findViewById(R.id.ContasAnaliticoOrigem_rvItens);
        final RegistrosAdapter adapter = (RegistrosAdapter) rvItens.getAdapter();

        if(adapter != null)
            adapter.updateRegistros();
    }


    @Override
    public ContasAnaliticoOrigemFragmentListener getListener(){
        return (ContasAnaliticoOrigemFragmentListener) super.getListener();
    }

    private TiposComum.ContaOrigem getContaOrigem(){
        // The enum is stored by the parent's createFragments under BUNDLE_NAME_CONTA_ORIGEM.
        return (TiposComum.ContaOrigem) BundleUtils.readEnum(getArguments(), BUNDLE_NAME_CONTA_ORIGEM, TiposComum.ContaOrigem.class);
    }
    //endregion

    //region ==== UI ====
    private ConsultaResult.Registros getRegistros(){
        // Not cached: each call asks the listener, so rows always come from the controller's
        // latest load, and a bind may fetch them several times.
        return getListener().onGetRegistros(getContaOrigem());
    }

    private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader){
        // A Handler built with no looper posts to the current thread's looper, so the header is
        // filled after the current scroll or layout callback returns rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateHeaderLayout(pItemHeader, pHeader);
            }
        });
    }

    private void updateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader){
        final ConsultaContasAnalitico consulta = getListener().onGetConsulta();
        // The header date label is prefixed with the query's period type, giving text shaped as
        // "<period type>: <date>".
        final String periodoLabel = consulta.getPeriodoTipo().toString();

        ((TextView) pHeader.findViewById(R.id.ContasAnaliticoItemHeader_tvData)).setText(periodoLabel + ": " + ConsultaViewUtils.formatDate(pItemHeader.getRegistro(), "data"));
        ((TextView) pHeader.findViewById(R.id.ContasAnaliticoItemHeader_tvQtdContas)).setText(pItemHeader.getCount() + " contas");
        ((TextView) pHeader.findViewById(R.id.ContasAnaliticoItemHeader_tvTotalContas)).setText("R$ " + ConsultaViewUtils.formatFloat(pItemHeader.getTotal()));
        // Made visible only after filling, since onEmptyData may have set it to GONE.
        pHeader.setVisibility(View.VISIBLE);
    }

    private void setEmptyDataView(Boolean pState) {
        if(getView() != null) {
            if (pState) {
                // The empty-data view is shown when there are no rows and hidden otherwise.
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.GONE);
            }
        }
    }

    //endregion

    //region ==== ADAPTER ====
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View pView){
            super(pView);
        }
    }

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        private final ItemHeaderManager mItemHeaderManager;

        public RegistrosAdapter(final ItemHeaderManager pItemHeaderManager){
            mItemHeaderManager = pItemHeaderManager;
        }

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.contas_analitico_item, pParent, false);

            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder pViewHolder, int pPosition){
            // The row is looked up by adapter position in the freshly fetched list.
            final ConsultaResult.Registro registro = getRegistros().get(pPosition);
            final View view = pViewHolder.itemView;
            final ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(getRegistros(), registro);
            final View header = view.findViewById(R.id.ContasAnaliticoItem_lyHeader);

            // Views are recycled, so the inline header must be hidden explicitly for every row
            // that is not its group's header row, or it would keep a previous row's header.
            if(itemHeader == null || itemHeader.getRegistro() != registro){
                header.setVisibility(View.GONE);
            }
            else{
                updateHeaderLayout(itemHeader, header);
                header.setVisibility(View.VISIBLE);
            }

            // Fills the row's text views from named fields; the total gets an "R$ " prefix with
            // float formatting and the company id a "#" prefix.
            ConsultaViewUtils.createRegistroViewBinder(registro, view)
                    .updateTextView("documento", R.id.ContasAnaliticoItem_tvDocumento)
                    .updateTextView("total_parcela", R.id.ContasAnaliticoItem_tvTotal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("cadastro_fantasia", R.id.ContasAnaliticoItem_tvCadastroFantasia)
                    .updateTextView("empresa_fantasia", R.id.ContasAnaliticoItem_tvEmpresaFantasia)
                    .updateTextView("empresa_id", R.id.ContasAnaliticoItem_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
                    .updateTextViewWithEnum("status", R.id.ContasAnaliticoItem_tvStatus, ConsultaContasBase.ContaStatus.class)
            ;

            view.findViewById(R.id.ContasAnaliticoItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    // The row's "id" field is cast to Integer and unboxed to the int account id
                    // passed to the parent.
                    getListener().onSelectConta((Integer) registro.get("id"));
                }
            });

            setStatusColor(view.findViewById(R.id.ContasAnaliticoItem_viewStatusColor), registro);
        }

        private void setStatusColor(View pView, ConsultaResult.Registro pRegistro){
            // EM_ABERTO is passed as the fallback status; the open color is the default, only
            // VENCIDA and LIQUIDADA replace it, and any other status keeps the open color.
            ConsultaContasBase.ContaStatus status = ConsultaUtils.getEnum(pRegistro, "status", ConsultaContasBase.ContaStatus.class, ConsultaContasBase.ContaStatus.EM_ABERTO);
            int color = R.color.contaStatusEmAberto;

            switch(status){
                case VENCIDA:
                    color = R.color.contaStatusVencida;
                    break;
                case LIQUIDADA:
                    color = R.color.contaStatusLiquidada;
            }

            // color holds a color resource id, not a color value.
            ViewUtils.setViewBackgroundColor(pView, color);
        }

        @Override
        public int getItemCount() {
            // A null row list is treated as zero rows.
            return getRegistros() != null ? getRegistros().size() : 0;
        }

        public void updateRegistros(){
            // Order matters: old groups are cleared, headers rebuilt from the new rows, the empty
            // view toggled from the new count, and only then is the list rebound.
            mItemHeaderManager.clearItems();
            mItemHeaderManager.updateItemHeader(getRegistros());
            setEmptyDataView(getItemCount() == 0);
            notifyDataSetChanged();
        }
    }
    //endregion

    public interface ContasAnaliticoOrigemFragmentListener {

        /**
         * May return null; getItemCount treats that as an empty list.
         */
        ConsultaResult.Registros onGetRegistros(TiposComum.ContaOrigem pOrigem);
        ConsultaContasAnalitico onGetConsulta();
        /**
         * Receives the clicked row's "id" field.
         */
        void onSelectConta(final int pIdConta);
    }
}

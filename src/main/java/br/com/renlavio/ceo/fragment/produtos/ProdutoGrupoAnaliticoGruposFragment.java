/*
 * Shows the product groups tab, listing the host's grouped records with an inline header on
 * selected rows and a pinned header at the top. It keeps no records of its own: every count, bind
 * and header update asks the listener through GetRegistrosGrupo. The host must therefore implement
 * the listener interface. An ItemHeaderManager, built with the "grupoid" and "quantidade" field
 * names and this list's layout manager, is shared by the adapter and the scroll listener.
 * notifyDataSetChanged resets and recomputes that manager, toggles the empty-data view and rebinds
 * the list. Tapping a row passes its "id" to the listener as a subgroup selection.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import br.com.renlavio.ceo.ui.ItemHeaderManager;

public class ProdutoGrupoAnaliticoGruposFragment extends BaseDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_produtos_analitico_grupos, container, false);
    }

    public ProdutoGrupoAnaliticoGruposFragment(){

    }

    /**
     * Fills a header layout with the group id, its description, the group percentage as a float
     * followed by "%", and the header total rounded to a whole number. For example, a total of
     * 12.6 shows as "13". The header is then made visible.
     */
    private void updateHeaderLayout(ItemHeaderManager.ItemHeader header, View view)
    {
        ConsultaViewUtils.createRegistroViewBinder(header.getRegistro(), view)
                .updateTextView("grupoid", R.id.ProdutosAnaliticoGrupoItemHeader_tvGrupoID)
                .updateTextView("grupodescricao", R.id.ProdutosAnaliticoGrupoItemHeader_tvGrupo)
                .updateTextView("percentualgrupo", R.id.ProdutosAnaliticoGrupoItemHeader_tvTotalPercentual, new ConsultaViewUtils.FormatSettings("%s%%", ConsultaViewUtils.Format.FLOAT));

        ((TextView)view.findViewById(R.id.ProdutosAnaliticoGrupoItemHeader_tvTotalQuantidade)).setText(String.valueOf(Math.round(header.getTotal())));

        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are built before the refresh. Data the host loaded before this view existed was
        // skipped by the host's notice, since notifyDataSetChanged does nothing without a view,
        // and is picked up here.
        initViews();

        notifyDataSetChanged();
    }

    private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader itemHeader, final View headerView) {
        // The no-argument Handler posts to the calling thread's queue, so the pinned header is
        // updated on a later turn rather than inside the scroll callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHeaderLayout(itemHeader, headerView);
            }
        });
    }


    @Override
    public Class getListenerInterface()
    {
        return ProdutoGrupoAnaliticoGruposFragmentListener.class;
    }

    private void initViews() {
        if (getView() == null)
            return;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("grupoid", "quantidade", layoutManager, new ItemHeaderManager.ItemHeaderListener() {
            @Override
            public void onUpdateItemHeader(ItemHeaderManager.ItemHeader itemHeader) {

                // Header notices can arrive after the view is gone, so the null check skips them.
                if (getView() != null){
                    postUpdateHeaderLayout(itemHeader, getView().findViewById(R.id.ProdutoGrupoAnaliticoGrup_lyHeader));
                }
            }

            @Override
            public void onEmptyData() {
                if (getView() != null){
                    // With no rows, the pinned header is hidden.
                    getView().findViewById(R.id.ProdutoGrupoAnaliticoGrup_lyHeader).setVisibility(View.GONE);
                }
            }
        });

        RecyclerView recyclerView = getView().findViewById(R.id.ProdutoGrupoAnaliticoGrup_rvItens);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RegistrosAdapter(itemHeaderManager));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Recomputes the pinned header on each scroll event from the current records.
                itemHeaderManager.updateItemHeader(GetRegistrosGrupo());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public ProdutoGrupoAnaliticoGruposFragmentListener getListener()
    {
        // The base listener must implement this interface, or the cast throws.
        return (ProdutoGrupoAnaliticoGruposFragmentListener)super.getListener();
    }


    public interface ProdutoGrupoAnaliticoGruposFragmentListener
    {
        ConsultaResult.Registros onGetRegistrosGrupo();

        void onSelectSubgrupo(int id) throws Exception;
    }

    @Override
    public String getTitle() {
        return "Grupos";
    }

    private static class RegistrosViewHolder extends RecyclerView.ViewHolder{
        private RegistrosViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder>{

        private final ItemHeaderManager mItemHeaderManager;

        public RegistrosAdapter(ItemHeaderManager itemHeaderManager)
        {
            mItemHeaderManager = itemHeaderManager;
        }

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getActivity is needed here, and the adapter exists only once initViews has run with
            // a view present.
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.produtos_analitico_grup_item, parent, false);
            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            // The records are fetched again from the listener; position must stay below the size
            // getItemCount last reported.
            final ConsultaResult.Registro registro = GetRegistrosGrupo().get(position);

            View view = holder.itemView;

            ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(GetRegistrosGrupo(), registro);

            final View headerView = view.findViewById(R.id.ProdutoAnaliticoGrupoItem_lyHeader);

            // The comparison checks object identity, so only the row whose record is the header's
            // own record shows the inline header. Recycled rows must be set to GONE explicitly, or
            // an old header would stay visible.
            if (itemHeader != null && itemHeader.getRegistro() == registro)
            {
                updateHeaderLayout(itemHeader, headerView);
                headerView.setVisibility(View.VISIBLE);
            }
            else
                headerView.setVisibility(View.GONE);

            // The id is shown with a leading "#", so id 7 reads "#7".
            ConsultaViewUtils.createRegistroViewBinder(registro, view)
                    .updateTextView("id", R.id.ProdutoAnaliticoGrupoItem_tvID, new ConsultaViewUtils.FormatSettings("#%s", null))
                    .updateTextView("descricao", R.id.ProdutoAnaliticoGrupoItem_tvDescricao)
                    .updateTextView("quantidade", R.id.ProdutoAnaliticoGrupoItem_tvTotal)
                    .updateTextView("percentual", R.id.ProdutoAnaliticoGrupoItem_tvPercentual, new ConsultaViewUtils.FormatSettings("%s%%", ConsultaViewUtils.Format.FLOAT));

            // Each bind replaces the click listener, so a recycled view reports the record it
            // currently shows.
            view.findViewById(R.id.ProdutoAnaliticoGrupoItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Any exception from the Integer cast, the listener lookup or the
                        // selection itself is printed, and the tap does nothing further.
                        getListener().onSelectSubgrupo((Integer)registro.get("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null record set counts as an empty list.
            return GetRegistrosGrupo() != null ? GetRegistrosGrupo().size() : 0;
        }

        public void updateRegistros()
        {
            // The order matters: the manager is cleared, then headers are recomputed from the new
            // records, then the empty view is toggled, and only then is the list rebound.
            mItemHeaderManager.clearItems();
            mItemHeaderManager.updateItemHeader(GetRegistrosGrupo());
            setEmptyDataView(getItemCount() == 0);

            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Without a view, or before initViews has set the adapter, nothing happens;
        // onActivityCreated calls this again once the view exists.
        if (getView() != null)
        {
            RegistrosAdapter adapter = (RegistrosAdapter) ((RecyclerView)getView().findViewById(R.id.ProdutoGrupoAnaliticoGrup_rvItens)).getAdapter();
            if (adapter != null)
                adapter.updateRegistros();
        }
    }

    private void setEmptyDataView(Boolean empty) {
        if (getView() != null)
        {
            if (empty)
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.GONE);
        }
    }

    private ConsultaResult.Registros GetRegistrosGrupo()
    {
        // Requires a listener; every count, bind and scroll update goes through here.
        return getListener().onGetRegistrosGrupo();
    }

}

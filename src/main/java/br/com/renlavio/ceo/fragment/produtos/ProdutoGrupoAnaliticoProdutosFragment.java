/*
 * Shows product records under headers that carry the "empresa" field and a rounded quantity total,
 * fetching the records from the host listener on every access instead of storing them. After the
 * activity is created, initViews builds the RecyclerView, its adapter and an ItemHeaderManager,
 * and notifyDataSetChanged then makes the adapter recompute headers, toggle the empty-data view
 * and redraw. Rows show an inline header only when they are the header's anchor record, while a
 * separate pinned header view is refreshed through a posted callback as the list scrolls. Tapping
 * a row reports its id, quantity and displayed percentage to the listener.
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
import br.com.renlavio.ceo.geral.ViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoProdutosDetalhe;
import br.com.renlavio.ceo.ui.ItemHeaderManager;

public class ProdutoGrupoAnaliticoProdutosFragment extends BaseDataFragment {

    /**
     * Host contract: getListenerInterface reports this type and getListener() is cast to it, so
     * the host must implement it and must return the current records on every onGetRegistros call.
     */
    public interface ProdutoGrupoAnaliticoProdutosFragmentListener {
        ConsultaResult.Registros onGetRegistros();

        void onSelectProduto(int idProduto, int quantidade, String percentTotal);
    }

    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps no copy of the data; counting and binding each call getRegistros(), so the listener
     * must keep returning the same list between updateRegistros and the binds it triggers.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        private final ItemHeaderManager mItemHeaderManager;

        public RegistrosAdapter(final ItemHeaderManager pItemHeaderManager) {
            super();

            mItemHeaderManager = pItemHeaderManager;
        }

        @Override
        public RegistrosViewHolder onCreateViewHolder(final ViewGroup parent, final int i) {
            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new RegistrosViewHolder(layoutInflater.inflate(R.layout.produtos_analitico_produto_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RegistrosViewHolder registrosViewHolder, final int position) {
            // The position must be valid for the listener's current list, since nothing here
            // checks bounds.
            final Registro registro = getRegistros().get(position);
            //Item Layout
            {
                final View view = registrosViewHolder.itemView;
                final ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(getRegistros(), registro);
                final View headerView = view.findViewById(R.id.ProdutosAnaliticoProdutoItem_lyHeader);

                //Header Layout
                {
                    // Reference comparison: only the row whose record object is the header's
                    // anchor shows the inline header, and every other row sets it to GONE, which
                    // also clears headers left on recycled views.
                    if (itemHeader != null && itemHeader.getRegistro() == registro) {
                        updateHeaderLayout(itemHeader, headerView);
                        headerView.setVisibility(View.VISIBLE);
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                }

                // Each call maps a record key to a TextView; where FormatSettings is given, the
                // FLOAT-formatted text is put into the pattern, so "%s%%" appends a percent sign
                // and "R$ %s" prefixes the currency.
                ConsultaViewUtils.createRegistroViewBinder(registro, view)
                        .updateTextView("idrefcb", R.id.ProdutoAnaliticoProdutoItem_tvID)
                        .updateTextView("descricao", R.id.ProdutoAnaliticoProdutoItem_tvDescricao)
                        .updateTextView("quantidade", R.id.ProdutoAnaliticoProdutoItem_tvTotal)
                        .updateTextView("percentual", R.id.ProdutoAnaliticoProdutoItem_tvPercentual, new ConsultaViewUtils.FormatSettings("%s%%", ConsultaViewUtils.Format.FLOAT))
                        .updateTextView("valor_unitario_medio", R.id.ProdutoAnaliticoProdutoItem_tvVlUnitarioMedio, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                        .updateTextView("valor_total", R.id.ProdutoAnaliticoProdutoItem_tvVlTotal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));

                view.findViewById(R.id.ProdutoAnaliticoProdutoItem_lyContent).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The percentage is read back from the TextView, so the listener gets the
                        // formatted text with its percent sign; "id" and "quantidade" must be
                        // stored as Integer for these casts to succeed.
                        getListener().onSelectProduto((Integer) registro.get("id"), (Integer) registro.get("quantidade"), (String) ((TextView) view.findViewById(R.id.ProdutoAnaliticoProdutoItem_tvPercentual)).getText());
                    }
                });

                setStatusColor(view.findViewById(R.id.ProdutoAnaliticoProdutoItem_viewStatusColor), registro);
            }
        }

        private Bundle buildFragArgs(final Registro pRegistro) {
            final Bundle args = new Bundle();

            args.putSerializable("consulta", new ConsultaProdutoGrupoProdutosDetalhe((int) pRegistro.get("id")));

            return args;
        }

        private void setStatusColor(final View pView, final Registro pRegistro) {
            // ATIVO is passed as the fallback value; only INATIVO switches to the inactive color,
            // and every other status keeps the active one.
            final ConsultaProdutoGrupoBase.ProdutoStatus status = ConsultaUtils.getEnum(pRegistro, "status", ConsultaProdutoGrupoBase.ProdutoStatus.class, ConsultaProdutoGrupoBase.ProdutoStatus.ATIVO);
            int bgColorId = R.color.produtoStatusAtivo;

            switch (status) {
                case INATIVO:
                    bgColorId = R.color.produtoStatusInativo;
                    break;
                default:
                    break;
            }

            ViewUtils.setViewBackgroundColor(pView, bgColorId);
        }

        @Override
        public int getItemCount() {
            // A null record list counts as zero rows, which updateRegistros also uses to show the
            // empty-data view.
            return getRegistros() != null ? getRegistros().size() : 0;
        }

        /**
         * Headers are cleared and recomputed before notifyDataSetChanged so that the binds it
         * triggers compare against fresh anchors.
         */
        public void updateRegistros() {
            mItemHeaderManager.clearItems();
            mItemHeaderManager.updateItemHeader(getRegistros());

            setEmptyDataView(getItemCount() == 0);

            notifyDataSetChanged();
        }
    }

    /**
     * Shared by the inline row headers and the pinned header; the total is rounded to a whole
     * number, so 12.6 is shown as "13".
     */
    private void updateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader) {
        final Registro registro = pItemHeader.getRegistro();

        ConsultaViewUtils.createRegistroViewBinder(registro, pHeader).updateTextView("empresa", R.id.ProdutosAnaliticoProdutoItemHeader_tvData);
        ((TextView) pHeader.findViewById(R.id.ProdutosAnaliticoProdutoItemHeader_tvTotalQuantidade)).setText(String.valueOf(Math.round(pItemHeader.getTotal())));
        pHeader.setVisibility(View.VISIBLE);
    }

    /**
     * initViews needs getView(), which exists by now; the following notifyDataSetChanged performs
     * the first load into the new adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        notifyDataSetChanged();
    }

    /**
     * new Handler() binds to the calling thread's looper, so the pinned header is updated on a
     * later pass of that loop instead of during the scroll callback that triggered it.
     */
    private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader) {
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHeaderLayout(pItemHeader, pHeader);
            }
        });
    }

    @Override
    public Class getListenerInterface() {
        return ProdutoGrupoAnaliticoProdutosFragmentListener.class;
    }

    private void initViews() {
        if (getView() == null) return;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Uses the same LinearLayoutManager as the list, and its listener fills or hides the
        // pinned header outside the list.
        final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("empresa",
                "quantidade",
                layoutManager,
                new ItemHeaderManager.ItemHeaderListener() {

                    @Override
                    public void onUpdateItemHeader(final ItemHeaderManager.ItemHeader pItemHeader) {
                        // The view can be gone by the time the manager calls back, so the pinned
                        // header is only touched while it exists.
                        if (getView() != null)
                            postUpdateHeaderLayout(pItemHeader, getView().findViewById(R.id.ProdutoGrupoAnaliticoProd_lyHeader));
                    }

                    @Override
                    public void onEmptyData() {
                        if (getView() != null)
                            getView().findViewById(R.id.ProdutoGrupoAnaliticoProd_lyHeader).setVisibility(View.GONE);
                    }
                });

        final RecyclerView rvRegistros = getView().findViewById(R.id.ProdutoGrupoAnaliticoProd_rvItens);

        rvRegistros.setNestedScrollingEnabled(false);
        rvRegistros.setFocusable(false);

        rvRegistros.setLayoutManager(layoutManager);
        rvRegistros.setAdapter(new RegistrosAdapter(itemHeaderManager));
        rvRegistros.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // Every scroll step recomputes the header from the current records, which is what
                // feeds onUpdateItemHeader and moves the pinned header.
                itemHeaderManager.updateItemHeader(getRegistros());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public String getTitle() {
        return "PRODUTOS";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_produtos_analitico_produtos, container, false);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Does nothing before the view exists or before initViews has set the adapter.
        if (getView() == null) return;

        final RecyclerView rvRegistros = getView().findViewById(R.id.ProdutoGrupoAnaliticoProd_rvItens);
        final RegistrosAdapter adapter = (RegistrosAdapter) rvRegistros.getAdapter();

        if (adapter != null)
            adapter.updateRegistros();
    }

    @Override
    public ProdutoGrupoAnaliticoProdutosFragmentListener getListener() {
        return (ProdutoGrupoAnaliticoProdutosFragmentListener) super.getListener();
    }

    /**
     * Takes a boxed Boolean, so passing null would throw on unboxing.
     */
    private void setEmptyDataView(final Boolean pEmptyData) {
        if (getView() == null) return;

        if (pEmptyData)
            getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.GONE);
    }

    /**
     * Not cached: each call asks the listener again, so getListener() must be non-null whenever
     * the adapter counts or binds.
     */
    private Registros getRegistros() {
        return getListener().onGetRegistros();
    }
}

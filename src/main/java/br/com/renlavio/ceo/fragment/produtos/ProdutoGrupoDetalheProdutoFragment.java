/*
 * Shows the detail screen for one product: a header of product fields, a barcode list, a
 * price-table list and a per-company stock list, all filled from a query controller. On activity
 * creation the content area is hidden, the controller gets the fragment's query (unless it already
 * holds one) and a callback, and then the load starts. When the controller reports completion,
 * notifyDataSetChanged binds the header and rebuilds the three RecyclerViews. Each list is hidden
 * when its data is null or empty. Quantity and percentage are not loaded here; they come from the
 * setters and are only drawn when a load completes.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.produtos.ProdutoGrupoDetalheProdutoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoProdutosDetalhe;

public class ProdutoGrupoDetalheProdutoFragment extends ProdutoGrupoBaseFragment {

    /**
     * Created with the fragment instance and never replaced, so the loaded header and the three
     * lists stay on this object. The fragment and all three adapters read them from here at bind
     * time.
     */
    private final ProdutoGrupoDetalheProdutoConsultaController mConsultaController = new ProdutoGrupoDetalheProdutoConsultaController();
    /**
     * Written to the header as-is on each completed load; it stays 0 and the percentage stays
     * empty text if the setters are never called.
     */
    private int mQuantidade = 0;
    private String mPercentual = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_produtos_detalhe_produto, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initController runs before loadConsulta so the controller has its query and callback in
        // place when loading begins.
        initViews();
        initController();

        loadConsulta();
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    @Override
    public BaseConsultaController getConsultaController() { return mConsultaController; }

    @Override
    public String getTitle() {
        // The title reads the loaded header's "id" field, so a header with id 42 gives "Produto
        // #42"; before any header is loaded the title is empty.
        return mConsultaController.getCabecalho() == null ? "" : String.format("Produto #%s", mConsultaController.getCabecalho().get("id"));
    }

    @Override
    public String getSubTitle() { return ""; }

    private void initViews(){
        // The content stays hidden until the first successful load; notifyDataSetChanged is the
        // only place that shows it again.
        setContentVisible(false);
    }

    public void setQuantidade(int quantidade) {
        mQuantidade = quantidade;
    }

    public void setPercentual(String percentual) {
        mPercentual = percentual;
    }

    private void initController() {
        // The query is set only when the controller has none, so a repeated onActivityCreated on
        // this instance keeps the existing query. The cast throws ClassCastException if
        // getConsulta returns another query type.
        if (mConsultaController.getConsulta() == null) {
            mConsultaController.setConsulta((ConsultaProdutoGrupoProdutosDetalhe) getConsulta());
        }
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // The data is bound before the progress indicator is hidden, so the content
                // appears as the spinner goes away.
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                // On failure the progress is hidden but the content keeps its previous visibility,
                // so a first-load error leaves it hidden. The toast is skipped when getActivity is
                // null, as it is once the fragment is detached.
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // When no listener is attached, the filter request is dropped.
                if (getListener() != null) {
                    getListener().onAbrirFiltros(ProdutoGrupoDetalheProdutoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(ProdutoGrupoDetalheProdutoFragment.this, filtro);
                }
            }
        });
    }

    private void notifyDataSetChanged(){
        // A load can complete after the view is destroyed. The binders below call getView()
        // without their own null checks, so this early return protects them.
        if (getView() == null) return;

        setContentVisible(true);

        setCabecalho();
        setCodigoBarra();
        setPreco();
        setEstoque();

        // Runs after the header is bound, so getTitle can pick up the loaded id.
        updateTitle();
    }

    private void setContentVisible(boolean isVisible){
        // Does nothing when the view does not exist yet, which is the case for the call from
        // initViews if it runs before the layout is attached.
        if (getView() != null) {
            getView().findViewById(R.id.ProdutoDetalheProdutosFrag_lyContent).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setCabecalho() {
        // Binds header record fields to text views by key. The ID line joins two fields, so id 42
        // and referencia "X1" show as "#42/#X1". Custo is formatted as a float inside "R$ %s".
        ConsultaViewUtils.createRegistroViewBinder(mConsultaController.getCabecalho(), getView())
                .updateTextView(new String[]{"id", "referencia"}, R.id.ProdutoDetalheProdutosFrag_tvID, new ConsultaViewUtils.FormatSettings("#%s/#%s"))
                .updateTextView("descricao", R.id.ProdutoDetalheProdutosFrag_tvDescricao)
                .updateTextView("sigla", R.id.ProdutoDetalheProdutosFrag_tvUnidade)
                .updateTextView("marca", R.id.ProdutoDetalheProdutosFrag_tvMarca)
                .updateTextView("especificacao", R.id.ProdutoDetalheProdutosFrag_tvEspecificacao)
                .updateTextView("cor", R.id.ProdutoDetalheProdutosFrag_tvCor)
                .updateTextView("tamanho", R.id.ProdutoDetalheProdutosFrag_tvTamanho)
                .updateTextView("grupo", R.id.ProdutoDetalheProdutosFrag_tvGrupo)
                .updateTextView("subgrupo", R.id.ProdutoDetalheProdutosFrag_tvSubgrupo)
                .updateTextView("custo", R.id.ProdutoDetalheProdutosFrag_tvCusto, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
        ;

        // Quantity and percentage come from the fields set by the setters, not from the loaded
        // record.
        TextView tv = getView().findViewById(R.id.ProdutoDetalheProdutosFrag_tvQuantidade);
        tv.setText(String.valueOf(mQuantidade));

        tv = getView().findViewById(R.id.ProdutoDetalheProdutosFrag_tvPercentual);
        tv.setText(mPercentual);
    }

    private void setPreco() {
        // A null list and an empty list are treated alike: both hide the RecyclerView.
        boolean hasPrecoItens = mConsultaController.getProdutoPreco() != null &&
                mConsultaController.getProdutoPreco().size() > 0;

        RecyclerView rv = getView().findViewById(R.id.ProdutoDetalheProdutosFrag_rvTabelaPrecoItens);

        if (hasPrecoItens) {
            // Nested scrolling is turned off so this list does not dispatch nested scroll events
            // to a scrolling parent. Turning off focus keeps it from taking focus when it is
            // filled.
            rv.setNestedScrollingEnabled(false);
            rv.setFocusable(false);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            // A new adapter is set on every completed load. It reads the controller's price list
            // directly, so it shows whatever list the controller holds at bind time.
            rv.setAdapter(new RegistrosProdutoPrecoAdapter());
            // Both overrides only call super, so this listener does not change scrolling
            // behaviour.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            rv.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so an empty list takes no space in the layout.
            rv.setVisibility(View.GONE);
        }
    }

    private void setCodigoBarra() {
        // The barcode list follows the same rule as the price list: hidden when null or empty,
        // otherwise rebuilt with a fresh adapter.
        boolean hasBarrasItens = mConsultaController.getProdutoCodigoBarra() != null &&
                mConsultaController.getProdutoCodigoBarra().size() > 0;

        RecyclerView rv = getView().findViewById(R.id.ProdutoDetalheProdutosFrag_rvCodigoBarrItens);

        if (hasBarrasItens) {
            rv.setNestedScrollingEnabled(false);
            rv.setFocusable(false);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            rv.setAdapter(new ProdutoGrupoDetalheProdutoFragment.RegistrosCodigoBarraAdapter());
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            rv.setVisibility(View.VISIBLE);

        } else {
            rv.setVisibility(View.GONE);
        }
    }

    private void setEstoque() {
        // The stock list follows the same rule: null or empty hides it, otherwise it is rebuilt
        // with a fresh adapter.
        boolean hasEstoqueItens = mConsultaController.getProdutoEstoque() != null &&
                mConsultaController.getProdutoEstoque().size() > 0;

        RecyclerView rv = getView().findViewById(R.id.ProdutoDetalheProdutosFrag_rvEstoqueItens);

        if (hasEstoqueItens) {
            rv.setNestedScrollingEnabled(false);
            rv.setFocusable(false);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            rv.setAdapter(new RegistrosEstoqueAdapter());
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            rv.setVisibility(View.VISIBLE);

        } else {
            rv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldCreateFiltrosMenu() { return false; }

    /**
     * Holds only the row view; the row fields are filled by the registro binder in the adapter's
     * onBindViewHolder.
     */
    private static class RegistrosProdutoPrecoViewHolder extends RecyclerView.ViewHolder {
        private RegistrosProdutoPrecoViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class RegistrosProdutoPrecoAdapter extends RecyclerView.Adapter<RegistrosProdutoPrecoViewHolder> {
        @Override
        public RegistrosProdutoPrecoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Gets the inflater from the activity, so a call while the fragment is detached throws
            // a NullPointerException.
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new RegistrosProdutoPrecoViewHolder(layoutInflater.inflate(R.layout.produtos_detalhe_tabelapreco_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosProdutoPrecoViewHolder holder, int position) {
            // Each row binds one price record; for example, a valor of 10.5 is formatted as a
            // float inside "R$ %s".
            ConsultaViewUtils.createRegistroViewBinder(mConsultaController.getProdutoPreco().get(position), holder.itemView)
                    .updateTextView("descricao", R.id.ProdutoDetalheTabelaPrecoItem_tvDescricao)
                    .updateTextView("valor", R.id.ProdutoDetalheTabelaPrecoItem_tvValor, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT));
        }

        private Bundle buildFragArgs(ConsultaResult.Registro registro) {
            Bundle b = new Bundle();
            b.putSerializable("consulta", new ConsultaProdutoGrupoProdutosDetalhe((Integer) registro.get("id")));
            return b;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the controller has no price list, so an adapter built before data
            // arrives shows no rows.
            return mConsultaController.getProdutoPreco() != null ? mConsultaController.getProdutoPreco().size() : 0;
        }
    }

    private static class RegistrosEstoqueViewHolder extends RecyclerView.ViewHolder {
        private RegistrosEstoqueViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists stock per company; each row pairs "razao_social" with "saldo".
     */
    private class RegistrosEstoqueAdapter extends RecyclerView.Adapter<RegistrosEstoqueViewHolder> {
        @Override
        public RegistrosEstoqueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new RegistrosEstoqueViewHolder(layoutInflater.inflate(R.layout.produtos_detalhe_empresaestoque_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosEstoqueViewHolder holder, int position) {
            ConsultaViewUtils.createRegistroViewBinder(mConsultaController.getProdutoEstoque().get(position), holder.itemView)
                    .updateTextView("razao_social", R.id.ProdutoDetalheEmpresaEstoqueItem_tvDescricao)
                    .updateTextView("saldo", R.id.ProdutoDetalheEmpresaEstoqueItem_tvValor, new ConsultaViewUtils.FormatSettings("%s", ConsultaViewUtils.Format.FLOAT));
        }

        private Bundle buildFragArgs(ConsultaResult.Registro registro) {
            Bundle b = new Bundle();
            b.putSerializable("consulta", new ConsultaProdutoGrupoProdutosDetalhe((Integer) registro.get("id")));
            return b;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the controller has no stock list.
            return mConsultaController.getProdutoEstoque() != null ? mConsultaController.getProdutoEstoque().size() : 0;
        }
    }

    private static class RegistrosCodigoBarraViewHolder extends RecyclerView.ViewHolder {
        private RegistrosCodigoBarraViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists the product's barcodes, with one "codigo_barra" field per row.
     */
    private class RegistrosCodigoBarraAdapter extends RecyclerView.Adapter<RegistrosCodigoBarraViewHolder> {
        @Override
        public RegistrosCodigoBarraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new RegistrosCodigoBarraViewHolder(layoutInflater.inflate(R.layout.produtos_detalhe_codigobarra_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosCodigoBarraViewHolder holder, int position) {
            // Only the barcode text is bound; the row layout shows no other record fields.
            ConsultaViewUtils.createRegistroViewBinder(mConsultaController.getProdutoCodigoBarra().get(position), holder.itemView)
                    .updateTextView("codigo_barra", R.id.ProdutoDetalheEmpresaCodigoBarraItem_tvCodigo)
            ;
        }

        private Bundle buildFragArgs(ConsultaResult.Registro registro) {
            Bundle b = new Bundle();
            b.putSerializable("consulta", new ConsultaProdutoGrupoProdutosDetalhe((Integer) registro.get("id")));
            return b;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the controller has no barcode list.
            return mConsultaController.getProdutoCodigoBarra() != null ? mConsultaController.getProdutoCodigoBarra().size() : 0;
        }
    }
}

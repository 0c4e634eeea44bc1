/*
 * Shows a product-group summary screen with a bar chart, period tabs, header totals and a
 * per-empresa list, all fed by one ProdutoGrupoSinteticoConsultaController that holds the current
 * query and its loaded data. Setup wires the views, registers a controller callback and starts a
 * full load. Each completed load runs notifyDataSetChanged, which redraws the title, tabs, chart,
 * content and filter menu from the controller's data. User actions (tab, chart type, empresa
 * spinner or list row, back press) change fields on the shared query object and then ask the
 * controller to reload. An empresaId of 0 means the overall view; any other value narrows the
 * screen to one empresa and changes what back does.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.chart.ProdutoGrupoBarChart;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.produtos.ProdutoGrupoSinteticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoInfoProdutosAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSintetico;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import futura.android.mensage.br.MensagemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen fragment whose state lives in the controller's query object, so views are rebuilt from it
 * after every load rather than keeping their own copies.
 */
public class ProdutoGrupoSinteticoFragment extends ProdutoGrupoBaseFragment {
    /**
     * Shared-preferences key recording that the guided tutorial has already been started once.
     */
    private static final String SHARED_PREF_TUTORIAL_PRODUTO = "tutorial_produtos";
    /**
     * Created in the constructor, so getConsultaController and getConsulta work before any view
     * exists.
     */
    private ProdutoGrupoSinteticoConsultaController mConsultaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view result is discarded; only its side effects are kept, and this
        // fragment's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_produtos_sintetico, null);
    }

    public ProdutoGrupoSinteticoFragment() {
        mConsultaController = new ProdutoGrupoSinteticoConsultaController();
    }

    /**
     * Order matters: views must exist before the controller callback can update them, and
     * loadConsulta must follow initController so the load-started and load-completed events reach
     * the callback.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initController();
        loadConsulta();
        // The tutorial runs at most once per installation: the flag is read here and written right
        // after the sequence starts.
        if(!FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_PRODUTO, false)) {
            // Each mark highlights one view of the inflated layout in turn, so getView() must be
            // non-null here, which holds because this runs after onCreateView.
            new CoachMarksSequence(getActivity())
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_inicio), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .setAllowChangeOnBackgroundTouch(true)
                , null,null)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_visu), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_tabLayout), CoachBackgroundView.CutoutShape.RECTANGLE)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_grafic), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_chartProdutoGrupo), CoachBackgroundView.CutoutShape.RECTANGLE)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_totalp), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.frProdutoGrupoSintetico), CoachBackgroundView.CutoutShape.RECTANGLE)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_vendi), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_tvVerProdutos), CoachBackgroundView.CutoutShape.RECTANGLE)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_total), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_llTotalPedido), CoachBackgroundView.CutoutShape.CIRCLE)
                .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.tutorial_prod_media), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(0,180)
                    .setAllowSkipCoachMark(true)
                    .addCutoutSpacing(0)
                    .setAllowChangeOnBackgroundTouch(true)
                , getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_llMediaProduto), CoachBackgroundView.CutoutShape.CIRCLE)
                .start();
            // Written as soon as the sequence starts, not when it ends, so leaving mid-tutorial
            // still keeps it from showing again.
            FuturaCeoUtils.getSharedPreferences().edit().putBoolean(SHARED_PREF_TUTORIAL_PRODUTO, true).apply();
        }
    }

    /**
     * Exposes the controller to the base fragment, which can drive shared filter and load
     * behaviour through it.
     */
    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    /**
     * When one empresa is selected, back returns to the overall view (empresaId 0) with a full
     * reload and consumes the press; only in the overall view is back passed to the parent.
     */
    public boolean onBackPressed() {
        if(mConsultaController.getConsulta().getEmpresaId() == 0) {
            return super.onBackPressed();
        } else {
            mConsultaController.getConsulta().setEmpresaId(0);
            mConsultaController.loadConsultaCompleta();
            return true;
        }
    }

    /**
     * Returns early if the view is gone, so every later findViewById can assume the layout is
     * attached.
     */
    private void initViews() {
        if(getView() == null) {
            return;
        }
        // Tapping the totals card opens the analytic detail; any failure, such as a cloning error,
        // is shown as a toast instead of crashing.
        getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_cvTotal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    exibirDetalhes();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        final ViewGroup viewGroup = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_lyTotalContainer);
        AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);

        // The app bar may not have a behaviour yet; one is installed first so the drag callback
        // below has something to attach to.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (layoutParams.getBehavior() == null) {
            layoutParams.setBehavior(new AppBarLayout.Behavior());
        }
        ((AppBarLayout.Behavior) layoutParams.getBehavior())
            .setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                // The collapsing header can be dragged only in the overall view; while a single
                // empresa is shown it stays put.
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return mConsultaController.getConsulta().getEmpresaId() == 0;
                }
            });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // The offset i is zero when expanded and grows more negative as the bar collapses.
            // With a total scroll range of 500, the threshold is 400, so the totals container
            // hides once i reaches -400.
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (Math.abs(i) >= (float) appBarLayout.getTotalScrollRange() * 0.8F) {
                    viewGroup.setVisibility(View.INVISIBLE);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                }

                // Fades the chart and chart-type spinner together over the first 80% of the
                // collapse: with range 500 and i = -200, f = 1 - 200/400 = 0.5, and at i = -400 f
                // reaches 0.
                float f = 1.0F - Math.abs((float) i / ((float) appBarLayout.getTotalScrollRange() * 0.8F));
                getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_chartProdutoGrupo).setAlpha(f);
                getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_spTipoGrafico).setAlpha(f);
            }
        });

        RecyclerView recyclerView =  getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_rvItens);
        // Nested scrolling is turned off so the list scrolls with the surrounding layout instead
        // of inside it.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RegistrosAdapter());

        TabLayout tabLayout = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_tabLayout);
        // One tab per PeriodoConsulta value, in declaration order, so a tab's position equals that
        // value's ordinal; the tab listener and updateTabs rely on this mapping.
        for (TiposComum.PeriodoConsulta filtroPeriodo : TiposComum.PeriodoConsulta.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(filtroPeriodo.toString()));
        }
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());
        // Adds or removes the custom-period tab and selects the tab matching the query's current
        // period.
        updateTabs();
    }

    /**
     * Converts the current summary query into the analytic query type with
     * ConsultaUtils.cloneConsulta. The detail screen then works on its own copy under the
     * "consulta" argument, with this fragment set as its parent.
     */
    private void exibirDetalhes() throws Exception {
        ConsultaProdutoGrupoSintetico consultaBase = mConsultaController.getConsulta();
        ConsultaProdutoGrupoInfoProdutosAnalitico consultaAnalitico = ConsultaUtils.cloneConsulta(consultaBase, ConsultaProdutoGrupoInfoProdutosAnalitico.class);
        ProdutoGrupoAnaliticoFragment analiticoFragment = new ProdutoGrupoAnaliticoFragment();
        analiticoFragment.setParent(this);
        Bundle arguments = new Bundle();
        arguments.putSerializable("consulta", consultaAnalitico);
        analiticoFragment.setArguments(arguments);
        setFragment(analiticoFragment);
    }

    /**
     * Keeps the tab strip in step with the query. It holds exactly PeriodoConsulta.values().length
     * tabs, plus one trailing "personalizado" tab only while the query has a custom period.
     */
    private void updateTabs() {
        if(getView() == null) {
            return;
        }
        final TabLayout tabLayout = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_tabLayout);
        TiposComum.PeriodoConsulta periodo = mConsultaController.getConsulta().getPeriodoConsulta();
        // With N period values, the custom tab is added only when exactly N tabs exist, and
        // removed only when more than N exist, so repeated calls never add a second one.
        boolean mostrarCustomPeriodo = tabLayout.getTabCount() == TiposComum.PeriodoConsulta.values().length && mConsultaController.getConsulta().hasPeriodoPersonalizado();
        boolean esconderCustomPeriodo = tabLayout.getTabCount() > TiposComum.PeriodoConsulta.values().length && !mConsultaController.getConsulta().hasPeriodoPersonalizado();

        final int selectedTabPosition = tabLayout.getSelectedTabPosition();
        // Listeners are detached while tabs are changed and selected in code, so those changes do
        // not fire onTabSelected and trigger another refreshConsulta; the finally block always
        // reattaches one.
        tabLayout.clearOnTabSelectedListeners();
        try {
            if (mostrarCustomPeriodo) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.personalizado).toUpperCase()));
                // Scrollable mode makes room for the extra tab; fixed mode is restored once only
                // the standard tabs remain.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            if (esconderCustomPeriodo) {
                tabLayout.removeTab(tabLayout.getTabAt(tabLayout.getTabCount() - 1));
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
            // A null period means a custom range, which maps to the last tab. With 4 period values
            // and a custom tab present, that is position 4; otherwise the period's ordinal is
            // used.
            int tabPosition = periodo == null ? tabLayout.getTabCount() - 1 : periodo.ordinal();
            if(selectedTabPosition != tabPosition) {
                tabLayout.getTabAt(tabPosition).select();
                // After the next layout pass, the strip is scrolled to its far end, which brings a
                // trailing custom tab into view. The listener removes itself so it runs only once.
                tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tabLayout.setScrollX(tabLayout.getWidth());
                        tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                tabLayout.invalidate();
            }
        } finally {
            tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());
        }
    }

    /**
     * Builds a fresh listener each time, because updateTabs clears all listeners and adds a new
     * one.
     */
    private TabLayout.BaseOnTabSelectedListener getOnTabSelectedListener() {
        return new TabLayout.BaseOnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Positions past the last PeriodoConsulta value belong to the custom tab and set
                // the period to null, the reverse of the mapping in updateTabs.
                TiposComum.PeriodoConsulta periodoConsulta = position >= TiposComum.PeriodoConsulta.values().length ? null : TiposComum.PeriodoConsulta.values()[position];
                mConsultaController.getConsulta().setPeriodoConsulta(periodoConsulta);
                // Uses refreshConsulta rather than a full load; the controller callback then
                // redraws the screen.
                mConsultaController.refreshConsulta();
            }
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    public ConsultaBase getConsulta() {
        return mConsultaController.getConsulta();
    }

    /**
     * The argument must be a ConsultaProdutoGrupoSintetico, or the cast throws. After the filter
     * update, child fragments get the same query object and the header is expanded.
     */
    public void setConsulta(ConsultaBase consulta) {
        mConsultaController.updateFiltroConsulta((ConsultaProdutoGrupoSintetico) consulta);
        updateChildrenConsulta(mConsultaController.getConsulta());
        expandeHeader();
    }

    private void loadConsulta() {
        mConsultaController.loadConsultaCompleta();
    }

    private void initController() {
        // Controller events arrive here: progress is shown while loading, a finished load redraws
        // everything, and errors only toast if the fragment is still attached to an activity.
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            public void onLoadCompleted() {
                setProgressVisible(false);
                notifyDataSetChanged();
            }

            public void onError(Exception e) {
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            public void onAbrirFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onAbrirFiltros(ProdutoGrupoSinteticoFragment.this, filtro);
                }
            }

            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(ProdutoGrupoSinteticoFragment.this, filtro);
                }
            }
        });
    }

    public String getTitle() {
        return "Relatório de Produtos";
    }

    public String getSubTitle() {
        return getPeriodo();
    }

    /**
     * Returns an empty subtitle until the controller has loaded data, then formats the query's
     * start and end dates.
     */
    private String getPeriodo() {
        if (mConsultaController.getDadosProdutoGrupo() == null) {
            return "";
        }
        PeriodoData periodoData = mConsultaController.getConsulta().getPeriodo();
        return ConsultaUtils.getPeriodoStr(periodoData.getDataIni(), periodoData.getDataFim());
    }

    /**
     * Redraws in this order; an exception in any step skips the remaining ones and is shown as a
     * toast and logged.
     */
    private void notifyDataSetChanged() {
        try {
            updateTitle();
            updateTabs();
            updateChart();
            updateContent();
            updateFiltrosMenuItem();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e(this.getClass().getSimpleName(), "notifyDataSetChanged",e);
        }
    }

    /**
     * Fills the header totals, the empresa list, the chart-type spinner and, asynchronously, the
     * empresa spinner from the latest controller data.
     */
    private void updateContent() {
        if(getView() == null) {
            return;
        }
        ProdutoGrupoSinteticoConsultaController.DadosProdutoGrupo dadosProdutoGrupo = mConsultaController.getDadosProdutoGrupo();
        ConsultaProdutoGrupoSintetico consulta = mConsultaController.getConsulta();

        final ConsultaResult.Registros registros = dadosProdutoGrupo.getRegistrosGeral();
        // In the overall view the last general record holds the totals; for a single empresa the
        // first record is used. The same record is used later to preselect the empresa spinner.
        final ConsultaResult.Registro registro = registros.get(consulta.getEmpresaId() == 0 ? (registros.size() - 1) : 0);
        ConsultaViewUtils
                .createRegistroViewBinder(registro, getView())
                .updateTextView("QTDE_TOTAL", R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo)
                .updateTextView("TOTAL_PEDIDO", R.id.ProdutoGrupoSinteticoFrag_tvTotalPedido)
                .updateTextView("MEDIA", R.id.ProdutoGrupoSinteticoFrag_tvMediaItens)
        ;

        // The empresa section is shown only in the overall view.
        getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_lyEmpresas).setVisibility(consulta.getEmpresaId() == 0 ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_rvItens);
        RegistrosAdapter adapter = (RegistrosAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            // The adapter reads this list directly; it is replaced on every load and the list
            // redrawn.
            adapter.mRegistros = registros;
            adapter.notifyDataSetChanged();
        }

        Spinner spTipoGrafico =  getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_spTipoGrafico);
        ArrayAdapter<TiposComum.ProdutoTipoGrafico> tipoGraficoAdapter = new ArrayAdapter<>(getContext(), R.layout.custom_spinner_item_tipografico, TiposComum.ProdutoTipoGrafico.values());
        tipoGraficoAdapter.setDropDownViewResource(R.layout.custom_spinner_item_tipografico);
        // The listener is set before the adapter and selection. Because it compares the selected
        // type with the query's current type, the setSelection below that restores the current
        // type does not trigger a reload.
        spTipoGrafico.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean modificouTipoGrafico = TiposComum.ProdutoTipoGrafico.values()[adapterView.getSelectedItemPosition()] != mConsultaController.getConsulta().getProdutoTipoGrafico();
                if(modificouTipoGrafico) {
                    expandeHeader();
                    mConsultaController.getConsulta().setProdutoTipoGrafico(TiposComum.ProdutoTipoGrafico.values()[adapterView.getSelectedItemPosition()]);
                    mConsultaController.loadConsultaCompleta();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spTipoGrafico.setAdapter(tipoGraficoAdapter);
        // A null chart type selects position 0.
        spTipoGrafico.setSelection(mConsultaController.getConsulta().getProdutoTipoGrafico() != null ? mConsultaController.getConsulta().getProdutoTipoGrafico().ordinal() : 0);

        // The empresa list is fetched off the main thread; onPostExecute checks that the view and
        // activity still exist before touching the UI.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
            public Object doInBackground() throws Exception {
                return loadEmpresas();
            }

            public void onPostExecute(Object o) {
                if (getView() == null || getActivity() == null) {
                    return;
                }
                final ArrayList<String> lEmpresas = new ArrayList<String>();
                final ArrayList<EmpresaFiltroLayoutBuilder.Empresa> vEmpresas = (ArrayList<EmpresaFiltroLayoutBuilder.Empresa>) o;
                for (EmpresaFiltroLayoutBuilder.Empresa e : vEmpresas) {
                    lEmpresas.add("#" + e.getId() + " " + e.getDescricao());
                }
                // Uses the empresa objects themselves as spinner items, with a larger text size
                // for the closed spinner.
                ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa> empresasAdapter = new ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa>(getActivity(),
                        android.R.layout.simple_spinner_item, vEmpresas ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView)view).setTextSize(18);
                        return view;
                    }
                };
                empresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_spEmpresa);
                spinner.setAdapter(empresasAdapter);

                int empresaId = (int)registro.get("empresa_id");
                // Position 0 is the "Geral" entry added first by loadEmpresas, so empresa id 0
                // selects it; otherwise the matching id is searched and selected.
                if(empresaId == 0) {
                    spinner.setSelection(0);
                } else {
                    for(int i=0; i<vEmpresas.size(); i++) {
                        if(vEmpresas.get(i).getId() == (int)registro.get("empresa_id")) {
                            spinner.setSelection(i);
                        }
                    }
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Ignores the case where the overall view is shown and "Geral" is
                        // selected. Otherwise it loads only when the chosen id differs from the
                        // shown record's empresa_id, so the preselection above does not cause a
                        // reload.
                        if (((int)registro.get("empresa_id")) != 0 || adapterView.getSelectedItemPosition() != 0) {
                            if (vEmpresas.get(adapterView.getSelectedItemPosition()).getId() != (int)registro.get("empresa_id")) {
                                loadEmpresa(vEmpresas.get(adapterView.getSelectedItemPosition()).getId());
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            public void onError(Exception e) {
                // Fetch failures are reported through MensagemView as an error message rather than
                // a toast.
                MensagemView.show(getActivity(), e.getMessage(), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    /**
     * Blocking call meant for the background task. It returns a list whose first entry is the id-0
     * "Geral" choice, followed by one entry per record of a ConsultaEmpresas query, built from its
     * "id" and "fantasia" fields.
     */
    private List<EmpresaFiltroLayoutBuilder.Empresa> loadEmpresas() throws Exception {
        ArrayList<EmpresaFiltroLayoutBuilder.Empresa> vEmpresas = new ArrayList<>();
        vEmpresas.add(new EmpresaFiltroLayoutBuilder.Empresa(0, "Geral"));
        ConsultaEmpresas consultaEmpresas = new ConsultaEmpresas();
        ConsultaResult consultaResult = ConsultaLoader.getInstance().loadConsulta(consultaEmpresas);
        for(ConsultaResult.Registro r : consultaResult.getDados().getRegistros()) {
            vEmpresas.add(new EmpresaFiltroLayoutBuilder.Empresa((int)r.get("id"), (String)r.get("fantasia")));
        }
        return vEmpresas;
    }

    /**
     * Rebuilds the bar chart from the detail records, clearing the old bars first so values from
     * an earlier load are not mixed in.
     */
    private void updateChart() {
        if(getView() == null) {
            return;
        }
        ConsultaProdutoGrupoSintetico consulta = mConsultaController.getConsulta();
        ProdutoGrupoBarChart chartGrupoProduto = getView().findViewById(R.id.ProdutoGrupoSinteticoFrag_chartProdutoGrupo);
        chartGrupoProduto.clearBarChart();
        chartGrupoProduto.setValues(mConsultaController.getDadosProdutoGrupo().getRegistrosDetalhe());
        // Both axes start at zero, so bar heights stay proportional to the values.
        chartGrupoProduto.getAxisLeft().setAxisMinimum(0);
        chartGrupoProduto.getAxisRight().setAxisMinimum(0);
    }

    private void expandeHeader() {
        if(getView() != null) {
            AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
            appBarLayout.setExpanded(true);
        }
    }

    /**
     * Expands the header first so the new empresa's chart and totals are visible, then stores the
     * id and does a full reload; the callback redraws the screen.
     */
    private void loadEmpresa(Integer empresaId) {
        expandeHeader();
        mConsultaController.getConsulta().setEmpresaId(empresaId);
        mConsultaController.loadConsultaCompleta();
    }

    public boolean shouldCreateFiltrosMenu() {
        return true;
    }

    /**
     * Lists the general records as empresa rows; mRegistros stays null until the first
     * updateContent, giving an empty list.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {
        private ConsultaResult.Registros mRegistros;
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.produto_empresas, parent, false);
            return new RegistrosViewHolder(view);
        }

        public void onBindViewHolder(final RegistrosViewHolder holder, int position) {
            final ConsultaResult.Registro registro = mRegistros.get(position);
            // Only the first row shows a top divider.
            holder.itemView.findViewById(R.id.ProdutoEmpresa_topDivider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            ConsultaViewUtils
                .createRegistroViewBinder(registro, holder.itemView)
                .updateTextView("empresa_id", R.id.ProdutoEmpresa_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
                .updateTextView("empresa_fantasia", R.id.ProdutoEmpresa_tvEmpresaFantasia)
                .updateTextView("qtde_total", R.id.ProdutoEmpresa_tvTotalItens, new ConsultaViewUtils.FormatSettings("Total %s", null))
            ;
            holder.itemView.findViewById(R.id.ProdutoEmpresa_lyContent).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Tapping a row narrows the whole screen to that row's empresa.
                    loadEmpresa((Integer)registro.get("empresa_id"));
                }
            });
        }

        public int getItemCount() {
            // Leaves out the last record, the one updateContent uses for the header totals in the
            // overall view. For example, 4 records give 3 rows.
            return mRegistros != null ? mRegistros.size() - 1 : 0;
        }
    }

    /**
     * Plain holder; rows are found again with findViewById on each bind.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {
        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }
}

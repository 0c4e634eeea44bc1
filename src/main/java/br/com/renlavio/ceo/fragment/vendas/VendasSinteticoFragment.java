/*
 * Shows a sales summary screen that reads its query and loaded data from a single controller and
 * renders a line chart, total cards, a per-company list, period tabs and a company spinner from
 * them. onActivityCreated wires the views, registers the controller callback and then starts the
 * first load. Each completed load runs notifyDataSetChanged, which redraws every part from the
 * controller's current query and data. Tapping a total card opens a detail fragment built from a
 * copy of the query. Choosing a period tab, a spinner entry or a list row changes the shared query
 * and reloads it. The back button first clears a selected company before leaving the screen.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.chart.BaseLineChart;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.vendas.VendasSinteticoConsultaController;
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
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import futura.android.mensage.br.MensagemView;

import java.util.ArrayList;
import java.util.List;

public class VendasSinteticoFragment extends VendasBaseFragment {
    /**
     * Preferences key for the tutorial flag; once it holds true the coach-mark sequence is skipped
     * on later visits.
     */
    private static final String SHARED_PREF_TUTORIAL_VENDAS = "tutorial_vendas";

    /**
     * Owns the query (period and company id) and the loaded data; every update method reads from
     * it, so it is the single shared state of this screen.
     */
    private final VendasSinteticoConsultaController mConsultaController = new VendasSinteticoConsultaController();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class result is discarded; the returned view comes only from this screen's own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null parent the inflated root's layout_* attributes are not applied against a
        // container.
        return inflater.inflate(R.layout.fragment_vendas_sintetico, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: views and tabs must exist before the callback can redraw them, and the
        // callback must be registered before the first load reports back.
        initViews();
        initController();
        loadConsulta();

        // The tutorial is shown only once
        if (!FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_VENDAS, false)) {
            // Each mark after the first highlights a view looked up in getView(), so this block
            // depends on the views wired above; only the first mark has no target and can be
            // skipped.
            final CoachMarksSequence coachMarksSequence = new CoachMarksSequence(getActivity());
            coachMarksSequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                    .configureContentTextAttr(getResources().getString(R.string.inicio_tutorial_1) + "\n" + getResources().getString(R.string.inicio_tutorial_2), Color.WHITE, 20, null, 0)
                    .configureMaskAttr(Color.TRANSPARENT, 180)
                    .setAllowSkipCoachMark(true)
                    .setAllowChangeOnBackgroundTouch(true), null, null)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_ident_relatorio) + "\n" + getResources().getString(R.string.tutorial_periodo), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.toolbar), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_opcoes_visual), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_tabLayout), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_graficos_vendas), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_chartVendas), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_total_vendas), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_Framecard), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_pedidos), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_tvVerPedidos), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_totalpedido), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_TotalDePedidos), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_valormedio), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_TicketMedio), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_pedidoscancelados), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(false)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_TotalDePedidosCancelados), CoachBackgroundView.CutoutShape.CIRCLE)
                    .start();
            // The flag is stored right after start() rather than when the sequence ends, so
            // leaving mid-tutorial still counts as seen; apply() writes it asynchronously.
            FuturaCeoUtils.getSharedPreferences().edit().putBoolean(SHARED_PREF_TUTORIAL_VENDAS, true).apply();
        }
    }

    /**
     * Lets the base class reach the same controller instance this screen uses.
     */
    @Override
    public VendasSinteticoConsultaController getConsultaController() {
        return mConsultaController;
    }

    /**
     * Wires click handlers, header behaviour, the company list and the period tabs; does nothing
     * if the view is not yet created.
     */
    private void initViews() {
        if (getView() == null) {
            return;
        }

        // Opens the detail listing for the current query; failures from copying the query or
        // swapping fragments show as a toast instead of crashing.
        getView().findViewById(R.id.VendasSinteticoFrag_cvTotal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    exibirVendas();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The cancelled-orders counter opens the detail listing restricted to cancelled orders.
        getView().findViewById(R.id.VendasSinteticoFrag_TotalDePedidosCancelados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    exibirVendasCanceladas();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The order counter leads to the same unfiltered detail listing as the total card.
        getView().findViewById(R.id.VendasSinteticoFrag_TotalDePedidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    exibirVendas();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Declared final so the offset listener below can capture it.
        final ViewGroup lyTotalContainer = getView().findViewById(R.id.VendasSinteticoFrag_lyTotalContainer);

        @SuppressWarnings("ConstantConditions")
        AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // The behavior can be null until the coordinator assigns one, so a default is set here to
        // allow the drag callback to be attached and the cast below to succeed.
        if (layoutParams.getBehavior() == null) {
            layoutParams.setBehavior(new AppBarLayout.Behavior());
        }
        AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBar) {
                // Dragging the header is allowed only while company id 0 is set, that is, while no
                // single company is selected.
                return mConsultaController.getConsulta().getEmpresaId() == 0;
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout bar, int offset) {
                // Hides the totals once the header has moved 80% of its range; e.g. range 500 px
                // and offset -400 gives 400 >= 400, so they are hidden.
                if (Math.abs(offset) >= bar.getTotalScrollRange()*(0.80f)) {
                    lyTotalContainer.setVisibility(View.INVISIBLE);
                } else {
                    lyTotalContainer.setVisibility(View.VISIBLE);
                }
                // The int offset is divided by a float, so the fade is fractional; e.g. offset
                // -200 with range 500 gives 1 - 200/400 = 0.5.
                float alpha = 1 - Math.abs(offset / (bar.getTotalScrollRange()*(0.80f)));
                getView().findViewById(R.id.VendasSinteticoFrag_chartVendas).setAlpha(alpha);
            }
        });

        RecyclerView rvItens = getView().findViewById(R.id.VendasSinteticoFrag_rvItens);
        // Nested scrolling is turned off so the list moves with the outer scroll instead of
        // scrolling on its own.
        rvItens.setNestedScrollingEnabled(false);
        rvItens.setFocusable(false);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts without records and shows nothing until updateContent assigns them.
        rvItens.setAdapter(new RegistrosAdapter());

        TabLayout tabLayout = getView().findViewById(R.id.VendasSinteticoFrag_tabLayout);
        // One tab per enum value in declaration order; onTabSelected maps a position back to
        // values()[position], so the tab order must match the enum order.
        for (TiposComum.PeriodoConsulta periodoConsulta : TiposComum.PeriodoConsulta.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(periodoConsulta.toString()));
        }
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());

        // Selects the tab matching the query's current period, adding the custom-period tab if
        // needed.
        updateTabs();
    }

    private void initController() {
        // Progress is shown while loading; a finished load hides it and redraws everything, and an
        // error hides it and shows a toast only while the fragment is attached.
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                setProgressVisible(false);
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // Filter requests are handed to the host listener; without one they are silently
                // dropped.
                if (getListener() != null) {
                    getListener().onAbrirFiltros(VendasSinteticoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(VendasSinteticoFragment.this, filtro);
                }
            }
        });
    }
    /**
     * Starts a full load; loadEmpresa uses the same call after changing the company, while
     * onBackPressed calls loadConsulta instead.
     */
    public void loadConsulta() {
        mConsultaController.loadConsultaCompleta();
    }

    /**
     * Redraws in a fixed order; if one step throws, the later steps are skipped and only a toast
     * is shown, e.g. a failure in updateContent leaves the filters menu and filters unchanged.
     */
    private void notifyDataSetChanged() {
        try {
            updateTitle();
            updateTabs();
            updateChart();
            updateContent();
            updateFiltrosMenuItem();
            updateFiltros();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Keeps the tab strip in line with the query: one extra custom-period tab exists only while
     * the query has a custom period, and the selected tab follows the query's period.
     */
    private void updateTabs() {
        if (getView() == null) {
            return;
        }

        final TabLayout tabLayout = getView().findViewById(R.id.VendasSinteticoFrag_tabLayout);

        TiposComum.PeriodoConsulta periodoConsulta = mConsultaController.getConsulta().getPeriodoConsulta();
        // The custom tab is added only if the strip holds exactly the fixed tabs, so repeated
        // calls never add it twice.
        boolean addPersonalizadoTab = tabLayout.getTabCount() == TiposComum.PeriodoConsulta.values().length &&
                mConsultaController.getConsulta().hasPeriodoPersonalizado();
        boolean removeLastTab = tabLayout.getTabCount() > TiposComum.PeriodoConsulta.values().length &&
                !mConsultaController.getConsulta().hasPeriodoPersonalizado();

        // Read before tabs are added or removed so the comparison below uses the old selection.
        int selectedTabPosition = tabLayout.getSelectedTabPosition();

        // Selecting a tab from code would otherwise fire onTabSelected and trigger another
        // refresh; the finally block restores the listener even if a step throws.
        tabLayout.clearOnTabSelectedListeners();
        try {
            if (addPersonalizadoTab) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.personalizado).toUpperCase()));
                // With the extra tab the strip may not fit, so it switches to scrolling; removing
                // the tab switches back to fixed width.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            if (removeLastTab) {
                tabLayout.removeTab(tabLayout.getTabAt(tabLayout.getTabCount() - 1));
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }

            int tabPosition;
            // A null period means a custom period, which maps to the last tab; e.g. with N enum
            // values the custom tab sits at position N.
            if (periodoConsulta == null) {
                tabPosition = tabLayout.getTabCount() - 1;
            } else {
                tabPosition = periodoConsulta.ordinal();
            }

            if (selectedTabPosition != tabPosition) {
                tabLayout.getTabAt(tabPosition).select();
                // Runs once on the next layout pass, scrolling the strip toward its end, then
                // unregisters itself.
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
     * Feeds the chart the detail records grouped by date, falling back to DIA granularity for a
     * custom period, and scrolls the chart to its latest point.
     */
    private void updateChart() {
        if (getView() == null) {
            return;
        }

        ConsultaVendasSintetico consulta = mConsultaController.getConsulta();
        TiposComum.PeriodoConsulta periodoConsulta = consulta.getPeriodoConsulta();
        PeriodoData periodoData = consulta.getPeriodoData(ConsultaVendasSintetico.TipoAgrupamentoVendas.DATA);

        @SuppressWarnings("ConstantConditions")
        BaseLineChart chart = getView().findViewById(R.id.VendasSinteticoFrag_chartVendas);
        chart.setData(mConsultaController.getDadosVenda().getRegistrosDetalhe(), periodoData, periodoConsulta == null ? TiposComum.PeriodoConsulta.DIA : periodoConsulta);
        chart.moveViewToEnd();
    }

    private void updateContent() throws Exception {
        if (getView() == null) {
            return;
        }

        VendasSinteticoConsultaController.DadosVenda dadosVenda = mConsultaController.getDadosVenda();
        ConsultaVendasSintetico consulta = mConsultaController.getConsulta();
        // The general records hold one row per company plus the overall total row.
        ConsultaResult.Registros registros = dadosVenda.getRegistrosGeral();
        // Without a selected company the last record holds the overall total
        final ConsultaResult.Registro registro = registros.get(consulta.getEmpresaId() == 0 ? registros.size() - 1 : 0);
        // Picks singular or plural text from the string form of the count; e.g. "1" gives "pedido
        // cancelado" and "3" gives "pedidos cancelados".
        String canceladosStr = (registro.get("cancelados_quantidade")).toString().equals("1") ? "pedido cancelado" : "pedidos cancelados";

        // Each call copies one record field into a text view, formatted with its pattern, e.g.
        // vendas_valor into "R$ %s" as a float.
        ConsultaViewUtils.createRegistroViewBinder(registro, getView())
                .updateTextView("vendas_valor", R.id.VendasSinteticoFrag_tvTotalVendas, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("faturamento_valor", R.id.VendasSinteticoFrag_tvTotalFaturamento, new ConsultaViewUtils.FormatSettings("Faturado R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("vendas_quantidade", R.id.VendasSinteticoFrag_tvQuantidadeVendas)
                .updateTextView("ticket_medio", R.id.VendasSinteticoFrag_tvTicketMedio, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("cancelados_valor", R.id.VendasSinteticoFrag_tvCanceladosValor, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("cancelados_quantidade", R.id.VendasSinteticoFrag_tvCanceladosQuantidade, new ConsultaViewUtils.FormatSettings("%s " + canceladosStr, null));
        // The per-company section shows only while the overall view (company id 0) is active.
        getView().findViewById(R.id.VendasSinteticoFrag_lyEmpresas).setVisibility(consulta.getEmpresaId() != 0 ? View.GONE : View.VISIBLE);

        // The adapter's records are replaced directly and the list is redrawn from them.
        RegistrosAdapter registrosAdapter = (RegistrosAdapter) ((RecyclerView) getView().findViewById(R.id.VendasSinteticoFrag_rvItens)).getAdapter();
        if (registrosAdapter != null) {
            registrosAdapter.mRegistros = registros;
            registrosAdapter.notifyDataSetChanged();
        }

        // The company list is fetched off the main thread on every content update; the result is
        // applied only if the view still exists.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
            @Override
            public Object doInBackground() throws Exception {
                return loadEmpresas();
            }

            @Override
            public void onPostExecute(Object returnValue) {
                if (getView() == null) {
                    return;
                }
                List<String> itens = new ArrayList<>();
                final List<EmpresaFiltroLayoutBuilder.Empresa> empresas = (List<EmpresaFiltroLayoutBuilder.Empresa>) returnValue;
                for (EmpresaFiltroLayoutBuilder.Empresa empresa : empresas) {
                    itens.add("#" + empresa.getId() + " " + empresa.getDescricao());
                }
                // The closed spinner shows each company's toString text enlarged to 18 sp; the
                // dropdown rows keep the platform style.
                ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa> adapter = new ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa>(getActivity(), android.R.layout.simple_spinner_item, empresas) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setTextSize(18);
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spEmpresa = getView().findViewById(R.id.VendasSinteticoFrag_spEmpresa);
                spEmpresa.setAdapter(adapter);
                // Id 0 matches the "Geral" entry that loadEmpresas puts first; for another id the
                // matching entry is searched, and without a match the spinner keeps its default
                // selection.
                if ((Integer) registro.get("empresa_id") == 0) {
                    spEmpresa.setSelection(0);
                } else {
                    for (int i = 0; i < empresas.size(); i++) {
                        if (empresas.get(i).getId() == (Integer)registro.get("empresa_id")) {
                            spEmpresa.setSelection(i);
                        }
                    }
                }
                // Ignores selections that do not change the company, including the one the spinner
                // reports for its initial selection; e.g. with company 0 shown, picking an entry
                // with id 7 calls loadEmpresa(7), and picking "Geral" while on 7 calls
                // loadEmpresa(0).
                spEmpresa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if ((Integer)registro.get("empresa_id") != 0 || parent.getSelectedItemPosition() != 0) {
                            if (empresas.get(parent.getSelectedItemPosition()).getId() == (Integer)registro.get("empresa_id")) {
                                return;
                            }
                            loadEmpresa(empresas.get(parent.getSelectedItemPosition()).getId());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Failures to load companies appear as an error message instead of a toast.
                MensagemView.show(getActivity(), e.getMessage(), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    /**
     * Runs on the background thread; builds the spinner entries with "Geral" (id 0) first,
     * followed by each company's id and trade name. A field of another type makes the cast throw,
     * which reaches the task's onError.
     */
    private List<EmpresaFiltroLayoutBuilder.Empresa> loadEmpresas() throws Exception {
        List<EmpresaFiltroLayoutBuilder.Empresa> empresas = new ArrayList<>();
        empresas.add(new EmpresaFiltroLayoutBuilder.Empresa(0, "Geral"));

        for (ConsultaResult.Registro r : ConsultaLoader.getInstance().loadConsulta(new ConsultaEmpresas()).getDados().getRegistros()) {
            empresas.add(new EmpresaFiltroLayoutBuilder.Empresa((int) r.get("id"), (String) r.get("fantasia")));
        }

        return empresas;
    }
    /**
     * Copies the current query into the detail query type, limits it to cancelled status and
     * passes it as the "consulta" argument to a new detail fragment whose parent is this screen.
     */
    private void exibirVendasCanceladas() throws Exception {
        ConsultaVendasAnalitico consultaVendasAnalitico = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(), ConsultaVendasAnalitico.class);
        ArrayList<br.com.syrotix.lib.tipo.TiposComum.PedidoStatus> statusList = new ArrayList<>();
        statusList.add(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.CANCELADO);
        consultaVendasAnalitico.setPedidoStatus(statusList);
        VendasAnaliticoFragment fragment = new VendasAnaliticoFragment();
        fragment.setParent(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("consulta", consultaVendasAnalitico);
        fragment.setArguments(bundle);
        setFragment(fragment);
    }

    /**
     * Same as the cancelled view, but the copied query keeps the current filters without a status
     * restriction.
     */
    private void exibirVendas() throws Exception {
        ConsultaVendasAnalitico consultaVendasAnalitico = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(), ConsultaVendasAnalitico.class);
        VendasAnaliticoFragment fragment = new VendasAnaliticoFragment();
        fragment.setParent(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("consulta", consultaVendasAnalitico);
        fragment.setArguments(bundle);
        setFragment(fragment);
    }

    /**
     * Builds a fresh listener for each call, since updateTabs removes and re-adds it around every
     * programmatic selection.
     */
    private TabLayout.BaseOnTabSelectedListener getOnTabSelectedListener() {
        return new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Positions past the enum range belong to the custom tab and set a null period;
                // e.g. position N with N enum values gives null.
                TiposComum.PeriodoConsulta consultaPeriodo = position >= TiposComum.PeriodoConsulta.values().length ? null : TiposComum.PeriodoConsulta.values()[position];
                mConsultaController.getConsulta().setPeriodoConsulta(consultaPeriodo);
                mConsultaController.refreshConsulta();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
    }

    @Override
    public ConsultaBase getConsulta() {
        return mConsultaController.getConsulta();
    }

    /**
     * The argument must be a ConsultaVendasSintetico or the cast throws; the updated query is
     * passed on to child fragments and the header is reopened.
     */
    @Override
    public void setConsulta(ConsultaBase consulta) {
        mConsultaController.updateFiltroConsulta((ConsultaVendasSintetico) consulta);
        updateChildrenConsulta(mConsultaController.getConsulta());
        expandeHeader();
    }

    @Override
    public String getTitle() {
        return "Relatório de Vendas";
    }

    @Override
    public String getSubTitle() {
        return getPeriodo();
    }

    /**
     * Gives an empty subtitle until data has been loaded, then formats the start and end dates of
     * the company-grouped period.
     */
    private String getPeriodo() {
        if (mConsultaController.getDadosVenda() == null) {
            return "";
        }

        PeriodoData periodoData = mConsultaController.getConsulta().getPeriodoData(ConsultaVendasSintetico.TipoAgrupamentoVendas.EMPRESA);

        return ConsultaUtils.getPeriodoStr(periodoData.getDataIni(), periodoData.getDataFim());
    }

    /**
     * With a company selected, back returns to the overall view and reloads, and true marks the
     * press as handled; otherwise the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        if (mConsultaController.getConsulta().getEmpresaId() == 0) {
            return super.onBackPressed();
        } else {
            mConsultaController.getConsulta().setEmpresaId(0);
            mConsultaController.loadConsulta();
            return true;
        }
    }
    /**
     * Reopens the header; needed because dragging it is blocked while a company is selected.
     */
    private void expandeHeader() {
        if (getView() != null) {
            ((AppBarLayout) getView().findViewById(R.id.app_bar)).setExpanded(true);
        }
    }

    /**
     * Expands the header first so the totals are visible, then switches the shared query to the
     * given company and reloads everything.
     */
    private void loadEmpresa(Integer idEmpresa) {
        expandeHeader();
        mConsultaController.getConsulta().setEmpresaId(idEmpresa);
        mConsultaController.loadConsultaCompleta();
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        return true;
    }

    /**
     * Holds only the row view; binding finds the child views in itemView each time.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {
        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists one row per company from the general records; updateContent assigns mRegistros and
     * triggers the redraw.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {
        private ConsultaResult.Registros mRegistros;

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressWarnings("ConstantConditions")
            View view = inflater.inflate(R.layout.item_vendas, parent, false);
            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            final ConsultaResult.Registro registro = mRegistros.get(position);
            // Only the first row shows the top divider, so rows are separated without doubling
            // lines.
            holder.itemView.findViewById(R.id.VendasItem_topDivider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            ConsultaViewUtils.createRegistroViewBinder(registro, holder.itemView)
                    .updateTextView("empresa_id", R.id.VendasItem_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
                    .updateTextView("empresa_fantasia", R.id.VendasItem_tvEmpresaFantasia)
                    .updateTextView("vendas_valor", R.id.VendasItem_tvTotalVendas, new ConsultaViewUtils.FormatSettings("Vendas R$ %s", ConsultaViewUtils.Format.FLOAT));
            // Tapping a row switches the whole screen to that company's figures.
            holder.itemView.findViewById(R.id.VendasItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadEmpresa((Integer) registro.get("empresa_id"));
                }
            });
        }

        /**
         * With four records three rows appear; before records are assigned the list shows no rows.
         */
        @Override
        public int getItemCount() {
            // The last record is the overall total and is not listed
            return mRegistros != null ? mRegistros.size() - 1 : 0;
        }
    }
}

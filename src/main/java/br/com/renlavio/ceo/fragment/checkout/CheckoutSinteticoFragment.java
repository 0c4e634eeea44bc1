/*
 * Shows a summary checkout report: total sales, counts of all, open and closed cash registers, a
 * pie chart by payment type, a per-company list, period tabs and a company spinner.
 * onActivityCreated wires the views, installs the controller callback and then starts the first
 * load. When a load completes, notifyDataSetChanged refreshes the title, tabs, chart, content and
 * filter menu from the controller. The controller's consulta is the shared state. Tab selection,
 * the spinner, list taps and the back button change its period or company id and then reload it.
 * Tapping the totals opens CheckoutAnaliticoFragment with a cloned copy of that query.
 */
package br.com.renlavio.ceo.fragment.checkout;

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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.chart.CheckoutPieChart;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.checkout.CheckoutSinteticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.List;

public class CheckoutSinteticoFragment extends CheckoutBaseFragment {

    /**
     * Holds the current query (period, company id) and the loaded data; every view refresh in this
     * class reads from it rather than keeping its own copy.
     */
    private CheckoutSinteticoConsultaController mConsultaController = new CheckoutSinteticoConsultaController();
    /**
     * Preference key whose true value means the coach-mark tutorial has already been started once,
     * so it is not shown again.
     */
    private static final String SHARED_PREF_TUTORIAL_CHECKOUT = "tutorial_checkout";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the root's layout_* attributes are not
        // resolved against the container.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_checkout_sintetico, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initViews needs getView(), which exists only after onCreateView, and
        // initController must install the callback before loadConsulta starts, or the load-start
        // and load-complete events would have no receiver.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initController();
        loadConsulta();
        // The tutorial runs only while the preference flag is false; the flag is written right
        // after start(), so closing or skipping the sequence midway does not bring it back.
        if (!FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_CHECKOUT, false)) {
            // Coach marks are shown in the order added. The first has a null target, so it is
            // plain text over the mask. The rest cut out the tabs, chart, total card and register
            // counters, using a circle for the counter layouts and a rectangle for the others.
            new CoachMarksSequence(getActivity())
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_inicio),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .setAllowChangeOnBackgroundTouch(true), null, null)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_visu),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_tabLayout), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_grafic),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_chartPagamentos), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_total),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.flcheckoutsintetico), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_ret),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.VendasSinteticoFrag_tvVerCaixas), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_caix),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixas), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_valor),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_tvVerQuantidadeCaixas), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_aberto),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasAbertos), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_valaberto),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_tvVerQuantidadeCaixasAbertos), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_fechado),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasFechados), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(getActivity(), (getActivity()).getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_check_valfechado),
                                    Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .addCutoutSpacing(0)
                            .setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.CheckoutSinteticoFrag_tvVerQuantidadeCaixasFechados), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .start();
            // apply() stores the flag asynchronously; the tutorial is already showing at this
            // point.
            FuturaCeoUtils.getSharedPreferences().edit().putBoolean(SHARED_PREF_TUTORIAL_CHECKOUT, true).apply();
        }
    }

    @Override
    public BaseConsultaController getConsultaController() {
        // The base fragment reaches the query and filters through this controller.
        return mConsultaController;
    }

    @Override
    public void setConsulta(ConsultaBase consulta) {
        // The caller must pass a ConsultaCheckoutSintetico, or the cast throws ClassCastException.
        // The controller's updated query is then pushed to child fragments, and the header is
        // expanded so the totals are visible again.
        mConsultaController.updateFiltroConsulta((ConsultaCheckoutSintetico) consulta);
        updateChildrenConsulta(mConsultaController.getConsulta());
        expandeHeader();
    }

    private void loadConsulta() {
        // Results arrive through the callback installed in initController, not as a return value.
        mConsultaController.loadConsultaCompleta();
    }

    private void initController() {
        // Progress is shown while loading. Completion repaints every view, and errors hide the
        // progress. Filter requests are forwarded to the host listener, and are dropped silently
        // if none is attached.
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
                // The guard skips the toast when the fragment is no longer attached, since there
                // is no context to show it in.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onAbrirFiltros(CheckoutSinteticoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(CheckoutSinteticoFragment.this, filtro);
                }
            }
        });
    }

    @Override
    public String getTitle() {
        // Fixed title; it does not depend on the loaded data.
        return "Relatório de Checkout";
    }

    @Override
    public String getSubTitle() {
        return getPeriodo();
    }

    private String getPeriodo() {
        // Before the first load finishes there is no register data, so the subtitle stays empty.
        // After that, the period is read from the query, not from the data.
        if (mConsultaController.getDadosCaixa() == null) {
            return "";
        }
        PeriodoData periodo = mConsultaController.getConsulta().getPeriodo();
        return ConsultaUtils.getPeriodoStr(periodo.getDataIni(), periodo.getDataFim());
    }

    /**
     * The steps run in sequence inside one try block, so an exception in one step skips all the
     * later ones; it is shown as a toast and logged.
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
            Log.e(getClass().getSimpleName(), "notifyDataSetChanged", e);
        }
    }

    private void updateContent() {
        // Loads can complete after the view is destroyed; without this guard, the findViewById
        // calls below would throw.
        if (getView() == null) {
            return;
        }

        CheckoutSinteticoConsultaController.DadosCaixa dadosCaixa = mConsultaController.getDadosCaixa();
        ConsultaCheckoutSintetico consulta = mConsultaController.getConsulta();

        ConsultaResult.Registros registrosEmpresa = dadosCaixa.getRegistroCheckoutEmpresa();
        // Picks the total row. With no company selected (id 0), the overall total is the last
        // record, so three companies plus the total give four records and index 3 is used. With a
        // company selected, the first record is used.
        ConsultaResult.Registro registroTotal = registrosEmpresa.get(consulta.getEmpresaId() == 0 ? registrosEmpresa.size() - 1 : 0);
        // Each key of the chosen record fills one TextView; the sales total is formatted as a
        // float inside "R$ %s".
        ConsultaViewUtils.createRegistroViewBinder(registroTotal, getView())
                .updateTextView("TOTAL_EMPRESAS", R.id.CheckoutSinteticoFrag_tvTotalVendas,
                        new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
                .updateTextView("QTD_CAIXAS", R.id.CheckoutSinteticoFrag_tvQuantidadeCaixas)
                .updateTextView("QTD_CAIXA_ABERTOS", R.id.CheckoutSinteticoFrag_tvQuantidadeCaixasAbertos)
                .updateTextView("QTD_CAIXA_FECHADOS", R.id.CheckoutSinteticoFrag_tvQuantidadeCaixasFechados);

        // Two records means one company row plus the total row, so the company list is hidden.
        // Otherwise the list is shown and given the new records.
        if (registrosEmpresa.size() == 2) {
            getView().findViewById(R.id.CheckoutSinteticoFrag_lyEmpresas).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.CheckoutSinteticoFrag_lyEmpresas).setVisibility(View.VISIBLE);
            // The adapter is installed in initViews; the null check protects against a refresh
            // that arrives before it exists.
            RegistrosAdapter adapter = (RegistrosAdapter) ((RecyclerView) getView().findViewById(R.id.CheckoutSinteticoFrag_rvItens)).getAdapter();
            if (adapter != null) {
                // The adapter keeps the same record list, including the total row; its
                // getItemCount leaves that last row out.
                adapter.mRegistros = registrosEmpresa;
                adapter.notifyDataSetChanged();
            }
        }

        // Each content refresh reloads the company list on a background thread and rebuilds the
        // spinner's adapter, selection and listener in onPostExecute.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
            @Override
            public Object doInBackground() throws Exception {
                return loadEmpresas();
            }

            @Override
            public void onPostExecute(Object result) {
                // The background load may finish after the view is gone; nothing is touched then.
                if (getView() == null) {
                    return;
                }
                List<String> empresas = new ArrayList<>();
                final List<EmpresaFiltroLayoutBuilder.Empresa> vEmpresas = (List<EmpresaFiltroLayoutBuilder.Empresa>) result;
                for (EmpresaFiltroLayoutBuilder.Empresa empresa : vEmpresas) {
                    empresas.add("#" + empresa.getId() + " " + empresa.getDescricao());
                }
                // The adapter displays each Empresa through its toString. getView enlarges the
                // closed spinner's text to 18 sp; the cast holds because simple_spinner_item's
                // root is a TextView.
                final ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa> adapter = new ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa>(getActivity(), android.R.layout.simple_spinner_item, vEmpresas) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setTextSize(18);
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spEmpresas = getView().findViewById(R.id.CheckoutSinteticoFrag_spEmpresa);
                spEmpresas.setAdapter(adapter);
                // Company id 0 selects "Geral", which loadEmpresas always places at index 0.
                // Otherwise the matching company's index is selected; if no company matches, the
                // spinner keeps its default selection.
                if (((Integer) registroTotal.get("empresa_id")) == 0) {
                    spEmpresas.setSelection(0);
                } else {
                    for (int i = 0; i < vEmpresas.size(); i++) {
                        if (vEmpresas.get(i).getId() == ((Integer) registroTotal.get("empresa_id"))) {
                            spEmpresas.setSelection(i);
                        }
                    }
                }
                // The spinner can fire onItemSelected for its initial selection as well as for
                // user picks, so a company is loaded only if it differs from the one shown.
                // Example: showing 5 and picking "Geral" (id 0) loads 0. Showing 0 and picking
                // position 0 is skipped. Showing 5 and picking 5 is skipped.
                spEmpresas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (( (Integer) registroTotal.get("empresa_id") != 0 || parent.getSelectedItemPosition() != 0 ) &&  vEmpresas.get(parent.getSelectedItemPosition()).getId() != (Integer) registroTotal.get("empresa_id") ) {
                            loadEmpresa(vEmpresas.get(parent.getSelectedItemPosition()).getId());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Errors from the background load are shown as an error message, not a toast.
                MensagemView.show(getActivity(), e.getMessage(), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    /**
     * Runs off the main thread. "Geral" with id 0 is inserted first so that spinner position 0
     * always means all companies; each result record then adds its "id" and "fantasia" values.
     */
    private List<EmpresaFiltroLayoutBuilder.Empresa> loadEmpresas() throws Exception {
        List<EmpresaFiltroLayoutBuilder.Empresa> empresas = new ArrayList<>();
        empresas.add(new EmpresaFiltroLayoutBuilder.Empresa(0, "Geral"));

        ConsultaEmpresas consultaEmpresas = new ConsultaEmpresas();
        final ConsultaLoader loader = ConsultaLoader.getInstance();
        ConsultaResult consultaResult = loader.loadConsulta(consultaEmpresas);
        for (ConsultaResult.Registro registro : consultaResult.getDados().getRegistros()) {
            empresas.add(new EmpresaFiltroLayoutBuilder.Empresa((Integer) registro.get("id"), (String) registro.get("fantasia")));
        }
        return empresas;
    }

    private void updateChart() {
        if (getView() == null) {
            return;
        }
        ConsultaCheckoutSintetico consulta = mConsultaController.getConsulta();
        CheckoutPieChart chartPagamentos =  getView().findViewById(R.id.CheckoutSinteticoFrag_chartPagamentos);
        // The chart is cleared before new values are set, so slices from the previous period or
        // company do not remain.
        chartPagamentos.clearPieChart();
        chartPagamentos.setValues(mConsultaController.getDadosCaixa().getRegistroTipoPagamento());
    }

    private void initViews() {
        // The total card opens the detail report with no register status filter.
        getView().findViewById(R.id.CheckoutSinteticoFrag_cvTotal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    exibirCheckout();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ViewGroup viewGroup = getView().findViewById(R.id.CheckoutSinteticoFrag_lyTotalContainer);
        AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // The app bar may have no Behavior assigned; one is created so the drag callback below can
        // be attached to it.
        if (layoutParams.getBehavior() == null) {
            layoutParams.setBehavior(new AppBarLayout.Behavior());
        }
        ((AppBarLayout.Behavior) layoutParams.getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                // The header can be dragged only in the all-companies view (company id 0); with a
                // company selected, dragging is refused.
                return mConsultaController.getConsulta().getEmpresaId() == 0;
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The totals container hides once the bar has collapsed 80% of its scroll range.
                // Example: with a range of 500, the threshold is 400, so an offset of -400 hides
                // it and -399 shows it.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() * 0.8f) {
                    viewGroup.setVisibility(View.INVISIBLE);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                }
                // The chart fades linearly over the same 80% span. Example: with a range of 500,
                // an offset of -200 gives 1 - 200/400 = 0.5, and -400 gives 0.
                float alpha = 1 - Math.abs((float) verticalOffset / (appBarLayout.getTotalScrollRange() * 0.8f));

                getView().findViewById(R.id.CheckoutSinteticoFrag_chartPagamentos).setAlpha(alpha);
            }
        });

        RecyclerView recyclerView = getView().findViewById(R.id.CheckoutSinteticoFrag_rvItens);
        // Nested scrolling is turned off so the list moves with the enclosing scrolling layout
        // instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RegistrosAdapter());

        final TabLayout tabLayout = getView().findViewById(R.id.CheckoutSinteticoFrag_tabLayout);
        // One tab is added per PeriodoConsulta value, in ordinal order. onTabSelected and
        // updateTabs both rely on tab position equal to enum ordinal.
        for (  TiposComum.PeriodoConsulta periodoConsulta : TiposComum.PeriodoConsulta.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(periodoConsulta.toString()));
        }
        // The listener is attached only after all tabs exist, because TabLayout auto-selects the
        // first tab added, and that must not trigger a query refresh.
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The three counter layouts share one listener. The view id picks all
                    // registers, only open ones, or only closed ones.
                    switch (v.getId()) {
                        case R.id.CheckoutSinteticoFrag_lyQuantidadeCaixas:
                            exibirCheckout();
                            break;
                        case R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasAbertos:
                            exibirCheckout(ConsultaCheckoutBase.CaixaStatus.ABERTO);
                            break;
                        case R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasFechados:
                            exibirCheckout(ConsultaCheckoutBase.CaixaStatus.FECHADO);
                            break;
                    }
                } catch (Exception e) {
                    MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
                }
            }
        };
        getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixas).setOnClickListener(onClickListener);
        getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasAbertos).setOnClickListener(onClickListener);
        getView().findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasFechados).setOnClickListener(onClickListener);
        // Aligns the selected tab with the query's current period, adding the custom tab if the
        // query needs it.
        updateTabs();
    }

    private void exibirCheckout() throws Exception {
        exibirCheckout(null);
    }

    /**
     * The current summary query is copied into the detail query type, so the detail screen starts
     * with the same period and company. caixaStatus null means no status filter. The copy travels
     * in the arguments under the "consulta" key, and setParent links the child back to this
     * fragment.
     */
    private void exibirCheckout(ConsultaCheckoutBase.CaixaStatus caixaStatus) throws Exception {
        CheckoutAnaliticoFragment checkoutAnaliticoFragment = new CheckoutAnaliticoFragment();
        checkoutAnaliticoFragment.setParent(this);
        ConsultaCheckoutAnalitico consultaAnalitica = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(), ConsultaCheckoutAnalitico.class);
        consultaAnalitica.setCaixaStatus(caixaStatus);
        Bundle bundle = new Bundle();
        bundle.putSerializable("consulta", consultaAnalitica);
        checkoutAnaliticoFragment.setArguments(bundle);
        setFragment(checkoutAnaliticoFragment);
    }

    private TabLayout.BaseOnTabSelectedListener getOnTabSelectedListener(){
        return new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions past the last enum value belong to the custom-period tab, which yields
                // a null period. Example: with N enum values, tab N maps to null.
                int position = tab.getPosition();
                TiposComum.PeriodoConsulta periodoConsulta = null;
                TiposComum.PeriodoConsulta[] periodos = TiposComum.PeriodoConsulta.values();
                if (position < periodos.length) {
                    periodoConsulta = periodos[position];
                }
                mConsultaController.getConsulta().setPeriodoConsulta(periodoConsulta);
                // Reloads with the new period; the resulting completion callback also runs
                // updateTabs.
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

    private void updateTabs() {
        if (getView() == null) {
            return;
        }
        final TabLayout tabLayout = getView().findViewById(R.id.CheckoutSinteticoFrag_tabLayout);
        TiposComum.PeriodoConsulta period = mConsultaController.getConsulta().getPeriodoConsulta();
        // The custom tab is added only if it is missing (count equals the enum count) and the
        // query has a custom period. It is removed only if it is present and the query no longer
        // has one.
        boolean addTabPersonalizado = tabLayout.getTabCount() == TiposComum.PeriodoConsulta.values().length && mConsultaController.getConsulta().hasPeriodoPersonalizado();
        boolean removeTabPersonalizado = tabLayout.getTabCount() > TiposComum.PeriodoConsulta.values().length && !mConsultaController.getConsulta().hasPeriodoPersonalizado();
        int selectedTabIndex = tabLayout.getSelectedTabPosition();
        // Listeners are removed so the programmatic select below does not fire onTabSelected and
        // start another refresh. The finally block reattaches a fresh listener even if a step
        // throws.
        tabLayout.clearOnTabSelectedListeners();
        try {
            if ( addTabPersonalizado ) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.personalizado).toUpperCase()));
                // Scrollable mode lets the extra tab fit beside the fixed period tabs; fixed mode
                // is restored when the tab goes away.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
            if ( removeTabPersonalizado ) {
                tabLayout.removeTab(tabLayout.getTabAt(tabLayout.getTabCount() - 1));
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }

            // A null period targets the last tab, which is the custom one. Otherwise the period's
            // ordinal is the tab index.
            int newTabIndex = period == null ? tabLayout.getTabCount() - 1 : period.ordinal();
            if (selectedTabIndex != newTabIndex) {
                tabLayout.getTabAt(newTabIndex).select();
                // After the next layout pass, the strip scrolls to its far end so the newly
                // selected tab, typically the custom one at the end, is visible. The listener then
                // removes itself, so it runs only once.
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

    @Override
    public boolean onBackPressed() {
        // In the all-companies view, back falls through to the base behavior. With a company
        // selected, back instead returns to company id 0, reloads and consumes the event.
        if (mConsultaController.getConsulta().getEmpresaId() == 0) {
            return super.onBackPressed();
        }
        mConsultaController.getConsulta().setEmpresaId(0);
        mConsultaController.loadConsultaCompleta();
        return true;
    }

    /**
     * Expands the app bar if the view still exists. It is needed because dragging is blocked with
     * a company selected (see canDrag), so the header would otherwise stay collapsed.
     */
    private void expandeHeader() {
        if (getView() != null) {
            ((AppBarLayout) getView().findViewById(R.id.app_bar)).setExpanded(true);
        }
    }

    /**
     * Expands the header before reloading, because canDrag forbids dragging while a company is
     * selected.
     */
    private void loadEmpresa(Integer empresaId) {
        expandeHeader();
        mConsultaController.getConsulta().setEmpresaId(empresaId);
        mConsultaController.loadConsultaCompleta();
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        // Asks the host to build the filters menu for this screen.
        return true;
    }

    /**
     * Holds no view references; each bind looks its views up from itemView.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists the per-company rows of the loaded data. Tapping a row drills into that company.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        private ConsultaResult.Registros mRegistros;

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.checkout_caixas, parent, false);
            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            // Only the first row shows its top divider, so dividers are not doubled between rows.
            final ConsultaResult.Registro registro = mRegistros.get(position);
            holder.itemView.findViewById(R.id.CaixaItem_topDivider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            ConsultaViewUtils.createRegistroViewBinder(registro, holder.itemView)
                    .updateTextView("empresa_id", R.id.CaixaItem_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
                    .updateTextView("empresa_fantasia", R.id.CaixaItem_tvEmpresaFantasia)
                    .updateTextView("total_empresas", R.id.CaixaItem_tvTotalVendas, new ConsultaViewUtils.FormatSettings("Vendas R$ %s", ConsultaViewUtils.Format.FLOAT));
            // Tapping a row reloads the report for that row's company id.
            holder.itemView.findViewById(R.id.CaixaItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEmpresa((Integer) registro.get("empresa_id"));
                }
            });
        }

        /**
         * A null list (before the first load) gives 0 rows, and a list holding only the total row
         * also gives 0.
         */
        @Override
        public int getItemCount() {
            // the last record is the overall total and is not listed
            return mRegistros != null ? mRegistros.size() - 1 : 0;
        }
    }
}

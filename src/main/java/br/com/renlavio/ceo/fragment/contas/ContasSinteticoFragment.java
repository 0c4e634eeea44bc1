/*
 * Shows a receivables-and-payables summary screen: a tab strip of query periods, a line chart,
 * totals for all companies or one company, and a list with one row per company, all read from a
 * single ContasSinteticoConsultaController. When the activity is created, the views are wired, the
 * controller callback is installed and the full query is loaded. When a load completes,
 * notifyDataSetChanged refreshes the title, tabs, chart, content and filter menu in that order.
 * Choosing a tab stores the period in the controller's query and refreshes it; choosing a company
 * in the spinner or a list row stores its id and reloads everything, and back resets the id to
 * zero. Company id zero means the general view, which decides whether the header can be dragged,
 * whether the company list shows and which record supplies the totals.
 */
package br.com.renlavio.ceo.fragment.contas;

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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.chart.BaseLineChart;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.contas.ContasSinteticoConsultaController;
import br.com.renlavio.ceo.controller.dados.contas.ContasSinteticoConsultaController.DadosConta;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder.Empresa;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.ConsultaViewUtils.Format;
import br.com.renlavio.ceo.geral.ConsultaViewUtils.FormatSettings;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import futura.android.mensage.br.MensagemView;

import java.util.ArrayList;
import java.util.List;

import static br.com.renlavio.ceo.geral.ConsultaViewUtils.createRegistroViewBinder;

public class ContasSinteticoFragment extends ContasBaseFragment {
    /**
     * Key of the shared-preferences flag that records whether the tutorial has been shown; a
     * missing key reads as false, so the tutorial runs.
     */
    private static final String SHARED_PREF_TUTORIAL_CONTA = "tutorial_contas";


    /**
     * The one controller that holds the query and the loaded data; every update method and every
     * listener created below reads from this same instance.
     */
    private final ContasSinteticoConsultaController mConsultaController = new ContasSinteticoConsultaController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call's return value is discarded and the layout is inflated with a null root,
        // so the layout parameters declared on the root of the XML are not applied against the
        // container.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_contas_sintetico, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: views must exist before the callback can update them, and the
        // callback must be set before loadConsulta so that onLoadStarted and onLoadCompleted reach
        // this fragment.
        initViews();
        initController();
        loadConsulta();

        //Verifica se é a primeira vez que entra no contas sintético
        if (!FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_CONTA, false)) {
            // Seven coach marks run in sequence: the first has no target view and covers the whole
            // screen, and the rest cut out the tab strip, chart, totals frame, orders link,
            // receivables block and payables block. Only the second mark (tabs) disallows
            // skipping. All views are looked up through getView(), so this must run after
            // onCreateView has returned the layout.
            CoachMarksSequence coachMarksSequence = new CoachMarksSequence(getActivity())
                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                            .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_inicio), Color.WHITE, 20, null, 0)
                            .configureMaskAttr(Color.TRANSPARENT, 180)
                            .setAllowSkipCoachMark(true)
                            .setAllowChangeOnBackgroundTouch(true), null, null)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_visu), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(false)
                                    .addCutoutSpacing(0)
                                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.ContasSinteticoFrag_tabLayout),
                            CoachBackgroundView.CutoutShape.RECTANGLE)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_grafic), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(true)
                                    .addCutoutSpacing(0)
                                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.ContasSinteticoFrag_chartContas),
                            CoachBackgroundView.CutoutShape.RECTANGLE)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_total), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(true)
                                    .addCutoutSpacing(0)
                                    .setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.frContasSintetico),
                            CoachBackgroundView.CutoutShape.RECTANGLE)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_ret), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(true)
                                    .addCutoutSpacing(0)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.ContasSinteticoFrag_tvVerPedidos),
                            CoachBackgroundView.CutoutShape.RECTANGLE)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_receber), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(true)
                                    .addCutoutSpacing(0)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.ContasSinteticoFrag_llTtReceber),
                            CoachBackgroundView.CutoutShape.RECTANGLE)

                    .addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                    .configureContentTextAttr(getResources().getString(R.string.tutorial_conta_pagar), Color.WHITE, 20, null, 0)
                                    .configureMaskAttr(Color.TRANSPARENT, 180)
                                    .setAllowSkipCoachMark(true)
                                    .addCutoutSpacing(0)
                                    .setAllowChangeOnBackgroundTouch(true),
                            getView().findViewById(R.id.ContasSinteticoFrag_llTtPagar),
                            CoachBackgroundView.CutoutShape.RECTANGLE);
                // The flag is written right after start rather than when the sequence ends, so the
                // tutorial shows once even if the user abandons it midway; apply() persists
                // asynchronously.
                coachMarksSequence.start();

            // Atualiza que o usuário já viu o tutorial do contas sintético
            FuturaCeoUtils.getSharedPreferences()
                    .edit()
                    .putBoolean(SHARED_PREF_TUTORIAL_CONTA, true)
                    .apply();
        }
    }

    @Override
    public ContasSinteticoConsultaController getConsultaController() {
        return mConsultaController;
    }

    private void initViews(){
        // Tapping the totals card opens the analytic view; a failure while cloning the query or
        // switching fragments is shown as a toast rather than crashing.
        getView().findViewById(R.id.ContasSinteticoFrag_cvTotal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    exibirContas();
                }catch (Exception e){
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        final ViewGroup viewGroup = getView().findViewById(R.id.ContasSinteticoFrag_lyTotalContainer);
        AppBarLayout appBar = getView().findViewById(R.id.app_bar);
        // The cast assumes app_bar sits directly in a CoordinatorLayout. If no behavior is set
        // yet, one is created so that a drag callback can be attached to it.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        if (layoutParams.getBehavior() == null) {
            layoutParams.setBehavior(new AppBarLayout.Behavior());
        }
        ((AppBarLayout.Behavior) layoutParams.getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                // The header can be dragged by touch only in the general view (company id 0); with
                // a single company selected, dragging is refused.
                return mConsultaController.getConsulta().getEmpresaId() == 0;
            }
        });
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The totals container hides once the header has collapsed to 80% of its scroll
                // range. Example: range 500 gives a threshold of 400, so an offset of -400 hides
                // it and -399 shows it.
                if (Math.abs(verticalOffset) >= (appBarLayout.getTotalScrollRange() * 0.8f)) {
                    viewGroup.setVisibility(View.INVISIBLE);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                }
                // The chart fades linearly and reaches zero alpha at the same 80% point. The
                // division is done in float because the divisor is a float. Example: range 500 and
                // offset -200 give 1 - 200/400 = 0.5.
                float alpha = 1f - Math.abs(verticalOffset / (appBarLayout.getTotalScrollRange() * 0.8f));
                getView().findViewById(R.id.ContasSinteticoFrag_chartContas).setAlpha(alpha);
            }
        });
        RecyclerView rvRegistros = getView().findViewById(R.id.ContasSinteticoFrag_rvItens);
        // Nested scrolling is turned off, so the list does not scroll on its own and moves with
        // its enclosing scrolling layout; it is also made non-focusable.
        rvRegistros.setNestedScrollingEnabled(false);
        rvRegistros.setFocusable(false);
        rvRegistros.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvRegistros.setAdapter(new RegistrosAdapter());
        final TabLayout tabLayout = getView().findViewById(R.id.ContasSinteticoFrag_tabLayout);
        // One tab is added per PeriodoConsulta value in declaration order, so a tab's position
        // equals the enum ordinal. onTabSelected and updateTabs both rely on this, and a
        // custom-period tab, when present, is always appended after these.
        for (TiposComum.PeriodoConsulta periodo : TiposComum.PeriodoConsulta.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(periodo.toString()));
        }
        // The listener is attached before updateTabs, which detaches and re-attaches it around its
        // own changes, so the initial programmatic selection does not trigger a refresh.
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());
        updateTabs();
    }
    private void initController() {
        // The callback bridges controller events to the UI: it toggles the progress indicator,
        // refreshes every view on success, shows errors, and forwards filter open and update
        // requests to the listener when one is set.
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                setProgressVisible(false);
                // Views are refreshed only after the progress indicator is hidden, and only on
                // success; the error path just hides progress.
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception exception) {
                setProgressVisible(false);
                // An error can arrive after the fragment has left its activity, so the toast is
                // skipped when there is no activity.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onAbrirFiltros(ContasSinteticoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(ContasSinteticoFragment.this, filtro);
                }
            }
        });
    }

    public void loadConsulta() {
        // A full load, not refreshConsulta, runs on startup and whenever the company id changes.
        mConsultaController.loadConsultaCompleta();
    }

    private void notifyDataSetChanged() {
        // The steps run in a fixed order inside one try block; an exception in any step (for
        // example the RuntimeException from setTextFiltroInfo) skips all later steps and shows its
        // message as a toast.
        try {
            updateTitle();
            updateTabs();
            updateChart();
            updateContent();
            updateFiltrosMenuItem();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the tab strip in step with the query's period, and adds or removes the trailing
     * custom-period tab as needed.
     */
    private void updateTabs() {
        if (getView() == null) {
            return;
        }
        final TabLayout tabLayout = getView().findViewById(R.id.ContasSinteticoFrag_tabLayout);
        TiposComum.PeriodoConsulta periodoConsulta = mConsultaController.getConsulta().getPeriodoConsulta();
        // With N enum values: a custom tab is added when the strip holds exactly N tabs and the
        // query has a custom period, and it is removed when the strip holds more than N tabs and
        // there is no custom period. In any other case the strip is left as is.
        boolean addCustomTab = tabLayout.getTabCount() == TiposComum.PeriodoConsulta.values().length && mConsultaController.getConsulta().hasPeriodoPersonalizado();
        boolean removeCustomTab = tabLayout.getTabCount() > TiposComum.PeriodoConsulta.values().length && !mConsultaController.getConsulta().hasPeriodoPersonalizado();
        int selectedIndex = tabLayout.getSelectedTabPosition();
        // All tab listeners are cleared so that the select() call below does not fire
        // onTabSelected and start another refresh; the finally block re-attaches a fresh listener
        // even if something throws. This also clears any listener attached elsewhere.
        tabLayout.clearOnTabSelectedListeners();
        try {
            if (addCustomTab) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.personalizado).toUpperCase()));
                // Scrollable mode is used so that the extra custom tab fits; fixed mode is
                // restored when the tab is removed.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
            if (removeCustomTab) {
                tabLayout.removeTab(tabLayout.getTabAt(tabLayout.getTabCount() - 1));
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
            // A null period means a custom range, which maps to the last tab (the custom one).
            // Otherwise the ordinal is the tab index.
            int tabIndex = periodoConsulta == null ? tabLayout.getTabCount() - 1 : periodoConsulta.ordinal();
            if (selectedIndex != tabIndex) {
                tabLayout.getTabAt(tabIndex).select();
                // After the next layout pass, the strip scrolls to its far right so that the
                // trailing tabs are visible. The listener removes itself so it runs only once per
                // selection change, and it scrolls right whichever tab was selected.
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

    private void updateChart() {
        if (getView() == null) {
            return;
        }
        ConsultaContasSintetico consulta = mConsultaController.getConsulta();
        TiposComum.PeriodoConsulta periodoConsulta = consulta.getPeriodoConsulta();
        // The chart uses the period grouped by date (CONTAS_DATA), while the subtitle uses the
        // CONTAS_EMPRESA grouping.
        PeriodoData periodo = consulta.getPeriodo(ConsultaContasSintetico.TipoAgrupamentoContas.CONTAS_DATA);
        BaseLineChart chart = getView().findViewById(R.id.ContasSinteticoFrag_chartContas);
        // A custom period (null) is plotted with DIA granularity; moveViewToEnd then scrolls the
        // chart to its latest point.
        chart.setData(mConsultaController.getDadosConta().getRegistrosDetalhe(), periodo, periodoConsulta == null ? TiposComum.PeriodoConsulta.DIA : periodoConsulta);
        chart.moveViewToEnd();
    }

    private void updateContent() {
        if (getView() == null) {
            return;
        }
        DadosConta dadosConta = mConsultaController.getDadosConta();
        ConsultaContasSintetico consulta = mConsultaController.getConsulta();
        Registros registros = dadosConta.getRegistrosGeral();
        // In the general view the totals come from the last record, which holds the grand total;
        // with a company selected they come from the first record. Example: three companies plus
        // the total give four records, so the general view reads index 3 and a company view reads
        // index 0.
        final Registro registro = registros.get(consulta.getEmpresaId() == 0 ? registros.size() - 1 : 0);
        createRegistroViewBinder(registro, getView())
                .updateTextView("receber_valor", R.id.ContasSinteticoFrag_tvReceberTotal, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("pagar_valor", R.id.ContasSinteticoFrag_tvPagarTotal, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("receber_em_aberto", R.id.ContasSinteticoFrag_tvReceberEmAberto, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("receber_vencido", R.id.ContasSinteticoFrag_tvReceberVencido, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("receber_liquidado", R.id.ContasSinteticoFrag_tvReceberLiquidado, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("pagar_em_aberto", R.id.ContasSinteticoFrag_tvPagarEmAberto, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("pagar_vencido", R.id.ContasSinteticoFrag_tvPagarVencido, new FormatSettings("R$ %s", Format.FLOAT))
                .updateTextView("pagar_liquidado", R.id.ContasSinteticoFrag_tvPagarLiquidado, new FormatSettings("R$ %s", Format.FLOAT));
        // The filter text is set before the company list visibility; if it throws, the list and
        // spinner are not updated for this load.
        setTextFiltroInfo((TextView) getView().findViewById(R.id.ContasSinteticoFrag_tvFiltroInfo), consulta);
        // The per-company list appears only in the general view.
        getView().findViewById(R.id.ContasSinteticoFrag_lyEmpresas).setVisibility(consulta.getEmpresaId() != 0 ? View.GONE : View.VISIBLE);
        RegistrosAdapter adapter = (RegistrosAdapter) ((RecyclerView) getView().findViewById(R.id.ContasSinteticoFrag_rvItens)).getAdapter();
        if (adapter != null) {
            // The adapter is an inner class, so its field is written directly; it shares this same
            // Registros instance.
            adapter.mRegistros = registros;
            adapter.notifyDataSetChanged();
        }
        // The company list is fetched on a background task after each content update. The registro
        // captured here decides the spinner's initial selection and the reload check in its
        // listener.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
            @Override
            public Object doInBackground() throws Exception {
                return loadEmpresas();
            }

            @Override
            public void onPostExecute(Object result) {
                // The task can finish after the fragment has lost its view or activity, in which
                // case the result is dropped.
                if (getView() == null || getActivity() == null) {
                    return;
                }
                ArrayList<String> empresas = new ArrayList<>();
                final ArrayList<Empresa> vEmpresas = (ArrayList<Empresa>) result;
                for (Empresa empresa : vEmpresas) {
                    empresas.add("#" + empresa.getId() + " " + empresa.getDescricao());
                }
                // ArrayAdapter renders each Empresa through its toString. Only the closed spinner
                // view is enlarged to 18; the dropdown rows use the standard dropdown layout.
                ArrayAdapter<Empresa> adapter = new ArrayAdapter<Empresa>(getActivity(), android.R.layout.simple_spinner_item, vEmpresas) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setTextSize(18);
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spEmpresas = getView().findViewById(R.id.ContasSinteticoFrag_spEmpresa);
                spEmpresas.setAdapter(adapter);
                // Company id 0 selects position 0, which is the synthetic Geral entry that
                // loadEmpresas puts first. Any other id is searched for by value, and if no entry
                // matches, the spinner keeps its default selection.
                if (((Integer) registro.get("empresa_id")) == 0) {
                    spEmpresas.setSelection(0);
                } else {
                    for (int i = 0; i < vEmpresas.size(); i++) {
                        if (vEmpresas.get(i).getId() == (Integer) registro.get("empresa_id")) {
                            spEmpresas.setSelection(i);
                        }
                    }
                }
                // The listener is attached after setSelection, but the spinner can still report
                // that initial selection. The checks below therefore reload only when the chosen
                // entry differs from the shown record: Geral while already in the general view is
                // ignored, and any id equal to the current one is ignored. Choosing Geral while a
                // company is shown calls loadEmpresa(0) and returns to the general view.
                spEmpresas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!((Integer) registro.get("empresa_id") == 0 && parent.getSelectedItemPosition() == 0)) {
                            if (vEmpresas.get(parent.getSelectedItemPosition()).getId() !=
                                    (Integer) registro.get("empresa_id")) {
                                loadEmpresa(vEmpresas.get(parent.getSelectedItemPosition()).getId());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Errors from the company query are shown with MensagemView instead of a toast.
                MensagemView.show(getActivity(), e.getMessage(), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    /**
     * Runs on the background thread. The list always starts with an id 0 Geral entry, so position
     * 0 means all companies; after it comes one Empresa per record returned by the company query,
     * built from its id and fantasia fields.
     */
    private List<Empresa> loadEmpresas() throws Exception {
        ArrayList<Empresa> empresas = new ArrayList<>();
        empresas.add(new Empresa(0, "Geral"));
        for (Registro registro : ConsultaLoader.getInstance().loadConsulta(new ConsultaEmpresas()).getDados().getRegistros()) {
            empresas.add(new Empresa((Integer) registro.get("id"), (String) registro.get("fantasia")));
        }
        return empresas;
    }

    /**
     * Builds the text "Contas <situation>, por <period type in lower case>". A null situation
     * means both open and settled accounts; any situation other than ABERTAS or LIQUIDADAS throws.
     * Example: ABERTAS with a period type that prints as X gives "Contas em aberto, por x".
     */
    private void setTextFiltroInfo(TextView textView, ConsultaContasSintetico consulta) {
        String periodoConsulta = consulta.getPeriodoTipo().toString();
        periodoConsulta = periodoConsulta.toLowerCase();
        String contasTipo;
        ConsultaContasBase.ContaSituacao contaSituacao = consulta.getContaSituacao();
        if (contaSituacao == null) {
            contasTipo = "em aberto e liquidadas";
        } else {
            switch (contaSituacao) {
                case ABERTAS:
                    contasTipo = "em aberto";
                    break;
                case LIQUIDADAS:
                    contasTipo = "liquidadas";
                    break;
                default:
                    throw new RuntimeException("Situação da conta não implementado.");
            }
        }
        textView.setText(String.format("Contas %s, por %s", contasTipo, periodoConsulta));
    }

    private void exibirContas() throws Exception {
        // The analytic screen receives a ConsultaContasAnalitico built from the current synthetic
        // query by ConsultaUtils.cloneConsulta, passed as a Serializable under the "consulta"
        // argument key, with this fragment set as its parent.
        ConsultaContasAnalitico consultaConta = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(),
                ConsultaContasAnalitico.class);
        ContasAnaliticoFragment contasAnaliticoFragment = new ContasAnaliticoFragment();
        contasAnaliticoFragment.setParent(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("consulta", consultaConta);
        contasAnaliticoFragment.setArguments(bundle);
        setFragment(contasAnaliticoFragment);
    }

    private TabLayout.BaseOnTabSelectedListener getOnTabSelectedListener() {
        // A new listener is built for each attach, because updateTabs clears all listeners every
        // time it runs. A position past the enum values is the custom tab and maps to a null
        // period; selecting any tab writes the period and refreshes the query.
        return new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPos = tab.getPosition();
                TiposComum.PeriodoConsulta[] vPeriodo = TiposComum.PeriodoConsulta.values();
                TiposComum.PeriodoConsulta rPeriodo = tabPos >= vPeriodo.length ? null : vPeriodo[tabPos];
                mConsultaController.getConsulta().setPeriodoConsulta(rPeriodo);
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
    public boolean shouldCreateFiltrosMenu() {
        // Always true, so this screen always offers the filters menu.
        return true;
    }

    @Override
    public ConsultaBase getConsulta() {
        return mConsultaController.getConsulta();
    }

    @Override
    public void setConsulta(ConsultaBase consulta) {
        // The cast requires a ConsultaContasSintetico; any other ConsultaBase throws
        // ClassCastException. Children receive the controller's query after the update, and the
        // header is then expanded.
        mConsultaController.updateFiltroConsulta((ConsultaContasSintetico) consulta);
        updateChildrenConsulta(mConsultaController.getConsulta());
        expandeHeader();
    }

    @Override
    public String getTitle() {
        return "Relatório de Contas";
    }

    @Override
    public String getSubTitle() {
        return getPeriodo();
    }

    private String getPeriodo() {
        // Returns an empty subtitle until the first load has produced data. After that, the range
        // comes from the CONTAS_EMPRESA grouping.
        if (mConsultaController.getDadosConta() == null) {
            return "";
        }
        PeriodoData periodo = mConsultaController.getConsulta().getPeriodo(ConsultaContasSintetico.TipoAgrupamentoContas.CONTAS_EMPRESA);
        return ConsultaUtils.getPeriodoStr(periodo.getDataIni(), periodo.getDataFim());
    }

    @Override
    public boolean onBackPressed() {
        // In the general view, back goes to the parent handling. With a company selected, back
        // resets the id to 0, reloads, and reports the event as consumed, so the user leaves the
        // screen only from the general view.
        if (mConsultaController.getConsulta().getEmpresaId() == 0) {
            return super.onBackPressed();
        } else {
            mConsultaController.getConsulta().setEmpresaId(0);
            mConsultaController.loadConsultaCompleta();
            return true;
        }
    }

    private void expandeHeader(){
        if(getView() != null) {
            final AppBarLayout appBar = getView().findViewById(R.id.app_bar);
            appBar.setExpanded(true);
        }
    }
    private void loadEmpresa(Integer empresaId){
        // The header is expanded before the company is set, because once the id is non-zero
        // canDrag refuses drags and the user could not pull the header open again.
        expandeHeader();
        mConsultaController.getConsulta().setEmpresaId(empresaId);
        mConsultaController.loadConsultaCompleta();
    }
    /**
     * A bare holder; binding looks up child views by id on itemView each time.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {
        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {
        /**
         * Assigned by updateContent after each load; it is null until then, and getItemCount
         * treats null as an empty list.
         */
        private Registros mRegistros;

        @Override
        public RegistrosViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated with the parent but without attaching, so the row's layout parameters are
            // resolved against the RecyclerView.
            View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_contas, parent, false);
            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            final Registro registro = mRegistros.get(position);
            // Only the first row shows the top divider; recycled rows must reset it, which is why
            // GONE is set explicitly.
            holder.itemView.findViewById(R.id.ContasItem_topDivider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            createRegistroViewBinder(registro, holder.itemView)
                    .updateTextView("empresa_id", R.id.ContasItem_tvEmpresaId, new FormatSettings("#%s", null))
                    .updateTextView("empresa_fantasia", R.id.ContasItem_tvEmpresaFantasia)
                    .updateTextView("receber_valor", R.id.ContasItem_tvTotalReceber, new FormatSettings("A receber R$ %s", ConsultaViewUtils.Format.FLOAT))
                    .updateTextView("pagar_valor", R.id.ContasItem_tvTotalPagar, new FormatSettings("A pagar R$ %s", ConsultaViewUtils.Format.FLOAT));
            holder.itemView.findViewById(R.id.ContasItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row switches the screen to that row's company through the same
                    // path the spinner uses.
                    loadEmpresa((Integer) registro.get("empresa_id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            // O último registro é o total geral e não entra na lista
            return mRegistros != null ? mRegistros.size() - 1 : 0;
        }
    }
}

/*
 * Shows a time-clock summary for a period: a count of employees in each status, a list of
 * companies, and a company spinner, all read from one controller that owns the query and the
 * loaded data. On activity creation the fragment wires its views, installs the controller callback
 * and starts a full load. The callback toggles the progress bar and, when the load completes,
 * refreshes the title, tabs, totals, list and filter state. Tabs map by position to
 * PeriodoConsultaPonto values, plus an extra custom tab when the query has a custom period.
 * Tapping a total opens an analytic child fragment on a cloned query, while tapping a company row
 * or choosing one in the spinner sets the company id and reloads. Back resets the company id to 0
 * before leaving.
 */
package br.com.renlavio.ceo.fragment.ponto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.ponto.PontoSinteticoConsultaController;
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
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoSintetico;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import futura.android.mensage.br.MensagemView;

import java.util.ArrayList;
import java.util.List;

public class PontoSinteticoFragment extends PontoBaseFragment {

    /**
     * Holds the single ConsultaPontoSintetico query and its loaded data; tabs, spinner, rows, back
     * handling and the drag callback all read or change that same query object.
     */
    private final PontoSinteticoConsultaController mConsultaController = new PontoSinteticoConsultaController();
    /**
     * Preference key that is set to true as soon as the tutorial starts, so later activity
     * creations skip it.
     */
    private static final String SHARED_PREF_TUTORIAL_PONTO = "tutorial_ponto";
    /**
     * Set to true when the user taps the link in the empty-data panel. While it is true,
     * onActivityCreated does not start the tutorial.
     */
    private boolean ExecutaPropaganda = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class view returned by super is discarded, and this layout is inflated without
        // a parent, so the container's layout params are not applied to it.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_ponto_sintetico, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: initViews needs the inflated view, and initController must set the
        // callback before loadConsulta so that the load-start and load-complete events reach this
        // fragment.
        super.onActivityCreated(savedInstanceState);

        initViews();
        initController();
        loadConsulta();

        if (!ExecutaPropaganda) {
            if (getView() != null) {
                // The tutorial points at the totals views, so it does not start while the
                // empty-data panel is showing.
                if (getView().findViewById(R.id.sintetico_empty_data).getVisibility() != View.VISIBLE) {
                    boolean tutorialExibido = FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_PONTO, false);
                    if (!tutorialExibido) {

                        // Builds ten marks: an opening text with no target, rectangular cutouts
                        // around the tab layout, the total card and the "see employees" label,
                        // then circular cutouts around the six status totals.
                        CoachMarksSequence sequence = new CoachMarksSequence(getActivity());
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                        .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_inicio), Color.WHITE, 20, null, 0)
                                        .configureMaskAttr(0, 180)
                                        .setAllowSkipCoachMark(true).setAllowChangeOnBackgroundTouch(true),
                                null, null);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_visu), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_tabLayout), CoachBackgroundView.CutoutShape.RECTANGLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_total), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.frpontosintetico), CoachBackgroundView.CutoutShape.RECTANGLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_ret), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_tvVerColaboradores), CoachBackgroundView.CutoutShape.RECTANGLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_tra), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalTrabalhando), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_des), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalDescanso), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_nche), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalNaoChegaram), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_folga), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalFolga), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_afa), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalAfastamento), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.addToSequence(new CoachMark(getActivity(), getActivity().getWindow())
                                .configureContentTextAttr(getResources().getString(R.string.tutorial_ponto_feri), Color.WHITE, 20, null, 0)
                                .configureMaskAttr(0, 180)
                                .setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), getView().findViewById(R.id.PontoSinteticoFrag_TotalFerias), CoachBackgroundView.CutoutShape.CIRCLE);
                        sequence.start();
                        // The flag is written right after start rather than when the sequence
                        // finishes, so a skipped or abandoned tutorial still counts as shown.
                        FuturaCeoUtils.getSharedPreferences().edit().putBoolean(SHARED_PREF_TUTORIAL_PONTO, true).apply();
                    }
                }
            }
        }
    }

    @Override
    public PontoSinteticoConsultaController getConsultaController() {
        return mConsultaController;
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        if (getView() == null)
            return;

        // The total card opens the analytic list with no group filter. Each status total below
        // opens it filtered by its own group. Exceptions from cloning the query or swapping the
        // fragment are shown as a toast instead of being thrown.
        getView().findViewById(R.id.PontoSinteticoFrag_cvTotal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradores();
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalTrabalhando).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.TRABALHANDO);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalDescanso).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.EM_DESCANSO);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalNaoChegaram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.NAO_CHEGOU);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalFolga).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.FOLGA);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalAfastamento).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.AFASTAMENTO);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        getView().findViewById(R.id.PontoSinteticoFrag_TotalFerias).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo.FERIAS);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });


        final ViewGroup viewGroup = getView().findViewById(R.id.PontoSinteticoFrag_lyTotalContainer);
        final AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);

        // The cast requires the app bar to sit directly in a CoordinatorLayout. A default Behavior
        // is installed when none exists so that the drag callback can be attached.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (params.getBehavior() == null) {
            params.setBehavior(new AppBarLayout.Behavior());
        }
        ((AppBarLayout.Behavior) params.getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                // Dragging the header by touch is allowed only in the general view (company id 0).
                // Once a single company is chosen, the app bar cannot be dragged.
                return mConsultaController.getConsulta().getEmpresaId() == 0;
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Hides the totals container once the bar has collapsed past 80% of its scroll
                // range. Example: with a range of 500 px the threshold is 400, so an offset of
                // -400 hides the container and -399 shows it.
                float totalScrollRange = appBarLayout.getTotalScrollRange() * 0.8F;
                if (Math.abs(verticalOffset) >= totalScrollRange) {
                    viewGroup.setVisibility(View.INVISIBLE);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                }

            }
        });

        RecyclerView recyclerView = getView().findViewById(R.id.PontoSinteticoFrag_rvItens);
        // With nested scrolling off and focus disabled, the list is laid out inside the scrolling
        // parent instead of scrolling on its own or taking focus.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RegistrosAdapter());

        TabLayout tabLayout = getView().findViewById(R.id.PontoSinteticoFrag_tabLayout);
        // Adds one tab per period in ordinal order. updateTabs and the tab listener both depend on
        // a tab's position equalling its period's ordinal.
        for (TiposComum.PeriodoConsultaPonto periodo : TiposComum.PeriodoConsultaPonto.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(periodo.toString()));
        }
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());

        // Syncs the custom tab and the selected tab with the query before any data has arrived.
        updateTabs();

    }

    private void openFuturaPonto() {
        // Opens an external page through whichever activity handles ACTION_VIEW for the URI.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/pag/ponto/"));

        startActivity(it);
    }

    private void initController() {
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                // The progress bar stays visible until onLoadCompleted or onError hides it.
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                setProgressVisible(false);
                // Rebuilds every data-driven part of the screen from the controller's freshly
                // loaded data.
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception ex) {
                setProgressVisible(false);
                // The load can finish after the fragment has detached, so the toast is shown only
                // while an activity exists.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // The filter events reach the host only when a listener is registered; otherwise
                // they are dropped.
                if (getListener() != null) {
                    getListener().onAbrirFiltros(PontoSinteticoFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(PontoSinteticoFragment.this, filtro);
                }
            }

        });
    }

    /**
     * Shows or hides the empty-data panel. When it is shown, this also wires the panel's link to
     * open the external page and set ExecutaPropaganda.
     */
    private void setEmptyDataView(boolean visible) {
        if (getView() != null)
            getView().findViewById(R.id.sintetico_empty_data).setVisibility(visible ? View.VISIBLE : View.GONE);


        if (visible) {
            getView().findViewById(R.id.pontoPropaganda_tvLinkOrcamento).setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openFuturaPonto();
                    ExecutaPropaganda = true;
                }
            });
        }
    }


    public void loadConsulta() {
        // Full load, used on creation and when the selected company changes.
        mConsultaController.loadConsultaCompleta();
    }

    private void notifyDataSetChanged() {
        // The steps run in sequence, and an exception in any of them skips the rest and shows its
        // message as a toast.
        try {
            updateTitle();
            updateTabs();
            updateContent();
            updateFiltrosMenuItem();
            updateFiltros();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTabs() {
        if (getView() == null)
            return;

        final TabLayout tabLayout = getView().findViewById(R.id.PontoSinteticoFrag_tabLayout);

        TiposComum.PeriodoConsultaPonto periodoAtual = mConsultaController.getConsulta().getPeriodoConsulta();

        // criarTab is true when only the base period tabs exist but the query has a custom period.
        // removerTab is true when the extra tab exists but the query no longer has one. Example:
        // with N periods and a custom period, a tab is appended at index N.
        boolean criarTab = tabLayout.getTabCount() == TiposComum.PeriodoConsultaPonto.values().length && mConsultaController.getConsulta().hasPeriodoPersonalizado();
        boolean removerTab = tabLayout.getTabCount() > TiposComum.PeriodoConsultaPonto.values().length && !mConsultaController.getConsulta().hasPeriodoPersonalizado();

        int tabSelected = tabLayout.getSelectedTabPosition();
        // Listeners are removed so that the add, remove and select calls below do not fire
        // onTabSelected and trigger another refresh. The finally block attaches a new listener
        // even if a step throws.
        tabLayout.clearOnTabSelectedListeners();

        try {
            //criando tab personalizado
            if (criarTab) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.personalizado).toUpperCase()));
                // Scrollable mode lets the extra tab fit; fixed mode is restored when the tab is
                // removed.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            //removendo tab personalizado
            if (removerTab) {
                tabLayout.removeTab(tabLayout.getTabAt(tabLayout.getTabCount() - 1));
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }

            //atualizando filtro ativo
            int tabPosicao;
            // A null period stands for the custom period, which is always the last tab.
            if (periodoAtual == null) {
                tabPosicao = tabLayout.getTabCount() - 1;
            } else {
                tabPosicao = periodoAtual.ordinal();
            }

            if (tabSelected != tabPosicao) {
                tabLayout.getTabAt(tabPosicao).select();
                // A one-shot layout listener scrolls the tab strip to its far end after the next
                // layout, so the appended custom tab is visible. It removes itself after the first
                // call.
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

    @SuppressWarnings("ConstantConditions")
    private void updateContent() {
        if (getView() == null)
            return;

        // Called only from notifyDataSetChanged after a completed load, when the controller's data
        // is expected to be present.
        PontoSinteticoConsultaController.DadosPonto dados = mConsultaController.getDadosPonto();
        final ConsultaPontoSintetico consulta = mConsultaController.getConsulta();

        ConsultaResult.Registros registros = dados.getRegistrosGeral();

        // In the general view the total row is the last one, after the per-company rows. With a
        // company chosen, the first row is used. Example: three companies plus the total give four
        // rows, so index 3 is read.
        final ConsultaResult.Registro registro = (consulta.getEmpresaId() == 0 ? registros.get(registros.size() - 1) : registros.get(0));

        if (registro.containsKey("total_funcionarios")) {
            // Zero employees shows the empty-data panel; a record without the key keeps the panel
            // hidden.
            setEmptyDataView(registro.get("total_funcionarios").equals(0));
        } else {
            setEmptyDataView(false);
        }

        ConsultaViewUtils.createRegistroViewBinder(registro, getView())
                .updateTextView("total_funcionarios", R.id.PontoSinteticoFrag_tvTotalColaboradores)
                .updateTextView("total_trabalhando", R.id.PontoSinteticoFrag_tvQuantidadeTrabalhando)
                .updateTextView("total_descanso", R.id.PontoSinteticoFrag_tvQuantidadeDescanso)
                .updateTextView("total_nao_chegaram", R.id.PontoSinteticoFrag_tvQuantidadeNaoChegaram)
                .updateTextView("total_folga", R.id.PontoSinteticoFrag_tvQuantidadeFolga)
                .updateTextView("total_afastamento", R.id.PontoSinteticoFrag_tvQuantidadeAfastamento)
                .updateTextView("total_ferias", R.id.PontoSinteticoFrag_tvQuantidadeFerias);


        if (registro.containsKey("total_nao_chegaram")) {
            // The singular label is used only when the count's text is exactly "1"; every other
            // value, 0 included, gets the plural.
            String descricao = registro.get("total_nao_chegaram").toString().equals("1") ? "não chegou" : "não chegaram";
            ((TextView) getView().findViewById(R.id.PontoSinteticoFrag_tvNaoChegaram)).setText(descricao);
        }
        if (registro.containsKey("total_funcionarios")) {
            String descricao = registro.get("total_funcionarios").toString().equals("1") ? "colaborador" : "colaboradores";
            ((TextView) getView().findViewById(R.id.PontoSinteticoFrag_tvColaboradores)).setText(descricao);
        }

        //linha de captura das empresas
        getView().findViewById(R.id.PontoSinteticoFrag_lyEmpresas).setVisibility(consulta.getEmpresaId() == 0 ? View.VISIBLE : View.GONE);

        //preenchendo dados das empresas
        RegistrosAdapter adapter = (RegistrosAdapter) ((RecyclerView) getView().findViewById(R.id.PontoSinteticoFrag_rvItens)).getAdapter();
        if (adapter != null) {
            // The adapter receives every row, including the trailing total; its getItemCount
            // leaves that last row out.
            adapter.mRegistros = registros;
            adapter.notifyDataSetChanged();
        }

        // The company list is fetched off the main thread each time the content updates. The
        // spinner is bound in onPostExecute, and failures arrive in onError.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
            @Override
            public Object doInBackground() throws Exception {
                return loadEmpresas();
            }

            @Override
            public void onPostExecute(Object result) {
                // The fragment's view may have been destroyed while the fetch was running.
                if (getView() == null)
                    return;
                List<String> empresasDescr = new ArrayList<>();
                final List<EmpresaFiltroLayoutBuilder.Empresa> empresas = (List) result;
                for (EmpresaFiltroLayoutBuilder.Empresa emp : empresas) {
                    empresasDescr.add("#" + emp.getId() + " " + emp.getDescricao());
                }
                // The closed spinner's text is enlarged to 18sp; the dropdown rows use the
                // platform dropdown layout unchanged.
                ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa> adapter = new ArrayAdapter<EmpresaFiltroLayoutBuilder.Empresa>(getActivity(), android.R.layout.simple_spinner_item, empresas) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View ret = super.getView(position, convertView, parent);
                        ((TextView) ret).setTextSize(18f);
                        return ret;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spEmpresa = getView().findViewById(R.id.PontoSinteticoFrag_spEmpresa);
                spEmpresa.setAdapter(adapter);
                // Company id 0 selects the "Geral" entry at index 0. Any other id selects the
                // entry with the matching id.
                if ((Integer) registro.get("empresa_id") == 0) {
                    spEmpresa.setSelection(0);
                } else {
                    for (int i = 0; i < empresas.size(); i++) {
                        if (empresas.get(i).getId() == (Integer) registro.get("empresa_id")) {
                            spEmpresa.setSelection(i);
                        }
                    }
                }
                spEmpresa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A reload happens only when the selection moves away from the record's
                        // company. At company 0 with index 0 selected, nothing loads, which
                        // absorbs the spinner's initial callback. Example: current id 5 and the
                        // user picks id 5, so no reload; picking "Geral" (id 0) loads 0.
                        if ((Integer) registro.get("empresa_id") != 0 || parent.getSelectedItemPosition() != 0) {
                            if (empresas.get(parent.getSelectedItemPosition()).getId() != (Integer) registro.get("empresa_id"))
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
                // Errors from fetching the companies are shown as an error message rather than a
                // toast.
                MensagemView.show(getActivity(), e.getMessage(), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    private List<EmpresaFiltroLayoutBuilder.Empresa> loadEmpresas() throws Exception {
        List<EmpresaFiltroLayoutBuilder.Empresa> empresas = new ArrayList<>();
        // A "Geral" entry with id 0 is put first so that index 0 stands for all companies,
        // matching the spinner's selection logic.
        empresas.add(new EmpresaFiltroLayoutBuilder.Empresa(0, "Geral"));

        // This call blocks, so it is made only from doInBackground.
        ConsultaResult rs = ConsultaLoader.getInstance().loadConsulta(new ConsultaEmpresas());
        for (ConsultaResult.Registro reg : rs.getDados().getRegistros()) {
            // The casts require "id" to be an Integer and "fantasia" a String. A mismatch throws,
            // and the exception reaches the task's onError.
            empresas.add(new EmpresaFiltroLayoutBuilder.Empresa((int) reg.get("id"), (String) reg.get("fantasia")));
        }

        return empresas;
    }

    private void exibirColaboradores() throws Exception {
        // Copies the current filters into an analytic query so the child's changes leave this
        // fragment's query untouched. A null group means all employees.
        ConsultaPontoAnalitico consulta = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(), ConsultaPontoAnalitico.class);
        consulta.setGrupoColaborador(null);

        PontoAnaliticoFragment analitico = new PontoAnaliticoFragment();
        // The parent link and the serialized query in the "consulta" argument are what the child
        // fragment gets to work with.
        analitico.setParent(this);
        Bundle args = new Bundle();
        args.putSerializable("consulta", consulta);
        analitico.setArguments(args);

        setFragment(analitico);
    }

    private void exibirColaboradoresByGrupo(TiposComum.GrupoColaboradorTipo grupo) throws Exception {
        ConsultaPontoAnalitico consulta = ConsultaUtils.cloneConsulta(mConsultaController.getConsulta(), ConsultaPontoAnalitico.class);
        // Same as exibirColaboradores, but restricted to one status group.
        consulta.setGrupoColaborador(grupo);

        PontoAnaliticoFragment analitico = new PontoAnaliticoFragment();
        analitico.setParent(this);
        Bundle args = new Bundle();
        args.putSerializable("consulta", consulta);
        analitico.setArguments(args);

        setFragment(analitico);
    }

    private TabLayout.BaseOnTabSelectedListener getOnTabSelectedListener() {
        return new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                TiposComum.PeriodoConsultaPonto p;
                // Positions past the last period value (the custom tab) map to a null period, the
                // reverse of the mapping in updateTabs.
                if (position >= TiposComum.PeriodoConsultaPonto.values().length) {
                    p = null;
                } else {
                    p = TiposComum.PeriodoConsultaPonto.values()[position];
                }
                mConsultaController.getConsulta().setPeriodoConsulta(p);
                // Writes the period into the shared query and reloads; the callback then updates
                // the screen.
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

    @Override
    public void setConsulta(ConsultaBase consulta) {
        // The incoming query must be a ConsultaPontoSintetico; the cast throws otherwise.
        mConsultaController.updateFiltroConsulta((ConsultaPontoSintetico) consulta);
        // Passes the updated query on to any child fragments, then expands the header so the
        // totals can be seen.
        updateChildrenConsulta(mConsultaController.getConsulta());
        expandeHeader();
    }

    @Override
    public String getTitle() {
        return "Relatório de Ponto";
    }

    @Override
    public String getSubTitle() {
        return getPeriodo();
    }

    private String getPeriodo() {
        // Returns an empty subtitle until data has been loaded.
        if (mConsultaController.getDadosPonto() == null)
            return "";

        PeriodoData periodo = mConsultaController.getConsulta().getPeriodoData(ConsultaPontoSintetico.TipoAgrupamentoPonto.EMPRESA);
        return ConsultaUtils.getPeriodoStr(periodo.getDataIni(), periodo.getDataFim());
    }

    @Override
    public boolean onBackPressed() {
        // While a company is selected, back returns to the general view by resetting the company
        // id and reloading, and returns true to consume the event. Only in the general view does
        // back go to the base class.
        if (mConsultaController.getConsulta().getEmpresaId() == 0) {
            return super.onBackPressed();
        } else {
            mConsultaController.getConsulta().setEmpresaId(0);
            mConsultaController.loadConsulta();
            return true;
        }
    }

    private void expandeHeader() {
        if (getView() != null) {
            AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
            appBarLayout.setExpanded(true);
        }
    }

    /**
     * Expands the header first so the totals stay visible, then sets the company id and runs a
     * full reload.
     */
    private void loadEmpresa(Integer pEmpresaId) {
        expandeHeader();
        mConsultaController.getConsulta().setEmpresaId(pEmpresaId);
        mConsultaController.loadConsultaCompleta();
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        return true;
    }

    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        /**
         * Holds all rows, including the trailing total row that is never displayed.
         */
        private ConsultaResult.Registros mRegistros;

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new RegistrosViewHolder(inflater.inflate(R.layout.item_ponto, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            final ConsultaResult.Registro registro = mRegistros.get(position);

            // Only the first row shows the top divider.
            holder.itemView.findViewById(R.id.PontoItem_topDivider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Appends "es" to "colaborador" unless the count's text is exactly "1". Example: 3
            // becomes "3 colaboradores" and 1 becomes "1 colaborador".
            String plural = registro.get("total_funcionarios").toString().equals("1") ? "" : "es";

            ConsultaViewUtils.createRegistroViewBinder(registro, holder.itemView)
                    .updateTextView("empresa_id", R.id.PontoItem_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
                    .updateTextView("empresa_fantasia", R.id.PontoItem_tvEmpresaFantasia)
                    .updateTextView("total_funcionarios", R.id.PontoItem_tvTotalColaboradores, new ConsultaViewUtils.FormatSettings("%s colaborador".concat(plural), null));

            holder.itemView.findViewById(R.id.PontoItem_lyContent).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping a company row switches the whole screen to that company.
                    loadEmpresa((Integer) registro.get("empresa_id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            //o ultimo item é o total
            return mRegistros != null ? mRegistros.size() - 1 : 0;
        }
    }

    /**
     * The holder keeps no view references; onBindViewHolder looks its views up on itemView on each
     * bind.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

}

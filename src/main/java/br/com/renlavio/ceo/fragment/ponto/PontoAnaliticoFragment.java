/*
 * Loads an analytic ponto report through PontoAnaliticoConsultaController and lists its records in
 * a RecyclerView. Each row shows the "fantasia_func", "funcao" and "departamento" fields, up to
 * twelve punches "bat1" to "bat12" with their justifications, and absence and overtime totals.
 * ItemHeaderManager groups rows by "grupo" and drives both a floating header above the list and an
 * inline header on the row it names as the group's header. The controller's callbacks toggle
 * progress, refresh the list, title and filter menu when a load completes, and pass filter
 * requests to getListener(). Tapping a row builds a ConsultaPontoDetalhe from the record's ids and
 * opens PontoDetalheFragment through setFragment.
 */
package br.com.renlavio.ceo.fragment.ponto;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.ponto.PontoAnaliticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoDetalhe;
import br.com.renlavio.ceo.ui.ItemHeaderManager;

import futura.android.util.br.Formatadores;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class PontoAnaliticoFragment extends PontoBaseFragment {
    /**
     * Created with the fragment instance, so it and its consulta outlive a rebuilt view;
     * initController fills the consulta only while it is still null.
     */
    private final PontoAnaliticoConsultaController mConsultaController = new PontoAnaliticoConsultaController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ponto_analitico, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters. The views and adapter must exist before the callback that refreshes them
        // is installed, and the callback must be installed before loading starts so onLoadStarted
        // and onLoadCompleted reach it.
        initViews();
        initController();

        loadConsulta();
    }

    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    private void initViews() {
        // Without an inflated view nothing is wired; later refreshes then find no adapter and do
        // nothing.
        if (getView() == null)
            return;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Rows are keyed by the "grupo" and "ordem" fields. The listener keeps the floating
        // PontoAnaliticoFrag_lyHeader in step with the header the manager reports, and hides it
        // when there is no data.
        final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("grupo", "ordem", layoutManager, new ItemHeaderManager.ItemHeaderListener() {
            @Override
            public void onUpdateItemHeader(final ItemHeaderManager.ItemHeader pItemHeader) {
                if (getView() != null) {
                    postUpdateHeaderLayout(pItemHeader, getView().findViewById(R.id.PontoAnaliticoFrag_lyHeader));
                }
            }

            @Override
            public void onEmptyData() {
                if (getView() != null) {
                    getView().findViewById(R.id.PontoAnaliticoFrag_lyHeader).setVisibility(View.GONE);
                }
            }
        });

        RecyclerView rvRegistros = getView().findViewById(R.id.PontoAnaliticoFrag_rvItens);
        rvRegistros.setLayoutManager(layoutManager);
        rvRegistros.setAdapter(new RegistrosAdapter(itemHeaderManager));
        rvRegistros.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Recomputed on every scroll event, so the floating header is updated as the list
                // moves.
                itemHeaderManager.updateItemHeader(getRegistros());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void initController() {
        if (mConsultaController.getConsulta() == null) {
            // getConsulta() must return a ConsultaPontoAnalitico, or this cast throws
            // ClassCastException.
            mConsultaController.setConsulta((ConsultaPontoAnalitico) getConsulta());
        }

        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // The list, title and filter menu are refreshed before the progress indicator is
                // hidden.
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception pException) {
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), pException.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro pFiltro) {
                // Filter requests are dropped when no listener is attached.
                if (getListener() != null)
                    getListener().onAbrirFiltros(PontoAnaliticoFragment.this, pFiltro);
            }

            @Override
            public void onUpdateFiltro(Filtro pFiltro) {
                if (getListener() != null)
                    getListener().onUpdateFiltros(PontoAnaliticoFragment.this, pFiltro);
            }
        });
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    /**
     * This is the fragment's own method, not the adapter's: it refreshes the rows first, then the
     * title and the filter menu item.
     */
    private void notifyDataSetChanged() {
        updateRegistros();

        //atualiza titulo
        updateTitle();

        //atualiza menu filtros
        updateFiltrosMenuItem();
    }

    private void updateRegistros() {
        if (getView() != null) {
            RegistrosAdapter adapter = (RegistrosAdapter) ((RecyclerView) getView().findViewById(R.id.PontoAnaliticoFrag_rvItens)).getAdapter();
            if (adapter != null) {
                adapter.updateRegistros();
            }
        }
    }

    @Override
    public String getSubTitle() {
        return getPeriodo();
    }

    private String getPeriodo() {
        ConsultaPontoAnalitico consulta = (ConsultaPontoAnalitico) getConsulta();
        // The subtitle is the period formatted from the consulta's start and end dates.
        return ConsultaUtils.getPeriodoStr(consulta.getDataIni(), consulta.getDataFim());
    }

    private ConsultaResult.Registros getRegistros() {
        return mConsultaController.getRegistros();
    }

    private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader) {
        // new Handler() binds to the calling thread's looper, so the header update runs after the
        // current scroll or layout callback returns instead of inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateHeaderLayout(pItemHeader, pHeader);
            }
        });
    }

    /**
     * Shared by the floating header and each row's inline header. The count text comes from the
     * ItemHeader: a count of 5 shows "5 colaboradores".
     */
    private void updateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader) {
        ((TextView) pHeader.findViewById(R.id.PontoAnaliticoItemHeader_tvGrupo)).setText(pItemHeader.getRegistro().get("grupo").toString());
        ((TextView) pHeader.findViewById(R.id.PontoAnaliticoItemHeader_tvQtdColaboradores)).setText(pItemHeader.getCount() + " colaboradores");
        pHeader.setVisibility(View.VISIBLE);
    }

    private void setEmptyDataView(Boolean b) {
        if (getView() != null) {
            if (b) {
                getView().findViewById(R.id.analitico_empty_data).setVisibility(View.VISIBLE);
                return;
            }
            getView().findViewById(R.id.analitico_empty_data).setVisibility(View.GONE);
        }
    }

    /**
     * The "apuracao_id" and "id_func" values are cast to Integer, so a record holding another
     * numeric type throws ClassCastException. The detail consulta is stored under the "consulta"
     * key the detail fragment receives.
     */
    private Bundle buildFragArgs(ConsultaResult.Registro pRegistro) {
        Bundle bundle = new Bundle();
        ConsultaPontoDetalhe consultaPontoDetalhe = new ConsultaPontoDetalhe((Integer) pRegistro.get("apuracao_id"),
                (Integer) pRegistro.get("id_func"));
        bundle.putSerializable("consulta", consultaPontoDetalhe);
        return bundle;
    }


    @Override
    public boolean shouldCreateFiltrosMenu() {
        return true;
    }

    /**
     * Reads rows from the controller on every call instead of keeping a copy, so updateRegistros
     * only has to recompute headers and notify.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {
        private final ItemHeaderManager mItemHeaderManager;

        private RegistrosAdapter(final ItemHeaderManager pItemHeaderManager) {
            mItemHeaderManager = pItemHeaderManager;
        }

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.ponto_analitico_item, parent, false);
            return new RegistrosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RegistrosViewHolder holder, int pPos) {
            final ConsultaResult.Registro registro = getRegistros().get(pPos);
            final View v = holder.itemView;

            final ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(getRegistros(), registro);
            final View lyHeader = v.findViewById(R.id.PontoAnaliticoItem_lyHeader);
            // Identity comparison: the inline header appears only on the row that is the header's
            // own registro. It is hidden on every other row, so recycled views do not keep a stale
            // header.
            if ((itemHeader != null) && itemHeader.getRegistro() == registro) {
                updateHeaderLayout(itemHeader, lyHeader);
                lyHeader.setVisibility(View.VISIBLE);
            } else {
                lyHeader.setVisibility(View.GONE);
            }

            //preenche os campos basicos
            ConsultaViewUtils.createRegistroViewBinder(registro, v)
                    .updateTextView("fantasia_func", R.id.PontoAnaliticoItem_tvNomeFuncionario)
                    .updateTextView("funcao", R.id.PontoAnaliticoItem_tvFuncao)
                    .updateTextView("departamento", R.id.PontoAnaliticoItem_tvDepartamento);


            // Slots are filled in order 1 to 12, each given the previous slot's id, or 0 for the
            // first. A present punch makes the previous slot's right connector and its own left
            // connector visible, then sets its own right connector INVISIBLE, which the next slot
            // may turn back on. Reversing the calls would undo the joins. With only bat1 and bat2,
            // slot 1's right and slot 2's left connectors join, and slots 3 to 12 are GONE.
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida1, 0,
                    registro, "bat1", "just1");

            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida2,
                    R.id.PontoAnaliticoItem_batida1, registro,
                    "bat2", "just2");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida3,
                    R.id.PontoAnaliticoItem_batida2, registro,
                    "bat3", "just3");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida4,
                    R.id.PontoAnaliticoItem_batida3, registro,
                    "bat4", "just4");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida5,
                    R.id.PontoAnaliticoItem_batida4, registro,
                    "bat5", "just5");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida6,
                    R.id.PontoAnaliticoItem_batida5, registro,
                    "bat6", "just6");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida7,
                    R.id.PontoAnaliticoItem_batida6, registro,
                    "bat7", "just7");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida8,
                    R.id.PontoAnaliticoItem_batida7, registro,
                    "bat8", "just8");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida9,
                    R.id.PontoAnaliticoItem_batida8, registro,
                    "bat9", "just9");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida10,
                    R.id.PontoAnaliticoItem_batida9, registro,
                    "bat10", "just10");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida11,
                    R.id.PontoAnaliticoItem_batida10, registro,
                    "bat11", "just11");
            setIncludeBatida(v, R.id.PontoAnaliticoItem_batida12,
                    R.id.PontoAnaliticoItem_batida11, registro,
                    "bat12", "just12");


            // The punch row and both totals depend on "bat1"; a record without a first punch shows
            // none of them.
            v.findViewById(R.id.PontoAnaliticoFrag_lyBatidas).setVisibility(registro.containsKey("bat1") ? View.VISIBLE : View.GONE);
            // Absence and overtime values are parsed as full timestamps, while punches are parsed
            // as a time of day only.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            setFalta(v, registro, format);
            setHoraExtra(v, registro, format);

            // Each bind installs a fresh listener that captures this row's registro, so a recycled
            // view opens the detail for the record it currently shows.
            v.findViewById(R.id.PontoAnaliticoItem_lyContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PontoDetalheFragment fragment = new PontoDetalheFragment();
                    fragment.setParent(PontoAnaliticoFragment.this);
                    fragment.setArguments(buildFragArgs(registro));
                    setFragment(fragment);
                }
            });
        }

        public void setIncludeBatida(View view, int batida, int batidaPosterior, ConsultaResult.Registro registro,
                                     String marcacao, String justificativa) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            View horario = view.findViewById(batida);
            // Every call either shows or hides the slot, so a recycled row is fully reset for the
            // current record.
            if (registro.containsKey(marcacao)) {
                try {
                    // Parsed as HH:mm:ss and shown through Formatadores.formataHoraMinuto. On a
                    // parse error only the stack trace is printed, and the time text is not set.
                    Date horaCompleta = format.parse(registro.get(marcacao).toString());
                    ((TextView) horario.findViewById(R.id.PontoAnaliticoItemBatida_tvBatida)).setText(Formatadores.getInstance().formataHoraMinuto(horaCompleta));
                } catch (ParseException e) {
                    // TODO: TRATAR ERRO!!!
                    e.printStackTrace();
                }
                if (batidaPosterior != 0) {
                    view.findViewById(batidaPosterior).findViewById(R.id.PontoAnaliticoItemBatida_viewDireita).setVisibility(View.VISIBLE);
                    horario.findViewById(R.id.PontoAnaliticoItemBatida_viewEsquerda).setVisibility(View.VISIBLE);
                } else {
                    horario.findViewById(R.id.PontoAnaliticoItemBatida_viewEsquerda).setVisibility(View.INVISIBLE);
                }
                horario.findViewById(R.id.PontoAnaliticoItemBatida_BatidaMarca).setVisibility(View.VISIBLE);
                horario.findViewById(R.id.PontoAnaliticoItemBatida_viewDireita).setVisibility(View.INVISIBLE);
                horario.setVisibility(View.VISIBLE);

                // The justification line is hidden when the record lacks the matching key, for
                // example "just3" for slot 3.
                if (registro.containsKey(justificativa)) {
                    ((TextView) horario.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setText(registro.get(justificativa).toString());
                    ((TextView) horario.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) horario.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setVisibility(View.GONE);
                }

            } else {
                horario.setVisibility(View.GONE);
            }
        }

        private void setFalta(View parent, ConsultaResult.Registro registro, SimpleDateFormat format) {
            TextView tvFalta = parent.findViewById(R.id.PontoAnaliticoItem_tvTotalHoraFalta);

            // Shown only when the record has both an absence value and a first punch.
            if (registro.containsKey("hora_falta") && registro.containsKey("bat1")) {
                String hora = "";
                try {
                    Date hora_falta = format.parse(registro.get("hora_falta").toString());
                    hora = Formatadores.getInstance().formataHoraMinuto(hora_falta);
                } catch (ParseException e) {
                    // TODO: TRATAR ERRO!!!
                    e.printStackTrace();
                }
                // An absence that formats as "00:00" gives an empty string, which hides the label.
                String falta = hora.equals("00:00") ? "" : String.format("Faltas: -%s", hora);

                tvFalta.setText(falta);
                if (falta.equals(""))
                    tvFalta.setVisibility(View.GONE);
                else
                    tvFalta.setVisibility(View.VISIBLE);
            } else {
                tvFalta.setVisibility(View.GONE);
            }
        }

        private void setHoraExtra(View parent, ConsultaResult.Registro registro, SimpleDateFormat format) {
            TextView tvHoraExtra = parent.findViewById(R.id.PontoAnaliticoItem_tvTotalHoraExtra);

            // Requires a first punch as well as "hora_extra_1". "hora_extra_2" is optional, and a
            // missing or unparsable value counts as zero.
            if (registro.containsKey("hora_extra_1") && registro.containsKey("bat1")) {
                Date hora_extra_1, hora_extra_2;
                try {
                    hora_extra_1 = format.parse(registro.get("hora_extra_1").toString());
                } catch (ParseException e) {
                    // TODO: TRATAR ERRO!!!
                    hora_extra_1 = null;
                    e.printStackTrace();
                }
                String horaExtra = "";
                if (registro.containsKey("hora_extra_2")) {
                    try {
                        hora_extra_2 = format.parse(registro.get("hora_extra_2").toString());
                    } catch (ParseException e) {
                        // TODO: TRATAR ERRO!!!
                        hora_extra_2 = null;
                        e.printStackTrace();
                    }
                } else {
                    hora_extra_2 = null;
                }
                try {
                    String MINUTAL = "00";
                    // Each overtime timestamp is measured in minutes from 30/12/1899 00:00, both
                    // read in the default time zone, and the two results are summed. For example,
                    // "1899-12-30 01:15:00" and "1899-12-30 00:50:00" give 75 + 50 = 125 minutes,
                    // so hours is 2 and minutes is 5, shown as "Horas extras: +02:05".
                    Date odt = (new SimpleDateFormat("dd/MM/yyyy")).parse("30/12/1899");
                    int valorMin = (hora_extra_1 == null ? 0 : Minutes.minutesBetween(new DateTime(odt), new DateTime(hora_extra_1)).getMinutes()) +
                            (hora_extra_2 == null ? 0 : Minutes.minutesBetween(new DateTime(odt), new DateTime(hora_extra_2)).getMinutes());
                    // Integer division and remainder split the total. DecimalFormat("00") pads to
                    // at least two digits, so 6000 minutes shows "+100:00".
                    long hours = valorMin / 60; //since both are ints, you get an int
                    long minutes = valorMin % 60;

                    // A total of zero or less leaves the text empty and hides the label.
                    if (valorMin > 0) {
                        horaExtra = String.format("Horas extras: +%s", (new DecimalFormat("00")).format(hours) + ":" + (new DecimalFormat(MINUTAL)).format(minutes));
                    } else {
                        horaExtra = "";
                    }
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
                tvHoraExtra.setText(horaExtra);
                tvHoraExtra.setVisibility(horaExtra.equals("") ? View.GONE : View.VISIBLE);
            } else {
                tvHoraExtra.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while the controller returns no result set.
            if (getRegistros() != null) {
                return getRegistros().size();
            }
            return 0;
        }

        public void updateRegistros() {
            // Headers cached from the previous result are cleared before recomputing, so groups
            // from old data are not reused. The empty view is toggled before the RecyclerView is
            // notified.
            mItemHeaderManager.clearItems();
            mItemHeaderManager.updateItemHeader(getRegistros());
            setEmptyDataView(getItemCount() == 0);

            notifyDataSetChanged();
        }
    }

    /**
     * Holds only the row view; every lookup happens during binding with findViewById.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {
        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Shows one time-clock apuração: an employee header, the period, hour totals, and a list of days
 * that can each hold up to twelve punches. A PontoDetalheConsultaController owned by the fragment
 * loads the data. Its callback toggles the progress indicator and, when a load completes, calls
 * notifyDataSetChanged, which fills the header and totals from getApuracao() and refreshes the
 * RecyclerView, whose adapter reads getApuracaoDia(). Hour totals come in two encodings, handled
 * by setTotalHora and setTotalHoraFromBigInt, and both are rendered as HH:MM with an optional
 * sign.
 */
package br.com.renlavio.ceo.fragment.ponto;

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
import br.com.renlavio.ceo.controller.dados.ponto.PontoDetalheConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoDetalhe;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class PontoDetalheFragment extends PontoBaseFragment {

    private final PontoDetalheConsultaController mConsultaController;

    public PontoDetalheFragment() {
        mConsultaController = new PontoDetalheConsultaController();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ponto_detalhe, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and the adapter are set up before the controller is configured and the load
        // starts, because a completed load touches the RecyclerView's adapter.
        initViews();
        initController();
        loadConsulta();
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    private void initController() {
        // The fragment's query is copied in only when the controller has none, so a query already
        // on the controller is kept; the cast expects getConsulta() to be a ConsultaPontoDetalhe.
        if (mConsultaController.getConsulta() == null) {
            mConsultaController.setConsulta((ConsultaPontoDetalhe) getConsulta());
        }
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {

            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // Header, totals and list are repainted from the freshly loaded data before the
                // progress indicator is hidden.
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                // Progress is hidden first so a failed load never leaves it showing, and the toast
                // is skipped when the fragment has no activity.
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // Filter requests go to the listener with this fragment as the source, and they
                // are dropped when there is no listener.
                if (getListener() != null) getListener().onAbrirFiltros(PontoDetalheFragment.this, filtro);
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) getListener().onUpdateFiltros(PontoDetalheFragment.this, filtro);
            }

        });
    }

    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    private void initViews() {
        RecyclerView mRecyclerView = getView().findViewById(R.id.PontoDetalheFrag_rvItens);
        // Turning off nested scrolling leaves scroll handling to a scrolling parent, and making
        // the list non-focusable keeps it from taking focus.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setFocusable(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new RegistrosAdapter());
    }

    @Override
    public String getTitle() {
        // The title stays empty until the controller has an apuração; after that it shows the
        // apuracao_id, so an id of 42 gives "Apuração #42".
        if (getApuracao() == null) {
            return "";
        } else {
            return String.format("Apuração #%s", getApuracao().get("apuracao_id"));
        }
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    public void notifyDataSetChanged() {
        // The title is refreshed even when the data is not ready, while everything below needs the
        // view, the apuração and the per-day list.
        updateTitle();
        if (getView() == null || getApuracao() == null || getApuracaoDia() == null) {
            return;
        }
        ConsultaViewUtils.createRegistroViewBinder(getApuracao(), getView())
                .updateTextView("func_fantasia", R.id.PontoDetalheFrag_tvNomeFuncionario)
                .updateTextView("func_funcao", R.id.PontoDetalheFrag_tvFuncao)
                .updateTextView("func_departamento", R.id.PontoDetalheFrag_tvDepartamento)
                .updateTextView("apuracao_status", R.id.PontoDetalheFrag_tvApuracaoStatus)
                .updateTextViewWithEnum("apuracao_status", R.id.PontoDetalheFrag_tvApuracaoStatus, TiposComum.ApuracaoStatus.class);

        TextView qtTotalPeriodo = getView().findViewById(R.id.PontoDetalheFrag_tvApuracaoPeriodo);
        // data_ini and data_fim arrive as yyyy-MM-dd and are reformatted with the app's date
        // formatter; if either fails to parse, the period text is left as it was and the totals
        // are still filled.
        try {
            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd", FuncoesUteis.getLocale());
            final Date dataIni = sdfIn.parse(getApuracao().get("data_ini").toString());
            final Date dataFim = sdfIn.parse(getApuracao().get("data_fim").toString());
            qtTotalPeriodo.setText(String.format("De %s a %s", Formatadores.getInstance().formataData(dataIni), Formatadores.getInstance().formataData(dataFim)));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        // One parser serves all six setTotalHora calls, because those totals arrive as date-time
        // strings.
        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The last argument is a sign prefix: absences get "-", both overtime totals get "+", and
        // the rest get none.
        setTotalHora(R.id.PontoDetalheFrag_tvTotalHorasNormais, "total_horas_normais", sdfIn, "");
        setTotalHora(R.id.PontoDetalheFrag_tvTotalHorasTrabalhadas, "total_horas_trabalhadas", sdfIn, "");
        setTotalHora(R.id.PontoDetalheFrag_tvTotalFaltas, "total_horas_faltas", sdfIn, "-");
        setTotalHora(R.id.PontoDetalheFrag_tvTotalHorasExtra1, "total_horas_hora_extra1", sdfIn, "+");
        setTotalHora(R.id.PontoDetalheFrag_tvTotalHorasExtra2, "total_horas_hora_extra2", sdfIn, "+");
        setTotalHora(R.id.PontoDetalheFrag_tvTotalAbono, "total_horas_abono", sdfIn, "");
        // Bank-hour totals use the signed millisecond form, so their sign comes from the value
        // itself rather than from a prefix.
        setTotalHoraFromBigInt(R.id.PontoDetalheFrag_tvTotalBancoHoras, "total_horas_banco_horas");
        setTotalHoraFromBigInt(R.id.PontoDetalheFrag_tvTotalAjusteBancoHoras, "total_horas_ajuste_banco_horas");
        // Every day row is bound again from the current getApuracaoDia() list.
        RecyclerView rv = getView().findViewById(R.id.PontoDetalheFrag_rvItens);
        rv.getAdapter().notifyDataSetChanged();

    }

    // O valor da coluna vem em milissegundos
    private void setTotalHoraFromBigInt(int tvTotalHorasTrabalhadasResId, String coluna) {
        // The value is read through String.valueOf and Long.parseLong, so a numeric object or
        // numeric string works. A missing column shows 00:00.
        TextView qtTotalAbono = getView().findViewById(tvTotalHorasTrabalhadasResId);
        if (getApuracao().containsKey(coluna)) {
            String operador = "";
            long valor = Long.parseLong(String.valueOf(getApuracao().get(coluna)));
            // A negative value is made positive and gets a "-" prefix, then truncated to whole
            // minutes; for example -5400000 gives 90 minutes, which is 1 hour and 30 minutes,
            // shown as -01:30.
            if (valor < 0) {
                operador = "-";
                valor = valor * -1;
            }
            long minutos = valor / 1000 / 60;
            long horas = minutos / 60;
            long minutoFinal = minutos - horas * 60;
            qtTotalAbono.setText(String.format(operador + "%s", new DecimalFormat("00").format(horas) + ":" + new DecimalFormat("00").format(minutoFinal)));
        } else {
            qtTotalAbono.setText("00:00");
        }
    }

    private void setTotalHora(int tvTotalHorasTrabalhadasResId, String coluna, SimpleDateFormat sdfIn, String operador) {
        // The column is parsed as a date-time, whole minutes are counted from the base date, and
        // the result is split into hours and minutes behind the given prefix. A missing column
        // shows a visible 00:00.
        TextView textView = getView().findViewById(tvTotalHorasTrabalhadasResId);
        if (getApuracao().containsKey(coluna)) {
            Date d = null;
            try {
                d = sdfIn.parse(getApuracao().get(coluna).toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String atrasoText = "";
            try {
                // Total de horas gravado como data/hora contada a partir de 30/12/1899
                Minutes minutos = Minutes.minutesBetween(new DateTime(new SimpleDateFormat("dd/MM/yyyy").parse("30/12/1899")), new DateTime(d));
                int totalMinutosTrabalhados = minutos.getMinutes();
                long horasTrabalhadas = totalMinutosTrabalhados / 60;
                long minutosTrabalhados = totalMinutosTrabalhados % 60;
                atrasoText = String.format(operador + "%s", new DecimalFormat("00").format(horasTrabalhadas) + ":" + new DecimalFormat("00").format(minutosTrabalhados));
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            textView.setText(atrasoText);
            // The view is hidden when no text was produced and shown otherwise, so rows recycled
            // or refreshed later do not keep a stale visibility.
            textView.setVisibility(atrasoText.equals("") ? View.GONE : View.VISIBLE);
        } else {
            textView.setText("00:00");
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads straight from the controller and can be null before data is loaded, which
     * notifyDataSetChanged checks for.
     */
    private ConsultaResult.Registro getApuracao() {
        return mConsultaController.getApuracao();
    }

    /**
     * Can also be null before loading; both notifyDataSetChanged and getItemCount guard against
     * that.
     */
    private ConsultaResult.Registros getApuracaoDia() {
        return mConsultaController.getApuracaoDia();
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        // This screen has no filter menu, so PontoBaseFragment never hands a menu to the handler
        // and getMenu() stays null.
        return false;
    }


    /**
     * Holds only the row view; child views are looked up by id on each bind instead of being
     * cached.
     */
    private static class RegistrosViewHolder extends RecyclerView.ViewHolder {

        private RegistrosViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One row per entry of getApuracaoDia(), which is read fresh on every bind and count, so
     * calling notifyDataSetChanged after a load is enough to refresh the list.
     */
    private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder> {

        @Override
        public RegistrosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new RegistrosViewHolder(inflater.inflate(R.layout.ponto_detalhe_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RegistrosViewHolder holder, int position) {
            // Each row is read by column name: dia, bat1 to bat12 with just1 to just12, obs,
            // hora_falta, hora_extra_1 and hora_extra_2.
            final ConsultaResult.Registro registro = getApuracaoDia().get(position);
            final View view = holder.itemView;

            // If dia fails to parse, the date view keeps whatever a recycled row last showed
            // there.
            try {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                ((TextView) view.findViewById(R.id.PontoDetalheItem_tvData)).setText(Formatadores.getInstance().formataData(sdf.parse(registro.get("dia").toString())));
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            // Punches are bound in order, each with the previous include's id, so each present
            // punch turns on the right connector of the one before it and its own left connector;
            // the first gets 0 because it has no predecessor.
            setIncludeBatida(view, R.id.PontoDetalheItem_batida1, 0, registro, "bat1", "just1");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida2, R.id.PontoDetalheItem_batida1, registro, "bat2", "just2");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida3, R.id.PontoDetalheItem_batida2, registro, "bat3", "just3");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida4, R.id.PontoDetalheItem_batida3, registro, "bat4", "just4");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida5, R.id.PontoDetalheItem_batida4, registro, "bat5", "just5");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida6, R.id.PontoDetalheItem_batida5, registro, "bat6", "just6");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida7, R.id.PontoDetalheItem_batida6, registro, "bat7", "just7");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida8, R.id.PontoDetalheItem_batida7, registro, "bat8", "just8");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida9, R.id.PontoDetalheItem_batida8, registro, "bat9", "just9");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida10, R.id.PontoDetalheItem_batida9, registro, "bat10", "just10");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida11, R.id.PontoDetalheItem_batida10, registro, "bat11", "just11");
            setIncludeBatida(view, R.id.PontoDetalheItem_batida12, R.id.PontoDetalheItem_batida11, registro, "bat12", "just12");

            // A day without a first punch hides the punch strip and shows the text of its obs
            // column in its place.
            if (registro.containsKey("bat1")) {
                view.findViewById(R.id.PontoDetalheItem_lyBatidas).setVisibility(View.VISIBLE);
                view.findViewById(R.id.PontoDetalheItem_tvObs).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.PontoDetalheItem_lyBatidas).setVisibility(View.GONE);
                view.findViewById(R.id.PontoDetalheItem_tvObs).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.PontoDetalheItem_tvObs)).setText(registro.get("obs").toString());
            }

            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            setFalta(view, registro, sdfIn);
            setHoraExtra(view, registro, sdfIn);

            ((View) view.findViewById(R.id.PontoDetalheItem_bottomDivider)).setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }

        private void setHoraExtra(View view, ConsultaResult.Registro registro, SimpleDateFormat sdfIn) {
            // The total is shown only for days that have punches and an hora_extra_1 column. Both
            // overtime columns are turned into minutes from the base date and added: for example
            // 01:30 and 00:45 give 135 minutes, shown as "Horas extras: +02:15". A total of zero
            // hides the view.
            final TextView tvHorasExtras = view.findViewById(R.id.PontoDetalheItem_tvTotalHoraExtra);
            if (registro.containsKey("hora_extra_1") && registro.containsKey("bat1")) {

                Date d = null, d2 = null;
                try {
                    d = sdfIn.parse(registro.get("hora_extra_1").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // hora_extra_2 is optional, and when it is missing or fails to parse it counts as
                // zero minutes.
                if (registro.containsKey("hora_extra_2")) {
                    try {
                        d2 = sdfIn.parse(registro.get("hora_extra_2").toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                String horasExtrasText = "";
                try {
                    Minutes minutos = d == null ? Minutes.ZERO : Minutes.minutesBetween(new DateTime(new SimpleDateFormat("dd/MM/yyyy").parse("30/12/1899")), new DateTime(d));
                    Minutes minutos2 = d2 == null ? Minutes.ZERO : Minutes.minutesBetween(new DateTime(new SimpleDateFormat("dd/MM/yyyy").parse("30/12/1899")), new DateTime(d2));
                    int totalHoraExtra = minutos.getMinutes() + minutos2.getMinutes();
                    long horasExtras = totalHoraExtra / 60;
                    long horasMinutoExtras = totalHoraExtra % 60;
                    if (totalHoraExtra > 0) {
                        horasExtrasText = String.format("Horas extras: +%s", new DecimalFormat("00").format(horasExtras) + ":" + new DecimalFormat("00").format(horasMinutoExtras));
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                tvHorasExtras.setText(horasExtrasText);
                tvHorasExtras.setVisibility(horasExtrasText.equals("") ? View.GONE : View.VISIBLE);
            } else {
                tvHorasExtras.setVisibility(View.GONE);
            }
        }

        private void setFalta(View view, ConsultaResult.Registro registro, SimpleDateFormat sdfIn) {
            // Shown only for days that have punches and an hora_falta column. The value is
            // formatted as hours and minutes; a result of 00:00 counts as no absence and hides the
            // view, and anything else reads "Faltas: -" followed by the time.
            final TextView tvHorasExtras = view.findViewById(R.id.PontoDetalheItem_tvTotalHoraFalta);
            if (registro.containsKey("hora_falta") && registro.containsKey("bat1")) {
                String horasFaltas = "";
                try {
                    horasFaltas = Formatadores.getInstance().formataHoraMinuto(sdfIn.parse(registro.get("hora_falta").toString()));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                if (horasFaltas.equals("00:00")) {
                    horasFaltas = "";
                } else {
                    horasFaltas = String.format("Faltas: -%s", horasFaltas);
                }
                tvHorasExtras.setText(horasFaltas);
                if (horasFaltas.equals("")) {
                    tvHorasExtras.setVisibility(View.GONE);
                } else {
                    tvHorasExtras.setVisibility(View.VISIBLE);
                }
            } else {
                tvHorasExtras.setVisibility(View.GONE);
            }
        }

        public void setIncludeBatida(View view, int includeId, int includeAnteriorId, ConsultaResult.Registro registro, String coluna, String colunaJust) {
            // Each include is either filled or set to GONE on every bind, which matters because
            // recycled rows would otherwise keep punches from an earlier day.
            View include = view.findViewById(includeId);
            if (registro.containsKey(coluna)) {
                try {
                    // The punch column is parsed as HH:mm:ss and shown through the shared
                    // hour-minute formatter; a parse failure leaves the old text.
                    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    ((TextView) include.findViewById(R.id.PontoAnaliticoItemBatida_tvBatida)).setText(Formatadores.getInstance().formataHoraMinuto(sdf.parse(registro.get(coluna).toString())));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                if (includeAnteriorId != 0) {
                    view.findViewById(includeAnteriorId).findViewById(R.id.PontoAnaliticoItemBatida_viewDireita).setVisibility(View.VISIBLE);
                    include.findViewById(R.id.PontoAnaliticoItemBatida_viewEsquerda).setVisibility(View.VISIBLE);
                } else {
                    include.findViewById(R.id.PontoAnaliticoItemBatida_viewEsquerda).setVisibility(View.INVISIBLE);
                }
                include.findViewById(R.id.PontoAnaliticoItemBatida_BatidaMarca).setVisibility(View.VISIBLE);
                // Its own right connector starts invisible and is switched on only when the next
                // punch exists and its call runs.
                include.findViewById(R.id.PontoAnaliticoItemBatida_viewDireita).setVisibility(View.INVISIBLE);
                include.setVisibility(View.VISIBLE);
                // The justification line appears only when the matching just column exists, and is
                // set to GONE otherwise.
                if (registro.containsKey(colunaJust)) {
                    ((TextView) include.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setText(registro.get(colunaJust).toString());
                    ((TextView) include.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setVisibility(View.VISIBLE);
                } else
                    ((TextView) include.findViewById(R.id.PontoAnaliticoItemBatida_tvJustificativa)).setVisibility(View.GONE);
            } else {
                include.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the controller has a per-day list.
            return getApuracaoDia() != null
                    ? getApuracaoDia().size() : 0;
        }

    }

}

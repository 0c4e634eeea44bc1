/*
 * Abstract MPAndroidChart line chart that turns query records into one line for each DataSetConfig
 * returned by the subclass. setData picks text sizes and offsets for the period and builds one x
 * slot per day, week, month or year from the period's start to its end. Slots without a record get
 * zero. It then installs a custom X-axis renderer and a date formatter anchored on the start date,
 * and only after that makes the chart visible. moveViewToCenter and moveViewToEnd show a five-slot
 * window, and tapping a point shows a marker with an R$-prefixed value.
 */
package br.com.renlavio.ceo.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.tipo.TiposComum.PeriodoConsulta;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;

import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

abstract public class BaseLineChart extends LineChart {

    /**
     * Number of x slots visible at once after moveViewToCenter or moveViewToEnd.
     */
    private static final float VIEW_RANGE = 5f;

    public BaseLineChart(Context context) {
        super(context);
        initChart();
    }

    public BaseLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public BaseLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    /**
     * Each config names the record field read for one line, plus its label and color. A config
     * with no records yields no line.
     */
    abstract public DataSetConfig[] getDataSetConfig();

    /**
     * Extra bottom viewport space in pixels, added to the per-period offset in setData; subclasses
     * override it to reserve more room.
     */
    public float getViewPortGlobalBottomOffset() {
        return 0f;
    }

    /**
     * Inicializando chart
     */
    private void initChart() {
        // The marker is bound to this chart so it can place itself against the chart bounds when a
        // value is highlighted.
        ValueMarkerView valueMarkerView = new ValueMarkerView();
        valueMarkerView.setChartView(this);
        setMarker(valueMarkerView);

        setNoDataText(getResources().getString(R.string.no_data_text));
        setNoDataTextColor(FuncoesUteis.getColor(getContext(), R.attr.colorOnPrimary));
        setDrawGridBackground(false);
        setTouchEnabled(true);
        // Dragging is on but every kind of zoom is off, so the user can only pan horizontally
        // through the fixed-width window.
        setDragEnabled(true);
        setScaleEnabled(false);
        setPinchZoom(false);
        setDoubleTapToZoomEnabled(false);

        getDescription().setEnabled(false);

        getLegend().setEnabled(false);
        getLegend().setTextColor(Color.WHITE);
        getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        getAxisLeft().setDrawGridLines(false);
        getAxisLeft().setDrawLabels(false);
        getAxisLeft().setEnabled(false);

        getAxisRight().setEnabled(false);

        getXAxis().setGranularityEnabled(true);
        getXAxis().setDrawGridLines(false);
        getXAxis().setDrawAxisLine(false);
        getXAxis().setAvoidFirstLastClipping(false);
        // The axis starts at -0.5 and has half a slot of padding on each side. This keeps the
        // first and last points, at x 0 and xMax, off the chart edges.
        getXAxis().setAxisMinimum(-0.5f);
        getXAxis().setSpaceMin(0.5f);
        getXAxis().setSpaceMax(0.5f);
        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

        // Invisível até que os dados sejam carregados
        setVisibility(INVISIBLE);
    }

    public float spToPixel(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
    }

    public float dpToPixel(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    public void moveViewToCenter() {
        if (getData() == null) { return; }


        // The middle slot is truncated to an int. With xMax 9 the index is 4, and moving the left
        // edge to 4 - 2.5 = 1.5 shows 1.5 to 6.5, which centers slot 4. The slot is also
        // highlighted on the first data set, so its marker appears.
        int index = (int) (((LineData) getData()).getXMax() * 0.5f);
        setVisibleXRange(VIEW_RANGE, VIEW_RANGE);
        highlightValue((float) index, 0);
        moveViewToX(index - (VIEW_RANGE / 2f));
    }

    public void moveViewToEnd() {
        if (getData() == null) { return; }

        setVisibleXRange(VIEW_RANGE, VIEW_RANGE);
        // Passing null clears any highlight, so no marker is left over from moveViewToCenter.
        highlightValue(null);
        moveViewToX(((LineData) getData()).getXMax());

        // The system long animation time is used for both axes of the entry animation.
        final int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
        animateXY(duration, duration);
    }

    @Override
    public void moveViewToX(float xIndex) {
        // Stopping a running fling first keeps its remaining momentum from moving the view away
        // from the requested position.
        if (getOnTouchListener() instanceof BarLineChartTouchListener) {
            ((BarLineChartTouchListener) getOnTouchListener()).stopDeceleration();
        }

        super.moveViewToX(xIndex);
    }

    public void setData(ConsultaResult.Registros registros, PeriodoData periodoData, TiposComum.PeriodoConsulta periodoConsulta) {
        final ChartLayout chartLayout = getChartLayout(periodoConsulta);
        final ChartData chartData = getChartData(registros, periodoData, periodoConsulta);

        // If there are no records, or none for any config, there are no data sets. clear() then
        // shows the no-data text and visibility is left as it was, which is INVISIBLE on first
        // load.
        if (chartData.mDataSetList.isEmpty()) {
            clear();
            return;
        }

        // Only the bottom offset is non-zero; it reserves room for the X-axis labels drawn by the
        // renderer.
        setViewPortOffsets(0, 0, 0, chartLayout.mViewPortBottomOffset + getViewPortGlobalBottomOffset());

        setXAxisRenderer(new XAxisRenderer(getViewPortHandler(), getXAxis(), getTransformer(YAxis.AxisDependency.LEFT), chartLayout.mFontStyle, chartLayout.mTextSize, chartLayout.mXAxisBottomOffset));
        // The formatter receives the period's start date because x values are slot indexes counted
        // from that date.
        getXAxis().setValueFormatter(new DateValueFormatter(chartData.mDate, periodoConsulta));

        final LineData lineData = new LineData();
        for (DataSet dataSet : chartData.mDataSetList) { lineData.addDataSet(dataSet); }
        setData(lineData);

        setVisibility(VISIBLE);
    }

    /**
     * Configura fonte, tamanho do texto e offsets do eixo X de acordo com o período.
     *
     * @param periodoConsulta Período da consulta para configurar
     * @return Retorna o layout configurado
     */
    private ChartLayout getChartLayout(PeriodoConsulta periodoConsulta) {
        float textSize;
        float viewPortBottomOffset;
        float xAxisBottomOffset;

        // Day and week use 14sp labels with an 8dp axis offset, while month and year use 16sp with
        // 20dp. The viewport offset is 38dp for every period. All values are converted to pixels
        // for the renderer.
        switch (periodoConsulta) {
            case DIA:
                textSize = spToPixel(14f);
                viewPortBottomOffset = dpToPixel(38f);
                xAxisBottomOffset = dpToPixel(8f);
                break;
            case SEMANA:
                textSize = spToPixel(14f);
                viewPortBottomOffset = dpToPixel(38f);
                xAxisBottomOffset = dpToPixel(8f);
                break;
            case MES:
                textSize = spToPixel(16f);
                viewPortBottomOffset = dpToPixel(38f);
                xAxisBottomOffset = dpToPixel(20f);
                break;
            case ANO:
                textSize = spToPixel(16f);
                viewPortBottomOffset = dpToPixel(38f);
                xAxisBottomOffset = dpToPixel(20f);
                break;
            default:
                throw new RuntimeException("Período não implementado.");
        }

        return new ChartLayout(Typeface.NORMAL, textSize, viewPortBottomOffset, xAxisBottomOffset);
    }

    /**
     * Retorna todos os dataSets, menos o dataSet que está vazio.
     *
     * @param registros Registros da consulta
     * @param periodoData Período da Consulta
     * @param periodoConsulta Período da Consulta formatado
     * @return Lista DataSet e data inicial
     */
    private ChartData getChartData(ConsultaResult.Registros registros, PeriodoData periodoData, PeriodoConsulta periodoConsulta) {
        List<DataSet> dataSetList = new ArrayList<>();

        final LocalDate dateIni = new LocalDate(periodoData.getDataIni());
        final LocalDate dateEnd = new LocalDate(periodoData.getDataFim());

        for (DataSetConfig dataSetConfig : getDataSetConfig()) {
            ArrayList<EntryXData> entryXDataList = new ArrayList<>();
            if (registros != null) {
                for (ConsultaResult.Registro registro : registros) {
                    // Each record must hold an ISO date under dia and a number under the config's
                    // field; a parse failure propagates out of setData.
                    final LocalDate date = LocalDate.parse(registro.get("dia").toString());
                    final Float value = Float.parseFloat(registro.get(dataSetConfig.mFieldName).toString());
                    entryXDataList.add(new EntryXData(date, value));
                }
            }

            // Configs with no records are skipped, so the data set list can be shorter than
            // getDataSetConfig or empty.
            if (!entryXDataList.isEmpty()) {
                ArrayList<Entry> entryList = getEntries(entryXDataList, dateIni, dateEnd, periodoConsulta);
                Collections.sort(entryList, new EntryXComparator());

                dataSetList.add(new DataSet(entryList, dataSetConfig.mLabel, dataSetConfig.mColor));
            }
        }

        return new ChartData(dataSetList, dateIni);
    }

    /**
     * Montando a lista de Entry (DataSet) de acordo com o período da consulta
     *
     * @param entryXDataList Lista de Entry para gerar contas e informações
     * @param dataInicio Data do período inicial para alimentar o somador
     * @param dataFim Data do período final para comparar
     * @param periodoConsulta Período da consulta
     * @return Lista Entry
     */
    private ArrayList<Entry> getEntries(ArrayList<EntryXData> entryXDataList, LocalDate dataInicio, LocalDate dataFim, PeriodoConsulta periodoConsulta) {
        // The loop consumes a copy, leaving the caller's list untouched.
        ArrayList<EntryXData> entryXDataPendingList = new ArrayList<>(entryXDataList);
        ArrayList<Entry> entryList = new ArrayList<>();

        while (true) {
            final EntryXData entryXData = entryXDataPendingList.isEmpty() ? null : entryXDataPendingList.get(0);
            // The x value is the number of entries already added, so slots are numbered 0, 1, 2
            // from the start date rather than holding a time.
            final float dataMillis = entryList.size();

            // Only the first pending record is tested per slot, so records are expected in
            // ascending date order with at most one per period. Trace for DIA from the 1st to the
            // 3rd, with records on the 1st (10) and the 3rd (5): slot 0 takes 10, and slot 1 gets
            // 0 because the 3rd is after the 2nd. Slot 2 takes 5, and then the loop ends.
            if (dateEqualsOrHigher(periodoConsulta, entryXData != null ? entryXData.mDate : dataFim, dataInicio) && entryXData != null) {
                entryList.add(new Entry(dataMillis, entryXData.mValue));
                entryXDataPendingList.remove(entryXData);
            } else {
                // Período sem registro recebe valor zero
                entryList.add(new Entry(dataMillis, 0));
            }

            // The loop ends once the cursor reaches the end date in whole period units, after that
            // slot is added, so an end date before the start still yields one slot.
            if (dateEqualsOrHigher(periodoConsulta, dataFim, dataInicio)) { break; }

            dataInicio = plusDate(periodoConsulta, dataInicio);
        }

        return entryList;
    }

    private LocalDate plusDate(PeriodoConsulta periodoConsulta, LocalDate date) {
        switch (periodoConsulta) {
            case DIA:
                return date.plusDays(1);
            case SEMANA:
                return date.plusWeeks(1);
            case MES:
                return date.plusMonths(1);
            case ANO:
                return date.plusYears(1);
            default:
                throw new RuntimeException("Período não implementado.");
        }
    }

    /**
     * True when dateFim is at or after date, counted in whole units of the period. Joda truncates
     * partial units toward zero, so for SEMANA two dates six days apart count as equal in either
     * order.
     */
    private boolean dateEqualsOrHigher(PeriodoConsulta periodoConsulta, LocalDate date, LocalDate dateFim) {
        switch (periodoConsulta) {
            case DIA:
                return Days.daysBetween(date, dateFim).getDays() >= 0;
            case SEMANA:
                return Weeks.weeksBetween(date, dateFim).getWeeks() >= 0;
            case MES:
                return Months.monthsBetween(date, dateFim).getMonths() >= 0;
            case ANO:
                return Years.yearsBetween(date, dateFim).getYears() >= 0;
            default:
                throw new RuntimeException("Período não implementado.");
        }
    }

    private class ValueMarkerView extends MarkerView {
        private TextView tvContent;

        public ValueMarkerView() {
            super(BaseLineChart.this.getContext(), R.layout.value_marker_view);
            tvContent = findViewById(R.id.tvContent);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The y value goes through ConsultaViewUtils.formatFloat as a string and is shown with
            // an R$ prefix.
            tvContent.setText("R$ " + ConsultaViewUtils.formatFloat(String.valueOf(e.getY())));
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Shifting by half the width and the full height centers the marker horizontally above
            // the highlighted point.
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            return super.getOffsetForDrawingAtPoint(posX, posY);
        }
    }

    private static class ChartLayout {
        /**
         * The text size and both offsets are already in pixels when stored.
         */
        private final int mFontStyle;
        private final float mTextSize;
        private final float mViewPortBottomOffset;
        private final float mXAxisBottomOffset;

        private ChartLayout(int fontStyle, float textSize, float viewPortBottomOffset, float xAxisBottomOffset) {
            mFontStyle = fontStyle;
            mTextSize = textSize;
            mViewPortBottomOffset = viewPortBottomOffset;
            mXAxisBottomOffset = xAxisBottomOffset;
        }
    }

    private static class EntryXData {
        private final LocalDate mDate;
        private final Float mValue;

        private EntryXData(LocalDate date, Float value) {
            mDate = date;
            mValue = value;
        }
    }

    private static class ChartData {
        private final List<DataSet> mDataSetList;
        private final LocalDate mDate;

        private ChartData(List<DataSet> dataSetList, LocalDate date) {
            mDataSetList = dataSetList;
            mDate = date;
        }
    }

    public static class DataSetConfig {
        /**
         * Key read from each record for this line's values.
         */
        public final String mFieldName;
        public final String mLabel;
        public final int mColor;

        public DataSetConfig(String fieldName, int color) {
            // Without a label the data set gets an empty one; the legend is disabled in initChart
            // in any case.
            this(fieldName, "", color);
        }

        public DataSetConfig(String fieldName, String label, int color) {
            mFieldName = fieldName;
            mLabel = label;
            mColor = color;
        }
    }

    private static class DataSet extends LineDataSet {
        private DataSet(List<Entry> entries, String label, int color) {
            super(entries, label);

            init(color);
        }

        private void init(int color) {
            setLineWidth(1.2F);
            setCircleRadius(5f);
            // The line is drawn at full alpha, and the circles use the same color around a fixed
            // hole color. Values and highlight lines are not drawn, so the marker is the only
            // value shown on tap.
            setColor(color, 0xff);
            setCircleHoleRadius(4f);
            setCircleColor(color);
            setCircleColorHole(Color.parseColor("#2C699D"));
            setDrawHighlightIndicators(false);
            setDrawValues(false);
        }
    }
}

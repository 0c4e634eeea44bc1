/*
 * Shows payment totals as a pie of percentage slices. setValues turns the query rows into up to
 * five typed slices plus one grouped remainder slice. It builds a custom legend and a colour list
 * in the same order as the slices and hands both to the chart. clearPieChart removes the data so
 * the no-data text set at construction shows. Each constructor runs iniChart, which installs the
 * inner ValueMarkerView; the marker's text comes from the data carried by the highlighted slice.
 */
package br.com.renlavio.ceo.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.List;

public class CheckoutPieChart extends PieChart {
    public CheckoutPieChart(Context context) {
        super(context);
        iniChart();
    }

    public CheckoutPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniChart();
    }

    public CheckoutPieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iniChart();
    }

    /**
     * Shared set-up run by every constructor. The marker is built after the superclass constructor
     * because it reads the chart's context. The legend stays enabled so the custom entries from
     * setValues are drawn.
     */
    public void iniChart() {
        ValueMarkerView mv = new ValueMarkerView();
        mv.setChartView(this); // For bounds control
        setMarker(mv); // Set the marker to the chart
        getDescription().setEnabled(false);
        animateY(1000);
        Legend l = getLegend();
        l.setEnabled(true);
        // Text and colour shown whenever the chart holds no data, including after clearPieChart.
        setNoDataText(getResources().getString(R.string.no_data_text));
        setNoDataTextColor(FuncoesUteis.getColor(getContext(), R.attr.colorOnPrimary));
        invalidate();
    }

    public void setValues(ConsultaResult.Registros pagamento) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<LegendEntry> legendEntries = new ArrayList<>();
        Float total = 0F;
        Float totalPago = 0F;
        Float totalOutros = 0F;
        List<Integer> colors = new ArrayList<>();

        // The grand total covers every row, not just the first five, so slice percentages are
        // shares of the whole. Each valor is read through toString and parsed, so it must print as
        // a number.
        for (int l = 0; l < pagamento.size(); l++) {
            total += Float.valueOf(pagamento.get(l).get("valor").toString());
        }

        for (int i = 0; i < pagamento.size(); i++) {
            // até TOP 5
            if (i < 5) {
                ConsultaResult.Registro row = pagamento.get(i);
                // The tipo column is used as an ordinal into TipoPgto, so it must lie between 0
                // and the enum's size minus one. The enum constant becomes the entry's data, which
                // the marker later prints.
                TiposComum.TipoPgto tipoPgto = TiposComum.TipoPgto.values()[Integer.valueOf(row.get("tipo").toString())];
                Float rowTotal = Float.valueOf(row.get("valor").toString());
                totalPago += rowTotal;
                // Example: with total 1000 and a row of 250, the slice holds 25.
                Float percentual = rowTotal * 100 / total;
                entries.add(new PieEntry(percentual, tipoPgto));
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.label = tipoPgto.toString() + " - " + Formatadores.getInstance().formataMoeda(percentual) + "%";
                legendEntry.formColor = Color.parseColor(tipoPgto.getColor());
                legendEntries.add(legendEntry);
                colors.add(Color.parseColor(tipoPgto.getColor()));
            }
            // demais, agrupados em outros
            else if (totalPago < total) {
                // Reached at the sixth row when the first five did not cover the total. The
                // remainder becomes one percentage and the loop stops; for example, total 1000
                // with the first five summing to 800 gives 20. When the first five already reach
                // the total, no remainder slice is made.
                totalOutros = (total - totalPago) * 100 / total;
                break;
            }
        }
        // OUTROS
        if (totalOutros > 0F) {
            // The String overload of PieEntry sets a label and leaves the data null, which is how
            // the marker tells this slice apart and shows OUTROS. Its colour is fixed to black in
            // both the legend and the slice colours.
            entries.add(new PieEntry(totalOutros, ""));
            LegendEntry legendEntry = new LegendEntry();
            legendEntry.label = "OUTROS - " + Formatadores.getInstance().formataMoeda(totalOutros) + "%";
            legendEntry.formColor = Color.BLACK;
            // "OUTROS"
            legendEntries.add(legendEntry);
            colors.add(Color.BLACK);

        }
        // Empty only when the input had no rows; the chart is then cleared rather than given an
        // empty data set.
        if (entries.isEmpty()) {
            clearPieChart();
        } else {
            // configurações da legenda
            Legend l = getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);
            l.setTextSize(13f);
            // setando a legenda com cores e valores
            getLegend().setCustom(legendEntries);
            getLegend().setWordWrapEnabled(true);
            getLegend().setTextColor(Color.WHITE);
            // graficos dados e seus setamentos
            PieDataSet dataSet = new PieDataSet(entries, "Checkout");

            dataSet.setColors(colors);

            // VALOR - DATASET
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueTextSize(10f);

            getLegend().setWordWrapEnabled(true);
            getLegend().setTextColor(Color.WHITE);
            // Slice values are not drawn; the numbers reach the user through the legend labels and
            // the marker.
            dataSet.setDrawValues(false);

            ArrayList<IPieDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            IPieDataSet iPieDataSet = dataSets.get(0);

            // instanciando e resetando dados
            PieData data = new PieData(iPieDataSet);

            setCenterText("");
            setHoleColor(FuncoesUteis.getColor(getContext(), R.attr.colorPrimary));
            setCenterTextColor(FuncoesUteis.getColor(getContext(), R.attr.colorOnPrimary));
            setDrawCenterText(true);

            // setData, the data's notifyDataChanged, the chart's notifyDataSetChanged and
            // invalidate run in this order, so bounds are recomputed from the new entries before
            // the view redraws.
            setData(data);
            ((PieData)getData()).notifyDataChanged();
            notifyDataSetChanged();
            invalidate();
        }
    }

    /**
     * Removing the data makes the chart draw the no-data text configured in iniChart.
     */
    public void clearPieChart() {
        setData(null);
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Pop-up shown over a highlighted slice, inflated from value_marker_view and writing into its
     * tvContent.
     */
    private class ValueMarkerView extends MarkerView {
        private TextView tvContent;

        public ValueMarkerView() {
            super(CheckoutPieChart.this.getContext(), R.layout.value_marker_view);
            tvContent = findViewById(R.id.tvContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Only the remainder slice carries no data.
            if(e.getData() == null) {
                tvContent.setText("OUTROS");
            }
            else {
                tvContent.setText(e.getData().toString());
            }
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centres the marker horizontally on the point and puts its bottom edge on it: a 100
            // by 40 marker is shifted by (-50, -40). The width is halved with integer division.
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            // Delegates unchanged to the library, which uses the chart view set in iniChart to
            // keep the marker inside the chart.
            return super.getOffsetForDrawingAtPoint(posX, posY);
        }
    }
}

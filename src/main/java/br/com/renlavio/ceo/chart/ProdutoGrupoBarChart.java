/*
 * Shows product counts per group as bars. setValues keeps the rows whose qtde_grupo is above zero
 * and places each kept row as a bar three x units after the previous one. It builds a custom
 * legend and a colour list in step with the bars. iniChart, run by every constructor, hides the x
 * axis and the right axis, whitens the left axis, and installs a marker that prints the count
 * stored on the highlighted bar. clearBarChart drops the data so the no-data text shows.
 */
package br.com.renlavio.ceo.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.List;

public class ProdutoGrupoBarChart extends BarChart {
    public ProdutoGrupoBarChart(Context context) {
        super(context);
        iniChart();
    }

    public ProdutoGrupoBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniChart();
    }

    public ProdutoGrupoBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iniChart();
    }

    /**
     * With the x axis hidden, bars are told apart only by colour, legend and marker.
     */
    public void iniChart() {
        ValueMarkerView mv = new ValueMarkerView();
        mv.setChartView(this); // For bounds control
        setMarker(mv); // Set the marker to the chart
        getDescription().setEnabled(false);
        animateY(1000);
        Legend l = getLegend();
        l.setEnabled(true);
        getXAxis().setEnabled(false);
        getAxisLeft().setGridColor(Color.WHITE);
        getAxisLeft().setTextColor(Color.WHITE);
        getAxisRight().setEnabled(false);
        setNoDataText(getResources().getString(R.string.no_data_text));
        setNoDataTextColor(FuncoesUteis.getColor(getContext(), R.attr.colorOnPrimary));
        invalidate();
    }

    public void setValues(ConsultaResult.Registros produtosGrupo) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<LegendEntry> legendEntries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        String[] coresDefault = {
            "#6eeb83",
            "#1be7ff",
            "#e4ff1a",
            "#ff5714",
            "#d68fd6",
            "#f49f0a",
            "#58355e"
        };

        // The colour is chosen by row index, not by bar index, so a skipped row also skips its
        // colour. From the eighth row on, the default case cycles through the palette again.
        String cor = "";
        // Bar positions start at 3 and grow by 3 per kept row. Rows with counts 5, 0 and 2 become
        // bars at x = 3 and x = 6, coloured with palette entries 0 and 2.
        int i = 3;
        for (int l = 0; l < produtosGrupo.size(); l++) {
            ConsultaResult.Registro row = produtosGrupo.get(l);
            Float qtdeProdutos = Float.valueOf(row.get("qtde_grupo").toString());
            if (qtdeProdutos > 0F) {
                // The count is also stored as the entry's data, in its original text form, for the
                // marker to show.
                BarEntry contas = new BarEntry(i, qtdeProdutos, row.get("qtde_grupo").toString());
                i+=3;
                entries.add(contas);
                // Rows 0 to 6 take the palette entry of the same index; later rows wrap with
                // modulo, so row 9 uses entry 2.
                switch (l) {
                    case 0: { cor = coresDefault[l]; } break;
                    case 1: { cor = coresDefault[l]; } break;
                    case 2: { cor = coresDefault[l]; } break;
                    case 3: { cor = coresDefault[l]; } break;
                    case 4: { cor = coresDefault[l]; } break;
                    case 5: { cor = coresDefault[l]; } break;
                    case 6: { cor = coresDefault[l]; } break;
                    default: { cor = coresDefault[l % coresDefault.length]; } break;
                }
                LegendEntry legendEntry = new LegendEntry();
                // label da legenda
                legendEntry.label = row.get("grupo_descricao").toString();
                // cores da legenda
                legendEntry.formColor = Color.parseColor(cor);
                // adicionando na legenda
                legendEntries.add(legendEntry);
                colors.add(Color.parseColor(cor));
            }
        }

        // Empty when there are no rows or every count is zero or below.
        if (entries.isEmpty()) {
            clearBarChart();
        } else {
            Legend l = getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(7f);
            l.setYOffset(7f);
            l.setTextSize(10f);
            // setando a legenda com cores e valores
            getLegend().setCustom(legendEntries);
            getLegend().setWordWrapEnabled(true);
            getLegend().setTextColor(Color.WHITE);
            // graficos dados e seus setamentos
            BarDataSet graficoBar = new BarDataSet(entries, "Grupo Produto");
            graficoBar.setColors(colors);
            graficoBar.setValueTextColor(Color.WHITE);
            graficoBar.setValueTextSize(10f);

            getLegend().setWordWrapEnabled(true);
            getLegend().setTextColor(Color.WHITE);
            // Values are not drawn on the bars; the marker shows them instead.
            graficoBar.setDrawValues(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(graficoBar);
            IBarDataSet iBarDataSet = dataSets.get(0);

            // instanciando e resetando dados
            BarData data = new BarData(iBarDataSet);

            // Same order as in the pie chart: set the data, refresh its bounds, refresh the chart,
            // then redraw.
            setData(data);
            ((BarData)getData()).notifyDataChanged();
            notifyDataSetChanged();
            invalidate();
        }
    }

    /**
     * Leaves the chart with no data, so it shows the no-data text from iniChart.
     */
    public void clearBarChart() {
        setData(null);
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Pop-up over a highlighted bar, inflated from value_marker_view.
     */
    private class ValueMarkerView extends MarkerView {
        private TextView tvContent;

        public ValueMarkerView() {
            super(ProdutoGrupoBarChart.this.getContext(), R.layout.value_marker_view);
            tvContent = findViewById(R.id.tvContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Every bar made by setValues carries its count string as data, so this prints the
            // quantity.
            tvContent.setText(e.getData().toString());
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centred above the point: a 100 by 40 marker is offset by (-50, -40).
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            // Delegates unchanged to the library's placement, which keeps the marker inside the
            // chart's bounds.
            return super.getOffsetForDrawingAtPoint(posX, posY);
        }
    }
}

/*
 * Line chart of two series, amounts to receive and amounts to pay. The series are given to
 * BaseLineChart through getDataSetConfig, and the chart turns the legend on and keeps an 8 dp
 * bottom offset.
 */
package br.com.renlavio.ceo.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;

public class ContasLineChart extends BaseLineChart {

    public ContasLineChart(Context context) {
        super(context);
        initChart();
    }

    public ContasLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public ContasLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    @Override
    public DataSetConfig[] getDataSetConfig() {
        return new DataSetConfig[] {
            new DataSetConfig("valor_receber", "A receber", Color.WHITE),
            new DataSetConfig("valor_pagar", "A pagar", Color.parseColor("#FFB62F"))
        };
    }

    /**
     * Runs after the base constructor has finished, so this legend setting is applied after
     * anything the base sets.
     */
    private void initChart() {
        Legend l = getLegend();
        l.setEnabled(true);
    }

    @Override
    public float getViewPortGlobalBottomOffset() {
        // 8 dp converted to pixels for the current screen density.
        return dpToPixel(8F);
    }
}

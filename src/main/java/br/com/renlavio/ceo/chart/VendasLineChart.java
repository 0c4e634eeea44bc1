/*
 * Line chart with a single white series read from total_pedido. Everything else is left to
 * BaseLineChart; unlike ContasLineChart, its constructors add no set-up of their own.
 */
package br.com.renlavio.ceo.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class VendasLineChart extends BaseLineChart {

    public VendasLineChart(Context context) {
        super(context);
    }

    public VendasLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VendasLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public DataSetConfig[] getDataSetConfig() {
        return new DataSetConfig[] {
                new DataSetConfig("total_pedido", Color.WHITE)
        };
    }
}

// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;

/**
 * The bar sets of a bar chart; each bar is getBarWidth() x units wide.
 */
public class BarData extends ChartData<IBarDataSet> {
    /**
     * Fixed here. MPAndroidChart has setBarWidth.
     */
    private static final float BAR_WIDTH = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return BAR_WIDTH;
    }
}

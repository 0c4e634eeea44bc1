// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.components;

/**
 * One legend line: a coloured square and its label.
 */
public class LegendEntry {
    public String label;
    public int formColor;

    public LegendEntry() {
    }
}

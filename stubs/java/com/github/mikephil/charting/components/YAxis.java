// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.components;

/**
 * A y axis (left or right of the data area); both use the same value range.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT }
}

// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

/**
 * Axis settings shared by the x and y axes. The chart stores the range it computed in the axis
 * (getComputedMinimum / getComputedMaximum) so the renderers can read it.
 */
public abstract class AxisBase extends ComponentBase {
    private static final IAxisValueFormatter DEFAULT_FORMATTER = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return Utils.formatNumber(value);
        }
    };

    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private boolean mDrawAxisLine = true;
    private int mGridColor = Color.GRAY;
    private boolean mGranularityEnabled;
    private float mGranularity = 1f;
    private boolean mCustomAxisMinimum;
    private float mAxisMinimum;
    private float mSpaceMin;
    private float mSpaceMax;
    private IAxisValueFormatter mValueFormatter;
    private float mComputedMinimum;
    private float mComputedMaximum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** When on, labels are never closer than the granularity (1). */
    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public float getGranularity() {
        return mGranularity;
    }

    /** Fixes the lowest value of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mCustomAxisMinimum = true;
        mAxisMinimum = min;
    }

    public boolean isAxisMinimumCustom() {
        return mCustomAxisMinimum;
    }

    /**
     * Returns only what setAxisMinimum stored, 0 if never set. The computed range comes from
     * getComputedMinimum. MPAndroidChart's getAxisMinimum returns the minimum the chart computed.
     */
    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    /** Extra room, in axis units, below the lowest value (when no minimum is fixed). */
    public void setSpaceMin(float space) {
        mSpaceMin = space;
    }

    public float getSpaceMin() {
        return mSpaceMin;
    }

    /** Extra room, in axis units, above the highest value. */
    public void setSpaceMax(float space) {
        mSpaceMax = space;
    }

    public float getSpaceMax() {
        return mSpaceMax;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_FORMATTER;
    }

    public void setComputedRange(float min, float max) {
        mComputedMinimum = min;
        mComputedMaximum = max;
    }

    public float getComputedMinimum() {
        return mComputedMinimum;
    }

    public float getComputedMaximum() {
        return mComputedMaximum;
    }
}

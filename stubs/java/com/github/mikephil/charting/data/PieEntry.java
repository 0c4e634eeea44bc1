// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.data;

/**
 * One slice: its value (the y) and either an attached object or a label. An entry made with a
 * label carries no object, so getData() is null for it.
 */
public class PieEntry extends Entry {
    private final String mLabel;

    public PieEntry(float value, Object data) {
        super(0f, value, data);
        mLabel = null;
    }

    public PieEntry(float value, String label) {
        super(0f, value, null);
        mLabel = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return mLabel;
    }
}

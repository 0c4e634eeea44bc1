// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * What the chart shows over the selected value.
 */
public interface IMarker {

    /** Offset in pixels from the value's point to the marker's top-left corner. */
    MPPointF getOffset();

    /** The offset actually used at that point (kept inside the chart). */
    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /** Called with the selected entry before each draw. */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}

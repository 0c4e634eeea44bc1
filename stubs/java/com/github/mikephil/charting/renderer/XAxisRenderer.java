// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws the x axis. Each label is the axis formatter's text for a value in view, handed to
 * drawLabel at the value's x, with y the middle of the band below the data area and the anchor
 * (0.5, 0): the text is centred on x and hangs from y.
 */
public class XAxisRenderer extends AxisRenderer {
    /**
     * There are always six labels here. MPAndroidChart takes the count from the axis's label count
     * setting.
     */
    private static final int MAX_LABELS = 6;

    protected final XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        preparePaints();
        // Labels always go below the data area. MPAndroidChart places x labels by the axis
        // position, which defaults to the top.
        float y = (mViewPortHandler.contentBottom() + mViewPortHandler.getChartHeight()) / 2f;
        MPPointF anchor = new MPPointF(0.5f, 0f);
        for (float value : valuesInView()) {
            String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
            if (label == null) {
                continue;
            }
            float x = mTrans.xToPixel(value);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = widestLine(label) / 2f;
                x = Math.max(x, mViewPortHandler.contentLeft() + half);
                x = Math.min(x, mViewPortHandler.contentRight() - half);
            }
            drawLabel(c, label, x, y, anchor, 0f);
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        preparePaints();
        for (float value : valuesInView()) {
            float x = mTrans.xToPixel(value);
            c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        preparePaints();
        c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(),
                mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    /**
     * Draws one label; a "\n" in it starts a new line, each line centred.
     */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        TextPaint paint = new TextPaint(mAxisLabelPaint);
        int width = (int) Math.ceil(widestLine(formattedLabel));
        StaticLayout layout = new StaticLayout(formattedLabel, paint, Math.max(width, 1), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        Utils.drawMultilineText(c, layout, x, y, paint, anchor, angleDegrees);
    }

    private float widestLine(String label) {
        float widest = 0f;
        for (String line : label.split("\n")) {
            widest = Math.max(widest, mAxisLabelPaint.measureText(line));
        }
        return widest;
    }

    /** Label values inside both the visible range and the axis range. */
    private List<Float> valuesInView() {
        float min = Math.max(mTrans.getXMin(), mXAxis.getComputedMinimum());
        float max = Math.min(mTrans.getXMin() + mTrans.getXRange(), mXAxis.getComputedMaximum());
        return computeLabelValues(min, max, MAX_LABELS);
    }
}

// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws a y axis on the left or right edge of the data area, with horizontal grid lines.
 */
public class YAxisRenderer extends AxisRenderer {
    /**
     * The label count is fixed at about five in this stub, while the library's y axis renderer
     * takes it from the axis setting, which defaults to six.
     */
    private static final int MAX_LABELS = 5;

    private final YAxis mYAxis;
    private final boolean mRightSide;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans, boolean rightSide) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
        mRightSide = rightSide;
    }

    /** Room the labels need beside the data area, in pixels. */
    public float getRequiredWidth() {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return 0f;
        }
        preparePaints();
        float widest = 0f;
        for (float value : values()) {
            widest = Math.max(widest, mAxisLabelPaint.measureText(label(value)));
        }
        return widest + Utils.convertDpToPixel(8f);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        preparePaints();
        mAxisLabelPaint.setTextAlign(mRightSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float centreShift = -(metrics.ascent + metrics.descent) / 2f;
        float gap = Utils.convertDpToPixel(4f);
        float x = mRightSide ? mViewPortHandler.contentRight() + gap : mViewPortHandler.contentLeft() - gap;
        for (float value : values()) {
            c.drawText(label(value), x, mTrans.yToPixel(value) + centreShift, mAxisLabelPaint);
        }
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLinesEnabled()) {
            return;
        }
        preparePaints();
        for (float value : values()) {
            float y = mTrans.yToPixel(value);
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) {
            return;
        }
        preparePaints();
        float x = mRightSide ? mViewPortHandler.contentRight() : mViewPortHandler.contentLeft();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    private List<Float> values() {
        return computeLabelValues(mYAxis.getComputedMinimum(), mYAxis.getComputedMaximum(), MAX_LABELS);
    }

    private String label(float value) {
        String text = mYAxis.getValueFormatter().getFormattedValue(value, mYAxis);
        return text != null ? text : "";
    }
}

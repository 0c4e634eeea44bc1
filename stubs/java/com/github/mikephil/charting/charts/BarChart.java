// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Draws each entry as a bar from zero (or the axis minimum) to its y, centred on its x, in the
 * colour of its index.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getXRangeExtra() {
        return mData != null ? mData.getBarWidth() : 0f;
    }

    @Override
    protected boolean isYRangeFromZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas, Transformer transformer) {
        float halfWidth = mData.getBarWidth() / 2f;
        float base = Math.max(transformer.getYMin(), Math.min(0f, transformer.getYMin() + transformer.getYRange()));
        float basePixel = transformer.yToPixel(base);
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet dataSet : mData.getDataSets()) {
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                BarEntry entry = dataSet.getEntryForIndex(j);
                float left = transformer.xToPixel(entry.getX() - halfWidth);
                float right = transformer.xToPixel(entry.getX() + halfWidth);
                float top = transformer.yToPixel(entry.getY());
                mRenderPaint.setColor(dataSet.getColor(j));
                canvas.drawRect(left, Math.min(top, basePixel), right, Math.max(top, basePixel), mRenderPaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        Transformer transformer = getTransformer();
        for (IBarDataSet dataSet : mData.getDataSets()) {
            if (!dataSet.isDrawValuesEnabled()) {
                continue;
            }
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                BarEntry entry = dataSet.getEntryForIndex(j);
                // The text always sits 4dp above the entry's y pixel, so for a negative bar it
                // lands just inside the bar's end. MPAndroidChart, with values drawn above bars,
                // puts a negative value's text below the bar's end instead.
                drawValueText(canvas, dataSet, entry.getY(), transformer.xToPixel(entry.getX()),
                        transformer.yToPixel(entry.getY()) - dp(4f));
            }
        }
    }
}

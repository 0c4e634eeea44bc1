// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Draws each data set as straight lines through its entries, in list order, with a circle (and
 * a hole) on each point, in the data set's colours.
 */
public class LineChart extends BarLineChartBase<LineData> {
    private final Path mLinePath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas, Transformer transformer) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet dataSet = mData.getDataSetByIndex(i);
            int count = dataSet.getEntryCount();
            if (count == 0) {
                continue;
            }

            // The path is always made of straight segments in entry order; the library's
            // LineDataSet modes (stepped, cubic or horizontal bezier) and area fill are not
            // applied.
            mLinePath.reset();
            for (int j = 0; j < count; j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                float x = transformer.xToPixel(entry.getX());
                float y = transformer.yToPixel(entry.getY());
                if (j == 0) {
                    mLinePath.moveTo(x, y);
                } else {
                    mLinePath.lineTo(x, y);
                }
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(dataSet.getLineWidth()));
            mRenderPaint.setColor(dataSet.getColor());
            canvas.drawPath(mLinePath, mRenderPaint);

            // Only a vertical line is drawn, 0.75 dp wide and in the line's colour; the library by
            // default also draws a horizontal indicator, and it uses the data set's highlight
            // colour and highlight line width.
            if (mHighlight != null && mHighlight.getDataSetIndex() == i && dataSet.isDrawHighlightIndicatorsEnabled()) {
                float x = transformer.xToPixel(mHighlight.getX());
                mRenderPaint.setStrokeWidth(dp(0.75f));
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mRenderPaint);
            }

            float radius = dp(dataSet.getCircleRadius());
            float holeRadius = dp(dataSet.getCircleHoleRadius());
            // Circles here depend only on a positive radius; the library's isDrawCirclesEnabled
            // and hole flags are not read.
            if (radius <= 0f) {
                continue;
            }
            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < count; j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                float x = transformer.xToPixel(entry.getX());
                float y = transformer.yToPixel(entry.getY());
                mRenderPaint.setColor(dataSet.getCircleColor());
                canvas.drawCircle(x, y, radius, mRenderPaint);
                if (holeRadius > 0f && holeRadius < radius) {
                    mRenderPaint.setColor(dataSet.getCircleHoleColor());
                    canvas.drawCircle(x, y, holeRadius, mRenderPaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        Transformer transformer = getTransformer();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet dataSet = mData.getDataSetByIndex(i);
            if (!dataSet.isDrawValuesEnabled()) {
                continue;
            }
            float lift = dp(dataSet.getCircleRadius()) + dp(4f);
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                float x = transformer.xToPixel(entry.getX());
                if (x < mViewPortHandler.contentLeft() || x > mViewPortHandler.contentRight()) {
                    continue;
                }
                drawValueText(canvas, dataSet, entry.getY(), x, transformer.yToPixel(entry.getY()) - lift);
            }
        }
    }
}

// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/**
 * Draws the entries as slices, clockwise from the top, each in the colour of its index, with a
 * hole in the middle (half the radius) that holds the centre text. A selection refers to a slice
 * by its index (the Highlight's x).
 */
public class PieChart extends Chart<PieData> {
    /**
     * The hole is fixed at half the radius; the library lets setHoleRadius change it and by
     * default also draws a translucent ring just outside the hole, which is not drawn here.
     */
    private static final float HOLE_RATIO = 0.5f;

    private final RectF mCircleBox = new RectF();
    private final TextPaint mCenterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence mCenterText = "";
    private int mHoleColor = Color.WHITE;
    private int mCenterTextColor = Color.BLACK;
    private boolean mDrawCenterText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text != null ? text : "";
        invalidate();
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
        invalidate();
    }

    private float getTotal(IPieDataSet dataSet) {
        float total = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            total += Math.abs(dataSet.getEntryForIndex(i).getY());
        }
        return total;
    }

    private void computeCircle() {
        RectF content = mViewPortHandler.getContentRect();
        float radius = Math.max(0f, Math.min(content.width(), content.height()) / 2f);
        mCircleBox.set(content.centerX() - radius, content.centerY() - radius,
                content.centerX() + radius, content.centerY() + radius);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        computeCircle();
        IPieDataSet dataSet = mData.getDataSet();
        float total = dataSet != null ? getTotal(dataSet) : 0f;
        if (total > 0f) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            float angle = -90f;
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                float sweep = Math.abs(dataSet.getEntryForIndex(i).getY()) / total * 360f;
                mRenderPaint.setColor(dataSet.getColor(i));
                canvas.drawArc(mCircleBox, angle, sweep, true, mRenderPaint);
                angle += sweep;
            }
        }

        float holeRadius = mCircleBox.width() / 2f * HOLE_RATIO;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(mHoleColor);
        canvas.drawCircle(mCircleBox.centerX(), mCircleBox.centerY(), holeRadius, mRenderPaint);

        if (mDrawCenterText && mCenterText.length() > 0 && holeRadius > 0f) {
            mCenterTextPaint.setColor(mCenterTextColor);
            mCenterTextPaint.setTextSize(sp(12f));
            int width = Math.max(1, (int) (holeRadius * 1.6f));
            StaticLayout layout = new StaticLayout(mCenterText, mCenterTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(mCircleBox.centerX() - width / 2f, mCircleBox.centerY() - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        IPieDataSet dataSet = mData.getDataSet();
        if (dataSet == null || !dataSet.isDrawValuesEnabled()) {
            return;
        }
        // Only the values are written; the slice labels that the library draws by default from
        // each entry's label are left out.
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float[] position = slicePoint(dataSet, i);
            if (position != null) {
                drawValueText(canvas, dataSet, dataSet.getEntryForIndex(i).getY(), position[0], position[1]);
            }
        }
    }

    /** The middle of slice index, between the hole and the rim; null when the pie is empty. */
    private float[] slicePoint(IPieDataSet dataSet, int index) {
        float total = getTotal(dataSet);
        if (total <= 0f) {
            return null;
        }
        float start = -90f;
        for (int i = 0; i < index; i++) {
            start += Math.abs(dataSet.getEntryForIndex(i).getY()) / total * 360f;
        }
        float middle = start + Math.abs(dataSet.getEntryForIndex(index).getY()) / total * 180f;
        float radius = mCircleBox.width() / 2f * (1f + HOLE_RATIO) / 2f;
        double radians = Math.toRadians(middle);
        return new float[] {
            mCircleBox.centerX() + (float) (radius * Math.cos(radians)),
            mCircleBox.centerY() + (float) (radius * Math.sin(radians))
        };
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        IPieDataSet dataSet = mData != null ? mData.getDataSet() : null;
        if (dataSet == null) {
            return null;
        }
        float total = getTotal(dataSet);
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        float radius = mCircleBox.width() / 2f;
        if (total <= 0f || distance > radius || distance < radius * HOLE_RATIO) {
            return null;
        }
        // The angle is measured clockwise from the top with no rotation added, whereas the library
        // adds the chart's rotation angle, which dragging changes by default; for example, a touch
        // straight to the right of the centre gives atan2 0, so fromTop is 90.
        double fromTop = (Math.toDegrees(Math.atan2(dy, dx)) + 90d + 360d) % 360d;
        float angle = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            angle += Math.abs(dataSet.getEntryForIndex(i).getY()) / total * 360f;
            if (fromTop < angle) {
                return new Highlight(i, dataSet.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        IPieDataSet dataSet = mData.getDataSet();
        int index = (int) highlight.getX();
        if (dataSet == null || index < 0 || index >= dataSet.getEntryCount()) {
            return null;
        }
        return dataSet.getEntryForIndex(index);
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight, Entry entry) {
        float[] position = slicePoint(mData.getDataSet(), (int) highlight.getX());
        return position != null ? position : new float[] {mCircleBox.centerX(), mCircleBox.centerY()};
    }

    /** Selects slice index x of the data set (the dataSetIndex must be 0). */
    @Override
    public void highlightValue(float x, int dataSetIndex) {
        IPieDataSet dataSet = mData != null ? mData.getDataSet() : null;
        int index = Math.round(x);
        if (dataSet == null || dataSetIndex != 0 || index < 0 || index >= dataSet.getEntryCount()) {
            highlightValue(null);
        } else {
            highlightValue(new Highlight(index, dataSet.getEntryForIndex(index).getY(), 0));
        }
    }
}

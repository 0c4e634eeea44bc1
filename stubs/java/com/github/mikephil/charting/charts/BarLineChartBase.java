// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Base of the charts with an x and a y axis. Only part of the x range may be in view
 * (setVisibleXRange); the view is then moved with moveViewToX or by dragging. Zooming is not
 * supported, so the scale, pinch and double-tap settings are only stored.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Transformer mTransformer = new Transformer(mViewPortHandler);
    private final YAxisRenderer mAxisLeftRenderer = new YAxisRenderer(mViewPortHandler, mAxisLeft, mTransformer, false);
    private final YAxisRenderer mAxisRightRenderer = new YAxisRenderer(mViewPortHandler, mAxisRight, mTransformer, true);
    private final Paint mGridBackgroundPaint = new Paint();
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    private boolean mDrawGridBackground;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoomEnabled = true;
    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewLeft = -Float.MAX_VALUE;
    private float[] mCustomViewPortOffsets;

    {
        mChartTouchListener = new BarLineChartTouchListener(this);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The value-to-pixel mapping (one y range serves both axes). */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        // The axis argument is ignored: both axes share this one transformer, unlike
        // MPAndroidChart, which keeps a separate transformer for each axis.
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        // Stored only. MPAndroidChart would let pinch and double-tap gestures zoom the chart.
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Fixes the content rectangle: the given room is left on each side, in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomViewPortOffsets = new float[] {left, top, right, bottom};
        invalidate();
    }

    /** How many x units are in view at least and at most (when the data spans that much). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMinimum = minXRange;
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Scrolls so that the lowest x in view is xValue (as far as the data allows). */
    public void moveViewToX(float xValue) {
        mViewLeft = xValue;
        computeRanges();
        invalidate();
    }

    /**
     * Scrolls by a drag of dx pixels (positive: towards lower x). Returns whether the view moved.
     */
    public boolean dragByPixels(float dx) {
        float width = mViewPortHandler.contentWidth();
        if (mData == null || width <= 0f) {
            return false;
        }
        float before = mViewLeft;
        mViewLeft -= dx / width * mTransformer.getXRange();
        computeRanges();
        invalidate();
        return mViewLeft != before;
    }

    /** Extra x room on each side of the data, in x units (half a bar for bar charts). */
    protected float getXRangeExtra() {
        return 0f;
    }

    /** Whether the y range always includes zero (bars grow from zero). */
    protected boolean isYRangeFromZero() {
        return false;
    }

    /**
     * Computes the axis ranges from the data and the axis settings, the part of the x range in
     * view, and passes them to the transformer.
     */
    protected void computeRanges() {
        if (mData == null) {
            return;
        }
        float xMin = mXAxis.isAxisMinimumCustom()
                ? mXAxis.getAxisMinimum()
                : mData.getXMin() - mXAxis.getSpaceMin() - getXRangeExtra();
        float xMax = Math.max(xMin, mData.getXMax() + mXAxis.getSpaceMax() + getXRangeExtra());
        mXAxis.setComputedRange(xMin, xMax);

        float total = xMax - xMin;
        float visible = Math.min(Math.max(total, mVisibleXRangeMinimum), mVisibleXRangeMaximum);
        if (visible <= 0f) {
            visible = 1f;
        }
        mViewLeft = Math.max(xMin, Math.min(mViewLeft, Math.max(xMin, xMax - visible)));

        float yMin = mAxisLeft.isAxisMinimumCustom() ? mAxisLeft.getAxisMinimum() : mData.getYMin();
        float yMax = mData.getYMax();
        if (isYRangeFromZero() && !mAxisLeft.isAxisMinimumCustom()) {
            yMin = Math.min(yMin, 0f);
            yMax = Math.max(yMax, 0f);
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        float space = (yMax - yMin) * 0.1f;
        yMax += space;
        if (!mAxisLeft.isAxisMinimumCustom() && !(isYRangeFromZero() && yMin == 0f)) {
            yMin -= space;
        }
        mAxisLeft.setComputedRange(yMin, yMax);
        // The right axis takes the left axis's range, and its own minimum is never read.
        // MPAndroidChart computes each axis from the data sets that depend on it.
        mAxisRight.setComputedRange(yMin, yMax);
        mTransformer.prepare(mViewLeft, visible, yMin, yMax - yMin);
    }

    @Override
    protected void calculateOffsets() {
        computeRanges();
        if (mCustomViewPortOffsets != null) {
            mViewPortHandler.setChartDimens(getWidth(), getHeight());
            mViewPortHandler.restrainViewPort(mCustomViewPortOffsets[0], mCustomViewPortOffsets[1],
                    mCustomViewPortOffsets[2], mCustomViewPortOffsets[3]);
        } else {
            super.calculateOffsets();
        }
    }

    @Override
    protected void addExtraOffsets(float[] offsets) {
        offsets[0] += mAxisLeftRenderer.getRequiredWidth();
        offsets[2] += mAxisRightRenderer.getRequiredWidth();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        if (mDrawGridBackground) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        mAxisLeftRenderer.renderGridLines(canvas);
        mAxisRightRenderer.renderGridLines(canvas);
        mXAxisRenderer.renderGridLines(canvas);

        int saveId = canvas.save();
        canvas.clipRect(mViewPortHandler.contentLeft(), 0f, mViewPortHandler.contentRight(), getHeight());
        drawData(canvas, mTransformer);
        canvas.restoreToCount(saveId);

        mXAxisRenderer.renderAxisLine(canvas);
        mAxisLeftRenderer.renderAxisLine(canvas);
        mAxisRightRenderer.renderAxisLine(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisLeftRenderer.renderAxisLabels(canvas);
        mAxisRightRenderer.renderAxisLabels(canvas);
    }

    /** Draws the data sets, clipped to the content's width. */
    protected abstract void drawData(Canvas canvas, Transformer transformer);

    protected Transformer getTransformer() {
        return mTransformer;
    }

    /**
     * The entry nearest in x to the touch (within the data in view); among data sets with an
     * entry at that x, the one drawn nearest to the finger.
     */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        float xValue = mTransformer.pixelToX(x);
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            Entry entry = nearestEntry(mData.getDataSetByIndex(i), xValue);
            if (entry == null) {
                continue;
            }
            float dx = Math.abs(entry.getX() - xValue);
            float dy = Math.abs(mTransformer.yToPixel(entry.getY()) - y);
            if (dx < bestDx - 1e-4f || (Math.abs(dx - bestDx) <= 1e-4f && dy < bestDy)) {
                best = new Highlight(entry.getX(), entry.getY(), i);
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight, Entry entry) {
        return new float[] {mTransformer.xToPixel(entry.getX()), mTransformer.yToPixel(entry.getY())};
    }
}

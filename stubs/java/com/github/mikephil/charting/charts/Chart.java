// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the chart views: keeps the data, the legend and the marker, and draws the no-data text,
 * the data (by the subclass), the legend and, over the selected value, the marker.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mInfoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mLegendTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected T mData;
    protected Highlight mHighlight;
    /** Touch handling of the subclass; without one a tap selects the value under the finger. */
    protected View.OnTouchListener mChartTouchListener;
    private IMarker mMarker;
    /**
     * The no-data text starts empty here, so a chart with no data stays blank until setNoDataText
     * is called; MPAndroidChart starts with a default message and shows it.
     */
    private String mNoDataText = "";
    private int mNoDataTextColor = Color.BLACK;
    private boolean mTouchEnabled = true;
    private float mTapDownX;
    private float mTapDownY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data (the chart then shows the no-data text). */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /** Recomputes what depends on the data and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    /**
     * The description is only kept here: nothing in this class ever draws it, while MPAndroidChart
     * draws an enabled description's text in a corner of the chart.
     */
    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setNoDataText(String text) {
        mNoDataText = text != null ? text : "";
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public View.OnTouchListener getOnTouchListener() {
        return mChartTouchListener;
    }

    /** Animations are not played: the chart is simply redrawn. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** Animations are not played: the chart is simply redrawn. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Selects the entry of the data set whose x is nearest to x. */
    public void highlightValue(float x, int dataSetIndex) {
        IDataSet<? extends Entry> dataSet = mData != null ? mData.getDataSetByIndex(dataSetIndex) : null;
        Entry entry = dataSet != null ? nearestEntry(dataSet, x) : null;
        highlightValue(entry != null ? new Highlight(entry.getX(), entry.getY(), dataSetIndex) : null);
    }

    /** Selects a value, or clears the selection with null. */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    /** Selects the value under a touch point, or clears the selection if it is already selected. */
    public void highlightTouchPoint(float x, float y) {
        Highlight touched = getHighlightByTouchPoint(x, y);
        highlightValue(touched != null && touched.equalTo(mHighlight) ? null : touched);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        if (mChartTouchListener != null) {
            return mChartTouchListener.onTouch(this, event);
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTapDownX = event.getX();
                mTapDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mTapDownX) <= slop && Math.abs(event.getY() - mTapDownY) <= slop) {
                    highlightTouchPoint(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            drawNoDataText(canvas);
            return;
        }
        calculateOffsets();
        drawChart(canvas);
        drawValues(canvas);
        drawLegend(canvas);
        drawMarker(canvas);
    }

    /** Draws the data (and axes) into the content rectangle. */
    protected abstract void drawChart(Canvas canvas);

    /** Draws the value texts of the data sets that have them on. */
    protected abstract void drawValues(Canvas canvas);

    /** The selectable value at a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Where, in pixels, the marker of an entry points. */
    protected abstract float[] getMarkerPosition(Highlight highlight, Entry entry);

    /** The entry a selection refers to. */
    protected Entry getEntryForHighlight(Highlight highlight) {
        IDataSet<? extends Entry> dataSet = mData.getDataSetByIndex(highlight.getDataSetIndex());
        return dataSet != null ? nearestEntry(dataSet, highlight.getX()) : null;
    }

    /** Sets the content rectangle: a small margin plus room for the legend and the subclass. */
    protected void calculateOffsets() {
        float margin = dp(6f);
        float[] offsets = {margin, margin, margin, margin};
        addLegendOffsets(offsets);
        addExtraOffsets(offsets);
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(offsets[0], offsets[1], offsets[2], offsets[3]);
    }

    /** Adds room (left, top, right, bottom) the subclass needs around the data. */
    protected void addExtraOffsets(float[] offsets) {
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    protected static Entry nearestEntry(IDataSet<? extends Entry> dataSet, float x) {
        Entry nearest = null;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            Entry entry = dataSet.getEntryForIndex(i);
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = entry;
            }
        }
        return nearest;
    }

    /** Draws a value text centred on x with its baseline at y. */
    protected void drawValueText(Canvas canvas, IDataSet<? extends Entry> dataSet, float value, float x, float y) {
        mValuePaint.setColor(dataSet.getValueTextColor());
        mValuePaint.setTextSize(sp(dataSet.getValueTextSize()));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Utils.formatNumber(value), x, y, mValuePaint);
    }

    private void drawNoDataText(Canvas canvas) {
        if (mNoDataText.isEmpty()) {
            return;
        }
        mInfoPaint.setColor(mNoDataTextColor);
        mInfoPaint.setTextSize(sp(12f));
        int width = Math.max(1, getWidth() - (int) dp(16f));
        StaticLayout layout = new StaticLayout(mNoDataText, mInfoPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate((getWidth() - width) / 2f, (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    private void drawMarker(Canvas canvas) {
        if (mMarker == null || mHighlight == null) {
            return;
        }
        Entry entry = getEntryForHighlight(mHighlight);
        if (entry == null) {
            return;
        }
        float[] position = getMarkerPosition(mHighlight, entry);
        if (position[0] < mViewPortHandler.contentLeft() - 1f || position[0] > mViewPortHandler.contentRight() + 1f) {
            return;
        }
        mMarker.refreshContent(entry, mHighlight);
        mMarker.draw(canvas, position[0], position[1]);
    }

    // ---- legend ----

    private static final class LegendItem {
        private StaticLayout mText;
        private int mColor;
        private float mX;
        private float mY;
    }

    private static final class LegendLayout {
        private final List<LegendItem> mItems = new ArrayList<>();
        private float mWidth;
        private float mHeight;
    }

    private List<LegendEntry> getLegendEntries() {
        if (mLegend.getCustom() != null) {
            return mLegend.getCustom();
        }
        List<LegendEntry> entries = new ArrayList<>();
        if (mData != null) {
            for (IDataSet<? extends Entry> dataSet : mData.getDataSets()) {
                // Data sets with a null or empty label get no legend entry, and each labelled set
                // gets exactly one entry in the colour from dataSet.getColor(). MPAndroidChart
                // instead gives a data set with several colours one legend square per colour, with
                // the label only on the last.
                if (dataSet.getLabel() == null || dataSet.getLabel().isEmpty()) {
                    continue;
                }
                LegendEntry entry = new LegendEntry();
                entry.label = dataSet.getLabel();
                entry.formColor = dataSet.getColor();
                entries.add(entry);
            }
        }
        return entries;
    }

    /** Lays the legend out in a column (VERTICAL) or in rows; null when there is nothing to show. */
    private LegendLayout layoutLegend() {
        if (!mLegend.isEnabled() || getWidth() <= 0) {
            return null;
        }
        List<LegendEntry> entries = getLegendEntries();
        if (entries.isEmpty()) {
            return null;
        }
        mLegendTextPaint.setColor(mLegend.getTextColor());
        mLegendTextPaint.setTextSize(sp(mLegend.getTextSize()));
        float formSize = dp(8f);
        float formSpace = dp(4f);
        float xSpace = dp(mLegend.getXEntrySpace());
        float ySpace = dp(mLegend.getYEntrySpace());
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float maxItemWidth = vertical ? getWidth() * 0.5f : getWidth() - dp(12f);
        int maxTextWidth = Math.max(1, (int) (maxItemWidth - formSize - formSpace));

        LegendLayout layout = new LegendLayout();
        List<LegendItem> row = new ArrayList<>();
        float x = 0f;
        float y = 0f;
        float rowHeight = 0f;
        for (LegendEntry entry : entries) {
            String label = entry.label != null ? entry.label : "";
            int desired = (int) Math.ceil(Layout.getDesiredWidth(label, mLegendTextPaint));
            int textWidth = Math.max(1, mLegend.isWordWrapEnabled() ? Math.min(desired, maxTextWidth) : desired);
            LegendItem item = new LegendItem();
            item.mText = new StaticLayout(label, mLegendTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            item.mColor = entry.formColor;
            float itemWidth = formSize + formSpace + textWidth;
            float itemHeight = Math.max(formSize, item.mText.getHeight());
            if (vertical) {
                item.mX = 0f;
                item.mY = y;
                y += itemHeight + ySpace;
                layout.mWidth = Math.max(layout.mWidth, itemWidth);
                layout.mHeight = y - ySpace;
            } else {
                if (x > 0f && x + itemWidth > maxItemWidth && mLegend.isWordWrapEnabled()) {
                    finishRow(layout, row, x - xSpace);
                    y += rowHeight + ySpace;
                    x = 0f;
                    rowHeight = 0f;
                }
                item.mX = x;
                item.mY = y;
                row.add(item);
                x += itemWidth + xSpace;
                rowHeight = Math.max(rowHeight, itemHeight);
                layout.mHeight = y + rowHeight;
            }
            layout.mItems.add(item);
        }
        if (!vertical) {
            finishRow(layout, row, x - xSpace);
        }
        return layout;
    }

    /** Centres a finished row when the legend is centred, and widens the layout to it. */
    private void finishRow(LegendLayout layout, List<LegendItem> row, float rowWidth) {
        layout.mWidth = Math.max(layout.mWidth, rowWidth);
        if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
            float shift = (getWidth() - dp(12f) - rowWidth) / 2f;
            for (LegendItem item : row) {
                item.mX += shift;
            }
        }
        row.clear();
    }

    /** Keeps room for a legend drawn outside the data: a column on the left or rows at the top. */
    private void addLegendOffsets(float[] offsets) {
        if (mLegend.isDrawInsideEnabled()) {
            return;
        }
        LegendLayout layout = layoutLegend();
        if (layout == null) {
            return;
        }
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        if (vertical && mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
            offsets[0] += layout.mWidth + dp(mLegend.getXEntrySpace());
        } else if (!vertical && mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            offsets[1] += layout.mHeight + dp(mLegend.getYOffset());
        }
    }

    private void drawLegend(Canvas canvas) {
        LegendLayout layout = layoutLegend();
        if (layout == null) {
            return;
        }
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float originX = dp(6f);
        if (vertical && mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
            originX = (getWidth() - layout.mWidth) / 2f;
        }
        float originY = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.CENTER
                ? (getHeight() - layout.mHeight) / 2f
                : dp(mLegend.getYOffset());
        float formSize = dp(8f);
        float formSpace = dp(4f);
        for (LegendItem item : layout.mItems) {
            float left = originX + item.mX;
            float top = originY + item.mY;
            float firstLineHeight = item.mText.getLineBottom(0) - item.mText.getLineTop(0);
            float formTop = top + Math.max(0f, (firstLineHeight - formSize) / 2f);
            mLegendFormPaint.setColor(item.mColor);
            canvas.drawRect(left, formTop, left + formSize, formTop + formSize, mLegendFormPaint);
            canvas.save();
            canvas.translate(left + formSize + formSpace, top);
            item.mText.draw(canvas);
            canvas.restore();
        }
    }
}

// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one axis: its labels, grid lines and axis line, from the axis settings and the range the
 * chart computed.
 */
public abstract class AxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final Transformer mTrans;
    protected final AxisBase mAxis;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;
        mGridPaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        preparePaints();
    }

    /** Takes the colours and text size from the axis settings. */
    protected void preparePaints() {
        mAxisLabelPaint.setColor(mAxis.getTextColor());
        mAxisLabelPaint.setTextSize(Utils.convertSpToPixel(mAxis.getTextSize()));
        mGridPaint.setColor(mAxis.getGridColor());
        // The widths are fixed here. MPAndroidChart takes the grid and axis-line widths, and the
        // axis-line colour, from the axis settings.
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(0.75f));
        mAxisLinePaint.setColor(mAxis.getGridColor());
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public abstract void renderAxisLabels(Canvas c);

    public abstract void renderGridLines(Canvas c);

    public abstract void renderAxisLine(Canvas c);

    /**
     * Evenly spaced round values from min to max, about maxCount of them; with granularity on the
     * step is never below the granularity.
     */
    protected List<Float> computeLabelValues(float min, float max, int maxCount) {
        List<Float> values = new ArrayList<>();
        if (max < min) {
            return values;
        }
        float step = niceStep((max - min) / maxCount);
        if (mAxis.isGranularityEnabled()) {
            step = Math.max(step, mAxis.getGranularity());
        }
        double first = Math.ceil(min / step) * step;
        for (int i = 0; ; i++) {
            double value = first + i * (double) step;
            if (value > max + step * 1e-3) {
                break;
            }
            values.add((float) value);
        }
        return values;
    }

    private static float niceStep(float raw) {
        if (!(raw > 0f)) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}

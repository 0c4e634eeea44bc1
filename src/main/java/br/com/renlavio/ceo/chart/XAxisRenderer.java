/*
 * Draws x-axis labels that may span several lines, each line centred, in white sans-serif text
 * with a chosen size and style, shifted vertically by a fixed offset. drawLabel lays out each
 * label with a StaticLayout as wide as its longest line and hands it to the library's multi-line
 * drawing.
 */
package br.com.renlavio.ceo.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends com.github.mikephil.charting.renderer.XAxisRenderer {
    private final float mTextSize;
    private final int mFontStyle;
    private final float mOffset;
    private TextPaint mTextPaint;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, int mFontStyle, float mTextSize, float mOffset) {
        super(viewPortHandler, xAxis, trans);
        this.mFontStyle = mFontStyle;
        this.mTextSize = mTextSize;
        this.mOffset = mOffset;
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        // The layout's top is raised by its own height and then lowered by mOffset: a 30 px tall
        // label at y = 100 with an offset of 20 is drawn from y = 90.
        StaticLayout layout = new StaticLayout(formattedLabel, 0, formattedLabel.length(), getTextPaint(), getTextWidth(getTextPaint(), formattedLabel), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        Utils.drawMultilineText(c, layout, x, y - layout.getHeight() + mOffset, getTextPaint(), anchor, angleDegrees);
    }

    /**
     * Measures each line with the label paint and returns the widest, truncated to int.
     */
    private int getTextWidth(TextPaint textPaint, String formattedLabel) {
        String[] mLabels = formattedLabel.split("\n");
        float widthTesto = 0;
        for (String testo: mLabels) {
            float w = textPaint.measureText(testo.replaceAll("\n", ""));
            if (w > widthTesto) {
                widthTesto = w;
            }
        }
        return (int) widthTesto;
    }

    private TextPaint getTextPaint() {
        // Built once from the axis label paint and then cached, so later changes to that paint do
        // not reach it.
        if (mTextPaint == null) {
            mTextPaint = new TextPaint(this.mAxisLabelPaint);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, mFontStyle));
        }
        return mTextPaint;
    }

}

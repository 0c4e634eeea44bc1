// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import java.text.DecimalFormat;

public final class Utils {

    private Utils() {
    }

    /**
     * Draws a laid-out text so that the point (anchor.x * width, anchor.y * height) of the text
     * sits at (x, y), turned by angleDegrees around that point. The paint is the one the layout
     * was made with.
     */
    public static void drawMultilineText(Canvas c, StaticLayout textLayout, float x, float y, TextPaint paint, MPPointF anchor, float angleDegrees) {
        float anchorX = anchor != null ? anchor.x : 0f;
        float anchorY = anchor != null ? anchor.y : 0f;
        c.save();
        c.translate(x, y);
        if (angleDegrees != 0f) {
            c.rotate(angleDegrees);
        }
        c.translate(-textLayout.getWidth() * anchorX, -textLayout.getHeight() * anchorY);
        textLayout.draw(c);
        c.restore();
    }

    /** Density-independent pixels (or scaled pixels, for text) to pixels. */
    public static float convertDpToPixel(float dp) {
        // This uses the system display metrics at once. MPAndroidChart returns the value
        // unconverted until Utils.init has been called.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float convertSpToPixel(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /** Plain number text used where no formatter is given (axis labels, drawn values). */
    public static String formatNumber(float value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}

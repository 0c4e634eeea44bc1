// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels: the visible x range and the y range are spread over the content
 * rectangle of the view port. The chart updates the ranges before each draw.
 */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin;
    private float mXRange = 1f;
    private float mYMin;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange > 0f ? xRange : 1f;
        mYMin = yMin;
        mYRange = yRange > 0f ? yRange : 1f;
    }

    /** Lowest x value in view. */
    public float getXMin() {
        return mXMin;
    }

    /** Width of the x range in view. */
    public float getXRange() {
        return mXRange;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYRange() {
        return mYRange;
    }

    public float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + (x - mXMin) / mXRange * mViewPortHandler.contentWidth();
    }

    public float yToPixel(float y) {
        return mViewPortHandler.contentBottom() - (y - mYMin) / mYRange * mViewPortHandler.contentHeight();
    }

    public float pixelToX(float px) {
        float width = mViewPortHandler.contentWidth();
        if (width <= 0f) {
            return mXMin;
        }
        return mXMin + (px - mViewPortHandler.contentLeft()) / width * mXRange;
    }
}

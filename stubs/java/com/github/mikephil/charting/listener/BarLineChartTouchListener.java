// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.github.mikephil.charting.charts.BarLineChartBase;

/**
 * Touch handling of line and bar charts: a tap selects the nearest value (a second tap on it
 * clears it), a sideways drag scrolls the view when dragging is on, and a fling keeps scrolling
 * and slows down until stopDeceleration() or the end of the data.
 */
public class BarLineChartTouchListener implements View.OnTouchListener {
    private static final float FRICTION = 0.9f;
    private static final float MIN_VELOCITY = 20f;

    private final BarLineChartBase<?> mChart;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;
    private float mVelocityX;
    private long mLastFrameMillis;

    private final Runnable mDecelerationStep = new Runnable() {
        @Override
        public void run() {
            long now = android.os.SystemClock.uptimeMillis();
            float seconds = (now - mLastFrameMillis) / 1000f;
            mLastFrameMillis = now;
            // The friction factor is fixed at 0.9 per frame in this stub, while the library reads
            // it from the chart's drag deceleration friction coefficient, which defaults to 0.9.
            mVelocityX *= FRICTION;
            boolean moved = mChart.dragByPixels(mVelocityX * seconds);
            if (moved && Math.abs(mVelocityX) >= MIN_VELOCITY) {
                mChart.postOnAnimation(this);
            } else {
                mVelocityX = 0f;
            }
        }
    };

    public BarLineChartTouchListener(BarLineChartBase<?> chart) {
        mChart = chart;
        mTouchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
    }

    /**
     * This stub handles only one-finger taps and sideways drags, with no pinch zoom, double-tap
     * zoom or vertical drag, all of which the library's chart touch listener supports.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDeceleration();
                mDownX = event.getX();
                mDownY = event.getY();
                mLastX = mDownX;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mChart.isDragEnabled() && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    ViewParent parent = v.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    mChart.dragByPixels(event.getX() - mLastX);
                }
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    mVelocityX = mVelocityTracker.getXVelocity();
                    if (Math.abs(mVelocityX) >= MIN_VELOCITY) {
                        mLastFrameMillis = android.os.SystemClock.uptimeMillis();
                        mChart.postOnAnimation(mDecelerationStep);
                    }
                } else if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    mChart.highlightTouchPoint(event.getX(), event.getY());
                    v.performClick();
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                return true;
        }
    }

    /** Stops a fling still scrolling the chart. */
    public void stopDeceleration() {
        mVelocityX = 0f;
        mChart.removeCallbacks(mDecelerationStep);
    }

    private void endGesture() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}

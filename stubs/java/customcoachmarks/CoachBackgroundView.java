// Small replacement for the customcoachmarks library, written for this project from its callers
// (MainActivity and the *SinteticoFragment tutorials): only the classes and members they use.
package customcoachmarks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The full-screen view of a coach mark: the mask colour over everything except a cutout (a
 * rectangle or a circle) around the target view, the mark's text beside the cutout (or in the
 * middle when there is no target), and, when the mark allows skipping, a "PULAR" control. It
 * takes every touch; a touch reports "next" (on the cutout or the text, or anywhere when the mark
 * changes on background touch) or "skip" (on PULAR) to its listener.
 */
public class CoachBackgroundView extends View {

    public enum CutoutShape { RECTANGLE, CIRCLE }

    interface Listener {
        void onNext();

        void onSkip();
    }

    private static final String SKIP_TEXT = "PULAR";

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mSkipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mCutout = new RectF();
    private final RectF mTextBounds = new RectF();
    private final RectF mSkipBounds = new RectF();
    private final int[] mLocation = new int[2];
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            invalidate();
        }
    };

    private Listener mListener;
    private CoachMark mMark;
    private View mTarget;
    private CutoutShape mShape = CutoutShape.RECTANGLE;
    private boolean mHasCutout;

    public CoachBackgroundView(Context context) {
        super(context);
        setClickable(true);
        mSkipPaint.setColor(Color.WHITE);
        mSkipPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    /** Shows a mark, around target (which may be null) with the given cutout shape. */
    void show(CoachMark mark, View target, CutoutShape shape) {
        mMark = mark;
        mTarget = target;
        mShape = shape != null ? shape : CutoutShape.RECTANGLE;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }

    /** Finds the target in this view's coordinates; no cutout if it is not on screen. */
    private void computeCutout() {
        mHasCutout = false;
        if (mTarget == null || !mTarget.isShown() || mTarget.getWidth() <= 0 || mTarget.getHeight() <= 0) {
            return;
        }
        mTarget.getLocationInWindow(mLocation);
        float left = mLocation[0];
        float top = mLocation[1];
        getLocationInWindow(mLocation);
        left -= mLocation[0];
        top -= mLocation[1];
        float spacing = dp(mMark.getCutoutSpacing());
        float width = mTarget.getWidth();
        float height = mTarget.getHeight();
        if (mShape == CutoutShape.CIRCLE) {
            float radius = (float) Math.hypot(width, height) / 2f + spacing;
            float cx = left + width / 2f;
            float cy = top + height / 2f;
            mCutout.set(cx - radius, cy - radius, cx + radius, cy + radius);
        } else {
            mCutout.set(left - spacing, top - spacing, left + width + spacing, top + height + spacing);
        }
        mHasCutout = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMark == null) {
            return;
        }
        computeCutout();

        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
        if (mHasCutout) {
            if (mShape == CutoutShape.CIRCLE) {
                mMaskPath.addCircle(mCutout.centerX(), mCutout.centerY(), mCutout.width() / 2f, Path.Direction.CW);
            } else {
                mMaskPath.addRect(mCutout, Path.Direction.CW);
            }
        }
        mMaskPaint.setColor(mMark.getMaskColor());
        canvas.drawPath(mMaskPath, mMaskPaint);

        drawText(canvas);
        drawSkip(canvas);
    }

    private void drawText(Canvas canvas) {
        mTextPaint.setColor(mMark.getTextColor());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mMark.getTextSize(), getResources().getDisplayMetrics()));
        mTextPaint.setTypeface(mMark.getTypeface());
        float margin = dp(24);
        int width = Math.max(1, (int) (getWidth() - 2 * margin));
        StaticLayout layout = new StaticLayout(mMark.getText(), mTextPaint, width, getAlignment(), 1f, 0f, false);
        float height = layout.getHeight();

        float top;
        if (!mHasCutout) {
            top = (getHeight() - height) / 2f;
        } else {
            float gap = dp(16);
            float below = mCutout.bottom + gap;
            float above = mCutout.top - gap - height;
            boolean fitsBelow = below + height <= getHeight();
            if (mMark.getDirection() == CoachMark.Direction.BOTTOM_CENTER) {
                top = fitsBelow || above < 0f ? below : above;
            } else {
                top = getHeight() - mCutout.bottom >= mCutout.top ? below : above;
            }
            top = Math.max(0f, Math.min(top, getHeight() - height));
        }
        mTextBounds.set(margin, top, margin + width, top + height);
        canvas.save();
        canvas.translate(margin, top);
        layout.draw(canvas);
        canvas.restore();
    }

    private Layout.Alignment getAlignment() {
        int horizontal = mMark.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            return Layout.Alignment.ALIGN_NORMAL;
        }
        if (horizontal == Gravity.RIGHT) {
            return Layout.Alignment.ALIGN_OPPOSITE;
        }
        return Layout.Alignment.ALIGN_CENTER;
    }

    /** PULAR goes in a right-hand corner away from the cutout. */
    private void drawSkip(Canvas canvas) {
        if (!mMark.isAllowSkip()) {
            mSkipBounds.setEmpty();
            return;
        }
        mSkipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = mSkipPaint.getFontMetrics();
        float padding = dp(16);
        float textWidth = mSkipPaint.measureText(SKIP_TEXT);
        float textHeight = metrics.descent - metrics.ascent;
        boolean atTop = mHasCutout && mCutout.centerY() > getHeight() / 2f;
        float left = getWidth() - padding - textWidth;
        float top = atTop ? padding * 2 : getHeight() - padding * 2 - textHeight;
        mSkipBounds.set(left - padding, top - padding, getWidth(), top + textHeight + padding);
        canvas.drawText(SKIP_TEXT, left, top - metrics.ascent, mSkipPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || mMark == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        performClick();
        if (mListener == null) {
            return true;
        }
        if (mMark.isAllowSkip() && mSkipBounds.contains(x, y)) {
            mListener.onSkip();
        } else if ((mHasCutout && mCutout.contains(x, y)) || mTextBounds.contains(x, y)
                || mMark.isAllowChangeOnBackgroundTouch()) {
            mListener.onNext();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

// Small replacement for the customcoachmarks library, written for this project from its callers
// (MainActivity and the *SinteticoFragment tutorials): only the classes and members they use.
package customcoachmarks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows coach marks one after the other in a full-screen CoachBackgroundView added to the
 * window's decor view; a touch moves to the next mark, and after the last one (or a skip) the
 * view is removed.
 */
public class CoachMarksSequence {
    private final Activity mActivity;
    private final List<Step> mSteps = new ArrayList<>();
    private CoachBackgroundView mView;
    private int mIndex = -1;

    private static final class Step {
        private final CoachMark mMark;
        private final View mTarget;
        private final CoachBackgroundView.CutoutShape mShape;

        private Step(CoachMark mark, View target, CoachBackgroundView.CutoutShape shape) {
            mMark = mark;
            mTarget = target;
            mShape = shape;
        }
    }

    public CoachMarksSequence(Activity activity) {
        mActivity = activity;
    }

    /**
     * Adds a mark. With a null target the text is shown alone; a null shape means RECTANGLE.
     */
    public CoachMarksSequence addToSequence(CoachMark mark, View target, CoachBackgroundView.CutoutShape shape) {
        if (mark != null) {
            mSteps.add(new Step(mark, target, shape != null ? shape : CoachBackgroundView.CutoutShape.RECTANGLE));
        }
        return this;
    }

    /** Shows the first mark (does nothing if the sequence is empty or already showing). */
    public void start() {
        if (mSteps.isEmpty() || mView != null || mActivity == null) {
            return;
        }
        mView = new CoachBackgroundView(mActivity);
        mView.setListener(new CoachBackgroundView.Listener() {
            @Override
            public void onNext() {
                showNext();
            }

            @Override
            public void onSkip() {
                finish();
            }
        });
        mIndex = -1;
        showNext();
    }

    private void showNext() {
        mIndex++;
        if (mIndex >= mSteps.size()) {
            finish();
            return;
        }
        Step step = mSteps.get(mIndex);
        ViewGroup decor = getDecorView(step.mMark);
        if (decor == null) {
            finish();
            return;
        }
        if (mView.getParent() != decor) {
            detachView();
            decor.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mView.bringToFront();
        mView.show(step.mMark, step.mTarget, step.mShape);
    }

    private ViewGroup getDecorView(CoachMark mark) {
        Window window = mark.getWindow() != null ? mark.getWindow() : mActivity.getWindow();
        View decor = window != null ? window.getDecorView() : null;
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    private void finish() {
        detachView();
        mView = null;
        mIndex = mSteps.size();
    }

    private void detachView() {
        if (mView == null) {
            return;
        }
        ViewParent parent = mView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mView);
        }
    }
}

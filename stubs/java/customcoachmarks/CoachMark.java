// Small replacement for the customcoachmarks library, written for this project from its callers
// (MainActivity and the *SinteticoFragment tutorials): only the classes and members they use.
package customcoachmarks;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Window;

/**
 * One tutorial step's text and look. The target view and cutout shape are given when the mark is
 * added to a CoachMarksSequence, which shows it. Every setter returns the mark for chaining.
 */
public class CoachMark {

    /** Where the text goes relative to the target; without one it goes where there is more room. */
    public enum Direction { BOTTOM_CENTER }

    private final Activity mActivity;
    private final Window mWindow;
    private String mText = "";
    private int mTextColor = Color.WHITE;
    private int mTextSize = 16;
    private Typeface mTypeface;
    private int mGravity;
    private int mMaskColor = Color.argb(180, 0, 0, 0);
    private boolean mAllowSkip;
    private boolean mAllowChangeOnBackgroundTouch;
    private int mCutoutSpacing;
    private Direction mDirection;

    public CoachMark(Activity activity, Window window) {
        mActivity = activity;
        mWindow = window;
    }

    /**
     * The text, its colour, its size in sp, its typeface (null: the default) and its horizontal
     * gravity (Gravity.LEFT / RIGHT; anything else centres it).
     */
    public CoachMark configureContentTextAttr(String text, int textColor, int textSize, Typeface typeface, int gravity) {
        mText = text != null ? text : "";
        mTextColor = textColor;
        mTextSize = textSize;
        mTypeface = typeface;
        mGravity = gravity;
        return this;
    }

    /** The mask is maskColor's red, green and blue with the given alpha (0 to 255). */
    public CoachMark configureMaskAttr(int maskColor, int alpha) {
        mMaskColor = Color.argb(alpha, Color.red(maskColor), Color.green(maskColor), Color.blue(maskColor));
        return this;
    }

    /** Shows a "PULAR" control that ends the whole sequence. */
    public CoachMark setAllowSkipCoachMark(boolean allow) {
        mAllowSkip = allow;
        return this;
    }

    /**
     * Whether a touch on the mask moves to the next mark. A touch on the cutout or on the text
     * always does.
     */
    public CoachMark setAllowChangeOnBackgroundTouch(boolean allow) {
        mAllowChangeOnBackgroundTouch = allow;
        return this;
    }

    /** Room, in dp, between the target and the edge of the cutout. */
    public CoachMark addCutoutSpacing(int spacing) {
        mCutoutSpacing = spacing;
        return this;
    }

    public CoachMark setContentLabelDirection(Direction direction) {
        mDirection = direction;
        return this;
    }

    Activity getActivity() {
        return mActivity;
    }

    Window getWindow() {
        return mWindow;
    }

    String getText() {
        return mText;
    }

    int getTextColor() {
        return mTextColor;
    }

    int getTextSize() {
        return mTextSize;
    }

    Typeface getTypeface() {
        return mTypeface;
    }

    int getGravity() {
        return mGravity;
    }

    int getMaskColor() {
        return mMaskColor;
    }

    boolean isAllowSkip() {
        return mAllowSkip;
    }

    boolean isAllowChangeOnBackgroundTouch() {
        return mAllowChangeOnBackgroundTouch;
    }

    int getCutoutSpacing() {
        return mCutoutSpacing;
    }

    Direction getDirection() {
        return mDirection;
    }
}

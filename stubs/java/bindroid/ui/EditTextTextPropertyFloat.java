// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.ui;

import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * An EditText's text as a Float for UiBinder: the value shows with the given number of decimal
 * places (the device's decimal separator, no grouping); typed text is read with either ',' or
 * '.' as separator, and empty or unreadable text is 0.
 */
public class EditTextTextPropertyFloat extends TextViewTextProperty {

    private final DecimalFormat mFormat = new DecimalFormat();

    public EditTextTextPropertyFloat(EditText pView, int pDecimals) {
        super(pView, null);
        mFormat.setGroupingUsed(false);
        mFormat.setMinimumFractionDigits(pDecimals);
        mFormat.setMaximumFractionDigits(pDecimals);
    }

    @Override
    protected String toText(Object pValue) {
        return pValue == null ? "" : mFormat.format(pValue);
    }

    @Override
    protected Object fromText(String pText) {
        try {
            return Float.parseFloat(pText.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}

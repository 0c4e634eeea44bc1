// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.ui;

import android.widget.EditText;

/**
 * An EditText's text as an Integer for UiBinder: the value shows as its digits; empty or
 * unreadable typed text is 0.
 */
public class EditTextTextPropertyInteger extends TextViewTextProperty {

    public EditTextTextPropertyInteger(EditText pView) {
        super(pView, null);
    }

    @Override
    protected Object fromText(String pText) {
        try {
            return Integer.parseInt(pText.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

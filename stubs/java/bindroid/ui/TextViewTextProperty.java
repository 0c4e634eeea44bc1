// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.ui;

import android.widget.TextView;

import bindroid.converters.ToStringConverter;

/**
 * The text of a TextView or EditText as the view side of a UiBinder binding ("Text"): shows a
 * model value as text and, in a TWO_WAY binding, turns the text back into a model value. Without
 * a converter a value shows through toString() (null as empty text) and the text goes back as is.
 */
public class TextViewTextProperty {

    protected final TextView mView;
    private final ToStringConverter mConverter;

    public TextViewTextProperty(TextView pView, ToStringConverter pConverter) {
        mView = pView;
        mConverter = pConverter;
    }

    protected String toText(Object pValue) {
        if (mConverter != null) {
            return mConverter.convert(pValue);
        }
        return pValue == null ? "" : pValue.toString();
    }

    protected Object fromText(String pText) {
        return mConverter != null ? mConverter.convertBack(pText) : pText;
    }
}

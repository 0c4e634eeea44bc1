// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.converters;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * Shows a model value as text in a "Text" binding: with a DecimalFormat, a number through that
 * format (and typed text back into a number through it); without one, the value's toString().
 * A null value shows as empty text.
 */
public class ToStringConverter {

    private final DecimalFormat mFormat;

    public ToStringConverter() {
        this(null);
    }

    public ToStringConverter(DecimalFormat pFormat) {
        mFormat = pFormat;
    }

    /** The text for a model value. */
    public String convert(Object pValue) {
        if (pValue == null) {
            return "";
        }
        return mFormat != null ? mFormat.format(pValue) : pValue.toString();
    }

    /**
     * The model value for a text: the number the format reads from it (null when it reads none),
     * or the text itself when there is no format.
     */
    public Object convertBack(String pText) {
        if (mFormat == null) {
            return pText;
        }
        ParsePosition position = new ParsePosition(0);
        return mFormat.parse(pText.trim(), position);
    }
}

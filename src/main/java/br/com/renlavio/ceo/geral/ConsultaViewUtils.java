/*
 * Turns the fields of a ConsultaResult.Registro into text shown in Android views. Callers get a
 * RegistroViewBinder from createRegistroViewBinder and chain its update calls. Each call looks up
 * a value by key and runs it through the static formatter chosen by a FormatSettings. It can then
 * fill a String.format template before setting text, visibility and line mode on a TextView.
 * Registro-item calls work on a composite view that holds a title TextView and a value TextView,
 * and they may hide the whole item. Formatting failures are logged and fall back to the raw
 * string, while missing or wrong views raise a RuntimeException.
 */
package br.com.renlavio.ceo.geral;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsultaViewUtils {

    /**
     * Used only to parse the incoming yyyy-MM-dd strings. The output patterns go through Android's
     * DateFormat, and the number pattern goes through a DecimalFormat that uses the default
     * locale.
     */
    static final Locale LOCALE = new Locale("pt", "BR");

    public static RegistroViewBinder createRegistroViewBinder(ConsultaResult.Registro registro, View view) {
        return new RegistroViewBinder(registro, view);
    }

    /**
     * A null format returns the value unchanged. Any exception from a formatter, such as a
     * malformed date or an empty string passed to FLOAT, is logged and the raw value is returned,
     * so bad data shows as it is instead of stopping the bind.
     */
    private static String getFormattedValue(String value, Format format) {
        try {
            if (format != null) switch (format) {
                case DATE_TIME:
                    return formatDateTime(value);
                case DATE:
                    return formatDate(value);
                case FLOAT:
                    return formatFloat(value);
            }
        } catch (Exception e) {
            Log.e("ConsultaViewUtils", "getFormattedValue", e);
        }
        return value;
    }

    /**
     * Converts a yyyy-MM-dd string to dd/MM/yyyy. Null or empty input gives an empty string, and
     * other unparseable input throws a ParseException.
     */
    public static String formatDate(String value) throws Exception {
        if (TextUtils.isEmpty(value)) return "";
        return formatDate(new SimpleDateFormat("yyyy-MM-dd", LOCALE).parse(value));
    }

    /**
     * Parsing is delegated to ConsultaUtils.parseDate, and a null result yields an empty string.
     */
    public static String formatDate(ConsultaResult.Registro registro, String key) {
        Date date = ConsultaUtils.parseDate(registro, key);
        return date != null ? formatDate(date) : "";
    }

    public static String formatDate(Date date) {
        return DateFormat.format("dd/MM/yyyy", date).toString();
    }

    /**
     * Works like formatDate(String) but takes yyyy-MM-dd HH:mm input and produces dd/MM/yyyy,
     * HH:mm. SimpleDateFormat.parse reads only as much as the pattern needs, so trailing text such
     * as seconds is ignored.
     */
    public static String formatDateTime(String value) throws Exception {
        if (TextUtils.isEmpty(value)) return "";
        return formatDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", LOCALE).parse(value));

    }

    public static String formatDateTime(Date date) {
        return DateFormat.format("dd/MM/yyyy, HH:mm", date).toString();
    }

    /**
     * Float.valueOf throws NumberFormatException for empty or non-numeric text and
     * NullPointerException for null; getFormattedValue catches both.
     */
    public static String formatFloat(String value) {
        return formatFloat(Float.valueOf(value));
    }

    /**
     * A DecimalFormat built from a pattern alone uses the default locale's symbols, so 1234.5
     * gives 1,234.50 under an English locale and 1.234,50 under pt-BR. The value passes through
     * float, so only about seven significant digits survive.
     */
    public static String formatFloat(float value) {
        return new DecimalFormat("#,##0.00").format(value);
    }

    public enum Format { DATE, DATE_TIME, FLOAT }

    /**
     * Per-field display options that RegistroViewBinder reads directly. mText is a String.format
     * template whose %s slots receive the formatted values, mFormat picks the formatter, and the
     * two flags control hiding and line wrapping. The setters return this so calls can be chained.
     */
    public static class FormatSettings {

        private final String mText;

        private final Format mFormat;

        private boolean mHideWhenEmpty;

        private boolean mMultipleLines;

        /**
         * Delegates to the two-argument constructor first, because the final fields can only be
         * assigned there, and then sets the flag.
         */
        public FormatSettings(boolean hideWhenEmpty) {
            this(null, null);
            mHideWhenEmpty = hideWhenEmpty;
        }

        public FormatSettings(Format format) {
            this(null, format);
        }

        public FormatSettings(String text) {
            this(text, null);
        }

        public FormatSettings(String text, Format format) {
            mText = text;
            mFormat = format;
        }

        public FormatSettings() {
            this(null, null);
        }

        public boolean isHideWhenEmpty() {
            return mHideWhenEmpty;
        }

        public FormatSettings setHideWhenEmpty(boolean hideWhenEmpty) {
            mHideWhenEmpty = hideWhenEmpty;
            return this;
        }

        public FormatSettings setMultipleLines(boolean multipleLines) {
            mMultipleLines = multipleLines;
            return this;
        }

    }

    /**
     * Holds one record and the root view under which target ids are searched. Every update returns
     * this so calls can be chained.
     */
    public static class RegistroViewBinder {

        private final ConsultaResult.Registro mRegistro;
        private final View mView;

        private RegistroViewBinder(ConsultaResult.Registro registro, View view) {
            mRegistro = registro;
            mView = view;
        }

        public RegistroViewBinder updateTextView(String key, int viewId) {
            return updateTextView(key, viewId, null);
        }

        /**
         * The key is lowercased before lookup, so this overload finds only lowercase record keys.
         * A missing or null entry becomes an empty string.
         */
        public RegistroViewBinder updateTextView(String key, int viewId, FormatSettings settings) {
            String keyLower = key.toLowerCase();
            String value = mRegistro.get(keyLower) != null ? mRegistro.get(keyLower).toString() : "";
            return updateTextView(viewId, value, settings);
        }

        public RegistroViewBinder updateTextView(int viewId, String value, FormatSettings settings) {
            return updateTextView(viewId, new String[] { value }, settings);
        }

        /**
         * Finds the id under the root view and fails fast, with the resource entry name in the
         * message, when the view is absent or is not a TextView.
         */
        public RegistroViewBinder updateTextView(int viewId, String[] values, FormatSettings settings) {
            View viewText = mView.findViewById(viewId);
            if (viewText == null) {
                throw new RuntimeException("View não encontrada: " + getResourceEntryName(viewId));
            } else if (!(viewText instanceof TextView)) {
                throw new RuntimeException("A view informada não é TextView: " + getResourceEntryName(viewId));
            } else {
                return updateTextView((TextView) viewText, values, settings);
            }
        }

        /**
         * A single value may be shown with or without a template, but two or more values need a
         * template or a RuntimeException is thrown. For example, template "%s - %s" with values A
         * and B gives "A - B".
         */
        public RegistroViewBinder updateTextView(TextView textView, String[] values, FormatSettings settings) {
            Format format = settings != null ? settings.mFormat : null;
            String text = settings != null ? settings.mText : null;
            boolean hideWhenEmpty = settings != null && settings.mHideWhenEmpty;
            boolean multipleLines = settings != null && settings.mMultipleLines;

            if (values.length == 1) {
                String formattedText = getFormattedValue(values[0], format);
                if (text != null) {
                    formattedText = String.format(text, formattedText);
                }
                textView.setText(formattedText);
            } else if (text != null) {
                String[] formattedTexts = new String[values.length];
                for (int i=0;i<formattedTexts.length;i++) {
                    formattedTexts[i] = getFormattedValue(values[i], format);
                }
                textView.setText(String.format(text, (Object[]) formattedTexts));
            } else {
                throw new RuntimeException("Informe o FormatSettings para campos com mais de um valor.");
            }

            // Hiding checks the final text, so a template with literal characters keeps the view
            // visible even when every value is empty. Setting VISIBLE in the other branch undoes
            // an earlier hide when the same view is bound again.
            if (hideWhenEmpty && TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }

            // Only turns wrapping on; a false flag leaves the view's current line mode unchanged.
            if (multipleLines) {
                textView.setSingleLine(false);
                textView.setEllipsize(null);
            }

            return this;
        }

        public <T extends Enum<T>> RegistroViewBinder updateTextViewWithEnum(String key, int viewId, Class<T> enumClass) {
            return updateTextViewWithEnum(key, viewId, enumClass, null);
        }

        /**
         * Lookup and conversion go through ConsultaUtils.getEnum with the key as given. A null
         * result shows as empty text; otherwise the enum's toString is displayed.
         */
        public <T extends Enum<T>> RegistroViewBinder updateTextViewWithEnum(String key, int viewId, Class<T> enumClass, FormatSettings settings) {
            T value = ConsultaUtils.getEnum(mRegistro, key, enumClass);
            String text = value != null ? value.toString() : "";
            return updateTextView(viewId, text, settings);
        }

        /**
         * Unlike the single-key overload, these keys are not lowercased before lookup.
         */
        public RegistroViewBinder updateTextView(String[] keys, int viewId, FormatSettings settings) {
            return updateTextView(viewId, getValuesFromKeys(keys), settings);
        }

        /**
         * Passes null settings, so the item is never hidden and the enum text is shown without
         * formatting.
         */
        public <T extends Enum<T>> RegistroViewBinder updateRegistroItem(int viewId, String title, String key, Class<T> enumClass) {
            T value = ConsultaUtils.getEnum(mRegistro, key, enumClass);
            return updateRegistroItemWithValues(viewId, title, new String[] { value != null ? value.toString() : "" }, null);
        }

        public RegistroViewBinder updateRegistroItem(int viewId, String title, String key) {
            return updateRegistroItem(viewId, title, new String[] { key }, null);
        }

        public RegistroViewBinder updateRegistroItem(int viewId, String title, String key, FormatSettings settings) {
            return updateRegistroItem(viewId, title, new String[] { key }, settings);
        }

        public RegistroViewBinder updateRegistroItem(int viewId, String title, String[] keys, FormatSettings settings) {
            return updateRegistroItemWithValues(viewId, title, getValuesFromKeys(keys), settings);
        }

        /**
         * The item view must contain the GenericRegistroItem description and value TextViews. The
         * title is set before the hide check. When hideWhenEmpty is on and every value is empty,
         * the whole item becomes GONE and the value TextView is left untouched.
         */
        private RegistroViewBinder updateRegistroItemWithValues(int viewId, String title, String[] values, FormatSettings settings) {
            View viewItem = mView.findViewById(viewId);

            TextView tvTitle = viewItem.findViewById(R.id.GenericRegistroItem_tvDescricao);
            TextView tvValue = viewItem.findViewById(R.id.GenericRegistroItem_tvValor);

            tvTitle.setText(title);

            if (settings != null && settings.mHideWhenEmpty && isStringArrayEmpty(values)) {
                mView.findViewById(viewId).setVisibility(View.GONE);
                return this;
            } else {
                mView.findViewById(viewId).setVisibility(View.VISIBLE);
            }

            return updateTextView(tvValue, values, settings);
        }

        /**
         * Returns true for an empty array, or when every element is null or empty.
         */
        private boolean isStringArrayEmpty(String[] values) {
            for (String string : values) {
                if (!TextUtils.isEmpty(string)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Shows code and description as "#<codigo> <descricao>"; for example, values 12 and Loja
         * give "#12 Loja". Both arguments are record keys, not values. The item is hidden when
         * both fields are empty.
         */
        public RegistroViewBinder updateCadastro(int viewId, String title, String codigo, String descricao) {
            return updateRegistroItem(viewId, title, new String[] { codigo, descricao }, new FormatSettings("#%s %s")
                    .setHideWhenEmpty(true));
        }

        /**
         * Missing or null entries become empty strings, so the result contains no nulls and keeps
         * the key order that the template slots expect.
         */
        private String[] getValuesFromKeys(String[] keys) {
            String[] values = new String[keys.length];
            for (int i=0;i<keys.length;i++) {
                String key = keys[i];
                String value = mRegistro.get(key) != null ? mRegistro.get(key).toString() : "";
                values[i] = value;
            }
            return values;
        }

        private String getResourceEntryName(int viewId) {
            return mView.getResources().getResourceEntryName(viewId);
        }

    }

}

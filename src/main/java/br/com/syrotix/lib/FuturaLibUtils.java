package br.com.syrotix.lib;

import java.util.List;

/**
 * Static helpers shared by the query classes, the filter screens and the parcel helpers.
 */
public class FuturaLibUtils {

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private FuturaLibUtils() {
    }

    /**
     * True when a value of type can be assigned to base, e.g. (ArrayList.class, List.class) gives
     * true and (List.class, ArrayList.class) gives false. A null argument gives false.
     */
    public static boolean isAssignableFrom(final Class<?> type, final Class<?> base) {
        // This check runs first so a null never reaches Class.isAssignableFrom, which would throw
        // NullPointerException.
        if (type == null || base == null) {
            return false;
        }
        return base.isAssignableFrom(type);
    }

    /**
     * The ordinals of the list inside parentheses, ready for an SQL IN, e.g. [FATURADO, BAIXADO]
     * gives "(2, 4)". A null element is written as NULL. An empty or null list gives "(NULL)",
     * which is valid SQL and matches no row; callers test isEmpty() before calling.
     */
    public static String getEnumListOrdinals(final List<? extends Enum<?>> lista) {
        // An empty "IN ()" is an SQL syntax error, so the NULL placeholder keeps the statement
        // valid.
        if (lista == null || lista.isEmpty()) {
            return "(NULL)";
        }

        final StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < lista.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            final Enum<?> item = lista.get(i);
            // An unquoted NULL inside IN never equals any column value, so it adds no matching
            // rows.
            sb.append(item == null ? "NULL" : String.valueOf(item.ordinal()));
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * String.replaceAll applied to each element, in order, into a new array; null elements stay
     * null. As with String.replaceAll, regex is a pattern and replacement may hold group
     * references.
     */
    public static String[] replaceAll(final String[] textos, final String regex, final String replacement) {
        if (textos == null) {
            return null;
        }

        final String[] result = new String[textos.length];
        for (int i = 0; i < textos.length; i++) {
            // The regex is compiled on every call, and a malformed pattern throws
            // PatternSyntaxException.
            result[i] = textos[i] == null ? null : textos[i].replaceAll(regex, replacement);
        }

        return result;
    }

    /**
     * The constant with the given ordinal, or null when the ordinal is out of range (-1 stands for
     * null, see getOrdinalFromEnum).
     */
    public static <T extends Enum<T>> T getEnumFromOrdinal(final Class<T> enumClass, final int ordinal) {
        final T[] values = enumClass.getEnumConstants();
        // getEnumConstants gives null when enumClass is not an enum. Stored values such as -1 or a
        // removed ordinal therefore give null instead of throwing.
        if (values == null || ordinal < 0 || ordinal >= values.length) {
            return null;
        }
        return values[ordinal];
    }

    /**
     * The ordinal of the constant, or -1 for null.
     */
    public static int getOrdinalFromEnum(final Enum<?> value) {
        // -1 is never a real ordinal, so getEnumFromOrdinal maps it back to null.
        return value == null ? -1 : value.ordinal();
    }
}

package br.com.syrotix.lib.localization;

import java.util.Locale;

/**
 * Readable Portuguese text for an enum constant, built from its name: underscores become spaces
 * and only the first letter stays upper case, e.g. ABERTA gives "Aberta" and EM_DESCANSO gives
 * "Em descanso".
 */
public class EnumLocalization {

    /**
     * The locale is fixed so that case conversion does not follow the device locale, which can
     * change letters such as "i".
     */
    private static final Locale LOCALE = new Locale("pt", "BR");

    private static EnumLocalization sInstance;

    private EnumLocalization() {
    }

    public static synchronized EnumLocalization getInstance() {
        // The instance is created lazily under the class lock, so concurrent callers share one
        // instance.
        if (sInstance == null) {
            sInstance = new EnumLocalization();
        }
        return sInstance;
    }

    /**
     * Uses name(), not toString(), so an enum may call this from its own toString(). Null gives
     * an empty string.
     */
    public String toString(final Enum<?> value) {
        if (value == null) {
            return "";
        }

        // trim removes the spaces left by leading or trailing underscores.
        final String texto = value.name().replace('_', ' ').trim().toLowerCase(LOCALE);
        // A name made only of underscores leaves nothing to capitalise, and substring(0, 1) would
        // throw.
        if (texto.isEmpty()) {
            return texto;
        }

        return texto.substring(0, 1).toUpperCase(LOCALE) + texto.substring(1);
    }
}

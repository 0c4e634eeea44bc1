package futura.android.util.br;

import android.os.Bundle;

public class BundleUtils {

    /**
     * Guarda o enum pelo nome da constante; null remove a chave.
     */
    public static void putEnum(Bundle pBundle, String pKey, Enum<?> pValue) {
        if (pValue == null)
            pBundle.remove(pKey);
        else
            pBundle.putString(pKey, pValue.name());
    }

    /**
     * Le o enum gravado por putEnum; null quando o bundle ou a chave faltam ou o nome nao existe
     * mais no enum.
     */
    public static <E extends Enum<E>> E readEnum(Bundle pBundle, String pKey, Class<E> pEnumClass) {
        if (pBundle == null)
            return null;

        // A null from getString counts as absent, and the enum lookup is skipped.
        String nome = pBundle.getString(pKey);
        if (nome == null)
            return null;

        // An unknown name makes valueOf throw; it is turned into null so the read never fails on
        // stale data.
        try {
            return Enum.valueOf(pEnumClass, nome);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

package futura.android.util.br;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import futura.android.application.br.ApplicationContext;

import java.util.UUID;

/**
 * Informacoes do aparelho.
 */
public class InfoUtility {

    private static final String PREF_NRO_SERIE = "info_nro_serie_dispositivo";

    private final Context mContext;

    public InfoUtility(Context pContext) {
        mContext = pContext;
    }

    /**
     * Numero de serie do aparelho: Build.SERIAL quando o sistema o informa, senao o ANDROID_ID, e
     * sem nenhum dos dois um identificador gerado. O numero fica gravado nas preferencias da
     * aplicacao, de modo que o aparelho seja sempre identificado pelo mesmo numero.
     */
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public String getDeviceSerieNumber() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences();
        // Without a preferences store nothing is read or saved, so each call may produce a
        // different value.
        String gravado = prefs != null ? prefs.getString(PREF_NRO_SERIE, "") : "";
        if (!gravado.isEmpty())
            return gravado;

        // From Android 8 on Build.SERIAL is "unknown" for ordinary apps.
        String serie = Build.SERIAL;
        // The literal "unknown", in any case, is treated the same as an absent serial.
        if (serie == null || serie.trim().isEmpty() || Build.UNKNOWN.equalsIgnoreCase(serie)) {
            // A null context given to the constructor falls back to the application context.
            Context context = mContext != null ? mContext : ApplicationContext.get();
            serie = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        }
        // The last resort is 32 random hex digits. It stays the same only because it is saved
        // below.
        if (serie == null || serie.trim().isEmpty())
            serie = UUID.randomUUID().toString().replace("-", "");

        if (prefs != null)
            prefs.edit().putString(PREF_NRO_SERIE, serie).apply();

        return serie;
    }
}

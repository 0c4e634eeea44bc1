package futura.android.application.br;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Guarda o contexto da aplicacao para as classes da biblioteca que nao recebem um Context.
 */
public class ApplicationContext {

    private static final String SHARED_PREFERENCES_PADRAO = "futura_android_shared";

    /**
     * Null until init is called; get and getSharedPreferences return null until then.
     */
    private static Context mContext;

    public static void init(Context pContext) {
        // Keeps the application context only, so no activity is held after it is destroyed.
        if (pContext == null || pContext instanceof Application)
            mContext = pContext;
        else
            mContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
    }

    public static Context get() {
        return mContext;
    }

    /**
     * Preferencias da biblioteca: o arquivo informado pela aplicacao em
     * BaseApplication.getSharedPreferencesName(). Null enquanto init nao foi chamado.
     */
    public static SharedPreferences getSharedPreferences() {
        if (mContext == null)
            return null;

        // Only a BaseApplication can name its preferences file. Any other context, or a null or
        // empty name, falls back to SHARED_PREFERENCES_PADRAO.
        String nome = null;
        if (mContext instanceof BaseApplication)
            nome = ((BaseApplication) mContext).getSharedPreferencesName();
        if (nome == null || nome.isEmpty())
            nome = SHARED_PREFERENCES_PADRAO;

        return mContext.getSharedPreferences(nome, Context.MODE_PRIVATE);
    }
}

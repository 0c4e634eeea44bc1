/*
 * Holds the logged-in user, persists its credentials in SharedPreferences and tells registered
 * listeners about login and logout. login works in the background: it resets ConsultaLoader, runs
 * ConsultaFieldCompat for the user and preloads the INIT queries. Only after all of that succeeds
 * does it store the user on the main thread, notify the LoginCallbacks and call the
 * OnLoginListener; a failure clears the user instead. Access goes through a lazily created
 * singleton, and the user and stored credentials are read and written under its lock.
 */
package br.com.renlavio.ceo.controller;

import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultasPadrao;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import java.util.ArrayList;

public class ControleAcesso {

    /**
     * This key is public, so other code can read the stored CI value straight from the shared
     * preferences.
     */
    public static final String SHARED_PREF_USUARIO_CI = "usuario_ci";
    private static final String SHARED_PREF_USUARIO_NOME = "usuario_nome";
    private static final String SHARED_PREF_USUARIO_SENHA = "usuario_senha";

    private Usuario mUsuario;
    private final ArrayList<LoginCallback> mLoginCallbacks = new ArrayList<>();
    private static ControleAcesso sInstance;

    public synchronized Usuario getUsuario() {
        return mUsuario;
    }

    /**
     * Setting the user also rewrites the stored credentials, and passing null blanks them.
     */
    public synchronized void setUsuario(Usuario pUsuario) {
        mUsuario = pUsuario;
        setUsuarioEmCache(pUsuario);
    }

    public synchronized void login(String username, String pass, final OnLoginListener pListener) {
        login(new Usuario(username, pass), pListener);
    }

    /**
     * Returns at once, and the outcome arrives through pListener on the main thread. The lock is
     * held only while the task is being started.
     */
    public synchronized void login(final Usuario pUsuario, final OnLoginListener pListener) {
        FuturaCeoAsyncTask.<ConsultaResult>execute(new FuturaCeoAsyncTask.Listener<ConsultaResult>() {
            @Override
            public ConsultaResult doInBackground() throws Exception {
                ConsultaLoader consultaLoader = ConsultaLoader.getInstance();
                ArrayList<ConsultaBase> consultas = ConsultasPadrao.getConsultas(ConsultasPadrao.ConsultaPadraoTipo.INIT);
                // Clears the loader before the new user's queries run, so results from an earlier
                // session are not reused.
                consultaLoader.reset();
                ConsultaFieldCompat.getInstance().execute(pUsuario);
                for (ConsultaBase consulta : consultas) {
                    consultaLoader.loadConsulta(consulta);
                }
                // The preload fills the loader as a side effect, so the returned value is not
                // used.
                return null;
            }

            @Override
            public void onPostExecute(ConsultaResult result) {
                setUsuario(pUsuario);
                notifyOnLoginCallbacks();
                pListener.onSucesso();
            }

            @Override
            public void onError(Exception pException) {
                // A failed login also wipes any previously stored credentials.
                setUsuario(null);
                pListener.onError(pException);
            }
        });
    }

    /**
     * Called only after the user has been stored, so the listeners already see the new user.
     */
    private void notifyOnLoginCallbacks() {
        for (LoginCallback cb : mLoginCallbacks) {
            cb.onLogin();
        }
    }

    private void notifyOnLogoutCallbacks() {
        for (LoginCallback cb : mLoginCallbacks) {
            cb.onLogout();
        }
    }

    public void registerLoginCallback(LoginCallback cb) {
        mLoginCallbacks.add(cb);
    }

    public void unregisterLoginCallback(LoginCallback cb) {
        mLoginCallbacks.remove(cb);
    }

    public synchronized Usuario getUsuarioEmCache() {
        SharedPreferences sharedPreferences = FuturaCeoUtils.getSharedPreferences();
        String nome = sharedPreferences.getString(SHARED_PREF_USUARIO_NOME, "");
        String senha = sharedPreferences.getString(SHARED_PREF_USUARIO_SENHA, "");
        // Both name and password must be non-empty; if either is empty, there is no cached user.
        if ((!TextUtils.isEmpty(nome)) && (!TextUtils.isEmpty(senha))) {
            return new Usuario(nome, senha);
        } else {
            return null;
        }
    }

    private synchronized void setUsuarioEmCache(Usuario pUsuario) {
        SharedPreferences sharedPreferences = FuturaCeoUtils.getSharedPreferences();
        String nome = "";
        String senha = "";
        String ci = "";
        if (pUsuario != null) {
            nome = pUsuario.getNome();
            senha = pUsuario.getSenha();
            ci = pUsuario.getCI();
        }
        // An absent user is marked by empty strings rather than by removing the keys, and
        // getUsuarioEmCache reads that back as null.
        sharedPreferences.edit().putString(SHARED_PREF_USUARIO_NOME, nome).apply();
        sharedPreferences.edit().putString(SHARED_PREF_USUARIO_SENHA, senha).apply();
        sharedPreferences.edit().putString(SHARED_PREF_USUARIO_CI, ci).apply();
    }

    public synchronized boolean hasUsuarioEmCache() {
        return getUsuarioEmCache() != null;
    }

    /**
     * Clears memory and storage before notifying, so logout listeners already see no user.
     */
    public synchronized void logout() {
        setUsuario(null);
        setUsuarioEmCache(null);
        notifyOnLogoutCallbacks();
    }

    public static synchronized ControleAcesso getInstance() {
        ControleAcesso instance = sInstance;
        if (instance == null) {
            instance = new ControleAcesso();
            sInstance = instance;
        }
        return instance;
    }

    public interface LoginCallback {

        void onLogin();

        void onLogout();
    }

    public interface OnLoginListener {

        void onSucesso();

        void onError(Exception pE);
    }
}

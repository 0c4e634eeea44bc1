/*
 * Application subclass that sets up the app-wide singletons at process start: it records itself
 * and the application context, initializes Firebase, hooks login and logout to the query executor
 * and loader, points ConsultaLoader at the configured server, and loads the saved accounts.
 * initNroSerieController later walks those accounts. For each one it derives a numeric id from the
 * CI and, when NroSerieController.enviar allows that id, starts a background serial-number task.
 * The other overrides give BaseApplication fixed values, mostly null, zero or false.
 */
package br.com.renlavio.ceo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renlavio.ceo.controller.ConsultaThreadExecutor;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.firebase.Firebase;
import br.com.renlavio.ceo.geral.LoginSaved;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultasPadrao;
import br.com.renlavio.ceo.lib.model.Usuario;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.BaseApplication;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.controle.ControleActivity;
import futura.android.controle.NroSerieController;
import futura.android.geral.EnumLocalizationManager;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.util.br.InfoUtility;

import java.util.ArrayList;

public class FuturaCeoApplication extends BaseApplication {
    private static final String TAG = "FuturaCeoApplication";
    /**
     * Set by init during onCreate and returned by getInstance, so it reads null before onCreate
     * has run.
     */
    private static FuturaCeoApplication sApplication;

    /**
     * Starts empty and is replaced by the list that LoginSaved.pop returns; if pop throws, the
     * empty list stays.
     */
    ArrayList<LoginSaved.LoginInfo> mAccounts = new ArrayList<>();

    public ArrayList<LoginSaved.LoginInfo> getAccounts() {
        return mAccounts;
    }

    public void setAccounts(ArrayList<LoginSaved.LoginInfo> mAccounts) {
        this.mAccounts = mAccounts;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init runs first because it stores the static instance and ApplicationContext, which
        // execNroSerieControllerById later reads. The saved accounts are loaded last.
        init();
        initFirebase();
        initControleAcesso();
        initConsultaLoder();
        initSavedAccounts();
    }

    /**
     * Visits the loaded accounts in order, one serial-number check per CI; with no saved accounts
     * it does nothing.
     */
    public void initNroSerieController() {
        for (int i = 0; i < mAccounts.size(); i++) {
            execNroSerieControllerById(mAccounts.get(i).getCI());
        }
    }

    private void execNroSerieControllerById(String ci) {
        // Example: a 25-character CI starting with 1234567 parses to 1234567, and a 12-character
        // CI starting with 1234 parses to 1234. A CI shorter than four characters, or one with a
        // non-digit in the characters used, throws.
        int id;
        // Long CIs use their first seven digits as the id, shorter ones only the first four
        if (ci.length() > 20)
            id = Integer.parseInt(ci.substring(0, 4) + ci.substring(4, 7));
        else
            id = Integer.parseInt(ci.substring(0, 4));
        // A background task starts only when NroSerieController.enviar approves the id; the
        // success callback uses the captured application context to read the device serial number.
        if (NroSerieController.enviar(id)) {
            Context context = ApplicationContext.get();
            NroSerieController.NroSerieControllerAsync nroSerieControllerAsync = new NroSerieController.NroSerieControllerAsync(id, new NroSerieController.OnEventListener() {
                @Override
                public void onSuccess() {
                    new InfoUtility(context).getDeviceSerieNumber();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(this.getClass().getSimpleName(), "[Nro de Serie]" + " " + e.getMessage());
                }
            });
            // THREAD_POOL_EXECUTOR lets the tasks for several accounts run in parallel instead of
            // queuing on AsyncTask's serial default.
            nroSerieControllerAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initSavedAccounts() {
        try {
            // If the saved accounts can't be read, a long toast shows the error and startup goes
            // on.
            mAccounts = LoginSaved.pop();
        } catch (Exception ex) {
            Toast.makeText(this, "Erro:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void init() {
        sApplication = this;
        ApplicationContext.init(this);
        EnumLocalizationManager.init();
    }

    private void initFirebase() {
        Firebase.getInstance().init();
    }

    private void initControleAcesso() {
        // On login the full default query set goes to ConsultaThreadExecutor, and a failure there
        // is only logged at debug level. On logout the loader's state is reset.
        ControleAcesso.getInstance().registerLoginCallback(new ControleAcesso.LoginCallback() {
            @Override
            public void onLogin() {
                try {
                    ConsultaThreadExecutor.getInstance().execute(ConsultasPadrao.getConsultas(ConsultasPadrao.ConsultaPadraoTipo.FULL));
                } catch (Exception ex) {
                    Log.d(TAG, "ConsultaThreadExecutor", ex);
                }
            }

            @Override
            public void onLogout() {
                ConsultaLoader.getInstance().reset();
            }
        });
    }

    private void initConsultaLoder() {
        ConsultaLoader consultaLoader = ConsultaLoader.getInstance();
        // The shared loader takes its server URL and method name from BuildConfig, with caching
        // on. Its listener reads the current user from ControleAcesso and writes back the user
        // that each completed request returns, which keeps the two in step.
        consultaLoader.setServer(BuildConfig.CEO_SERVER);
        consultaLoader.setMethod(BuildConfig.CEO_METHOD);
        consultaLoader.setCacheEnabled(true);
        consultaLoader.setUsuarioEventListener(new ConsultaLoader.UsuarioEventListener() {
            @Override
            public Usuario onGetUsuarioPadrao() {
                return ControleAcesso.getInstance().getUsuario();
            }

            @Override
            public void onRequestCompleted(Usuario pUsuario) {
                ControleAcesso.getInstance().setUsuario(pUsuario);
            }
        });
    }

    public static FuturaCeoApplication getInstance() {
        return sApplication;
    }

    /**
     * The remaining answers are fixed: no dev build, no local database, system id 0, theme 0, and
     * null for the replicator type, database constants, activity control, main activity, last
     * database and server address. The database, crash-reporting and database-change hooks have
     * empty bodies.
     */
    @Override
    public boolean isDevBuild() {
        return false;
    }

    @Override
    public boolean getUtilizaDataBase() {
        return false;
    }

    @Override
    public int getSistemaID() {
        return 0;
    }

    @Override
    public NroSerieController.CadastroControleAcessoTipo getCadastroControleAcessoTipo() {
        return NroSerieController.CadastroControleAcessoTipo.FUTURA_CEO;
    }

    @Override
    public InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo() {
        return null;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return null;
    }

    @Override
    public Class<? extends BaseDadosConstantes> getBaseDadosConstanteClass() {
        return null;
    }

    @Override
    public int getThemes() {
        return 0;
    }

    @Override
    public String getSharedPreferencesName() {
        return "FUTURA_CEO_SHARED";
    }

    @Override
    public ControleActivity getControleActivity() {
        return null;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return null;
    }

    @Override
    public void createDatabase() {

    }

    @Override
    public void onSetCrashlytics(Context context) {

    }

    @Override
    public String getLastDB() {
        return null;
    }

    @Override
    public void setLastDB(String str) {

    }

    @Override
    public String getServidorIP() {
        return null;
    }

    @Override
    public Integer getServidorPort() {
        return null;
    }

    @Override
    public void changeDB(String db){
    }
}

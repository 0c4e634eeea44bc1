package futura.android.application.br;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.controle.ControleActivity;
import futura.android.controle.NroSerieController;
import futura.android.interfaces.br.InterfacesGerais;

/**
 * Base das aplicacoes que usam a biblioteca. Cada aplicacao informa aqui o que a biblioteca
 * precisa saber dela: sistema, banco local, preferencias, servidor e a activity principal.
 */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The library classes read the context and the preferences through ApplicationContext,
        // so it is set before anything else runs.
        ApplicationContext.init(this);

        // Applications without a local database (getUtilizaDataBase false) leave the database
        // methods unused.
        if (getUtilizaDataBase())
            createDatabase();
    }

    public abstract boolean isDevBuild();

    /**
     * When false, onCreate never calls createDatabase.
     */
    public abstract boolean getUtilizaDataBase();

    public abstract int getSistemaID();

    public abstract NroSerieController.CadastroControleAcessoTipo getCadastroControleAcessoTipo();

    public abstract InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo();

    /**
     * Read each time BaseDados opens the database, for its name, version, scripts and master
     * columns.
     */
    public abstract BaseDadosConstantes getBaseDadosConstante();

    public abstract Class<? extends BaseDadosConstantes> getBaseDadosConstanteClass();

    public abstract int getThemes();

    /**
     * Null or empty makes ApplicationContext use its default preferences file.
     */
    public abstract String getSharedPreferencesName();

    public abstract ControleActivity getControleActivity();

    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * Called from onCreate only when getUtilizaDataBase is true, after ApplicationContext has been
     * set.
     */
    public abstract void createDatabase();

    public abstract void onSetCrashlytics(Context context);

    public abstract String getLastDB();

    public abstract void setLastDB(String db);

    public abstract String getServidorIP();

    public abstract Integer getServidorPort();

    public abstract void changeDB(String db);
}

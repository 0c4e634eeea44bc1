/*
 * Runs a text search for a query class and keeps the returned rows so a list can read them by
 * position. filtrar builds a new query instance, sets its text and hands it to
 * ConsultaLoaderAsync. The callback stores the rows and then notifies the Listener, so
 * onLoadStarted always comes first, followed by onLoadCompleted or onError.
 */
package br.com.renlavio.ceo.controller;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaQueryText;

public class BaseCadastroFiltroController {


    private final Listener mListener;

    public BaseCadastroFiltroController(Listener pListener) {
        mListener = pListener;
    }

    private ConsultaResult.Registros mRegistros;


    /**
     * Returns zero until the first successful load, because mRegistros stays null until then.
     */
    public int getRegistrosCount() {
        if (mRegistros == null)
            return 0;
        else
            return mRegistros.size();
    }

    /**
     * Only valid after a load has completed, and pos must be below getRegistrosCount().
     */
    public ConsultaResult.Registro getRegistro(int pos) {
        return mRegistros.get(pos);
    }

    public <T extends ConsultaBase & IConsultaQueryText> void filtrar(Class<T> pClasse, String pQueryText) {
        mListener.onLoadStarted();
        try {
            // Needs an accessible no-argument constructor. Reflection failures are rethrown
            // unchecked after onLoadStarted has already fired.
            T consulta = pClasse.newInstance();
            consulta.setQueryText(pQueryText);
            // A cached result calls back synchronously, so onLoadCompleted can fire before filtrar
            // returns.
            ConsultaLoaderAsync.loadConsulta(consulta, new ConsultaLoaderAsync.LoadConsultaCallback() {
                @Override
                public void onLoadConsulta(ConsultaResult result) {
                    mRegistros = result.getDados().getRegistros();
                    mListener.onLoadCompleted();
                }

                @Override
                public void onError(Exception e) {
                    mListener.onError(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public interface Listener {

        void onLoadStarted();

        void onLoadCompleted();

        void onError(Exception pException);
    }
}

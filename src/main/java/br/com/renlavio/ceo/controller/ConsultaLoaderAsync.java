/*
 * Starts a query for a user and delivers its result through LoadConsultaCallback. The overloads
 * resolve the user, either the logged-in one or a new one built from name and password, and all
 * end in the three-argument version. That version asks ConsultaLoader for a QueryBuilder and
 * either returns its cached result at once or runs executeQuery through FuturaCeoAsyncTask.
 * Callers must accept the callback arriving either synchronously or later on the main thread.
 */
package br.com.renlavio.ceo.controller;

import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class ConsultaLoaderAsync {

    public static void loadConsulta(final ConsultaBase consulta, final LoadConsultaCallback pCallback) {
        // Uses whatever user ControleAcesso holds, which is null before login and after logout.
        loadConsulta(consulta, ControleAcesso.getInstance().getUsuario(), pCallback);
    }

    public static void loadConsulta(ConsultaBase consulta, String pUsuario, String pSenha, LoadConsultaCallback pCallback) {
        loadConsulta(consulta, new Usuario(pUsuario, pSenha), pCallback);
    }

    public static void loadConsulta(final ConsultaBase pConsulta, final Usuario pUsuario, final LoadConsultaCallback pCallback) {

        try {
            final ConsultaLoader.QueryBuilder queryBuilder = ConsultaLoader.getInstance().createQueryBuilder(pConsulta, pUsuario);
            // The cached case calls back before this method returns, on the caller's thread.
            if (queryBuilder.hasCachedResult()) {
                //retorna os dados em cache de forma sincrona
                pCallback.onLoadConsulta(queryBuilder.getCachedResult());
            } else {
                //busca dados de forma assincrona
                FuturaCeoAsyncTask.<ConsultaResult>execute(new FuturaCeoAsyncTask.Listener<ConsultaResult>() {
                    @Override
                    public ConsultaResult doInBackground() throws Exception {
                        return queryBuilder.executeQuery();
                    }

                    @Override
                    public void onPostExecute(ConsultaResult result) {
                        pCallback.onLoadConsulta(result);
                    }

                    @Override
                    public void onError(Exception pException) {
                        pCallback.onError(pException);
                    }
                });

            }
        } catch (Exception e) {
            // Failures while building the query, or inside a synchronous callback, land here, so
            // onError can also run on the caller's thread.
            pCallback.onError(e);
        }
    }

    public interface LoadConsultaCallback {

        void onLoadConsulta(ConsultaResult result);

        void onError(Exception pException);
    }
}

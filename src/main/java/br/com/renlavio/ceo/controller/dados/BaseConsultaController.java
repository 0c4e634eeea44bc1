/*
 * Base for screens that show one query type T: it holds the current query and a callback, loads
 * results from cache or in the background, and passes them to the subclass through onLoadConsulta.
 * Filter changes arrive through updateFiltroConsulta or refreshConsulta. Custom-period queries go
 * through loadConsultaCompleta, which runs the query for the first constant of its period enum,
 * prefetches the other periods and then delivers the result via loadConsulta. A query must be
 * supplied through initConsulta or setConsulta before anything is loaded.
 */
package br.com.renlavio.ceo.controller.dados;

import br.com.renlavio.ceo.controller.ConsultaLoaderAsync;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Objects;

public abstract class BaseConsultaController<T extends ConsultaBase> {

    private ConsultaControllerCallback mCallback;
    private T mConsulta;

    /**
     * Guava's TypeToken resolves T against the runtime subclass, so a concrete subclass must bind
     * T to a class.
     */
    public Class<? extends ConsultaBase> getConsultaType() {
        return (Class) new TypeToken<T>(getClass()) {
        }.getType();
    }

    public ConsultaControllerCallback getCallback() {
        return mCallback;
    }

    public void setCallback(ConsultaControllerCallback pCallback) {
        mCallback = pCallback;
    }

    public T getConsulta() {
        return mConsulta;
    }

    public void setConsulta(T pConsulta) {
        mConsulta = pConsulta;
    }

    public abstract Class<? extends BaseFiltroBuilder> getFiltroBuilder();

    public abstract void onLoadConsulta(ConsultaResult pConsultaResult);

    /**
     * A cached result goes to onLoadConsulta and is reported complete within this call, without
     * onLoadStarted. Otherwise onLoadStarted fires first, and the result or error follows on the
     * main thread. The callback is optional here.
     */
    public void loadConsulta() {
        final T consulta = getConsulta();
        Usuario usuario = ControleAcesso.getInstance().getUsuario();
        ConsultaLoader.QueryBuilder queryBuilder = ConsultaLoader.getInstance().createQueryBuilder(consulta, usuario);
        boolean hasCachedResult = queryBuilder.hasCachedResult();
        if (hasCachedResult) {
            onLoadConsulta(queryBuilder.getCachedResult());
            if (getCallback() != null)
                getCallback().onLoadCompleted();
        } else {
            if (getCallback() != null)
                getCallback().onLoadStarted();
            ConsultaLoaderAsync.loadConsulta(consulta, new ConsultaLoaderAsync.LoadConsultaCallback() {
                @Override
                public void onLoadConsulta(ConsultaResult result) {
                    BaseConsultaController.this.onLoadConsulta(result);
                    if (getCallback() != null)
                        getCallback().onLoadCompleted();
                }

                @Override
                public void onError(Exception pException) {
                    if (getCallback() != null)
                        getCallback().onError(pException);
                }
            });
        }
    }

    /**
     * Custom-period queries take the full load path so that every period is fetched; other queries
     * load only the new filter.
     */
    public void updateFiltroConsulta(T pNovoFiltro) {
        if (pNovoFiltro instanceof IConsultaPeriodoPersonalizado) {
            // The old query is cast as well, so it must also implement the interface.
            IConsultaPeriodoPersonalizado filtroAntigo = (IConsultaPeriodoPersonalizado) mConsulta;
            IConsultaPeriodoPersonalizado filtroNovo = (IConsultaPeriodoPersonalizado) pNovoFiltro;
            IConsultaPeriodoPersonalizado filtroPadrao = (IConsultaPeriodoPersonalizado) pNovoFiltro.deepClone();
            ((ConsultaBase) filtroPadrao).setFiltrosPadrao();
            //verifica se mudou o periodo personalizado
            //se sim, precisamos atualizar os outros campos diferentes do filtro padrao
            if (changedPeriodo(filtroAntigo, filtroNovo) && changedPeriodo(filtroNovo, filtroPadrao)) {
                filtroNovo.setDataIniPersonalizado(filtroNovo.getDataIni());
                filtroNovo.setDataFimPersonalizado(filtroNovo.getDataFim());
                filtroNovo.setPeriodoConsulta(null);
            }
            mConsulta = pNovoFiltro;
            loadConsultaCompleta();
        } else {
            mConsulta = pNovoFiltro;
            loadConsulta();
        }
    }

    /**
     * Requires a callback, because mCallback is used here without a null check, as it also is in
     * updateFiltros and loadConsultaCompleta.
     */
    public void abrirFiltros() {
        mCallback.onAbrirFiltro(buildFiltro());
    }

    public Filtro buildFiltro() {
        try {
            // The builder class needs a no-argument constructor, and any failure, including one
            // inside build, is rethrown unchecked.
            BaseFiltroBuilder filtroBuilder = (BaseFiltroBuilder) getFiltroBuilder().newInstance();
            return filtroBuilder.build(getConsulta());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No changed filters means the default query, so all of its periods are loaded; otherwise only
     * the current query is loaded.
     */
    public void refreshConsulta() {
        T consulta = getConsulta();
        if (consulta.getFiltrosAlteradosCount() == 0) {
            loadConsultaCompleta();
        } else {
            loadConsulta();
        }
    }

    public void loadConsultaCompleta() {
        try {
            final T consulta = getConsulta();
            final Class classeConsulta = consulta.getClass();
            final ArrayList<ConsultaLoader.QueryBuilder> requiredQueries = new ArrayList<>();
            final ArrayList<ConsultaLoader.QueryBuilder> optionalQueries = new ArrayList<>();
            Usuario usuario = ControleAcesso.getInstance().getUsuario();
            // The default clone only supplies the period type. Its period must be non-null and its
            // class an enum; otherwise getEnumConstants returns null, the loop throws, and the
            // error is reported through onError.
            ConsultaBase consultaPadrao = consulta.deepClone();
            consultaPadrao.limparFiltros();
            consultaPadrao.setFiltrosPadrao();
            IConsultaPeriodoPersonalizado periodoPersonalizado = (IConsultaPeriodoPersonalizado) consultaPadrao;
            TiposComum.PeriodoBase periodoConsulta = periodoPersonalizado.getPeriodoConsulta();
            Class<? extends TiposComum.PeriodoBase> classePeriodo = (Class<? extends TiposComum.PeriodoBase>) periodoConsulta.getClass();
            TiposComum.PeriodoBase[] periodos = classePeriodo.getEnumConstants();
            for (TiposComum.PeriodoBase periodo : periodos) {
                // Each clone keeps the current query's class but is reset to default filters and
                // then given a single period.
                ConsultaBase clone = ConsultaUtils.cloneConsulta(consulta, classeConsulta);
                clone.setFiltrosPadrao();
                IConsultaPeriodoPersonalizado clonePeriodo = (IConsultaPeriodoPersonalizado) clone;
                clonePeriodo.setPeriodoConsulta(periodo);
                ConsultaLoader.QueryBuilder queryBuilder = ConsultaLoader.getInstance().createQueryBuilder(clone, usuario);
                if (!queryBuilder.hasCachedResult()) {
                    // Example: with periods A, B and C and only A uncached, A is required. If only
                    // B and C are uncached, requiredQueries is empty, so loadConsulta runs at once
                    // while B and C load in the background.
                    if (periodo == periodos[0]) {
                        requiredQueries.add(queryBuilder);
                    } else {
                        optionalQueries.add(queryBuilder);
                    }
                }

            }
            if (requiredQueries.isEmpty()) {
                loadConsulta();
            } else {
                mCallback.onLoadStarted();
                FuturaCeoAsyncTask.<ConsultaResult>execute(new FuturaCeoAsyncTask.Listener<ConsultaResult>() {
                    @Override
                    public ConsultaResult doInBackground() throws Exception {
                        // Required queries run one after another in a single task; the first
                        // failure stops the rest and goes to onError.
                        for (ConsultaLoader.QueryBuilder builder : requiredQueries) {
                            builder.executeQuery();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(ConsultaResult result) {
                        // Loads the current query, not the clones, so the cached result or a fresh
                        // fetch is delivered through the usual path.
                        loadConsulta();
                    }

                    @Override
                    public void onError(Exception pException) {
                        mCallback.onError(pException);
                    }
                });
            }
            // os demais periodos sao carregados em segundo plano, ignorando o resultado
            for (final ConsultaLoader.QueryBuilder queryBuilder : optionalQueries) {
                // Each optional period gets its own task, so these can run in parallel with the
                // required load.
                FuturaCeoAsyncTask.<ConsultaResult>execute(new FuturaCeoAsyncTask.Listener<ConsultaResult>() {
                    @Override
                    public ConsultaResult doInBackground() throws Exception {
                        queryBuilder.executeQuery();
                        return null;
                    }

                    @Override
                    public void onPostExecute(ConsultaResult result) {

                    }

                    @Override
                    public void onError(Exception pException) {

                    }

                });
            }


        } catch (Exception e) {
            // Reached on synchronous failures, such as a query that does not implement
            // IConsultaPeriodoPersonalizado.
            mCallback.onError(e);
        }
    }

    private boolean changedPeriodo(IConsultaPeriodoPersonalizado pFiltroNovo, IConsultaPeriodoPersonalizado pFiltroAntigo) {
        return Objects.equals(pFiltroNovo.hasPeriodoPersonalizado(), pFiltroAntigo.hasPeriodoPersonalizado()) &&
                (!Objects.equals(pFiltroNovo.getDataIni(), pFiltroAntigo.getDataIni()) ||
                        !Objects.equals(pFiltroNovo.getDataFim(), pFiltroAntigo.getDataFim()));
    }

    public ConsultaBase initConsulta() {
        try {
            // The resolved type needs a no-argument constructor; otherwise the failure is rethrown
            // unchecked.
            setConsulta((T) getConsultaType().newInstance());
            return getConsulta();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void updateFiltros() {
        mCallback.onUpdateFiltro(buildFiltro());
    }

    public interface ConsultaControllerCallback {
        void onLoadStarted();

        void onLoadCompleted();

        void onError(Exception pException);

        void onAbrirFiltro(Filtro pFiltro);

        void onUpdateFiltro(Filtro pFiltro);
    }
}

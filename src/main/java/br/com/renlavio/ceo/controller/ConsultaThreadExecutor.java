/*
 * Runs a batch of queries in parallel on one shared thread pool, so their results are loaded into
 * ConsultaLoader without the caller waiting. Each query is wrapped in a Runnable that calls
 * loadConsulta. Any exception is logged, not propagated, so one failing query does not stop the
 * others.
 */
package br.com.renlavio.ceo.controller;

import android.util.Log;

import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConsultaThreadExecutor {

    private static final String TAG = "ConsultaThreadExecutor";

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 0;

    // Sets the Time Unit to milliseconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * With the unbounded LinkedBlockingQueue used below, the pool does not grow past this many
     * threads. Tasks beyond 24 wait in the queue instead of starting extra threads up to
     * MAXIMUM_POOL_SIZE.
     */
    private static final int CORE_POOL_SIZE = 24;

    private static final int MAXIMUM_POOL_SIZE = 32;

    private final ThreadPoolExecutor mThreadPoolExecutor;

    private static ConsultaThreadExecutor sInstance;

    public ConsultaThreadExecutor() {
        mThreadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Only submits the work and returns before any query has run. The order in which the queries
     * finish is not fixed.
     */
    public synchronized void execute(ArrayList<ConsultaBase> pConsultasList) {
        for (ConsultaBase consulta : pConsultasList) {
            execute(getRunnable(consulta));
        }
    }

    private synchronized void execute(Runnable pRunnable) {
        mThreadPoolExecutor.execute(pRunnable);
    }

    private Runnable getRunnable(final ConsultaBase pConsultaBase) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    ConsultaLoader.getInstance().loadConsulta(pConsultaBase);
                } catch (Exception pE) {
                    Log.e(TAG, "Erro ao carregar consultas iniciais em background.", pE);
                }
            }
        };
    }

    /**
     * Creates the shared instance on first use. Synchronization keeps two threads from each
     * building their own pool.
     */
    public static synchronized ConsultaThreadExecutor getInstance() {
        ConsultaThreadExecutor result = sInstance;
        if (result == null) {
            result = new ConsultaThreadExecutor();
        }
        sInstance = result;
        return result;
    }
}

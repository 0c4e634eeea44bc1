package melbeTec.replicador.core;

import android.app.Activity;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.util.br.FuncoesUteis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uma operacao do replicador com o servidor do PDV. Roda fora da thread principal, uma de cada vez
 * na ordem em que foram pedidas, e avisa o fim na thread principal da activity por
 * ReplicacaoFinalizada.
 */
public abstract class ReplicadorSincronoRunnable implements Runnable {

    /**
     * Fim de uma operacao. O replicador chama onSuccess (com o que a operacao devolveu) ou onError
     * (com {"erro": mensagem}); quem implementa so OnSucesso/OnErro recebe o fim por eles.
     */
    public interface ReplicacaoFinalizada {

        default void OnSucesso() {
        }

        default void OnErro(String pMensagem) {
        }

        /**
         * These defaults chain to OnSucesso/OnErro. Overriding onSuccess or onError replaces that
         * call.
         */
        default void onSuccess(TJSONArray pJSONArray) {
            OnSucesso();
        }

        default void onError(TJSONObject pJSONObject) {
            OnErro(pJSONObject.getString("erro"));
        }
    }

    /**
     * A single thread runs operations one at a time, in execute order. As a daemon it never keeps
     * the process alive.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable pRunnable) {
            Thread thread = new Thread(pRunnable, "replicador");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Operacoes pedidas que ainda nao terminaram (a que roda e as da fila). */
    private static final AtomicInteger mPendentes = new AtomicInteger();

    private ReplicacaoFinalizada mOnFinalizada;
    private Activity mActivity;

    public void setOnFinalizada(ReplicacaoFinalizada pOnFinalizada) {
        mOnFinalizada = pOnFinalizada;
    }

    /** Poe a operacao na fila do replicador; o fim chega na thread principal de pActivity. */
    public void execute(Activity pActivity) {
        mActivity = pActivity;
        // Counted before queueing, so isOcupado is true from this call on, even before run starts.
        mPendentes.incrementAndGet();
        mExecutor.execute(this);
    }

    /** Se o replicador tem alguma operacao rodando ou na fila. */
    public static boolean isOcupado() {
        return mPendentes.get() > 0;
    }

    /** A operacao com o servidor; o que ela devolve vai para onSuccess. */
    protected abstract TJSONArray executar() throws Exception;

    @Override
    public final void run() {
        TJSONArray resultado = null;
        Exception erro = null;
        try {
            resultado = executar();
        } catch (Exception e) {
            erro = e;
        } finally {
            // Decremented before the end is posted, so inside onSuccess/onError this operation no
            // longer counts as pending.
            mPendentes.decrementAndGet();
        }
        final TJSONArray rResultado = resultado;
        final Exception rErro = erro;
        // mOnFinalizada is read on the UI thread when the end is delivered. A listener set after
        // execute still receives it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnFinalizada == null)
                    return;
                if (rErro == null) {
                    mOnFinalizada.onSuccess(rResultado);
                } else {
                    TJSONObject json = new TJSONObject();
                    json.addPairs("erro", FuncoesUteis.getExceptionMessage(rErro));
                    mOnFinalizada.onError(json);
                }
            }
        });
    }
}

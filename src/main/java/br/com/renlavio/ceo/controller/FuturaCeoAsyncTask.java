/*
 * Runs a Listener's doInBackground on the AsyncTask thread pool and then calls back on the main
 * thread. Any exception is caught into a Result. onPostExecute calls onError if an exception was
 * caught and otherwise passes the value on, so exactly one callback fires per execute.
 */
package br.com.renlavio.ceo.controller;

import android.os.AsyncTask;

public class FuturaCeoAsyncTask {

    public static <T> void execute(final Listener<T> pListener) {

        // THREAD_POOL_EXECUTOR lets several of these tasks run at once instead of queuing them one
        // after another.
        new AsyncTask<Void, Void, Result<T>>() {
            @Override
            protected Result<T> doInBackground(Void... params) {
                Result<T> result = new Result<>();
                try {
                    result.mResult = pListener.doInBackground();
                } catch (Exception pE) {
                    result.mError = pE;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Result<T> result) {
                super.onPostExecute(result);
                if (result.mError != null) {
                    pListener.onError(result.mError);
                } else {
                    pListener.onPostExecute(result.mResult);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public interface Listener<T> {
        T doInBackground() throws Exception;

        void onError(Exception pException);

        void onPostExecute(T result);
    }

    /**
     * Carries either the value or the caught exception from the worker thread to the main thread.
     * A null value with no error still counts as success.
     */
    private static class Result<T> {
        private T mResult;
        private Exception mError;
    }
}

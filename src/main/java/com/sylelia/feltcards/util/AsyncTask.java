/*
 * Wraps the platform AsyncTask so that subclasses implement a single parameterless doInBackground,
 * plus optional hooks that run before and after it. execute() wraps this object in a private
 * platform task and starts it on the shared thread pool. The platform task forwards each of its
 * three callbacks to the wrapped object, so onPostExecute runs on the main thread and
 * doInBackground on a pool thread.
 */
package com.sylelia.feltcards.util;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs work on the platform thread pool. The platform task holds this object until it is done.
 */
public abstract class AsyncTask<Result> {

    public static final Executor THREAD_POOL_EXECUTOR = LocalTask.THREAD_POOL_EXECUTOR;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground();

    protected void onPostExecute(Result o) {
    }

    /**
     * Every call builds a new platform task, so calling execute twice runs the work twice. Returns
     * this so that calls can be chained.
     */
    public final AsyncTask<Result> execute() {
        new LocalTask<>(this).executeOnExecutor(THREAD_POOL_EXECUTOR);

        return this;
    }

    private static class LocalTask<Result> extends android.os.AsyncTask<Void, Void, Result> {

        /**
         * Held strongly: callers keep no reference to the tasks they start.
         */
        private AtomicReference<AsyncTask> reference;

        LocalTask(AsyncTask task) {
            this.reference = new AtomicReference<>(task);
        }

        @Override
        protected void onPreExecute() {
            AsyncTask task = this.reference.get();

            if (task != null) {
                task.onPreExecute();
            }
        }

        @Override
        protected Result doInBackground(Void... voids) {
            AsyncTask task = this.reference.get();

            if (task != null) {
                // Unchecked cast from the raw wrapped type to the platform task's result type.
                return (Result) task.doInBackground();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result o) {
            AsyncTask task = this.reference.get();

            if (task != null) {
                task.onPostExecute(o);
            }
        }
    }
}

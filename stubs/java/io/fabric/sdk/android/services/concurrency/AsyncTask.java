// Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask, written from the
// app's callers: runs doInBackground on the given executor.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncTask<Params, Progress, Result> {
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        executor.execute(() -> doInBackground(params));
        return this;
    }
}

package com.qualabex.arkengramcalc;

import android.os.AsyncTask;

/**
 * An AsyncTask whose executeEx runs on the thread pool, so tasks started together run side by
 * side instead of one after another.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeEx(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}

// Stand-in for Google Play Services' PendingResult (not served by Maven Central); only the members
// this app calls. The work runs once, on the thread that first asks for the result.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
    private R mResult;
    private boolean mDone;

    protected abstract R compute();

    private synchronized R getResult() {
        if (!mDone) {
            mResult = compute();
            mDone = true;
        }
        return mResult;
    }

    /**
     * The work runs on the calling thread, so it is over before it could time out.
     */
    public final R await(long time, TimeUnit unit) {
        return getResult();
    }

    /**
     * The callback gets the result later, on the main looper.
     */
    public final void setResultCallback(final ResultCallback<R> callback) {
        final R result = getResult();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}

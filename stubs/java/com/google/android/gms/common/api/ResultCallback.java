// Stand-in for Google Play Services' ResultCallback (not served by Maven Central); only the
// members this app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}

/*
 * Static wrappers around android.util.Log that tag every message with LOGTAG and write only while
 * LOGD is true, so the app's logging can be switched off in one place.
 */
package com.welnetro.pedidos;

import android.util.Log;

public class QLog {
    public static final String LOGTAG = "Pedidos";
    /**
     * Flag para habilitar o desabilitar logs
     */
    static final boolean LOGD = true;

    public static void v(String log) {
        if (LOGD) {
            Log.v(LOGTAG, log);
        }
    }

    public static void d(String log) {
        if (LOGD) {
            Log.d(LOGTAG, log);
        }
    }

    public static void w(String log) {
        if (LOGD) {
            Log.w(LOGTAG, log);
        }
    }

    public static void e(String log) {
        if (LOGD) {
            Log.e(LOGTAG, log);
        }
    }

    /**
     * Log.wtf reports a condition that should never happen.
     */
    public static void wtf(String log) {
        if (LOGD) {
            Log.wtf(LOGTAG, log);
        }
    }
}

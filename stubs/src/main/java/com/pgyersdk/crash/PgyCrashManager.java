// Stand-in for the Pgyer crash SDK: register() logs uncaught crashes, then hands them on to the previous handler.
package com.pgyersdk.crash;

import android.util.Log;

public class PgyCrashManager {

    private static final String TAG = "PgyCrashManager";

    // Installs the handler unless it is already the default one, so repeated calls chain it only once.
    public static synchronized void register() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashLogger) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(current));
    }

    static class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashLogger(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e(TAG, "Uncaught crash in thread " + thread.getName(), throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}

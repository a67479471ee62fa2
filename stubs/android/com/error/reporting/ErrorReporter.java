// Stand-in for the app's crash reporting service: a reported exception goes to the log.
package com.error.reporting;

import android.util.Log;

public class ErrorReporter {

    public static void logException(Throwable throwable) {
        Log.e("ErrorReporter", "logException", throwable);
    }
}

/*
 * Sends log lines under one fixed tag: plain messages at debug level, and service failures at
 * warning level with their throwable and HTTP status.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Writes debugging messages to the device log.
 */
public final class DebugLogger {

    private static final String TAG = "MyChartDebug";
    private static final DebugLogger INSTANCE = new DebugLogger();

    private DebugLogger() {
    }

    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    public void logMessage(String message) {
        Log.d(TAG, message);
    }

    public void logException(ServiceError error, String message) {
        // A null error logs the message alone, with no throwable and no status.
        Throwable throwable = error == null ? null : error.getThrowable();
        String detail = error == null ? "" : " (status " + error.getStatusCode() + ")";
        Log.w(TAG, message + detail, throwable);
    }
}

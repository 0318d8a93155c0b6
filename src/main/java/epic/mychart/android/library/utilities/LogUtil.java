/*
 * Writes error messages at error level under one fixed tag, through a shared instance.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

/**
 * Writes error messages to the device log.
 */
public final class LogUtil {

    /**
     * Every message uses this tag, so filtering the device log by it shows all of them together.
     */
    private static final String TAG = "MyChart";
    private static final LogUtil INSTANCE = new LogUtil();

    private LogUtil() {
    }

    public static LogUtil getInstance() {
        return INSTANCE;
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }
}

/*
 * A helper with only static methods and a private constructor; it writes an error log line naming
 * the arrival fragment that was created without arguments.
 */
package epic.mychart.android.library.location.fragments;

import epic.mychart.android.library.utilities.LogUtil;

/**
 * Records unexpected states met by the arrival screens.
 */
final class DataPoint {

    private DataPoint() {
    }

    static void reportMissingArguments(int fragmentId) {
        LogUtil.getInstance().logError("Arrival fragment " + fragmentId + " was created without arguments");
    }
}

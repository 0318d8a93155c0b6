/*
 * Reports a fixed version string through one static accessor, with no state.
 */
package epic.mychart.android.library.utilities;

public final class AppVersion {

    public static String getVersion() {
        return "10.3.3";
    }
}

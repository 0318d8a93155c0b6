package epic.mychart.android.library.api.classes;

import android.content.Context;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * A class containing methods for interconnect testing.
 */
public class WPAPIServer {

    /**
     * Returns the interconnect testing URL. Intended for testing purposes only.
     * @param context Context to get the URL.
     * @return A String value with the URL.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getInterconnectTestingUrl(Context context) {
        // Reads the login URL the server currently uses, which may be the override set below.
        return WebServer.fetchLoginUrl(context);
    }

    /**
     * Sets the interconnect testing URL. Intended for testing purposes only.
     * @param testUrl A String value with a testing URL.
     */
    public static void setInterconnectTestingUrl(String testUrl) {
        WebServer.setOverrideUrl(testUrl);
    }
}

/*
 * Static forwarding methods that hand stream closing, Base64 decoding, currency formatting, login
 * state, logout and session ending to SessionUtil, and audit entries to AuditLogger. The class
 * keeps no state of its own.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.Closeable;
import java.math.BigDecimal;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.PatientAccess;

/**
 * Stream, byte and session helpers.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        SessionUtil.closeQuietly(closeable);
    }

    /**
     * @return the bytes of the Base64 text
     */
    public static byte[] decodeBytes(String base64Text) {
        // decodeBytes and toByteArray both return exactly what SessionUtil.decodeBase64 returns.
        return SessionUtil.decodeBase64(base64Text);
    }

    public static byte[] toByteArray(String base64Text) {
        return SessionUtil.decodeBase64(base64Text);
    }

    public static String formatCurrency(BigDecimal amount) {
        return SessionUtil.formatCurrency(amount);
    }

    /**
     * @return the amount formatted as currency, or the text as it is when it is not a number
     */
    public static String formatCurrencyString(String amount) {
        // Null gives an empty string instead of reaching the parser.
        if (amount == null) {
            return "";
        }
        try {
            // The text is trimmed before parsing, so " 12.50 " is formatted as a number, while
            // "N/A" fails to parse and is returned exactly as given, untrimmed.
            return SessionUtil.formatCurrency(new BigDecimal(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    public static String formatServiceAreas(Context context, PatientAccess patient) {
        // Returns the text that SessionUtil.getRefusalText gives for the patient.
        return SessionUtil.getRefusalText(context, patient);
    }

    public static boolean isLoggedIn() {
        return SessionUtil.isLoggedIn();
    }

    public static void logout(Activity activity, boolean showLogoutNotice, boolean showLoginScreen) {
        SessionUtil.logout(activity, showLogoutNotice, showLoginScreen);
    }

    public static void endSession() {
        // Ends the session using the shared application context, with fixed arguments false,
        // false, null and false.
        SessionUtil.endSession(MyChartManager.applicationContext, false, false, null, false);
    }

    public static void addAuditLogItem(AuditLogItem item) {
        AuditLogger.log(item);
    }

    /**
     * @return true when the activity is being recreated from saved state
     */
    public static boolean wasRestored(Bundle savedInstanceState, Activity activity) {
        // The answer depends only on whether the saved state bundle is non-null.
        return savedInstanceState != null;
    }
}

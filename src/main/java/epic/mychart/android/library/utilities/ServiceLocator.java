/*
 * Static facade over the session state kept by SessionStore, giving its checks the names that
 * screens use. Most methods return the matching SessionStore value directly. isLoggedIn needs both
 * a user and a session ticket, and isEmptyDeviceMessageAllowed uses that same test.
 * getCurrentUserId returns null rather than failing when no user is stored.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The session state of the logged-in user, as {@link SessionStore} keeps it, with the lookups
 * that screens make of the current user, patient and organization.
 */
public class ServiceLocator extends SessionStore {

    public static boolean isLoggedIn() {
        return getUser() != null && getSessionTicket() != null;
    }

    public static WebServer getWebServer() {
        return getServer();
    }

    public static String getCurrentUserId() {
        AuthenticateResponse user = getUser();
        return user == null ? null : user.getAccountId();
    }

    public static PatientContext getCurrentPatientContext() {
        return getPatientContext();
    }

    public static String getCustomAppName() {
        return getBrandName();
    }

    /**
     * Checks the key for a single patient, chosen by index. isSettingEnabled checks a key with no
     * patient index.
     */
    public static boolean hasSecurityPoint(String key, int patientIndex) {
        return hasAccessKeyAt(key, patientIndex);
    }

    public static boolean isSettingEnabled(String key) {
        return hasAccessKey(key);
    }

    public static boolean isFeatureAvailable(AuthenticateResponse.Available2014Features feature) {
        return hasFeature2014(feature);
    }

    public static boolean isBluetoothArrivalEnabled() {
        return isUsingBluetoothBeacons();
    }

    public static boolean isCopyrightRowAllowed() {
        return requiresCopyrightLink();
    }

    public static boolean isEmptyDeviceMessageAllowed() {
        return isLoggedIn();
    }

    public static boolean isMyChartWebEnabled() {
        return isWebAppSupported();
    }
}

/*
 * Keeps a random per-installation ID, a cached Device object and, for each organization, the
 * secondary login settings in PreferenceStore. Those settings are the username, token, passcode,
 * enable flags, failed attempt count and user IDs. orgKey builds each per-organization key from an
 * item name and an organization ID. Overloads without an orgId read the organization from
 * CustomStrings, which updateOrgSettings changes, so the organization must be chosen before they
 * are used. Passcode login counts as enabled only with its flag set and a passcode stored, and
 * biometric login only with its flag set and a token stored. The remove methods keep that shared
 * token while the other method's flag is still on.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.UUID;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.general.CustomStrings;

/**
 * This device's identity and the secondary login (passcode and biometric) settings it keeps for
 * each organization.
 */
public final class DeviceUtil2 {

    /**
     * The first three keys are device-wide and used as they stand. Every key from KEY_USERNAME
     * down is only ever passed through orgKey, so each organization gets its own copy.
     */
    private static final String KEY_DEVICE_ID = "WPDeviceID";
    private static final String KEY_SENT_TOKEN = "WPSentTokenToServer";
    private static final String KEY_DOWNLOAD_WARNING_DISABLED = "WPDownloadWarningDisabled";
    private static final String KEY_USERNAME = "SecondaryLoginUsername";
    private static final String KEY_TOKEN = "SecondaryLoginToken";
    private static final String KEY_PASSCODE = "Passcode";
    private static final String KEY_PASSCODE_ENABLED = "PasscodeEnabled";
    private static final String KEY_BIOMETRIC_ENABLED = "BiometricEnabled";
    private static final String KEY_PASSCODE_ATTEMPTS = "PasscodeAttempts";
    private static final String KEY_USER_ID = "StoredUserId";
    private static final String KEY_AUTH_USER_ID = "StoredAuthUserId";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_FEATURE_SEEN = "FeatureSeen";

    /**
     * The instance exists for callers of getPushNotificationStatus, the only instance method; all
     * state is static.
     */
    private static final DeviceUtil2 INSTANCE = new DeviceUtil2();
    /**
     * getDevice builds this lazily under the class lock, and clearStoredDeviceInfo drops it, so
     * the next getDevice rebuilds it from the stored ID and saved push status.
     */
    private static Device sDevice;

    private DeviceUtil2() {
    }

    public static DeviceUtil2 getInstance() {
        return INSTANCE;
    }

    /**
     * Joins the prefix, item and organization with carets, so item Passcode for organization A1
     * gives DeviceUtil^Passcode^A1. A null organization gives DeviceUtil^Passcode^, the same key
     * as an empty one. Some callers put a user key or a feature key in the organization slot.
     */
    private static String orgKey(String item, String orgId) {
        return "DeviceUtil^" + item + "^" + (orgId == null ? "" : orgId);
    }

    /**
     * Read on every call rather than cached, so an organization chosen with updateOrgSettings
     * applies at once to every overload without an orgId.
     */
    private static String currentOrgId() {
        return CustomStrings.getOrgId();
    }

    //region Device
    /**
     * @return the ID of this installation, made once and kept
     */
    public static String getDeviceId() {
        // A missing or empty stored value is replaced by a new random UUID, which is written back
        // so later calls and later launches return the same ID.
        String deviceId = PreferenceStore.getString(KEY_DEVICE_ID, null);
        if (StringUtil.isNullOrEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PreferenceStore.putString(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static synchronized Device getDevice() {
        if (sDevice == null) {
            sDevice = new Device(getDeviceId(), Build.MODEL);
            sDevice.setPnStatus(Device.getSavedPnStatus());
        }
        return sDevice;
    }

    public static Device getCurrentDevice() {
        return getDevice();
    }

    public Device.PnStatus getPushNotificationStatus() {
        return getDevice().getPnStatus();
    }

    /**
     * Forgets the push registration, so the device registers again.
     */
    public static void resetDeviceRegistration(Context context) {
        getDevice().setPushToken("");
        PreferenceStore.putBooleanSync(KEY_SENT_TOKEN, false);
    }

    public static synchronized void clearStoredDeviceInfo(Context context) {
        // Drops only the cached Device. The stored device ID and preferences stay, so getDevice
        // recreates it with the same ID.
        sDevice = null;
    }
    //endregion

    //region Accounts
    /**
     * Remembers which user (and which authenticated user) the secondary login settings belong to.
     */
    public static void setAccount(String userId, String authUserId) {
        // Both IDs are stored under the current organization. A null authUserId stores userId in
        // its place, so getStoredAuthUserId then returns the plain user ID.
        PreferenceStore.putString(orgKey(KEY_USER_ID, currentOrgId()), userId);
        PreferenceStore.putString(orgKey(KEY_AUTH_USER_ID, currentOrgId()), authUserId == null ? userId : authUserId);
    }

    public static String getStoredUserId() {
        return PreferenceStore.getString(orgKey(KEY_USER_ID, currentOrgId()), null);
    }

    public static String getCurrentUserId() {
        return getStoredUserId();
    }

    public static String getStoredAuthUserId() {
        return PreferenceStore.getString(orgKey(KEY_AUTH_USER_ID, currentOrgId()), null);
    }

    public static String getSavedAccessToken(String userKey) {
        // The user key takes the organization slot of orgKey, so access tokens are kept per user
        // key rather than per current organization, and clearOrgSettings leaves them in place.
        return PreferenceStore.getString(orgKey(KEY_ACCESS_TOKEN, userKey), null);
    }

    public static void saveAccessToken(String userKey, String accessToken) {
        PreferenceStore.putString(orgKey(KEY_ACCESS_TOKEN, userKey), accessToken);
    }

    public static void clearAccessToken(String userKey) {
        PreferenceStore.removeKey(orgKey(KEY_ACCESS_TOKEN, userKey));
    }
    //endregion

    //region Secondary login
    public static void setSecondaryLoginUsername(String username) {
        PreferenceStore.putString(orgKey(KEY_USERNAME, currentOrgId()), username);
    }

    public static String getSecondaryLoginUsername() {
        return getSecondaryLoginUsername(currentOrgId());
    }

    public static String getSecondaryLoginUsername(String orgId) {
        return PreferenceStore.getString(orgKey(KEY_USERNAME, orgId), null);
    }

    public static String getSavedUsername(String orgId) {
        return getSecondaryLoginUsername(orgId);
    }

    public static String getSecondaryLoginToken(String orgId) {
        return PreferenceStore.getString(orgKey(KEY_TOKEN, orgId), null);
    }

    public static void setBiometricToken(String token) {
        // Written under the same token key that getSecondaryLoginToken reads and that
        // removeBiometric and removePasscode share between the two login methods.
        PreferenceStore.putString(orgKey(KEY_TOKEN, currentOrgId()), token);
    }

    public static String getStoredPasscode() {
        return getStoredPasscode(currentOrgId());
    }

    public static String getStoredPasscode(String orgId) {
        return PreferenceStore.getString(orgKey(KEY_PASSCODE, orgId), null);
    }

    /**
     * Stores the passcode for the organization and turns passcode login on.
     */
    public static void setPasscode(String passcode, String orgId) {
        // Stores the passcode, then the enable flag, then resets the failed count to zero, so a
        // new passcode starts with every attempt available.
        PreferenceStore.putString(orgKey(KEY_PASSCODE, orgId), passcode);
        PreferenceStore.putBooleanSync(orgKey(KEY_PASSCODE_ENABLED, orgId), true);
        setPasscodeAttempts(0, orgId);
    }

    public static String getSavedPasscode(String orgId) {
        return getStoredPasscode(orgId);
    }

    public static boolean isPasscodeEnabled() {
        return isPasscodeEnabled(currentOrgId());
    }

    public static boolean isPasscodeEnabled(String orgId) {
        // Both parts are needed. disablePasscode clears only the flag, and a flag left set with a
        // null or empty passcode still reads as disabled.
        return PreferenceStore.getBooleanOrDefault(orgKey(KEY_PASSCODE_ENABLED, orgId), false)
                && !StringUtil.isNullOrEmpty(getStoredPasscode(orgId));
    }

    public static boolean isBiometricEnabled() {
        return isBiometricEnabled(currentOrgId());
    }

    public static boolean isBiometricEnabled(String orgId) {
        // Checks the flag only, with no token check, unlike isBiometricLoginEnabled; a missing key
        // reads as false.
        return PreferenceStore.getBooleanOrDefault(orgKey(KEY_BIOMETRIC_ENABLED, orgId), false);
    }

    public static boolean isBiometricLoginEnabled(String orgId) {
        // True only when the flag is set and a non-empty token is stored, so biometric login stays
        // off until a token has been written.
        return isBiometricEnabled(orgId) && !StringUtil.isNullOrEmpty(getSecondaryLoginToken(orgId));
    }

    public static boolean isBiometricAllowed(String orgId) {
        return isBiometricLoginEnabled(orgId);
    }

    /**
     * @return true when a secondary login is set up for the organization
     */
    public static boolean isOrgEnabled(String orgId) {
        return isPasscodeEnabled(orgId) || isBiometricLoginEnabled(orgId);
    }

    public static void enableBiometric(Context context) {
        // Writes only the flag for the current organization. Without a stored token,
        // isBiometricLoginEnabled stays false.
        PreferenceStore.putBooleanSync(orgKey(KEY_BIOMETRIC_ENABLED, currentOrgId()), true);
    }

    public static void disableBiometricLogin(Context context, String orgId) {
        PreferenceStore.putBooleanSync(orgKey(KEY_BIOMETRIC_ENABLED, orgId), false);
    }

    public static void disablePasscode(Context context, String orgId) {
        // The passcode text stays stored, but isPasscodeEnabled reads false once the flag is off.
        // The attempt count restarts at zero.
        PreferenceStore.putBooleanSync(orgKey(KEY_PASSCODE_ENABLED, orgId), false);
        setPasscodeAttempts(0, orgId);
    }

    public static void removeBiometric(Context context) {
        removeBiometric(context, currentOrgId());
    }

    public static void removeBiometric(Context context, String orgId) {
        // The flag is cleared first. The token is shared with the passcode settings, so it is
        // removed only when passcode login is off as well; while a passcode is enabled it stays
        // stored.
        disableBiometricLogin(context, orgId);
        if (!isPasscodeEnabled(orgId)) {
            PreferenceStore.removeKey(orgKey(KEY_TOKEN, orgId));
        }
    }

    public static void removePasscode(Context context) {
        removePasscode(context, currentOrgId());
    }

    public static void removePasscode(Context context, String orgId) {
        // disablePasscode also resets the attempt count, and the passcode is then deleted. The
        // shared token is removed unless the biometric flag is still set.
        disablePasscode(context, orgId);
        PreferenceStore.removeKey(orgKey(KEY_PASSCODE, orgId));
        if (!isBiometricEnabled(orgId)) {
            PreferenceStore.removeKey(orgKey(KEY_TOKEN, orgId));
        }
    }

    public static int getPasscodeAttempts(String orgId) {
        // A missing key reads as 0. The count is kept per organization and is reset by setPasscode
        // and disablePasscode.
        return PreferenceStore.getInt(orgKey(KEY_PASSCODE_ATTEMPTS, orgId), 0);
    }

    public static void setPasscodeAttempts(int count, String orgId) {
        PreferenceStore.putInt(orgKey(KEY_PASSCODE_ATTEMPTS, orgId), count);
    }

    public static int getFailedPasscodeAttempts(String orgId) {
        return getPasscodeAttempts(orgId);
    }

    public static void setFailedPasscodeAttempts(int count, String orgId) {
        setPasscodeAttempts(count, orgId);
    }

    /**
     * @return the number stored under the key, such as a passcode attempt count
     */
    public static int getAttemptCount(String key) {
        // The key is used as given, without orgKey, so it must already be a complete preference
        // key; a missing key reads as 0.
        return PreferenceStore.getInt(key, 0);
    }
    //endregion

    //region Organizations
    /**
     * Makes the organization the one whose settings are read and written.
     */
    public static void updateOrgSettings(Context context, String orgId) {
        // Changes only the current organization in CustomStrings; no stored setting is moved or
        // read.
        CustomStrings.setOrgId(orgId);
    }

    /**
     * Removes the secondary login settings of the organization.
     */
    public static void clearOrgSettings(Context context, String orgId) {
        // Removes the eight per-organization keys. The device ID, sent-token flag, download
        // warning flag, access tokens and feature flags are kept.
        PreferenceStore.removeKey(orgKey(KEY_USERNAME, orgId));
        PreferenceStore.removeKey(orgKey(KEY_TOKEN, orgId));
        PreferenceStore.removeKey(orgKey(KEY_PASSCODE, orgId));
        PreferenceStore.removeKey(orgKey(KEY_PASSCODE_ENABLED, orgId));
        PreferenceStore.removeKey(orgKey(KEY_BIOMETRIC_ENABLED, orgId));
        PreferenceStore.removeKey(orgKey(KEY_PASSCODE_ATTEMPTS, orgId));
        PreferenceStore.removeKey(orgKey(KEY_USER_ID, orgId));
        PreferenceStore.removeKey(orgKey(KEY_AUTH_USER_ID, orgId));
    }

    public static void removeCachedOrgData(Context context, String orgId) {
        clearOrgSettings(context, orgId);
    }

    /**
     * Deletes the files kept for the organization.
     */
    public static void removeCachedOrgFiles(Context context, String orgId) {
        // Files live in the cache directory under org_ followed by the organization ID, which is
        // org_null for a null ID. listFiles returns null when the directory is missing, and the
        // check skips that case.
        File directory = new File(context.getCacheDir(), "org_" + orgId);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only top-level files are deleted, and the delete results are ignored.
                // File.delete on the directory then succeeds only if it is empty, so a remaining
                // subdirectory keeps it in place.
                file.delete();
            }
        }
        directory.delete();
    }
    //endregion

    //region Notices
    public static boolean isFeatureAlertDismissed(String featureKey) {
        // The feature key takes the organization slot, so a dismissal is kept per feature for the
        // whole device, not per organization; unseen features read false.
        return PreferenceStore.getBooleanOrDefault(orgKey(KEY_FEATURE_SEEN, featureKey), false);
    }

    public static void markNewFeatureSeen(String featureKey) {
        PreferenceStore.putBooleanSync(orgKey(KEY_FEATURE_SEEN, featureKey), true);
    }

    public static boolean isDownloadWarningDisabled() {
        // Device-wide flag, not per organization; it reads false until
        // setDownloadWarningDisabled(true) is called.
        return PreferenceStore.getBooleanOrDefault(KEY_DOWNLOAD_WARNING_DISABLED, false);
    }

    public static void setDownloadWarningDisabled(boolean disabled) {
        PreferenceStore.putBooleanSync(KEY_DOWNLOAD_WARNING_DISABLED, disabled);
    }
    //endregion
}

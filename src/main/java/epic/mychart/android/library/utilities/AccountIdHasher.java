/*
 * Stores per-account personalization in PreferenceStore under keys that join the user key prefix,
 * the account ID, a caret and an item name. Each change is also pushed to an in-memory patient
 * from SessionStore. The color index goes to the patient whose account ID matches, while photo
 * changes go to the patient at a given index. Every method refuses a null or empty account ID and
 * reports the outcome as a boolean.
 */
package epic.mychart.android.library.utilities;

import android.net.Uri;

import epic.mychart.android.library.general.PatientAccess;

/**
 * Keeps the personalization a user gives each account (color, nickname, photo) on this device,
 * under keys built from the account ID.
 */
public final class AccountIdHasher {

    private AccountIdHasher() {
    }

    /**
     * For account "A1" and item "Photo", the key is the prefix from buildUserKey followed by
     * "A1^Photo".
     */
    private static String buildKey(String accountId, String item) {
        return PreferenceStore.buildUserKey() + accountId + "^" + item;
    }

    /**
     * Stores the color index for the account.
     *
     * @return true if it was stored
     */
    public static boolean accountIdMatchesIndex(int colorIndex, String accountId) {
        // A null or empty ID stores nothing and returns false.
        if (StringUtil.isNullOrEmpty(accountId)) {
            return false;
        }
        PreferenceStore.putInt(buildKey(accountId, "ColorIndex"), colorIndex);
        // The patient is found by account ID, not by index. If no patient in the session list
        // matches, the stored value still changes and no patient object is updated.
        PatientAccess patient = findPatient(accountId);
        if (patient != null) {
            patient.updateColorIndex(colorIndex);
        }
        return true;
    }

    /**
     * Stores the nickname for the account.
     *
     * @return true if it was stored
     */
    public static boolean nicknameMatchesAccountId(String nickname, String accountId) {
        if (StringUtil.isNullOrEmpty(accountId)) {
            return false;
        }
        // Only the stored value changes here; no in-memory patient is updated, unlike the color
        // and photo methods.
        PreferenceStore.putString(buildKey(accountId, "Nickname"), nickname);
        return true;
    }

    /**
     * Stores the photo for the account and shows it for the patient at the index.
     *
     * @return true if it was stored
     */
    public static boolean setPhotoForAccount(Uri photoUri, String accountId, int patientIndex) {
        if (StringUtil.isNullOrEmpty(accountId) || photoUri == null) {
            return false;
        }
        PreferenceStore.putString(buildKey(accountId, "Photo"), photoUri.toString());
        // The in-memory patient is chosen by patientIndex, independently of accountId.
        PatientAccess patient = SessionStore.getPatientAccess(patientIndex);
        if (patient != null) {
            patient.setPhotoUri(photoUri);
        }
        return true;
    }

    /**
     * Removes the stored photo of the account.
     *
     * @return true if the account had one
     */
    public static boolean removePhotoForAccount(String accountId, int patientIndex) {
        if (StringUtil.isNullOrEmpty(accountId)) {
            return false;
        }
        String key = buildKey(accountId, "Photo");
        // Checked before removal so the return value says whether a photo existed. The patient's
        // photo is cleared either way.
        boolean hadPhoto = PreferenceStore.containsKey(key);
        PreferenceStore.removeKey(key);
        PatientAccess patient = SessionStore.getPatientAccess(patientIndex);
        if (patient != null) {
            patient.setPhotoUri(null);
        }
        return hadPhoto;
    }

    private static PatientAccess findPatient(String accountId) {
        for (PatientAccess patient : SessionStore.getPatientAccessList()) {
            if (accountId.equals(patient.getAccountId())) {
                return patient;
            }
        }
        return null;
    }
}

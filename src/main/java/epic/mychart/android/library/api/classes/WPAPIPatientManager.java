package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnChangeColorListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnChangeNicknameListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnChangePhotoListener;
import epic.mychart.android.library.personalize.PersonalizeRequests;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @deprecated Replaced by {@link WPAPIPersonManager}
 */
@Deprecated
@SuppressWarnings("unused")
public final class WPAPIPatientManager {

    /**
     * Private constructor to block users from constructing an instance of this class.
     */
    private WPAPIPatientManager() {
    }

    /**
     * Examines whether the current user can set a color.
     *
     * @return Returns a boolean value indicating if the current user can set color for any user.
     * @deprecated Replaced by {@link WPAPIPersonManager#canSetColors()}
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public static boolean canSetColor() {
        // Color uses isSupported while nickname uses canPersonalize, so the two permissions can
        // differ.
        return PersonalizeRequests.isSupported();
    }

    /**
     * Examines whether the current user can set a nickname.
     *
     * @return Returns a boolean value indicating if the current user can set nickname for any user.
     * @deprecated Replaced by {@link WPAPIPersonManager#canSetNicknames()}
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public static boolean canSetNickname() {
        return PersonalizeRequests.canPersonalize();
    }

    /**
     * Examines whether the current user can set a photo.
     *
     * @return Returns a boolean value indicating if the current user can set the photo for any user.
     * @deprecated Replaced by {@link WPAPIPersonManager#canSetPhotos()}
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public static boolean canSetPhoto() {
        return PersonalizeRequests.isPhotoUploadAllowed();
    }

    /**
     * Retrieves the currently selected patient.
     *
     * @return Returns an IWPPatient instance representing the currently selected patient.
     * @deprecated Replaced by {@link WPAPIPersonManager#getCurrentPerson()}
     */
    @Nullable
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    public static IWPPatient getCurrentPatient() {
        return SessionStore.getCurrentPatientAccess();
    }

    /**
     * Returns all patients associated with the current user.
     *
     * @return Returns a list of the user's patients, or an empty list if there are none.
     * @deprecated Replaced by {@link WPAPIPersonManager#getPersonList()}
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    public static List<IWPPatient> getPatients() {
        // The list is raw-typed and copied, so changes to the returned list do not touch the
        // session list.
        List patientList = SessionStore.getPatientAccessList();
        if (patientList == null || patientList.isEmpty()) {
            // An empty immutable list is returned for both a null and an empty session list;
            // callers must not add to it.
            return Collections.emptyList();
        }
        return new ArrayList<>(patientList);
    }

    /**
     * Sets color for a user associated with the provided patient.
     *
     * @param availableIndex An integer value representing the color of the user associated with the provided patient.
     * @param patient        An IWPPatient instance representing the patient associated with the user for which color will be set. The patient must be in the list retrieved by {@link #getPatients()}.
     * @param listener       IWPOnChangeColorListener instance that will wait for the success callback or the failure callback, indicating the result of the method call.
     * @deprecated Replaced by {@link WPAPIPersonManager#setColor(Context, int, IWPPerson, IWPPersonManagerListener)}
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    public static void setColor(@Nullable IWPPatient patient, int availableIndex, @Nullable final IWPOnChangeColorListener listener) {

        // The listener is optional; every notification below checks it for null.
        if (!canSetColor()) {
            if (listener != null) {
                listener.onFailed(new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            }
            return;
        }

        PersonalizeRequests.setPatientColorIndex(patient, availableIndex, new PersonalizeRequests.ColorCallback() {

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPAPIError("Fail to set color", WPAPIErrorType.GENERIC_FAILURE));
                }
            }

            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }
        });
    }

    /**
     * Sets the current patient for the current user.
     *
     * @param userContext The current context.
     * @param patient     An IWPPatient instance representing the patient which will be chosen to be selected. The patient must be in the list retrieved by {@link #getPatients()}.
     * @deprecated Replaced by {@link WPAPIPersonManager#setCurrentPerson(Context, IWPPerson)}
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    public static void setCurrentPatient(@NonNull Context userContext, @Nullable IWPPatient patient) {
        List patientList = getPatients();
        // Lookup uses the list's equals-based indexOf; a patient not in the list, or null, does
        // nothing and reports nothing.
        int index = patientList.indexOf(patient);
        if (index >= 0) {
            // The session switches by position, so the index must come from the same list ordering
            // the session holds.
            SessionStore.switchLocalUser(userContext, index);
        }
    }

    /**
     * Sets or resets a nickname for the current user associated with the provided patient.
     *
     * @param patient              An IWPPatient instance representing the patient associated with the user whose nickname will be changed. The patient must be in the list retrieved by {@link #getPatients()}.
     * @param nicknameToSet        A String value representing the nickname to be set for this user. If this value is empty, nickname will be reset to the patient's name.
     * @param listener             IWPOnChangeNicknameListener instance that will wait for the success callback or the failure callback, indicating the result of the method call.
     * @deprecated Replaced by {@link WPAPIPersonManager#setNickname(Context, String, IWPPerson, IWPPersonManagerListener)}
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    @Nullable
    public static AsyncTask setNickname(@Nullable IWPPatient patient, @Nullable String nicknameToSet, @Nullable final IWPOnChangeNicknameListener listener) {

        if (!canSetNickname()) {
            if (listener != null) {
                listener.onFailed(new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            }
            return null;
        }

        // A null nickname skips the length check and falls back to the patient's name below.
        if (nicknameToSet != null && nicknameToSet.length() > 20) {
            if (listener != null) {
                listener.onFailed(new WPAPIError("Nickname more than 20 characters", WPAPIErrorType.GENERIC_FAILURE));
            }
            return null;
        }

        // if no new nickname is specified, fall back to the patient's name
        String finalName = nicknameToSet == null ? "" : nicknameToSet.trim();
        // A whitespace-only nickname is not treated as empty here and is sent as an empty trimmed
        // string.
        if (StringUtil.isNullOrEmpty(nicknameToSet)) {
            finalName = patient.getName().trim();
            if (finalName.length() > 20) {
                // The fallback name is cut to 20 characters and trimmed again so a cut that ends
                // on a space leaves no trailing blank.
                finalName = finalName.substring(0, 20).trim();
            }
        }

        // Returns the task so the caller can track or cancel the request.
        return PersonalizeRequests.updateDisplayName(patient, finalName, new PersonalizeRequests.NameCallback() {

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPAPIError("Fail to set nickname", WPAPIErrorType.GENERIC_FAILURE));
                }
            }

            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }
        });
    }

    /**
     * Sets the photo for a user associated with the provided patient.
     *
     * @param photoContext The current context.
     * @param patient      An IWPPatient instance representing the patient associated with the user whose photo will be set.
     *                     The patient must be in the list retrieved by {@link #getPatients()}.
     * @param photoUri     A Uri pointing to the photo file that will be uploaded.
     * @param listener     IWPOnChangePhotoListener instance that will wait for the success callback or the failure callback,
     *                     indicating the result of the method call.
     * @deprecated Replaced by {@link WPAPIPersonManager#setPhoto(Context, Bitmap, IWPPerson, IWPPersonManagerListener)}
     */
    @Deprecated
    @SuppressWarnings({"WeakerAccess", "deprecation"})
    @Nullable
    public static AsyncTask setPhoto(@NonNull Context photoContext, @Nullable IWPPatient patient, @NonNull Uri photoUri,
                              @Nullable final IWPOnChangePhotoListener listener) {
        // Photo upload has no length or format checks here; the Uri is passed straight through.
        if (!canSetPhoto()) {
            if (listener != null) {
                listener.onFailed(new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            }
            return null;
        }

        return PersonalizeRequests.setPatientPhoto(photoContext, patient, photoUri, new PersonalizeRequests.PhotoCallback() {
            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPAPIError("Fail to set photo", WPAPIErrorType.GENERIC_FAILURE));
                }
            }

            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }
        });
    }

}

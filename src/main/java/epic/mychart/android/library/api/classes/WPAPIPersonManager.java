package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.api.interfaces.listeners.IWPPersonManagerListener;
import epic.mychart.android.library.personalize.EditablePerson;
import epic.mychart.android.library.personalize.PersonalizeWebService;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class containing methods for managing persons logged in under a single login.
 */
@SuppressWarnings("unused")
public class WPAPIPersonManager {

    /**
     * Private constructor to block users from constructing an instance of this class.
     */
    private WPAPIPersonManager() {}

    /**
     * Determines if the currently authenticated user is allowed to set the color of persons accessible
     * by that user
     *
     * @return Boolean value indicating if the user can manage a person color or not
     */
    public static boolean canSetColors() {
        // Must have full authentication to access the homepage and change the color of persons
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            // Every capability check first requires full homepage access, so limited
            // authentication always returns false.
            return false;
        }

        // Determine if the current user is authorized to change the color of persons accessible from this login
        return SessionStore.hasAccessKeyForPatient("PERSONALIZE", SessionStore.getSelfPatient());
    }

    /**
     * Determines if the currently authenticated user is allowed to set the nickname of persons accessible
     * by that user
     *
     * @return Boolean value indicating if the user can manage a person nickname or not
     */
    public static boolean canSetNicknames() {
        // Must have full authentication to access the homepage and change the nickname of persons
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            return false;
        }

        // Determine if the current user is authorized to change the nickname of persons accessible from this login
        return SessionStore.hasAccessKeyForPatient("PERSONALIZE", SessionStore.getSelfPatient());
    }

    /**
     * Determines if the currently authenticated user is allowed to set the photo of persons accessible
     * by that user
     *
     * @return Boolean value indicating if the user can manage a person photo or not
     */
    public static boolean canSetPhotos() {
        // Must have full authentication to access the homepage and change the photo of persons
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            return false;
        }

        // Determine if the current user is authorized to change the photo of persons accessible from this login
        boolean canPersonalize = SessionStore.hasAccessKeyForPatient("PERSONALIZE", SessionStore.getSelfPatient());
        // Photos need both PERSONALIZE and PHOTOUPLOAD on the self patient.
        boolean canUploadPhoto = SessionStore.hasAccessKeyForPatient("PHOTOUPLOAD", SessionStore.getSelfPatient());
        return canPersonalize && canUploadPhoto;
    }

    /**
     * Invokes the onColorSetForPerson callback on the given listener, if the listener is not null
     *
     * @param listener Listener to invoke the callback on
     * @param person The person whose color was updated
     * @param wpAPIError Error object with information if the person color update failed
     */
    private static void notifyColorSet(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        if (listener != null) {
            listener.onColorSetForPerson(person, wpAPIError);
        }
    }

    /**
     * Invokes the onNicknameSetForPerson callback on the given listener, if the listener is not null
     * @param listener Listener to invoke the callback on
     * @param person The person whose nickname was updated
     * @param wpAPIError Error object with information if the person nickname update failed
     */
    private static void notifyNicknameSet(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        if (listener != null) {
            listener.onNicknameSetForPerson(person, wpAPIError);
        }
    }

    /**
     * Invokes the onPhotoSetForPerson callback on the given listener, if the listener is not null
     * @param listener Listener to invoke the callback on
     * @param person The person whose photo was updated
     * @param wpAPIError Error object with information if the person photo update failed
     */
    private static void notifyPhotoSet(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        if (listener != null) {
            listener.onPhotoSetForPerson(person, wpAPIError);
        }
    }

    /**
     * Gets a list of the color values that may be assigned as an person's color.
     *
     * @param context The Context that we are referencing
     * @return An array of integer values representing the colors the
     * user may choose from to assign as an person's color
     */
    @SuppressWarnings("WeakerAccess")
    public static int[] getAvailableColors(Context context) {
        // Assumes a server is set in the session; with none this throws.
        return SessionStore.getServer().getBrandingConfiguration().getPersonColors(context);
    }

    /**
     * Gets the currently selected person
     *
     * @return Returns an IWPPerson instance representing the currently selected person
     */
    @Nullable
    public static IWPPerson getCurrentPerson() {
        // Must have full authentication to access the homepage and get the list of persons
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Returns null when full authentication is missing, so null does not only mean no person
        // is selected.
        return SessionStore.getCurrentPerson();
    }

    /**
     * Returns all persons associated with the current user.
     *
     * @return Returns a list of the persons accessible by the current user.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public static List<IWPPerson> getPersonList() {
        // Must have full authentication to access the homepage and get the list of persons
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            // Returns null, not an empty list, when homepage access is not allowed.
            return null;
        }

        List<IWPPerson> wpPersonList = new ArrayList<>();
        for (IPEPerson person : SessionStore.getUserContext().getPersonList()) {
            // Each person is cast to IWPPerson, so any person in the user context that does not
            // implement it throws ClassCastException.
            wpPersonList.add((IWPPerson) person);
        }

        return wpPersonList;
    }

    /**
     * Sets color for the associated user of the given person.
     *
     * @param context The current context
     * @param colorIndex An integer value representing the color of the user associated with the provided person.
     * The valid values of colorIndex can be retrieved from {@link WPAPIPersonManager#getAvailableColors(Context)}.
     * Calling this method with an invalid colorIndex will result in the failure callback being called.
     * @param person An IWPPerson instance representing the user for which color will be set. The person must be in the list retrieved by
     * {@link WPAPIPersonManager#getPersonList()}. This cannot be null.
     * @param listener {@link IWPPersonManagerListener} instance that will be notified of the success or failure.
     */
    public static void setColor(Context context, int colorIndex, final IWPPerson person, final IWPPersonManagerListener listener) {

        // The permission check runs before the color lookup, so an unauthorised caller gets
        // MISSING_SECURITY even for an invalid index.
        if (!canSetColors()) {
            notifyColorSet(listener, person, new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            return;
        }

        // Determine the resource index using the given index value
        int resourceIndex = SessionStore.getServer().getBrandingConfiguration().getColorResourceIndex(context, colorIndex);

        // If the resourceIndex value cannot be found the colorIndex value must be out of range
        if (resourceIndex == 0) {
            notifyColorSet(listener, person, new WPAPIError("Invalid color", WPAPIErrorType.GENERIC_FAILURE));
            return;
        }

        // Create a wrapper person with the new color index
        final EditablePerson editablePerson = new EditablePerson(context, (IPEPerson) person);
        editablePerson.setColorIndex(resourceIndex);

        // Send the updated person to the server
        PersonalizeWebService.PersonalizeUpdater.update(Collections.singletonList(editablePerson), new PersonalizeWebService.UpdateCallback() {
            @Override
            public void onSuccess() {
                // Local changes are applied only after the server confirms, so a failed request
                // leaves the person unchanged.
                editablePerson.applyChanges();
                reportColorResult(listener, person, null);
            }

            @Override
            public void onFailure() {
                WPAPIError wpAPIError = new WPAPIError("Request server error", WPAPIErrorType.GENERIC_FAILURE);
                reportColorResult(listener, person, wpAPIError);
            }
        });
    }

    /**
     * Sets the current person for the current user.
     *
     * @param context The current context
     * @param person An IWPPerson representing the patient which will be chosen to be selected.
     * The patient must be in the list retrieved by {@link WPAPIPersonManager#getPersonList()}.  This cannot be null.
     */
    public static void setCurrentPerson(Context context, @NonNull IWPPerson person) {
        // Must have full authentication to access the homepage and set the current person
        if (WPAPIHomepage.accessResultForHomepage() != WPAPIAccessResult.ACCESS_ALLOWED) {
            return;
        }

        // A person that is not an IWPPatient passes -1; what switchLocalUser does with -1 depends
        // on SessionStore.
        SessionStore.switchLocalUser(context, person instanceof IWPPatient ? SessionStore.indexOfPatient((IWPPatient) person) : -1);
    }

    /**
     * Sets or resets a nickname for the given person.
     *
     * @param context The current context
     * @param nickname A String value representing the nickname to be set for this user.
     * This value cannot exceed 20 characters in length.
     * @param person The person whose nickname should be set. This cannot be null.
     * @param listener {@link IWPPersonManagerListener} instance that will be notified of the success or failure.
     */
    public static void setNickname(Context context, final String nickname, final IWPPerson person, final IWPPersonManagerListener listener) {
        if (!canSetNicknames()) {
            notifyNicknameSet(listener, person, new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            return;
        }

        // Null skips the length check and is passed to setNickname as is; only lengths over 20 are
        // rejected.
        if (nickname != null && nickname.length() > 20) {
            notifyNicknameSet(listener, person, new WPAPIError("Nickname too long", WPAPIErrorType.GENERIC_FAILURE));
            return;
        }

        // Create a wrapper person with the new nickname
        final EditablePerson editablePerson = new EditablePerson(context, (IPEPerson) person);
        editablePerson.setNickname(nickname);

        // Send the updated person to the server
        PersonalizeWebService.PersonalizeUpdater.update(Collections.singletonList(editablePerson), new PersonalizeWebService.UpdateCallback() {
            @Override
            public void onSuccess() {
                editablePerson.applyChanges();
                reportNicknameResult(listener, person, null);
            }

            @Override
            public void onFailure() {
                WPAPIError wpAPIError = new WPAPIError("Request server error", WPAPIErrorType.GENERIC_FAILURE);
                reportNicknameResult(listener, person, wpAPIError);
            }
        });
    }

    /**
     * Sets the photo for the given person.
     *
     * @param context The current context
     * @param bitmap The new photo for the person, or null to remove the current photo.
     * @param person The person whose photo should be updated.
     * @param listener {@link IWPPersonManagerListener} instance that will be notified of the success or failure.
     */
    public static void setPhoto(Context context, Bitmap bitmap, final IWPPerson person, final IWPPersonManagerListener listener) {
        if (!canSetPhotos()) {
            notifyPhotoSet(listener, person, new WPAPIError("Invalid access", WPAPIErrorType.MISSING_SECURITY));
            return;
        }

        // Create a wrapper person with the new photo
        final EditablePerson editablePerson = new EditablePerson(context, (IPEPerson) person);

        // A null bitmap deletes the existing photo instead of failing.
        if (bitmap != null) {
            editablePerson.setPhoto(bitmap);
        } else {
            editablePerson.deletePhoto();
        }

        // Send the updated person to the server
        PersonalizeWebService.PersonalizeUpdater.update(Collections.singletonList(editablePerson), new PersonalizeWebService.UpdateCallback() {
            @Override
            public void onSuccess() {
                editablePerson.applyChanges();
                reportPhotoResult(listener, person, null);
            }

            @Override
            public void onFailure() {
                WPAPIError wpAPIError = new WPAPIError("Request server error", WPAPIErrorType.GENERIC_FAILURE);
                reportPhotoResult(listener, person, wpAPIError);
            }
        });
    }

    /**
     * Report the result of updating the color of the person
     * @param listener Listener that will be notified when the result is available
     * @param person The person we are updating the color for
     * @param wpAPIError Error object with information if the person color update failed
     */
    static void reportColorResult(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        notifyColorSet(listener, person, wpAPIError);
    }

    /**
     * Report the result of updating the nickname of the person
     * @param listener Listener that will be notified when the result is available
     * @param person The person we are updating the nickname for
     * @param wpAPIError Error object with information if the person nickname update failed
     */
    static void reportNicknameResult(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        notifyNicknameSet(listener, person, wpAPIError);
    }

    /**
     * Report the result of updating the photo of the person
     * @param listener Listener that will be notified when the result is available
     * @param person The person we are updating the photo for
     * @param wpAPIError Error object with information if the person photo update failed
     */
    static void reportPhotoResult(IWPPersonManagerListener listener, IWPPerson person, WPAPIError wpAPIError) {
        notifyPhotoSet(listener, person, wpAPIError);
    }

}

package epic.mychart.android.library.personalize;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.classes.WPAPIPersonManager;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.custominterfaces.RequestBodyWriter;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AccountIdHasher;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A collection of requests for changing personalize settings.
 */
@SuppressWarnings("WeakerAccess")
public final class PersonalizeRequests {

    //region Interfaces
    /**
     * A callback that required by requests that change the color of an account.
     */
    public interface ColorCallback {
        /**
         * Called when a request succeeds.
         */
        void onSucceeded();

        /**
         * Called when a request fails.
         */
        void onFailed();
    }

    /**
     * A callback that required by requests that change the nickname of an account.
     */
    public interface NameCallback {
        /**
         * Called when a request succeeds.
         */
        void onSucceeded();

        /**
         * Called when a request fails.
         */
        void onFailed();
    }

    /**
     * A callback that is required by requests that change the photo of an account.
     */
    public interface PhotoCallback {
        /**
         * Called when a request succeeds.
         */
        void onSucceeded();

        /**
         * Called when a request fails.
         */
        void onFailed();
    }
    //endregion

    //region Public Static Methods
    /**
     * Tests if personalization on this device and for this account is currently allowed.
     * @return True if personalization is allowed, false otherwise.
     */
    public static boolean canPersonalize() {
        // The server for this account must have personalization access
        boolean serverHasAccess = canEditPreferences();

        // The self patient must also hold the PERSONALIZE access key; both checks have to pass.
        boolean accountHasAccess = ServiceLocator.hasAccessKeyForPatient("PERSONALIZE", ServiceLocator.getSelfPatient());

        return serverHasAccess && accountHasAccess;
    }

    /**
     * Tests if uploading photos is currently allowed.
     * @return True if personalization and photo upload is allowed, false otherwise.
     */
    public static boolean isPhotoUploadAllowed() {
        // The server for this account must have personalization access
        boolean serverHasAccess = canEditPreferences();

        // The account must have photoupload access to upload photos.
        boolean accountHasPhotoUpload = ServiceLocator.hasAccessKeyForPatient("PHOTOUPLOAD", ServiceLocator.getSelfPatient());
        // Photo upload through the server needs both keys, PHOTOUPLOAD alone is not enough.
        boolean accountHasPersonalize = ServiceLocator.hasAccessKeyForPatient("PERSONALIZE", ServiceLocator.getSelfPatient());

        // If the server doesn't support personalize, the device will handle
        // uploading the photo, and the device will decide if photo upload
        // is allowed.
        return !serverHasAccess || (accountHasPhotoUpload && accountHasPersonalize);
    }

    /**
     * Tests if personalize should be offered: the account has personalize access, or no user is logged in.
     * @return True if personalize should be offered, false otherwise.
     */
    public static boolean isPersonalizeAvailable() {
        return ServiceLocator.hasAccessKeyForPatient("PERSONALIZE", ServiceLocator.getSelfPatient()) || !ServiceLocator.isLoggedIn();
    }

    /**
     * Tests if the server allows editing of personal preferences.
     * @return True if the server allows it, false otherwise.
     */
    public static boolean canEditPreferences() {
        // Server capability only; it says nothing about the account's access keys, which
        // canPersonalize and isPhotoUploadAllowed check separately.
        return ServiceLocator.hasFeature2016(AuthenticateResponse.Available2016Features.PREFERENCES_EDIT);
    }

    /**
     * Tests if setting the color index is supported.
     * @return Always true.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Builds a SOAP request to remove a photo on the server.
     * @param patientIndex The index of the account.
     * @return The SOAP request as a string.
     * @throws IOException If writing the request fails.
     */
    private static String buildRemovePhotoRequest(int patientIndex) throws IOException {
        SoapRequestBuilder requestBuilder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        requestBuilder.beginDocument();
        requestBuilder.beginElement("RemovePatientPhotoRequest");
        requestBuilder.writeElement("PatientIndex", Integer.toString(patientIndex));
        requestBuilder.endElement("RemovePatientPhotoRequest");
        requestBuilder.endDocument();
        return requestBuilder.toString();
    }

    /**
     * Builds a set display name request for a specified account that can be sent to the server.
     * @param patientIndex The specified account's index.
     * @param displayName The name to set for the account.
     * @return The set display name request.
     * @throws IOException If writing the request fails.
     */
    private static String buildSetDisplayNameRequest(int patientIndex, String displayName) throws IOException {
        SoapRequestBuilder requestBuilder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        requestBuilder.beginDocument();
        requestBuilder.beginElement("SetPatientDisplayNameRequest");
        requestBuilder.writeElement("PatientIndex", Integer.toString(patientIndex));
        requestBuilder.writeElement("DisplayName", displayName);
        requestBuilder.endElement("SetPatientDisplayNameRequest");
        requestBuilder.endDocument();
        return requestBuilder.toString();
    }

    /**
     * Writes a set photo request to an output stream for setting a photo on the server.
     * @param context The current context.
     * @param outStream The output stream.
     * @param patientIndex The target account's index.
     * @param photoUri The Uri of the photo to upload.
     * @throws IOException If writing the request fails.
     */
    private static void writeSetPhotoRequest(Context context, OutputStream outStream, int patientIndex, Uri photoUri) throws IOException {
        SoapRequestBuilder requestBuilder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        requestBuilder.setWriter(new OutputStreamWriter(outStream, "UTF-8"));
        requestBuilder.beginDocument();
        requestBuilder.beginElement("SetPatientPhotoRequest");
        requestBuilder.writeElement("PatientIndex", Integer.toString(patientIndex));
        requestBuilder.beginElement("Photo");
        requestBuilder.beginElement("Data");
        requestBuilder.writeImageContent(context, photoUri, true);
        requestBuilder.endElement("Data");
        requestBuilder.writeElement("FileType", "JPG");
        requestBuilder.endElement("Photo");
        requestBuilder.endElement("SetPatientPhotoRequest");
        requestBuilder.endDocument();
    }

    /**
     * Sets the color index for an account.
     * @param patient The account to set.
     * @param colorIndex The color index to set for the account.
     * @param callback The callback to notify when completed.
     */
    public static void setPatientColorIndex(@NonNull final IWPPatient patient, final int colorIndex, @Nullable final ColorCallback callback) {
        // isSupported always returns true, so this early failure branch is never taken as written.
        if (!PersonalizeRequests.isSupported()) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        // We can set the color index locally.
        boolean success = AccountIdHasher.accountIdMatchesIndex(colorIndex, patient.getAccountId());
        if (callback != null) {
            if (success) {
                callback.onSucceeded();
            }
            else {
                callback.onFailed();
            }
        }
    }

    /**
     * Sends a set display name request the server.
     * @param patient The target account.
     * @param displayName The name to give the target account.
     * @param callback The callback to be notified when completed.
     * @return The AsyncTask being used to call the service, or null if it failed to start.
     */
    public static AsyncTask updateDisplayName(@NonNull final IWPPatient patient, String displayName, @Nullable final PersonalizeRequests.NameCallback callback) {
        if (!canPersonalize()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Trim to max of 20 chars.
        if (StringUtils.isBlank(displayName)) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }
        // Trim first, cut to 20 characters, then trim again so a cut that ends on a space leaves
        // no trailing blank. Example: "  Mary Ann Smithsonian Jr " trims to 23 chars, cut to "Mary
        // Ann Smithsonian", which is 20.
        displayName = displayName.trim();
        if (displayName.length() > 20) {
            displayName = displayName.substring(0, 20).trim();
        }

        // The server identifies the account by its index in the locator's patient list; an account
        // not in that list fails locally.
        int patientIndex = ServiceLocator.indexOfPatient(patient);
        if (patientIndex < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // The anonymous callback needs an effectively final copy because displayName is reassigned
        // above.
        final String finalName = displayName;
        return startSetDisplayNameTask(patientIndex, displayName, new PersonalizeRequests.NameCallback() {
            @Override
            public void onSucceeded() {
                // Update the device.
                if (patient instanceof PatientAccess) {
                    ((PatientAccess)patient).setNickname(finalName);
                }
                // Even after a server success the caller can still get onFailed if this local
                // check does not match.
                boolean success = AccountIdHasher.nicknameMatchesAccountId(finalName, patient.getAccountId());
                if (callback != null) {
                    if (success) {
                        callback.onSucceeded();
                    }
                    else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Sends a set photo request to the server to change the account's photo. If the server does not allow photo uploads,
     * the device will handle the request.
     * @param context The current context.
     * @param patient The target account.
     * @param photoUri The Uri of the photo to upload.
     * @param callback The callback to be notified when completed.
     * @return The AsyncTask being used to call the service, or null if it failed to start.
     */
    public static AsyncTask setPatientPhoto(Context context, @NonNull final IWPPatient patient, @Nullable final Uri photoUri, @Nullable final PhotoCallback callback) {
        if (!isPhotoUploadAllowed()) {
            // If photo upload is not allowed...
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // When there is no person list this returns null without calling the callback, unlike the
        // other early exits; callers waiting on the callback get no answer here.
        if (WPAPIPersonManager.getPersonList() == null) {
            return null;
        }
        // Index comes from WPAPIPersonManager's list here, not from ServiceLocator.indexOfPatient
        // as in updateDisplayName; both lists must stay in the same order for the server to target
        // the right account.
        final int patientIndex = WPAPIPersonManager.getPersonList().indexOf(patient);
        if (patientIndex < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }
        // Reached only when upload is allowed; without server preference editing that means
        // isPhotoUploadAllowed passed by its first clause, so the photo is stored on the device
        // only and null is returned with no task.
        if (!canEditPreferences()) {
            // The device must handle this photo.
            boolean success;
            // Both null and Uri.EMPTY mean "remove the photo"; the reference comparison matches
            // only the shared EMPTY instance, not an equal empty Uri.
            if (photoUri == null || photoUri == Uri.EMPTY) {
                // Clear the photo
                success = AccountIdHasher.removePhotoForAccount(patient.getAccountId(), patientIndex);
                if (success) {
                    // The cached photo is cleared only when the stored one was actually removed.
                    ServiceLocator.clearPatientPhoto(patientIndex);
                }
            }
            else {
                // Set the photo
                success = AccountIdHasher.setPhotoForAccount(photoUri, patient.getAccountId(), patientIndex);
            }
            if (callback != null) {
                if (success) {
                    callback.onSucceeded();
                }
                else {
                    callback.onFailed();
                }
            }
            return null;
        }
        else if (photoUri == null || photoUri == Uri.EMPTY) {
            // Remove the photo.
            return startRemovePhotoTask(patientIndex, new PhotoCallback() {
                @Override
                public void onSucceeded() {
                    // Clear the device photo as well.
                    boolean success = AccountIdHasher.removePhotoForAccount(patient.getAccountId(), patientIndex);
                    if (success) {
                        ServiceLocator.clearPatientPhoto(patientIndex);
                    }
                    if (callback != null) {
                        if (success) {
                            callback.onSucceeded();
                        }
                        else {
                            callback.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        }
        else {
            // The server handles this photo. The device should set it as well.
            return startSetPhotoTask(context, patientIndex, photoUri, new PhotoCallback() {
                @Override
                public void onSucceeded() {
                    // Set the photo on the device as well.
                    boolean success = AccountIdHasher.setPhotoForAccount(photoUri, patient.getAccountId(), patientIndex);
                    if (callback != null) {
                        if (success) {
                            callback.onSucceeded();
                        }
                        else {
                            callback.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Starts a task to set an account's display name.
     * @param patientIndex The target account's index.
     * @param displayName The name to set.
     * @return The AsyncTask being used.
     */
    private static AsyncTask startSetDisplayNameTask(final int patientIndex, String displayName, final NameCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }
                // Any Status other than "0" counts as success, including a missing element if
                // getElementText returns something else; this call uses statusStr.equals, so it
                // throws if getElementText returns null, whereas the photo tasks use "0".equals.
                String statusStr = XmlUtil.getElementText(response, "Status");
                if (statusStr.equals("0")) {
                    callback.onFailed();
                }
                else {
                    callback.onSucceeded();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            // A build failure reports onFailed synchronously but still returns the unposted task,
            // so a non-null return does not mean a request was sent.
            String request = buildSetDisplayNameRequest(patientIndex, displayName);
            task.postDefault("preferences/setPatientDisplayName", request);
        }
        catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }
        return task;
    }

    /**
     * Starts a task to set this account's photo.
     * @param context The current context.
     * @param patientIndex The target account's index.
     * @param photoUri The Uri of the photo to upload.
     * @param callback The callback to be notified when completed.
     * @return The AsyncTask being used.
     */
    private static AsyncTask startSetPhotoTask(@NonNull final Context context, final int patientIndex, @NonNull final Uri photoUri, @Nullable final PhotoCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }
                String statusStr = XmlUtil.getElementText(response, "Status");
                if ("0".equals(statusStr)) {
                    callback.onFailed();
                }
                else {
                    callback.onSucceeded();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // The body is streamed so image bytes are written straight into the connection instead of
        // built as one string; -1 is passed through as the stream length/timeout argument
        // unchanged.
        task.postDataStream("preferences/setMyChartPatientPhoto", new RequestBodyWriter() {

            @Override
            public void writeBody(OutputStream stream) {
                try {
                    // This runs when the task writes the body, so an IOException here can call
                    // onFailed and the task may then also report through onError, notifying the
                    // callback twice.
                    writeSetPhotoRequest(context, stream, patientIndex, photoUri);
                }
                catch (IOException e) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }

        }, -1);
        return task;
    }

    /**
     * Starts a task to remove this account's photo.
     * @param patientIndex The target account's index.
     * @return The AsyncTask being used.
     */
    private static AsyncTask startRemovePhotoTask(final int patientIndex, @Nullable final PhotoCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }
                String statusStr = XmlUtil.getElementText(response, "Status");
                if ("0".equals(statusStr)) {
                    callback.onFailed();
                }
                else {
                    callback.onSucceeded();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            String request = buildRemovePhotoRequest(patientIndex);
            // -1 is handed to postWithTimeout as is; its meaning is defined there.
            task.postWithTimeout("preferences/removeMyChartPatientPhoto", request, -1);
        }
        catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }
        return task;
    }
    //endregion
}

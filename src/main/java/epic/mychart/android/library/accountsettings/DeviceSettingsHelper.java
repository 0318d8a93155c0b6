/*
 * Answers which account-settings features the current session allows, starts push registration,
 * and calls the device and preference web services. Feature checks read flags from SessionStore
 * and the saved push status from Device. Each web call builds a SOAP body with SoapRequestBuilder
 * in the order begin, openElement, parameters, closeElement, end. It then posts the body through a
 * CustomAsyncTask set to the MyChart_2016_Service namespace for the local user index, and reports
 * back through one of the callback interfaces. An IOException while building or posting goes to
 * the same callback's error method at once, on the caller's thread.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

/**
 * Reads and changes the devices, contact preferences and push registration of the account.
 */
public class DeviceSettingsHelper {

    /**
     * Request code handed to the Play services error dialog, so the result of the user's fix comes
     * back under it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public interface GetDevicesCallback {
        void onDeviceLoaded(ItemList<Device> devices);

        void onDeviceNotLoaded(ServiceError error);
    }

    public interface PreferencesCallback {
        void onSuccess(GetPatientPreferencesResponse response);

        void onError(ServiceError error);
    }

    public interface AddDeviceCallback {
        void onSuccess(String result);

        void onError(ServiceError error);
    }

    public interface RemoveDeviceCallback {
        void onSuccess();

        void onFailure();

        void onError(ServiceError error);
    }

    public interface SaveDeviceCallback {
        void onSave();

        void onFailSave();

        /**
         * The capital O is part of the interface name, and implementations must use it as it
         * stands.
         */
        void OnServerError(ServiceError error);
    }

    public interface ReviewCallback {
        void onReviewSucceeded(boolean emailNeedsVerify, boolean mobileNeedsVerify, boolean contactVerificationDone);

        /**
         * saveReview passes false here when the phone is rejected and true when the save otherwise
         * failed.
         */
        void onReviewFailed(boolean isEmailFailure);

        void onError(ServiceError error);
    }

    public interface PlayServicesCallback {
        void onPlayServicesNotFound();
    }

    // region Features
    public static boolean isPushNotificationSupported() {
        return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PUSH_NOTIFICATIONS);
    }

    public static boolean isPushNotificationsEnabled() {
        // Both conditions are needed, and a saved status of UNKNOWN or OFF counts as disabled.
        return isPushNotificationSupported() && Device.getSavedPnStatus() == Device.PnStatus.ON;
    }

    public static boolean isGetPreferencesEnabled() {
        return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.GET_PREFERENCES);
    }

    public static boolean isPreferencesEnabled() {
        return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PREFERENCES_EDIT);
    }

    public static boolean isCommunicationPreferencesSupported() {
        return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_COMMUNICATION_PREFERENCES);
    }

    public static boolean isContactInfoSupported() {
        // Editing must be enabled, and the 2022 communication preferences feature must be off. So
        // whenever that feature is present, this check is always false.
        return isPreferencesEnabled() && !isCommunicationPreferencesSupported();
    }

    public static boolean isPasswordChangeEnabled() {
        return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES);
    }

    public static boolean isPasswordChangeAllowed() {
        return !SessionStore.isLoggedInWithSaml();
    }

    public static boolean isChangePasswordSupported() {
        // The server feature is not enough on its own, because a SAML login blocks password
        // change.
        return isPasswordChangeEnabled() && isPasswordChangeAllowed();
    }

    public static boolean isSecondaryLoginWithoutPasswordEnabled() {
        return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD);
    }

    public static boolean isPasscodeSupported() {
        WebServer server = SessionStore.getServer();
        // A null server gives false. For example, a SAML login with secondary login allowed but no
        // without-password feature also gives false.
        return server != null && !server.isSecondaryLoginDisabled()
                && (!SessionStore.isLoggedInWithSaml() || isSecondaryLoginWithoutPasswordEnabled());
    }

    public static boolean isDeviceSettingsEnabled() {
        // True as soon as any one of these features is available.
        return isPushNotificationSupported() || isPasscodeSupported() || isChangePasswordSupported()
                || isPreferencesEnabled() || isCommunicationPreferencesSupported();
    }

    public static boolean hasStoredPassword() {
        // True only for a SAML login on a server that allows secondary login without a password.
        return SessionStore.isLoggedInWithSaml() && isSecondaryLoginWithoutPasswordEnabled();
    }

    public static boolean canUseSavedCredentials(WebServer server) {
        // All four checks are needed: a server, secondary login not disabled, passcode enabled for
        // the server's org id, and a non-empty secondary login token for that org.
        return server != null && !server.isSecondaryLoginDisabled()
                && DeviceUtil2.isPasscodeEnabled(server.getOrgId())
                && !StringUtil.isNullOrEmpty(DeviceUtil2.getSecondaryLoginToken(server.getOrgId()));
    }

    public static boolean isBiometricLoginAvailable(Context context, WebServer server) {
        // Works like canUseSavedCredentials, but requires biometric login to be enabled for the
        // org instead of passcode.
        return server != null && !server.isSecondaryLoginDisabled()
                && DeviceUtil2.isBiometricLoginEnabled(server.getOrgId())
                && !StringUtil.isNullOrEmpty(DeviceUtil2.getSecondaryLoginToken(server.getOrgId()));
    }

    public static boolean usesPartnerRegistration() {
        // Gives the same answer as isPushNotificationSupported.
        return isPushNotificationSupported();
    }
    // endregion Features

    // region Push registration
    public static boolean checkPlayServices(Context context, boolean showDialog) {
        // A null context gives false without asking Play services.
        if (context == null) {
            return false;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        // The dialog is shown only when the caller asks for it, the context is an Activity and the
        // error is one the user can fix. The method still returns false after showing it.
        if (showDialog && context instanceof Activity && availability.isUserResolvableError(resultCode)) {
            availability.getErrorDialog((Activity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        return false;
    }

    public static void registerForPushNotifications(Context context, boolean showDialog, PlayServicesCallback callback) {
        // If the server has no push feature, this returns without invoking the callback.
        if (!isPushNotificationSupported()) {
            return;
        }
        if (!checkPlayServices(context, showDialog)) {
            // The callback may be null, and it is told only about missing Play services.
            if (callback != null) {
                callback.onPlayServicesNotFound();
            }
            return;
        }
        // Registration runs as enqueued work in RegistrationIntentService, so this method returns
        // before it finishes.
        RegistrationIntentService.enqueueWork(context, new Intent(context, RegistrationIntentService.class));
    }
    // endregion Push registration

    // region Web services
    public static void getDevices(final GetDevicesCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                ItemList<Device> devices = XmlUtil.parseCustomObjectList(response, "Device", Device.class);
                // A null parse is passed on as an empty list, so callers never get null from
                // onDeviceLoaded.
                callback.onDeviceLoaded(devices == null ? new ItemList<Device>() : devices);
            }

            @Override
            public void onError(ServiceError error) {
                callback.onDeviceNotLoaded(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("GetDevicesRequest");
            // The id sent here is this device's own id from DeviceUtil2, not one the caller
            // supplies.
            builder.addParameter("DeviceID", DeviceUtil2.getDeviceId());
            builder.closeElement("GetDevicesRequest");
            builder.end();
            task.postWithTimeout("devices/getDevices", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.onDeviceNotLoaded(new ServiceError(ex));
        }
    }

    public static void getPatientPreferences(final PreferencesCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                GetPatientPreferencesResponse preferences = XmlUtil.parseSingleObject(response,
                        "GetPatientPreferencesResponse", GetPatientPreferencesResponse.class);
                // An unparsable body is reported as an error with an empty ServiceError, not as
                // success.
                if (preferences == null) {
                    callback.onError(new ServiceError());
                } else {
                    callback.onSuccess(preferences);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("GetPatientPreferencesRequest");
            // The same local user index is sent as PatientIndex and used to post the request.
            builder.addParameter("PatientIndex", Integer.toString(ServiceLocator.getLocalUserIndex()));
            builder.closeElement("GetPatientPreferencesRequest");
            builder.end();
            task.postWithTimeout("preferences/getPatientPreferences", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.onError(new ServiceError(ex));
        }
    }

    public static void addDevice(String username, String clientInfo, Device device, final AddDeviceCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response text is passed on without being parsed.
                callback.onSuccess(response);
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("AddDeviceRequest");
            builder.addParameter("Username", username);
            builder.addParameter("ClientInfo", clientInfo);
            // Only the device's id and name are sent, together with the user name and client info.
            builder.addParameter("DeviceID", device.getDeviceId());
            builder.addParameter("Name", device.getName());
            builder.closeElement("AddDeviceRequest");
            builder.end();
            task.postWithTimeout("devices/addDevice", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.onError(new ServiceError(ex));
        }
    }

    public static void removeDevice(String deviceId, String deviceToken, final RemoveDeviceCallback callback) {
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("RemoveDeviceRequest");
            builder.addParameter("DeviceID", deviceId);
            builder.addParameter("DeviceToken", deviceToken);
            builder.closeElement("RemoveDeviceRequest");
            builder.end();
            // Both remove calls share postRemove, so a body without a true success element goes to
            // onFailure rather than onError.
            postRemove("devices/removeDevice", builder.toString(), callback);
        } catch (IOException ex) {
            callback.onError(new ServiceError(ex));
        }
    }

    public static void removeAllDevices(final RemoveDeviceCallback callback) {
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("RemoveAllDevicesRequest");
            // The id sent here is this device's own id, unlike removeDevice, which sends the id
            // the caller gives.
            builder.addParameter("DeviceID", DeviceUtil2.getDeviceId());
            builder.closeElement("RemoveAllDevicesRequest");
            builder.end();
            postRemove("devices/removeAllDevices", builder.toString(), callback);
        } catch (IOException ex) {
            callback.onError(new ServiceError(ex));
        }
    }

    /**
     * The task's constructor cannot throw here, so an IOException can only come from the post. It
     * propagates to the caller's catch, which turns it into onError.
     */
    private static void postRemove(String path, String request, final RemoveDeviceCallback callback) throws IOException {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (isSuccessResponse(response)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.postWithTimeout(path, request, ServiceLocator.getLocalUserIndex());
    }

    public static void saveDevice(Device device, boolean pnEnabled, final SaveDeviceCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // A body that arrives but lacks the success marker calls onFailSave, while a
                // transport failure calls OnServerError.
                if (isSuccessResponse(response)) {
                    callback.onSave();
                } else {
                    callback.onFailSave();
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.OnServerError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("SaveDeviceRequest");
            builder.addParameter("DeviceID", device.getDeviceId());
            builder.addParameter("Name", device.getName());
            builder.addParameter("RegistrationID", device.getRegistrationId());
            builder.addParameter("PushServer", device.getPushServer());
            // The status goes as its number, for example ON as "1". PNEnabled goes as "true" or
            // "false" and is separate from the device's status.
            builder.addParameter("PNStatus", Integer.toString(device.getPnStatus().getValue()));
            builder.addParameter("PNEnabled", Boolean.toString(pnEnabled));
            builder.closeElement("SaveDeviceRequest");
            builder.end();
            task.postWithTimeout("devices/saveDevice", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.OnServerError(new ServiceError(ex));
        }
    }

    public static void savePreferencesReview(String email, String phone, final ReviewCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                SaveNotificationPreferencesResponse result = XmlUtil.parseSingleObject(response,
                        "SaveNotificationPreferencesResponse", SaveNotificationPreferencesResponse.class);
                // Checks run in order. An unparsable body is an error. An invalid phone then fails
                // with false. An unsuccessful save fails with true. Otherwise the two mismatch
                // flags report which contacts need verifying.
                if (result == null) {
                    callback.onError(new ServiceError());
                } else if (!result.getIsPhoneValid()) {
                    callback.onReviewFailed(false);
                } else if (!result.isSuccess()) {
                    callback.onReviewFailed(true);
                } else {
                    callback.onReviewSucceeded(result.getHasMismatchedEmail(), result.getHasMismatchedPhone(),
                            result.isContactVerificationDisabled());
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
            builder.begin();
            builder.openElement("SaveNotificationPreferencesRequest");
            builder.addParameter("PatientIndex", Integer.toString(ServiceLocator.getLocalUserIndex()));
            builder.addParameter("Email", email);
            builder.addParameter("Phone", phone);
            builder.closeElement("SaveNotificationPreferencesRequest");
            builder.end();
            task.postWithTimeout("preferences/saveNotificationPreferences", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.onError(new ServiceError(ex));
        }
    }
    // endregion Web services

    private static boolean isSuccessResponse(String response) {
        // A null or empty body counts as failure. Otherwise this is a plain substring test on the
        // normalised text for a success element holding true.
        return !StringUtil.isNullOrEmpty(response) && StringUtil.normalize(response).contains(">true</success>");
    }
}

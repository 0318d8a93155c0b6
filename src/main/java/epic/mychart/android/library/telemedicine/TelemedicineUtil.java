package epic.mychart.android.library.telemedicine;

import android.app.Activity;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class used for interacting with the Telemedicine service.
 *
 */
public final class TelemedicineUtil {

    /**
     * Internal callback shared by notifyHangup and notifyWaitRoom, so setConnectionStatus can
     * serve both public callback types.
     */
    private interface StatusCallback {
        void onSuccess(String result);
        void onError(ServiceError error);
    }

    /**
     * An enum used to assign a unique ID to a specific condition of a connection.
     */
    public enum ConnectionStatus {
        /**
         * -1 is never sent by the code shown here; getEnum maps any unrecognized code or
         * unparsable string to it.
         */
        Unknown(-1),
        Joined(1),
        Hangup(2),
        WaitRoom(3);

        /**
         * This number, not the ordinal, is what goes to the server as ConnectionStatus, so
         * reordering the constants is harmless but changing a number changes the wire value.
         */
        private final int value;

        ConnectionStatus(int value) {
            this.value = value;
        }

        /**
         * Will return the {@link ConnectionStatus} value associated with the string received
         * from a service call.
         * @param value The string received from a service call.
         * @return The {@link ConnectionStatus} value associated with the string received from a service call.
         */
        public static ConnectionStatus getEnum(String value) {
            // Integer.valueOf throws NumberFormatException on null, empty or non-numeric text, so
            // all of those come back as Unknown, as do numbers outside 1 to 3.
            try {
                return getEnum(Integer.valueOf(value));
            } catch (NumberFormatException ex) {
                return Unknown;
            }
        }

        /**
         * Will return the unique value associated with this {@link ConnectionStatus} enum value.
         * @return The unique value associated with this {@link ConnectionStatus} enum value.
         */
        public int getValue() {
            return value;
        }

        /**
         * Will return the {@link ConnectionStatus} enum value associated with the given integer ID.
         * @param value The integer ID of the enum value to be returned.
         * @return The {@link ConnectionStatus} enum value associated with the given integer ID.
         */
        public static ConnectionStatus getEnum(int value){
            // -1 is not a case here, so getEnum(-1) reaches the default and still returns Unknown.
            switch (value){
                case 1:
                    return Joined;
                case 2:
                    return Hangup;
                case 3:
                    return WaitRoom;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * Callback for requests to TelemedicineInitialize.
     */
    public interface InitVideoCallback {
        void onSuccess(InitVideoResponse validationResponse);
        void onError(ServiceError error);
    }

    /**
     * Callback for getting the provider connection status of a telemedicine appointment
     */
    public interface ProviderStatusCallback {
        void onSuccess(GetProviderStatusResponse response);
        void onError(ServiceError error);
    }

    /**
     * Callback for requests to notify the server of the patient joining the wait room.
     */
    public interface WaitRoomCallback {
        void onSuccess(String result);
        void onError(ServiceError error);
    }

    /**
     * Callback for requests to notify the server of the patient leaving the video call.
     */
    public interface HangupCallback {
        void onSuccess(String result);
        void onError(ServiceError error);
    }

    //region Springboard/Feature launching methods

    /**
     * Will launch a customized springboard feature using Telemedicine FDIs, referencing an appointment.
     * @param appointment The appointment for which the customized springboard feature should be launched for.
     * @param fdi The FDI of the feature that should be launched.
     * @param context The Activity that is starting the process.
     */
    public static void launch(Appointment appointment, final String fdi, Activity context) {
        launchWithPopup(appointment, fdi, context, false);
    }

    /**
     * Will launch a customized springboard feature using Telemedicine FDIs, referencing an appointment, with the option to
     * display the pop-up warning.
     * @param appointment The appointment for which the customized springboard feature should be launched for.
     * @param fdi The FDI of the feature that should be launched.
     * @param context The Activity that is starting the process.
     * @param showPopup Whether or not the pop-up warning should be displayed.
     */
    public static void launchWithPopup(final Appointment appointment, final String fdi, final Activity context, final boolean showPopup) {
        // The same CSN and DAT parameters are built here that other callers get from
        // buildFdiParameters, so a launched feature and a direct caller see the same pair.
        List<FdiParameter> params = buildFdiParameters(appointment);

        CustomFeature feature = new CustomFeature();
        // The false second argument is passed through unchanged; its meaning lives in
        // CustomFeature.
        feature.setFdi(fdi, false);
        feature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
        feature.setShowPopupWarning(showPopup);
        // The appointment must not be null, and its organization info is handed on so the feature
        // launches against that organization.
        feature.launch(context, params, appointment.getOrganizationInfo());
    }

    /**
     * Builds two FDI parameters, both under index "1": "CSN" holds the appointment CSN and "DAT"
     * holds its DAT. Either value may be null if the appointment has none.
     */
    public static List<FdiParameter> buildFdiParameters(Appointment appointment) {
        final List<FdiParameter> params = new ArrayList<>(2);

        FdiParameter param1 = new FdiParameter("1", "CSN", appointment.getCsn());
        FdiParameter param2 = new FdiParameter("1", "DAT", appointment.getDat());

        params.add(param1);
        params.add(param2);

        return params;
    }

    //endregion

    //region GetProviderStatus

    /**
     * Will get the provider connection status of an appointment
     * @param appointment The appointment for which the status check will take place.
     * @param callback A callback method that will be called upon completion of the service call that is attempted.
     */
    public static CustomAsyncTask<String> getProviderStatus(Appointment appointment, final ProviderStatusCallback callback) {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                // A null parse result is reported as onError(null), so callers of this path must
                // accept a null ServiceError.
                GetProviderStatusResponse response = XmlUtil.parseSingleObject(result, "GetProviderStatusResponse",
                        GetProviderStatusResponse.class);
                if(response == null) {
                    callback.onError(null);
                    return;
                }
                callback.onSuccess(response);
            }
        });
        // Runs with no progress dialog, so the caller owns any loading UI.
        task.setShowDialog(false);
        // GetProviderStatus uses the 2019 service namespace, while the other telemedicine calls
        // here use the 2013 one.
        CustomAsyncTask.Namespace ns = CustomAsyncTask.Namespace.MyChart_2019_Service;
        task.setNamespace(ns);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(ns);
            // Unlike initializeVideo, there is no null check on orgInfo here. A missing
            // organization throws inside the try, and is reported through callback.onError and a
            // null return.
            OrganizationInfo orgInfo = appointment.getOrganizationInfo();

            builder.startEnvelope();
            builder.startMethod("GetProviderStatus");

            builder.addParam("CSN", appointment.getCsn());
            // isExternal() is a boxed value; a null there throws inside the try and ends in the
            // same error path.
            builder.addParam("IsExternal", orgInfo.isExternal().toString());
            builder.addParam("OrgID", orgInfo.getOrganizationId());

            builder.endMethod("GetProviderStatus");
            builder.endEnvelope();
            // Any failure while building or posting calls callback.onError synchronously, before
            // this method returns, and the method then returns null instead of a task.
            task.postWithTimeout("Telemedicine/GetProviderStatus", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch(Exception ex) {
            callback.onError(new ServiceError(ex));
            return null;
        }

        return task;
    }
    //endregion GetProviderStatus

    //region TelemedicineInitialize

    /**
     * Initializes the telemedicine video visit for an appointment.
     * @param appointment The appointment whose video visit is initialized.
     * @param callback The callback that is called upon this call's completion.
     */
    public static CustomAsyncTask<String> initializeVideo(Appointment appointment, final InitVideoCallback callback) {
        // Organization info is read up front so the request below can add the org parameters only
        // when they are available.
        final OrganizationInfo orgInfo = appointment.getOrganizationInfo();
        final String orgID = orgInfo == null ? null : orgInfo.getOrganizationId();
        final boolean enabledOrgInfo = appointment.isOrganizationInfoEnabled();

        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                InitVideoResponse response = XmlUtil.parseSingleObject(result, "InitializeResponse", InitVideoResponse.class);
                // A response that cannot be parsed as InitializeResponse is passed on as
                // onError(null), not onSuccess.
                if (response == null) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(response); // This hands a InitVideoResponse object back to the method caller.
                }
            }
        });
        task.setShowDialog(false);
        CustomAsyncTask.Namespace ns = CustomAsyncTask.Namespace.MyChart_2013_Service;
        task.setNamespace(ns);
        try {
            SoapRequestBuilder initBuilder = new SoapRequestBuilder(ns);

            initBuilder.startEnvelope();
            initBuilder.startMethod("TelemedicineInitialize");
            initBuilder.addParam("Dat", appointment.getDat());
            // IsExternal and OrgID are sent only when org info is enabled and an org ID exists.
            // IsExternal is then always "true"; otherwise both parameters are left out.
            if (enabledOrgInfo && orgID != null) {
                initBuilder.addParam("IsExternal", Boolean.toString(true));
                initBuilder.addParam("OrgID", orgID);
            }
            initBuilder.endMethod("TelemedicineInitialize");

            initBuilder.endEnvelope();
            // As with GetProviderStatus, a thrown exception calls onError immediately and the
            // method returns null.
            task.postWithTimeout("Telemedicine/Initialize", initBuilder.toString(), ServiceLocator.getLocalUserIndex());

        } catch (final Exception e) {
            callback.onError(new ServiceError(e));
            return null;
        }

        return task;
    }

    /**
     * Checks whether the cross-organization telehealth feature is available.
     * @return Returns true if the XORG_TELEHEALTH feature is available.
     */
    public static boolean isTelehealthEnabled() {
        return ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH);
    }

    //endregion TelemedicineInitialize

    //region Connection status sending

    /**
     * Sends a message to the server indicating that the patient has left the video call
     * @param appointment The appointment the visit corresponds to
     * @param videoVisitKey The supplied visit key used to connect to the video call
     * @param callback Called on completion
     */
    public static void notifyHangup(final Appointment appointment, String videoVisitKey, final HangupCallback callback) {
        // A null HangupCallback is allowed; the result is then dropped.
        setConnectionStatus(appointment, videoVisitKey, ConnectionStatus.Hangup, new StatusCallback() {
            @Override
            public void onSuccess(String result) {
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }

    /**
     * Sends a message to the server indicating that the patient has joined the waiting room
     * @param appointment The appointment the visit corresponds to
     * @param videoVisitKey The supplied visit key used to connect to the video call
     * @param callback Called on completion
     */
    public static void notifyWaitRoom(final Appointment appointment, String videoVisitKey, final WaitRoomCallback callback) {
        // A null WaitRoomCallback is allowed; the result is then dropped.
        setConnectionStatus(appointment, videoVisitKey, ConnectionStatus.WaitRoom, new StatusCallback() {
            @Override
            public void onSuccess(String result) {
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }

    /**
     * The StatusCallback passed in must not be null. The public wrappers always pass a non-null
     * adapter and put their own null checks inside it.
     */
    private static void setConnectionStatus(final Appointment appointment, String videoVisitKey, ConnectionStatus status, final StatusCallback callback) {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                // A null response body counts as failure and reaches onError with a null
                // ServiceError, so wrappers must tolerate null errors.
                if(result == null) {
                    callback.onError(null);
                    return;
                }

                callback.onSuccess(result);
            }
        });
        task.setShowDialog(false);
        CustomAsyncTask.Namespace ns = CustomAsyncTask.Namespace.MyChart_2013_Service;
        task.setNamespace(ns);
        try {
            // Set up
            SoapRequestBuilder builder = new SoapRequestBuilder(ns);
            builder.startEnvelope();
            builder.startMethod("TelemedicineSetConnectionStatus");
            builder.addParam("Dat", appointment.getDat());
            builder.addParam("VideoVisitKey", videoVisitKey);
            // The numeric code from ConnectionStatus.getValue() is sent as a string, for example
            // Hangup becomes "2".
            builder.addParam("ConnectionStatus", status.getValue() + "");
            // OperatingSystem is sent as the fixed string "4" on every status update.
            builder.addParam("OperatingSystem", "4");

            OrganizationInfo orgInfo = appointment.getOrganizationInfo();
            final String orgID = orgInfo == null ? null : orgInfo.getOrganizationId();
            // The org parameters follow the same rule as in initializeVideo: both are sent only
            // when org info is enabled and an org ID exists.
            if (appointment.isOrganizationInfoEnabled() && orgID != null) {
                builder.addParam("IsExternal", Boolean.toString(true));
                builder.addParam("OrgID", orgID);
            }

            builder.endMethod("TelemedicineSetConnectionStatus");
            builder.endEnvelope();

            // Execute the task
            task.postWithTimeout("Telemedicine/SetConnectionStatus", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (Exception e) {
            // Errors are reported synchronously. Unlike the other calls, nothing is returned, so
            // callers cannot cancel the task.
            callback.onError(new ServiceError(e));
        }
    }

    //endregion Connection status sending
}

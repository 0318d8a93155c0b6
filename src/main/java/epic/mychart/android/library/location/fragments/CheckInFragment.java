/*
 * Shows the arrival prompt for the appointment described by the CheckInData argument and carries
 * out the choice the user makes. configureViews picks the wording from whether the appointment
 * belongs to the signed-in account and whether monitoring and auto check-in are active, then wires
 * the three buttons. Checking in posts a SOAP request through the static checkInAppointment. Its
 * callback maps the parsed arrival status onto the global CheckInListener, then shows an error
 * dialog, replaces this screen with the result fragment, or closes the activity. The other two
 * buttons blacklist, snooze or cancel the appointment and then close the activity.
 */
package epic.mychart.android.library.location.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.appointments.Services.CheckInAppointmentResponse;
import epic.mychart.android.library.appointments.Services.CheckInCallback;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/** 
 * A Fragment for performing a check-in for arrival of an appointment. */
public class CheckInFragment extends ArrivalInfoFragment
{
    /**
     * Creates a new instance of CheckInFragment
     *
     * @param userContext - The user context for this fragment.
     * @param checkInData - The check in data for determining what appointment to check in for.
     */
    public static CheckInFragment newInstance(@NonNull UserContext userContext, CheckInData checkInData)
    {
        CheckInFragment fragment = new CheckInFragment();
        Bundle arguments = ArrivalInfoFragment.createArguments(userContext);
        // The check-in data shares one bundle with the user context. The CHECK_IN_DATA key is what
        // getCheckInData reads back.
        arguments.putParcelable(CHECK_IN_DATA, checkInData);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * This is the argument key for the parcelled CheckInData, used by both newInstance and
     * getCheckInData.
     */
    private static final String CHECK_IN_DATA = "checkInData";

    /** {@inheritDoc} */
    @Override
    void configureViews() {
        CheckInData data = getCheckInData();
        // An appointment without a CSN, start time or patient is not displayed. The hosting
        // activity is closed and no content or listeners are set.
        if (data == null || StringUtils.isBlank(data.getCsn()) || data.getStartTime() == null || data.getPatient() == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // A missing monitored appointment counts as no auto check-in, which hides the don't-ask
        // button below.
        boolean hasAutoCheckIn = data.getMonitoredAppointment() != null && data.getMonitoredAppointment().hasAutoCheckIn();
        boolean userIsMonitoring = data.isMonitoringActive();

        String titleText = getString(R.string.wp_appointment_arrival_notification_title);
        String descriptionText;
        String positiveButtonText;
        Context context = getContext();
        String appointmentOwnerAccountId = data.getPatient().getAccountId();
        // The formatted time may come back blank, and the no-time message variants are then used
        // instead.
        String apptTime = DateUtil.formatDate(context, data.getStartTime(), DateUtil.DateFormatType.TIME);

        // When the appointment belongs to another account and that patient is not a self proxy,
        // the text names the patient by nickname. For example, signed-in account A viewing patient
        // B, who is not a self proxy, gets the _other strings and the patient-specific yes button.
        if (!ServiceLocator.getUser().getAccountId().equals(appointmentOwnerAccountId) && !data.getPatient().isSelfProxy()) {
            if (!StringUtils.isBlank(apptTime)) {
                descriptionText = getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_other, data.getPatient().getNickname(), apptTime);
            }
            else {
                descriptionText = getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_other_no_time, data.getPatient().getNickname());
            }

            positiveButtonText = getString(R.string.wp_appointment_arrival_alert_subject_yes, data.getPatient().getNickname());
        }
        else {
            if (!StringUtils.isBlank(apptTime)) {
                descriptionText = getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long, apptTime);
            }
            else {
                descriptionText = getString(R.string.wp_appointment_arrival_correct_time_dwell_message_long_no_time);
            }

            positiveButtonText = getString(R.string.wp_appointment_arrival_alert_yes);
        }

        // While monitoring is active, this button offers a later reminder, which matches the
        // snooze in handleArrivalMonitoring.
        String negativeButtonText = userIsMonitoring ? getString(R.string.wp_appointment_arrival_remind_me_later_button)
                : getString(R.string.wp_appointment_arrival_alert_no);

        // A null label makes setContent hide the button.
        String neutralButtonText =
                hasAutoCheckIn ? getString(R.string.wp_appointment_arrival_dont_ask_button) : null;

        // The don't-ask text goes in the second slot and the remind/no text in the third. With the
        // listeners below, don't-ask reaches cancelCheckIn, which blacklists the CSN. Remind/no
        // reaches handleArrivalMonitoring, which snoozes the appointment when monitoring is
        // active.
        setContent(titleText, descriptionText, positiveButtonText, neutralButtonText, negativeButtonText);

        setTopImageResource(R.drawable.calendar_with_shadow);
        setOverlayImageResource(R.drawable.locationpin_with_shadow);

        CheckInFragment checkInFragment = this;
        setButtonListeners(view -> {
            checkInFragment.onCheckInClicked(view);
        }, view -> {
            checkInFragment.onCancelClicked(view);
        }, view -> {
            checkInFragment.onDontAskClicked(userIsMonitoring, view);
        });
    }

    @Override
    public int getAnnouncementResId()
    {
        // The base class announces this string once the brand logo appears in the action bar.
        return R.string.wp_appointment_arrival_checkin_announcement;
    }

    /**
     * Displays the result of the check-in
     *
     * @param response The check-in response
     */
    private void showResultFragment(CheckInAppointmentResponse response)
    {
        UserContext userContext = getUserContext();
        CheckInData checkInData = getCheckInData();

        // Create the result fragment
        ArrivalCheckInFragment newFrag = ArrivalCheckInFragment.newInstance(userContext, checkInData, response);
        // This relies on componentHost, which onAttach sets only when the activity implements
        // IComponentHost.
        componentHost.navigateTo(newFrag, NavigationType.REPLACEMENT);
    }

    /**
     * @return CheckInData from the Arguments
     */
    private CheckInData getCheckInData()
    {
        // Without arguments there is no data to return. Callers reached after configureViews rely
        // on newInstance having set the arguments.
        if (getArguments() == null){
            componentHost.setTitle(getId());
            return null;
        }
        return getArguments().getParcelable(CHECK_IN_DATA);
    }


    /**
     * Calls the service to perform the check-in.
     *
     * @param data - Data for the appointment to check in.
     * @param callback - The callback to invoke after check-in is done.
     */
    public static void checkInAppointment(CheckInData data, @Nullable final CheckInCallback callback)
    {
        //build callback
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String responseValue) {
                // The callback is optional; when it is null, success and error results are dropped
                // without any report.
                if (callback != null){
                    callback.onCheckInSuccess(responseValue);
                }
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null){
                    callback.onCheckInError(error);
                }
            }
        });

        // The task namespace matches the namespace used by buildCheckInRequest for the request
        // body.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try
        {
            //do request
            String request = buildCheckInRequest(data);
            // Posting runs asynchronously, and the outcome arrives only through the
            // ResponseCallback above.
            task.postDefault("Visits/CheckInAppointment", request);
        }
        catch(IOException e)
        {
            // Only a failure while building the request lands here. It is reported through the
            // same onCheckInError path as a service error.
            if (callback != null) {
                Log.d("Geofence Test", "IO Exception");
                callback.onCheckInError(new ServiceError(e));
            }
        }
    }

    /**
     * Closes the current activity that this fragment is contained in.
     */
    private void closeActivity()
    {
        // This does nothing once the fragment is detached from its activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    //*****PRIVATE HELPERS*****//

    /**
     * Builds the SOAP request used to Check-in an appointment.
     *
     * @param data - The check-in data of the appointment to use.
     * @return - The SOAP request string to send to the Webservice API.
     * @throws IOException - If there is a serialization error while building the request.
     */
    private static String buildCheckInRequest(CheckInData data) throws IOException
    {
        SoapRequestBuilder srb = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        srb.beginDocument();
        srb.beginElement("CheckInAppointmentRequest");

        // A null CSN is sent as an empty element rather than being left out.
        srb.addElement("CSN", data.getCsn() == null ? "" : data.getCsn());
        srb.addElement("PatientIndex", String.valueOf(data.getPatient().getPatientIndex()));
        // Auto check-in takes precedence over the notification flag: auto sends "3", otherwise a
        // notification origin sends "2", otherwise "1". For example, isAutoCheckIn false with
        // isFromNotification true sends "2".
        srb.addElement("SelfArrivalMechanism", data.isAutoCheckIn() ? "3" : data.isFromNotification() ? "2" : "1");

        srb.endElement("CheckInAppointmentRequest");
        srb.endDocument();
        return srb.toString();
    }

    private void onCheckInClicked(View view)
    {
        performCheckIn();
    }

    private void onCancelClicked(View view)
    {
        cancelCheckIn();
    }

    private void onDontAskClicked(boolean userIsMonitoring, View view)
    {
        handleArrivalMonitoring(userIsMonitoring);
    }

    private void cancelCheckIn()
    {
        // The listener is told the workflow was cancelled, then the CSN is passed to
        // blacklistAppointment, and finally the activity closes.
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
        if (listener != null){
            listener.didCancelCheckInWorkflow();
        }
        AppointmentLocationManager.blacklistAppointment(getContext(), getCheckInData().getCsn());
        closeActivity();
    }

    private void handleArrivalMonitoring(boolean userIsMonitoring)
    {
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
        // When monitoring is active, the appointment is snoozed and the listener is not told.
        // Otherwise the workflow is reported as cancelled.
        if (userIsMonitoring){
            AppointmentArrivalMonitoringManager.snoozeAppointment(getContext(), getCheckInData().getMonitoredAppointment());
        }
        else if (listener != null){
            listener.didCancelCheckInWorkflow();
        }
        closeActivity();
    }

    private void performCheckIn()
    {
        // A manual check-in stops monitoring for the current organization before the request is
        // sent, while auto check-ins leave monitoring running.
        if (!getCheckInData().isAutoCheckIn()) {
            // Stop arrival monitoring for a check-in that is not automatic
            AppointmentArrivalMonitoringManager.stopCurrentOrgMonitoring(getContext());
        }

        LoadingDialog.showFrom(this);
        // This keeps the fragment instance across activity recreation while the request is in
        // flight, so the callback still refers to the same fragment.
        setRetainInstance(true);
        // The activity is captured now because getActivity may be null when the callback runs. It
        // is used only for the broadcasts.
        final FragmentActivity activity = getActivity();
        checkInAppointment(getCheckInData(), new CheckInCallback()
        {
            @Override
            public void onCheckInSuccess(String response){
                ComponentAPIProvider componentAPIProvider = ComponentAPIProvider.getInstance();
                IHomePageComponentAPI homePageAPI = componentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                // The home refresh happens only when a home page component API is registered.
                if (homePageAPI != null) {
                    homePageAPI.refreshHome(getContext());
                }

                // The dialog is dismissed before parsing, so every branch below starts with the
                // spinner already gone.
                LoadingDialog.dismissFrom(CheckInFragment.this);
                try {
                    CheckInAppointmentResponse responseObject = new CheckInAppointmentResponse();

                    responseObject.parseFromXml(XmlUtil.createPullParser(response), "CheckInAppointmentResponse");

                    // On ERROR, the CSN is added to the stored wp_arrival_blacklist set and saved
                    // synchronously, and the listener gets ERROR. An alert then shows the server's
                    // message, or a default when it is blank, and the activity stays open.
                    if (responseObject.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.ERROR) {
                        Set<String> setCheckedInAppts = PreferenceStore.getStringSet("wp_arrival_blacklist");
                        setCheckedInAppts.add(getCheckInData().getCsn());

                        // Blacklist this appointment
                        PreferenceStore.putStringSetSync("wp_arrival_blacklist", setCheckedInAppts);

                        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                        if (listener != null){
                            listener.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.ERROR);
                        }

                        String errorMessage = responseObject.getErrorMessage();
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = getString(R.string.wp_appointment_arrival_check_in_error);
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(getString(R.string.wp_appointment_arrival_check_in_error_title))
                                .setMessage(errorMessage)
                                .setPositiveButton(getString(R.string.wp_generic_ok), (d, which) -> d.dismiss());
                        dialog.create().show();
                        if (activity != null) {
                            // Two local broadcasts, one for each action string, reach receivers
                            // registered in this process. They are skipped if there was no
                            // activity when the check-in began.
                            Intent updateAppointmentBroadcast = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(updateAppointmentBroadcast);
                            Intent appointmentStatusUpdateBroadcast = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(appointmentStatusUpdateBroadcast);
                        }
                    }
                    else {
                        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                        if (listener != null) {
                            // FRONT_DESK maps to SIGNED_IN and SIT_DOWN maps to CHECKED_IN. Any
                            // other non-error status still shows the result fragment, but with no
                            // listener call.
                            if (responseObject.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.FRONT_DESK) {
                                listener.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.SIGNED_IN);
                            }
                            else if (responseObject.getArrivalStatus() == CheckInAppointmentResponse.ArrivalStatus.SIT_DOWN) {
                                listener.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.CHECKED_IN);
                            }
                        }
                        showResultFragment(responseObject);
                    }

                }
                catch(XmlPullParserException | IOException e) {
                    // An unparseable response is handled like a service error: the listener gets
                    // ERROR, the CSN goes to stopOrgAppointment, and the activity closes.
                    AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                    if (listener != null){
                        listener.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.ERROR);
                    }
                    AppointmentArrivalMonitoringManager.stopOrgAppointment(getContext(), getCheckInData().getCsn()); // remove from list.
                    boolean isAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;

                    // The server-error toast appears only when the user is not fully
                    // authenticated.
                    if (!isAuthenticated) {
                        Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                    }
                    closeActivity();
                }
            }

            @Override
            public void onCheckInError(ServiceError error){
                // This mirrors the parse-failure path, except the loading dialog is still showing
                // here and is dismissed first.
                AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
                if (listener != null){
                    listener.didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus.ERROR);
                }
                LoadingDialog.dismissFrom(CheckInFragment.this);
                AppointmentArrivalMonitoringManager.stopOrgAppointment(getContext(), getCheckInData().getCsn()); // remove from list.

                boolean isAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;

                if (!isAuthenticated) {
                    Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }
                closeActivity();
            }
        });
    }
}

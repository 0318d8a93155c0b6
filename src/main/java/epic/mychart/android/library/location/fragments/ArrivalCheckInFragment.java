/*
 * Shows the result of an appointment arrival check-in and lets the patient act on it with one
 * button. newInstance packs the check-in data and the server response into the fragment arguments.
 * configureViews reads them back, picks the title, message, icons and whether the button opens web
 * check-in, then wires the button to handleCheckInAction. When the screen closes, monitoring is
 * refreshed through AppointmentLocationManager and an APPOINTMENT_ARRIVAL_STATUS_CHANGED local
 * broadcast is sent, unless the web check-in activity was started. hasAnimated survives recreation
 * through the saved instance state, so the overlay animation plays only once.
 */
package epic.mychart.android.library.location.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.CheckInAppointmentResponse;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.LoginTokenManager;

/**
 * The default check-in fragment for appointment arrivals.
 *
 */
public class ArrivalCheckInFragment extends ArrivalInfoFragment {

    /**
     * Set once the overlay animation has run. It is saved in onSaveInstanceState and restored in
     * onCreate, so a recreated screen shows the final icon without replaying the animation.
     */
    private boolean hasAnimated;

    /**
     * Set by any button press, not only the web path. onDestroy checks it so the refresh and
     * broadcast already done in handleCheckInAction are not repeated, and so they are skipped when
     * the web check-in activity took over.
     */
    private boolean webCheckInStarted;

    public ArrivalCheckInFragment() {
        super();
    }

    /**
     * Button handler built in configureViews; the View is ignored, and useWebCheckIn is the value
     * captured when the views were configured.
     */
    private void onActionButtonClicked(boolean useWebCheckIn, View v) {
        handleCheckInAction(useWebCheckIn);
    }

    private void handleCheckInAction(boolean useWebCheckIn) {
        // Marked before either branch so the later onDestroy does not send a second refresh and
        // broadcast.
        webCheckInStarted = true;
        if (useWebCheckIn) {
            // Opens web check-in for this appointment's csn and patient index; no monitoring
            // update or broadcast happens on this path.
            startActivity(WebCheckInOnlineActivity.createGeofenceIntent(getContext(), getCheckInData().getCsn(), getCheckInData().getPatient().getPatientIndex()));
        }
        else {
            AppointmentLocationManager.updateMonitoring(getContext());
            if (getActivity() != null) {
                // A local broadcast, sent after monitoring was updated, so in-process listeners
                // can reload arrival status.
                Intent freshIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(freshIntent);
            }
        }
        // The hosting activity is closed on both paths, which also destroys this fragment and runs
        // onDestroy.
        finishActivity();
    }

    private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Reads the parcel stored by newInstance. Returns null after reporting when the fragment has
     * no arguments, for example if it was built with the empty constructor.
     */
    private CheckInData getCheckInData() {
        if (getArguments() == null) {
            DataPoint.reportMissingArguments(getId());
            return null;
        }
        return getArguments().getParcelable("checkInData");
    }

    private CheckInAppointmentResponse getCheckInResponse() {
        if (getArguments() == null) {
            DataPoint.reportMissingArguments(getId());
            return null;
        }
        return getArguments().getParcelable("checkInResponse");
    }

    /**
     * Creates a new instance of the ArrivalCheckInFragment.
     *
     * @return An ArrivalCheckInFragment from the provided parameters.
     */
    public static ArrivalCheckInFragment newInstance(UserContext context, CheckInData checkInData, CheckInAppointmentResponse checkInResponse) {
        ArrivalCheckInFragment f = new ArrivalCheckInFragment();
        // Starts from the parent's argument bundle for the user context, then adds both parcels
        // under the keys that getCheckInData and getCheckInResponse read back.
        Bundle args = createArguments(context);
        args.putParcelable("checkInData", checkInData);
        args.putParcelable("checkInResponse", checkInResponse);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the animation flag only when the saved state carries it; on a first creation
        // hasAnimated stays false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("hasAnimatedKey")) {
                hasAnimated = savedInstanceState.getBoolean("hasAnimatedKey");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only when no button was pressed (the screen was dismissed some other way) are monitoring
        // refreshed and the status change broadcast here, which matches the non-web button path.
        if (!webCheckInStarted) {
            AppointmentLocationManager.updateMonitoring(getContext());
            if (getActivity() != null) {
                Intent freshIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(freshIntent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasAnimatedKey", hasAnimated);
    }

    @Override
    void configureViews() {
        CheckInData checkInData = getCheckInData();
        CheckInAppointmentResponse checkInResponse = getCheckInResponse();
        // Without either parcel nothing can be shown, so the activity is closed instead.
        if (checkInData == null || checkInResponse == null) {
            finishActivity();
            return;
        }
        String title;
        String message;
        String buttonTitle;
        int resource;

        // Web check-in is offered only if all four hold: the response allows eCheckIn, the patient
        // has the ECHECKIN access key, mobile web is available, and the status is not SIT_DOWN.
        // For example, an allowed response for a patient lacking the key falls back to the plain
        // OK button.
        boolean useWebCheckIn = checkInResponse.isECheckInAllowed() &&
                SessionStore.hasAccessKeyAt("ECHECKIN", checkInData.getPatient().getPatientIndex()) &&
                LoginTokenManager.isMobileOptimizedWebAvailable() &&
                checkInResponse.getArrivalStatus() != CheckInAppointmentResponse.ArrivalStatus.SIT_DOWN;

        // SIT_DOWN gets the green check and OK. Every other status gets the blue arrow and either
        // the web check-in prompt or the default next-step text.
        switch (checkInResponse.getArrivalStatus()) {
            case SIT_DOWN:
                resource = R.drawable.greencheck_with_shadow;
                message = getString(R.string.wp_appointment_arrival_nextstep_checkedin_message);
                buttonTitle = getString(R.string.wp_generic_ok);
                title = getString(R.string.wp_appointment_arrival_nextstep_title);
                break;
            default:
                resource = R.drawable.bluearrow_with_shadow;
                title = getString(R.string.wp_appointment_arrival_next_step_extra_steps_title);
                if (useWebCheckIn) {
                    message = getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.getCustomString(getContext(), CustomStrings.StringType.ECHECKIN));
                    buttonTitle = getString(R.string.wp_appointment_arrival_echeckin_yes, CustomStrings.getCustomString(getContext(), CustomStrings.StringType.ECHECKIN));
                }
                else {
                    message = getString(R.string.wp_appointment_arrival_nextstep_default_message);
                    buttonTitle = getString(R.string.wp_generic_ok);
                }
                break;
        }
        // A non-blank error message from the server replaces the chosen message; the title and
        // button text stay as chosen.
        setContent(title, !StringUtils.isBlank(checkInResponse.getErrorMessage()) ? checkInResponse.getErrorMessage() : message, buttonTitle, null, null);

        setTopImageResource(R.drawable.calendar_with_shadow);

        // The first display animates from the location pin to the result icon; later
        // configurations set the result icon directly.
        if (hasAnimated) {
            setOverlayImageResource(resource);
        }
        else {
            animateOverlayImage(R.drawable.locationpin_with_shadow, resource);
            hasAnimated = true;
        }

        // Only the first button gets a listener, and the lambda captures useWebCheckIn as computed
        // above.
        setButtonListeners((View v) -> onActionButtonClicked(useWebCheckIn, v), null, null);

    }
}

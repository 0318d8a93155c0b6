/*
 * Shows the first screen of the arrival-monitoring setup flow, using the shared arrival layout
 * with a begin button and a decline button. Begin drills the host into the permissions screen, but
 * only when onAttach found an IComponentHost. Decline tells any attached MonitoringListener that
 * monitoring is off, then finishes the activity with RESULT_CANCELED.
 */
package epic.mychart.android.library.location.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.interfaces.MonitoringListener;
import epic.mychart.android.library.utilities.LocationUtil;

/**
 * A fragment for begin the workflow of setting up a user's arrival monitoring.
 */
public class ArrivalOnboardingFragment extends ArrivalInfoFragment
{
    /**
     * Constructs a new instance of ArrivalOnboardingFragment
     *
     * @param userContext The user context for this fragment.
     */
    public static ArrivalOnboardingFragment newInstance(@NonNull UserContext userContext)
    {
        ArrivalOnboardingFragment fragment = new ArrivalOnboardingFragment();
        // The user context is stored in the arguments bundle so that getUserContext can read it
        // back whenever the fragment needs it.
        fragment.setArguments(ArrivalInfoFragment.createArguments(userContext));

        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    public int getAnnouncementResId()
    {
        // The base class announces this string for accessibility once the brand logo is placed in
        // the action bar.
        return R.string.wp_appointment_arrival_onboarding_announcement;
    }

    private MonitoringListener listener;

    /** {@inheritDoc}*/
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof MonitoringListener){
            // super.onAttach runs first, so componentHost is also set when the activity implements
            // IComponentHost. When the activity is not a MonitoringListener, the listener stays
            // null and finishWithResult skips the notification.
            listener = (MonitoringListener) context;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        super.onStart();
        LocationUtil.refreshLocationState();
    }

    /** {@inheritDoc}*/
    @Override
    void configureViews() {
        // This runs from onCreateView and expects the arguments to hold a user context whose
        // organization is set.
        String brandName = getUserContext().getOrganization().getMyChartBrandName();

        // The null second label hides the middle button, which leaves begin in the primary slot
        // and decline in the neutral slot.
        setContent(getString(R.string.wp_appointment_arrival_onboarding_activity_title),
                getString(R.string.wp_appointment_arrival_onboarding_activity_explanation, brandName),
                getString(R.string.wp_appointment_arrival_begin_button),
                null,
                getString(R.string.wp_appointment_arrival_decline_button));

        setTopImageResource(R.drawable.appointmentarrival_onboardingimage);
        // The listeners follow setContent's slot order, and the hidden middle button gets none.
        setButtonListeners(view -> {
            onBeginClicked(view);
        }, null, view -> {
            onDeclineClicked(view);
        });
    }

    private void onBeginClicked(View view) { showPermissionsFragment(); }

    private void onDeclineClicked(View view) { declineArrival(); }

    private void showPermissionsFragment()
    {
        if (componentHost == null){
            return;
        }

        AppointmentArrivalPermissionsFragment permissionsFrag =
                AppointmentArrivalPermissionsFragment.newInstance(getUserContext());
        componentHost.navigateTo(permissionsFrag, NavigationType.DRILLDOWN);
    }

    private void declineArrival() { finishWithResult(false); }

    /**
     * With no activity, the method returns before telling the listener anything. Otherwise false
     * is reported and mapped to RESULT_CANCELED.
     */
    private void finishWithResult(boolean isEnabled) {
        Activity activity = getActivity();
        if (activity == null){
            return;
        }
        if (listener != null){
            listener.onMonitoringChanged(isEnabled);
        }
        activity.setResult(isEnabled ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }

}

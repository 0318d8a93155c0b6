/*
 * Entry activity for setting up arrival monitoring, optionally for one appointment.
 * createIntentForAppointment returns null unless the access result is one of three allowed values.
 * The content fragment is either the permissions screen or onboarding, depending on LocationUtil.
 * As a MonitoringListener, it starts monitoring the stored appointment when monitoring is turned
 * on. When monitoring is turned off, it broadcasts a null update and shows a decline toast;
 * cancelling is treated as declining. Returning with request code 3101 triggers a local
 * PermissionUpdated broadcast.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.fragments.AppointmentArrivalPermissionsFragment;
import epic.mychart.android.library.location.fragments.ArrivalOnboardingFragment;
import epic.mychart.android.library.location.interfaces.MonitoringListener;
import epic.mychart.android.library.utilities.LocationUtil;

public class AppointmentArrivalSetupActivity extends AppointmentArrivalActivity implements MonitoringListener {

    private UserContext userContext;
    private Appointment appointment;
    private int appointmentPatientIndex;
    /**
     * Passes a null appointment and index -1, so neither appointment extra is written.
     */
    public static Intent createIntent(Context context, UserContext userContext) {
        return createIntentForAppointment(context, userContext, null, -1);
    }

    /**
     * Returns null when access is refused for any other reason, so callers must check. A disabled
     * feature setting or a missing app permission still yields an intent.
     */
    public static Intent createIntentForAppointment(Context context, UserContext userContext, Appointment appointment, int appointmentPatientIndex) {
        AccessResult accessResult = AppointmentLocationManager.getAccessResult(context);
        if (accessResult != AccessResult.ACCESS_ALLOWED
                && accessResult != AccessResult.FEATURE_SETTING_DISABLED
                && accessResult != AccessResult.MISSING_APP_PERMISSION) {
            return null;
        }
        Intent intent = new Intent(context, AppointmentArrivalSetupActivity.class);
        intent.putExtra("userContext", userContext);
        if (appointment != null) {
            intent.putExtra("eligibleAppointment", appointment);
        }
        // The index is written only when it is zero or more; readIntent reads -1 as its default.
        if (appointmentPatientIndex > -1) {
            intent.putExtra("eligibleAppointmentPatientIndex", appointmentPatientIndex);
        }
        return intent;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3101)
        {
            // Returning from the app permission settings, so let the appropriate Fragments know the permission may have changed
            Intent intent = new Intent("epic.mychart.android.library.location.PermissionUpdated");
            // Local broadcasts reach only receivers inside this app that are registered for this
            // action; it is sent before the superclass handles the result.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Fragment createContentFragment() {
        if (LocationUtil.isPermissionRequired()) {
            return AppointmentArrivalPermissionsFragment.newInstance(userContext);
        }

        return ArrivalOnboardingFragment.newInstance(userContext);
    }

    @Override
    public void onMonitoringChanged(boolean isMonitoring)
    {
        // Without an appointment, as with plain createIntent, monitoring changes and cancellation
        // have no effect.
        if (appointment == null)
        {
            return;
        }
        if (isMonitoring)
        {
            // Passes the application context rather than the activity.
            AppointmentLocationManager.monitorAppointment(getApplicationContext(), appointment, appointmentPatientIndex);
        }
        else
        {
            AppointmentLocationManager.broadcastAppointmentUpdate(this, null);
            ToastUtil.makeText(this, R.string.wp_appointment_arrival_decline_reminder, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void readIntent(Intent intent)
    {
        userContext = intent.getParcelableExtra("userContext");
        Appointment eligibleAppointment = (Appointment) intent.getParcelableExtra("eligibleAppointment");
        if (eligibleAppointment != null)
        {
            appointment = eligibleAppointment;
        }
        // When the extra is absent, the field keeps the Java default of 0, not -1.
        int appointmentPatientIndex = intent.getIntExtra("eligibleAppointmentPatientIndex", -1);
        if (appointmentPatientIndex > -1)
        {
            this.appointmentPatientIndex = appointmentPatientIndex;
        }
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public void onCheckInCancelled()
    {
        // Cancelling follows the same path as declining monitoring: a null update broadcast and
        // the decline toast.
        onMonitoringChanged(false);
    }

}

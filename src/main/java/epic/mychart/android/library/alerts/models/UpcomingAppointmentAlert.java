/*
 * Wraps a DummyAlert as an upcoming appointment alert and reads the appointment date, provider
 * name and appointment ID from it once, in the constructor. getLaunchIntent opens the single
 * appointment when exactly one is counted and its ID and type allow that. Otherwise it falls back
 * to the appointments list if the patient index is allowed. getDisplayString shows the date and
 * time for a single appointment with a known date, and a plural count message in every other case.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Reminds the user of an upcoming appointment, or of several.
 */
public class UpcomingAppointmentAlert extends BaseAlert {

    private AlertFormattedDate appointmentDate;
    private String providerName;
    private String appointmentId;

    public UpcomingAppointmentAlert(Context appContext, DummyAlert dummyAlert) {
        super(dummyAlert);
        // This can leave the date null, so getDisplayString checks for it and uses the count
        // message even when the count is 1.
        appointmentDate = AlertFormattedDate.createOrNull(appContext, dummyAlert, false);
        providerName = dummyAlert.getAlertInfo().getProviderName();
        appointmentId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        Intent intent = null;
        // All three conditions must hold before the single-appointment screen is tried: a count of
        // exactly 1, a non-empty ID, and an appointment type check that passes for this patient
        // index.
        if (getCount() == 1 && !StringUtil.isNullOrEmpty(getAppointmentId()) && FutureAppointmentFragment.checkAppointmentType(getPatientIndex())) {
            intent = FutureAppointmentFragment.getIntentForCsn(context, getAppointmentId(), false, null, null, null);
        }
        // This runs when the single-appointment path was skipped or gave no intent; a count of 3,
        // for example, always arrives here. If the patient index is not allowed, the method
        // returns null and there is nothing to launch.
        if (intent == null && AppointmentsFragment.isPatientIndexAllowed(getPatientIndex())) {
            intent = AppointmentsFragment.makeIntent(context);
        }
        return intent;
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    public AlertFormattedDate getAppointmentDate() {
        return appointmentDate;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getDisplayString(Context context) {
        boolean showPatient = SessionUtil.shouldShowPatientName(getPatient());
        // For example, a count of 1 with a date gives the single string with the formatted date
        // and time. A count of 1 without a date, or a count of 2, gives the plural message with
        // the count.
        if (getCount() == 1 && getAppointmentDate() != null) {
            if (showPatient) {
                return context.getString(R.string.wp_alerts_upcomingappointment_single_pt, getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime());
            }
            return context.getString(R.string.wp_alerts_upcomingappointment_single, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime());
        }
        if (showPatient) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_upcomingappointment_pt, getCount(), getPatient().getNickname(), getCount());
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_upcomingappointment, getCount(), getCount());
    }
}

/*
 * Represents a video visit appointment as an alert. The constructor reads the date, provider,
 * appointment id and remote organization details, plus a description that marks the visit as
 * on-demand or cross-organization. Those two flags steer getLaunchIntent, which picks between one
 * appointment's details and the appointments list. They also steer getDisplayString, which picks
 * among cross-organization, on-demand, same-day and dated messages.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An alert to notify a user of a telemedicine appointment.
 */
public class TelemedicineAlert extends BaseAlert implements IWPTelemedicineAlert {

    private AlertFormattedDate appointmentDate;
    private String providerName;
    private String appointmentId;
    private boolean onDemand;
    private boolean crossOrganization;
    private String remoteOrganizationName;
    private String remoteOrganizationId;

    public TelemedicineAlert(Context appContext, DummyAlert dummyAlert) {
        super(dummyAlert);
        // getDisplayString checks this for null before reading its date and time.
        appointmentDate = AlertFormattedDate.create(appContext, dummyAlert);
        providerName = dummyAlert.getAlertInfo().getProviderName();
        appointmentId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        String description = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DESCRIPTION);
        // The description can match at most one of these markers, so the two flags are never both
        // true. A null description leaves both false because equals is called on the literal.
        onDemand = "ondemand".equals(description);
        crossOrganization = "xorg".equals(description);
        remoteOrganizationName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_NAME);
        remoteOrganizationId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_ID);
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
        if (isCrossOrganization()) {
            // Cross-organization visits need telehealth enabled and a passing appointment type
            // check; otherwise no intent is returned.
            if (!TelemedicineUtil.isTelehealthEnabled() || !FutureAppointmentFragment.checkAppointmentType(getPatientIndex())) {
                return null;
            }
            // Only the remote organization id is passed here; the remote organization name is used
            // only in the display text.
            OrganizationInfo organizationInfo = new OrganizationInfo(remoteOrganizationId, null, true);
            return FutureAppointmentFragment.getIntentForCsn(context, getAppointmentId(), true, organizationInfo, null, null);
        }
        else {
            Intent intent = null;
            // Same-organization alerts open one appointment's details only when there is a single
            // alert and the type check passes.
            if (getCount() == 1 && FutureAppointmentFragment.checkAppointmentType(getPatientIndex())) {
                intent = FutureAppointmentFragment.getIntentForCsn(context, getAppointmentId(), false, null, null, null);
            }
            // Falls back to the appointments list, which also covers a null result from the detail
            // lookup; if the patient index is not allowed either, null is returned.
            if (intent == null && AppointmentsFragment.isPatientIndexAllowed(getPatientIndex())) {
                intent = AppointmentsFragment.makeIntent(context);
            }
            return intent;
        }
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public IWPFormattedDate getAppointmentDate() {
        return appointmentDate;
    }

    @Override
    public String getAppointmentId() {
        return appointmentId;
    }

    /**
     * Returns the count field inherited from the base alert.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getDisplayString(Context context) {
        if (this.isCrossOrganization()) {
            // Both variants are built up front, and each uses different wording when telehealth is
            // off. The organization-specific one is chosen unless the remote organization name is
            // blank.
            String messageString = TelemedicineUtil.isTelehealthEnabled() ? context.getString(R.string.wp_alert_cross_org_telemedicine_no_org_name) :
                    context.getString(R.string.wp_alert_cross_org_disabled_telemedicine_no_org_name);
            String orgMessageString = TelemedicineUtil.isTelehealthEnabled() ? context.getString(R.string.wp_alert_cross_org_telemedicine, remoteOrganizationName) :
                    context.getString(R.string.wp_alert_cross_org_disabled_telemedicine, remoteOrganizationName);
            return StringUtils.isBlank(remoteOrganizationName) ? messageString : orgMessageString;
        }
        // Messages for visits within the same organization need a date and a provider name;
        // otherwise the alert text is empty.
        if (getAppointmentDate() != null && !StringUtil.isNullOrEmpty(getProviderName())) {
            if (SessionUtil.shouldShowPatientName(getPatient())) {
                // On-demand is tested before the date, so an on-demand visit never shows a date or
                // time.
                if (onDemand) {
                    return context.getString(R.string.wp_alert_telemedicine_pt_ondemand, getPatient().getNickname(), getProviderName());
                }
                // Visits today show only the time; later visits show both date and time.
                if (getAppointmentDate().isToday()) {
                    return context.getString(R.string.wp_alert_telemedicine_pt_today, getPatient().getNickname(), getAppointmentDate().getFormattedTime(), getProviderName());
                }
                return context.getString(R.string.wp_alert_telemedicine_pt, getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            } else {
                if (onDemand) {
                    return context.getString(R.string.wp_alert_telemedicine_ondemand, getProviderName());
                }
                if (getAppointmentDate().isToday()) {
                    return context.getString(R.string.wp_alert_telemedicine_today, getAppointmentDate().getFormattedTime(), getProviderName());
                }
                return context.getString(R.string.wp_alert_telemedicine, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            }
        }
        return "";
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    public boolean isCrossOrganization() {
        return crossOrganization;
    }
}

/*
 * Represents new scheduling tickets as an alert that opens the web scheduling screen. Whether the
 * alert counts as enabled for its feature depends on the patient's access keys, and the launch
 * intent depends on a session feature flag. The message varies only by whether the patient's
 * nickname is shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

/**
 * An alert to notify a user that they have new Scheduling Tickets on the site.
 */
public class SchedulingTicketAlert extends BaseAlert implements IWPSchedulingTicketAlert {

    public SchedulingTicketAlert(DummyAlert alert) {
        super(alert);
    }

    @Override
    protected boolean isEnabledForFeature() {
        // Disabled when the tickets can only be handled on the mobile-optimized web site.
        return !isWebSchedulingOnly();
    }

    /**
     * Returns true only if the user has web-only Scheduling Tickets
     */
    private boolean isWebSchedulingOnly() {
        // All three conditions must hold: mobile-optimized web is available, this patient index
        // lacks the MOBSCHED access key and it has the TKTSCHED key.
        return LoginTokenManager.isMobileOptimizedWebAvailable() && !SessionStore.hasAccessKeyAt("MOBSCHED", getPatientIndex()) &&
                SessionStore.hasAccessKeyAt("TKTSCHED", getPatientIndex());
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // Servers offering the ticket scheduling feature get the default scheduling intent; others
        // get a plain intent to the same activity with no extras.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
            return WebSchedulingActivity.createDefaultIntent(context, null);
        } else {
            return new Intent(context, WebSchedulingActivity.class);
        }
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.SCHEDULE_APPOINTMENT.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        return SessionUtil.shouldShowPatientName(getPatient()) ?
                context.getString(R.string.wp_alert_schedulingticket_pt, getPatient().getNickname()) : context.getString(R.string.wp_alert_schedulingticket);
    }
}

/*
 * Built from a patient index alone, with a fixed message and a launch into account settings, to
 * prompt registration for push notifications.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertType;

/**
 * A locally created alert prompting registration for push notifications.
 */
public class PushNotificationRegistrationAlert extends BaseAlert {
    public PushNotificationRegistrationAlert(int patientIndex) {
        // There is no source alert, so null goes to the base constructor and the inherited count,
        // type and patient index are set directly afterwards.
        super(null);
        // The count is fixed at one because the alert stands for a single prompt.
        this.count = 1;
        this.alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        this.patientIndex = patientIndex;
    }

    @Override
    public boolean isCritical() {
        return false;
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
    public Intent getLaunchIntent(Context context) {
        return AccountSettingsActivity.createIntent(context);
    }

    @Override
    public Bitmap getIcon(){ return null; }

    @Override
    public int getIconResId() {return R.drawable.branding_springboard_accountsettings;}

    @Override
    public String getDisplayString(Context context) {
        return context.getString(R.string.wp_alert_pushnotifications);
    }
}

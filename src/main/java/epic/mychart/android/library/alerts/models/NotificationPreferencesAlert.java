/*
 * An alert from a DummyAlert that carries the email and phone from its alert info and opens the
 * notification preferences screen for them. Through ContactInfoAlert, other code can read those
 * values without depending on this class.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * Asks the user to review the email address and phone number used for notifications.
 */
public class NotificationPreferencesAlert extends BaseAlert implements ContactInfoAlert {

    private String email;
    private String phoneNumber;

    public NotificationPreferencesAlert(DummyAlert alert) {
        super(alert);
        // Both values are read once, when the alert is built. Either may be missing from the alert
        // info, and whatever getValue returns is stored as is.
        email = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.EMAIL);
        phoneNumber = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.PHONE);
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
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
        // Passes this alert to the preferences activity's intent builder, so the screen can start
        // from the email and phone held here.
        return NotificationPreferencesActivity.createIntentForContact(context, this);
    }

    @Override
    public Bitmap getIcon() {
        // The bitmap comes from the notification preferences feature, while getIconResId returns
        // the account settings drawable.
        return BaseFeatureType.NOTIFICATION_PREFERENCES.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(Context context) {
        // Fixed text, with no count or patient name.
        return context.getString(R.string.wp_alerts_notificationpreferences);
    }
}

/*
 * Represents a password-expiry warning: the constructor formats the expiration date from the
 * source alert, the text inserts that formatted date, and launching opens account settings.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPPasswordExpireAlert;

/**
 * An alert for a soon-to-expire password.
 */
public class PasswordExpireAlert extends BaseAlert implements IWPPasswordExpireAlert {
    private AlertFormattedDate expirationDate;

    public PasswordExpireAlert(Context context, DummyAlert alert) {
        super(alert);

        // Built with create rather than createOrNull; getDisplayString still checks the date for
        // null.
        expirationDate = AlertFormattedDate.create(context, alert);
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    protected boolean isEnabledForFeature() {
        // The result is true exactly when DeviceSettingsHelper reports that password change is not
        // enabled.
        return !DeviceSettingsHelper.isPasswordChangeEnabled();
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
        // Without a date the alert yields an empty string rather than a sentence with a missing
        // value.
        if(getExpirationDate() == null){
            return "";
        }
        // getFormattedDate supplies the text for the expiry string's placeholder.
        return context.getString(R.string.wp_alert_passwordexpire, getExpirationDate().getFormattedDate());
    }

    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }
}

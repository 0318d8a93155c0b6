/*
 * A critical, non-clickable alert about access ending on a given date. Unlike the DummyAlert-based
 * alerts, its patient, count and type are set directly from constructor arguments.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;

/**
 * Warns that the user's access to a patient's record ends on the given date.
 */
public class ExpiringAccessAlert extends BaseAlert {

    private String expirationDate;

    public ExpiringAccessAlert(int patientIndex, String expirationDate) {
        // BaseAlert gets null, and the inherited patientIndex, count and alertType fields are
        // filled in here. count is always 1.
        super(null);
        this.patientIndex = patientIndex;
        count = 1;
        alertType = AlertType.PROXY_ACCESS_EXPIRATION;
        this.expirationDate = expirationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // getLaunchIntent and getIcon both return null, matching isClickable false. The resource
        // id is the only icon this alert offers.
        return null;
    }

    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_announcements_alert;
    }

    @Override
    public String getDisplayString(Context context) {
        // expirationDate is inserted into the text as given, with no parsing. getPatient must
        // return a patient, because its nickname is read without a null check.
        return context.getString(R.string.wp_alerts_expiringaccess, getPatient().getNickname(), expirationDate);
    }
}

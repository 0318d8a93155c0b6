/*
 * Represents a prompt to sign up for paperless billing statements, with fixed display text, the
 * billing icon, and a launch intent into the paperless signup screen.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * An alert for users who are not signed up for paperless statements.
 */
public class PaperlessSignupAlert extends BaseAlert implements IWPPaperlessSignupAlert{
    public PaperlessSignupAlert(DummyAlert alert) {
        super(alert);
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // Passes the alert itself to the signup activity's intent factory, so that screen receives
        // this alert instance.
        return PaperlessSignupActivity.newIntent(context, this);
    }

    @Override
    public boolean isCritical() {
        // Unlike the other alerts here, this one reports itself as critical.
        return true;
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
    public Bitmap getIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() { return R.drawable.branding_springboard_billing; }

    @Override
    public String getDisplayString(Context context) {
        return context.getString(R.string.wp_alert_paperlesssignup);
    }
}

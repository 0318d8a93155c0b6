/*
 * A critical, clickable alert built from a DummyAlert that opens account settings when tapped. Its
 * text uses plural forms and includes the patient's name when the session calls for it.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.utilities.SessionUtil;


/**
 * Reminds the user that no email address is on file.
 */
public class EmptyEmailAlert extends BaseAlert {

    public EmptyEmailAlert(DummyAlert alert) {
        // Hands the DummyAlert to BaseAlert; this class keeps no state of its own.
        super(alert);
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
        return true;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.ACCOUNT_SETTINGS);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.ACCOUNT_SETTINGS.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count picks the plural form and is also the last format argument. For example, a
        // count of 2 selects the form for that quantity and prints 2. When shouldShowPatientName
        // is true, the patient's nickname is inserted before the count.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_emptyemail_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_emptyemail, count, count);
    }
}

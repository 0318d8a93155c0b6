/*
 * A clickable, non-critical alert from a DummyAlert that opens the community management feature.
 * It shows count-based text that names the patient when the session calls for it.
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
 * Tells the user that records from another organization were linked to their account.
 */
public class NewCommunityConnectionAlert extends BaseAlert {

    public NewCommunityConnectionAlert(Context context, DummyAlert alert) {
        // Only the DummyAlert is handed to BaseAlert; no fields of this class are set.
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
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.COMMUNITY_MANAGE);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.COMMUNITY_MANAGE.getBitmap();
    }

    @Override
    public int getIconResId() {
        // The resource icon is a colored external data drawable rather than a springboard branding
        // one, unlike most alerts in this package.
        return R.drawable.wp_colored_external_data_icon;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count chooses the plural form and is also the last format argument. For example, a
        // count of 3 prints 3, preceded by the nickname when shouldShowPatientName is true.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newcommunityconnection_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_newcommunityconnection, count, count);
    }
}

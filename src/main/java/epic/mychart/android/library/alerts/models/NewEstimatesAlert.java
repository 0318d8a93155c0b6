/*
 * A clickable, non-critical alert from a DummyAlert that opens the patient estimates feature. Its
 * text uses plural forms and may include the patient's name.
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
 * Tells the user that new cost estimates are available.
 */
public class NewEstimatesAlert extends BaseAlert {

    public NewEstimatesAlert(DummyAlert alert) {
        // Passes the DummyAlert to BaseAlert; this class adds no state.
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
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.PATIENT_ESTIMATES);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.PATIENT_ESTIMATES.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_estimates;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count selects the plural form and fills the final placeholder. With a count of 2,
        // the text takes the form for that quantity and shows 2, plus the nickname when
        // shouldShowPatientName is true.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newestimates_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_newestimates, count, count);
    }
}

/*
 * A clickable, non-critical alert from a DummyAlert that opens the letters feature. Its pluralized
 * text includes the patient's name when the session calls for it.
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
 * Tells the user that new letters are available.
 */
public class NewLettersAlert extends BaseAlert {

    public NewLettersAlert(DummyAlert alert) {
        // Passes the DummyAlert to BaseAlert; this class keeps no state.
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
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.LETTERS);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.LETTERS.getBitmap();
    }

    @Override
    public int getIconResId() {
        // The same drawable is used by FinancialAssistanceLettersAlert.
        return R.drawable.branding_springboard_letters;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count both chooses the plural form and is printed. For example, a count of 4 shows
        // 4, and the nickname goes before it when shouldShowPatientName is true.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newletters_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_newletters, count, count);
    }
}

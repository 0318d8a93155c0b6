/*
 * Wraps a DummyAlert as a research study alert that is never clickable or critical and has no
 * launch intent or bitmap icon, so it offers only a fixed drawable and a message. The message is a
 * plural string chosen by the alert count, and the patient's nickname goes in only when
 * SessionUtil says the name should be shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Invites the user to join a research study; the study is reviewed on the website.
 */
public class ResearchStudyAlert extends BaseAlert {

    public ResearchStudyAlert(DummyAlert alert) {
        super(alert);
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
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return null;
    }

    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_jump;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            // The count is passed twice, once to pick the plural form and once as a format
            // argument after the nickname; a count of 2 picks the plural entry and fills it with
            // the nickname and 2.
            return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy, count, count);
    }
}

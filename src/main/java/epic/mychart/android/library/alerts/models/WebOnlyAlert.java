package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A generic alert type that represents any number of features that are "web only", meaning that
 *      they do not exist on the native mobile app.
 */
public class WebOnlyAlert extends BaseAlert {

    private String webOnlyName;
    private int itemCount;

    public WebOnlyAlert(String alertTypeCode, int alertCount, int patientIndex) {
        // Built without server alert data, so fields the base class would fill are set by hand
        // below.
        super(null);
        this.patientIndex = patientIndex;
        // The alert itself always counts as one; the number of web-only items is kept separately
        // in itemCount.
        count = 1;
        alertType = AlertType.WEB_ONLY;
        webOnlyName = alertTypeCode;
        itemCount = alertCount;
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
        // Generic message that we can show on any server. Detects if the jump feature is enabled
        //   and adjusts the message accordingly.
        boolean jumpOnlineEnabled = SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);
        // Users with two or more patients, or proxy users, get the plural text naming the feature;
        // the jump variants apply only when the 2018 jump feature is on.
        return (SessionStore.getPatientAccessCount() >= 2
                || SessionStore.isUserProxy())
                ? context.getResources().getQuantityString(jumpOnlineEnabled ? R.plurals.wp_alert_webonly_pt_jump : R.plurals.wp_alert_webonly_pt, getItemCount(), getWebOnlyName())
                : context.getResources().getString(jumpOnlineEnabled ? R.string.wp_alert_webonly_jump : R.string.wp_alert_webonly);
    }

    public String getWebOnlyName() {
        return webOnlyName;
    }

    public int getItemCount() {
        return itemCount;
    }
}

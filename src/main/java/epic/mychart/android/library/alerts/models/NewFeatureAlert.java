/*
 * An alert whose text, icon, launch intent and patient all come from the caller rather than from a
 * DummyAlert. It also carries a feature key that is readable through getFeatureKey. Nothing it
 * shows is looked up from resources or the session.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;

/**
 * Introduces a feature the user has not tried yet, opening it when tapped.
 */
public class NewFeatureAlert extends BaseAlert {

    private final String displayString;
    private final int iconResId;
    private final Intent launchIntent;
    private final IWPNewFeatureAlert.WPAPINewFeatureKey featureKey;

    public NewFeatureAlert(String displayString, int iconResId, Intent launchIntent, int patientIndex, IWPNewFeatureAlert.WPAPINewFeatureKey featureKey) {
        // BaseAlert gets null, and the inherited patientIndex, count and alertType fields are set
        // here. count is always 1.
        super(null);
        this.patientIndex = patientIndex;
        count = 1;
        alertType = AlertType.NEW_FEATURE;
        this.displayString = displayString;
        this.iconResId = iconResId;
        this.launchIntent = launchIntent;
        this.featureKey = featureKey;
    }

    public IWPNewFeatureAlert.WPAPINewFeatureKey getFeatureKey() {
        return featureKey;
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        // Clickability follows the launch intent: a null intent makes the alert not clickable, and
        // getLaunchIntent then returns null as well.
        return launchIntent != null;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return launchIntent;
    }

    @Override
    public Bitmap getIcon() {
        // No bitmap is offered, so the icon comes only from iconResId, which is whatever value the
        // caller passed.
        return null;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getDisplayString(Context context) {
        // The caller's text is returned unchanged; the context and patient are ignored, so no
        // nickname is ever added.
        return displayString;
    }
}

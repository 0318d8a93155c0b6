/*
 * Stands in for an alert with nothing to show: no text, icon, or launch target.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Alert of an unknown type; it has nothing to show and is kept off the springboard.
 */
public class NoneAlert extends BaseAlert {

    public NoneAlert(DummyAlert alert) {
        super(alert);
    }

    @Override
    protected boolean isEnabledForFeature() {
        // Unlike every other alert in these files, this returns true.
        return true;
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
        // 0 is not a valid resource id. Together with the empty text and the null intent and
        // bitmap, it leaves nothing to render.
        return 0;
    }

    @Override
    public String getDisplayString(Context context) {
        return "";
    }
}

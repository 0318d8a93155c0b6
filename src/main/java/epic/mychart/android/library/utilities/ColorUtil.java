/*
 * Reads a color resource through ResourcesCompat with a null theme, so the result does not depend
 * on any theme.
 */
package epic.mychart.android.library.utilities;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * Color resource lookups.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int getColor(Resources resources, int colorResId) {
        return ResourcesCompat.getColor(resources, colorResId, null);
    }
}

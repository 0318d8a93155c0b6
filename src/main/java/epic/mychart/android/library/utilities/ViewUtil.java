/*
 * Holds one static helper that passes a TextView and its text to SessionUtil.setTextAndVisibility,
 * which sets both the text and the visibility.
 */
package epic.mychart.android.library.utilities;

import android.widget.TextView;

/**
 * View helpers.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    public static void setTextOrHide(TextView view, CharSequence text) {
        SessionUtil.setTextAndVisibility(view, text);
    }
}

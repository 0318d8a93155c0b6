/*
 * Shows text on a view, and sets whether the view is visible, through
 * SessionUtil.setTextAndVisibility.
 */
package epic.mychart.android.library.utilities;

import android.widget.TextView;

/**
 * Sets the text of views that show only when they have text.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static void setText(TextView view, CharSequence text) {
        SessionUtil.setTextAndVisibility(view, text);
    }
}

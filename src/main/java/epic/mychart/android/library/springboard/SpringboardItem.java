package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A thing that can be tapped in the Springboard.
 */
interface SpringboardItem {
    /** Returns the title string, to be displayed under the icon. */
    String getTitle();

    /** Loads the icon for the item. */
    Drawable getIcon(Context context);

    /** Returns the intent to launch when the item is clicked (or null if the item has no intent). */
    Intent getLaunchIntent(Context context);

    /**
     * Returns the badge count shown on the item; -1 shows a badge without a count.
     */
    int getPriority();
}

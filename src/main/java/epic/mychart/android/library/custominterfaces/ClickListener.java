/*
 * Receives single, long and double taps on the item at a given list position.
 */
package epic.mychart.android.library.custominterfaces;

import android.view.View;

public interface ClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

    void onItemDoubleClick(View view, int position);
}

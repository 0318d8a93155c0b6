/*
 * Called with four int arguments each time a watched scroll position changes.
 */
package epic.mychart.android.library.custominterfaces;

public interface ScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}

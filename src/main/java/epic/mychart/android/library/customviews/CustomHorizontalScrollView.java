/*
 * Horizontal scroll view that reports every scroll offset change to one optional listener before
 * running the platform handling.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import epic.mychart.android.library.custominterfaces.ScrollChangedListener;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {

        //Tell the listener, if any, about the scroll change
        if (scrollListener != null) {
            // Passes the new and old offsets through unchanged, in pixels.
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollChangedListener(ScrollChangedListener scrollChangedListener) {

        // Replaces any earlier listener; passing null stops the reports.
        scrollListener = scrollChangedListener;
    }

    /**
     * Single listener slot, empty until setOnScrollChangedListener is called.
     */
    private ScrollChangedListener scrollListener;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

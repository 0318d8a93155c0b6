/*
 * ListView that carries a footer view, added once, and lets any number of scroll listeners share
 * the single platform scroll callback. The constructor inflates the footer and installs one
 * forwarding listener. setOnScrollListener then appends to the list that listener walks, and
 * onFinishInflate adds the footer for lists built from XML.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/***********************************************************************************************
 * ListView with a footer that accepts several scroll listeners.
 ***********************************************************************************************/

public class GrowableListView extends ListView {
    View footerView;
    /**
     * Guards showFooter so the footer is added at most once.
     */
    boolean footerPending = true;

    public GrowableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this list with attachToRoot false, so it gets list layout params
        // without being attached; showFooter attaches it later.
        footerView = inflater.inflate(R.layout.wp_growable_footer, this, false);

        // Set custom scroll listener to allow for multiple inputs
        scrollListeners = new ArrayList<>();
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener listener : scrollListeners) {
                    if (listener != null) listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : scrollListeners) {
                    if (listener != null) listener.onScrollStateChanged(view, scrollState);
                }
            }
        });
    }

    public void showFooter() {
        if (footerPending) {
            footerPending = false;
            addFooterView(footerView);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showFooter();
    }

    private ArrayList<AbsListView.OnScrollListener> scrollListeners;

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Appends instead of replacing. A listener passed twice is called twice, none can be
        // removed, and null is stored but skipped during dispatch.
        scrollListeners.add(listener);
    }
}

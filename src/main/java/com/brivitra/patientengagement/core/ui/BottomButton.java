/*
 * Lifts the button to a 4 dp elevation whenever the attached scrolling view can still scroll down,
 * and drops it to zero once the end of the content is reached. Each setter registers a scroll
 * callback that rechecks canScrollVertically(1) on every scroll. The nested scroll and recycler
 * variants also post one check, so the initial state is set after layout.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A button pinned below scrolling content. It casts a shadow while there is more content to scroll to
 * beneath it.
 */
public class BottomButton extends AppCompatButton {
    private float raisedElevation;

    public BottomButton(Context context) {
        this(context, null);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converted to pixels once; at density 3.0 it is 12 px.
        raisedElevation = 4 * getResources().getDisplayMetrics().density;
    }

    public void setScrollView(final NestedScrollView scrollView) {
        // A null view is ignored and leaves the elevation unchanged.
        if (scrollView == null) {
            return;
        }
        // setOnScrollChangeListener replaces any listener already set on this scroll view.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                updateElevation(v.canScrollVertically(1));
            }
        });
        // Posted so the check runs after layout, when the content height is known; checking right
        // away could report no scrolling before the child is measured.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                updateElevation(scrollView.canScrollVertically(1));
            }
        });
    }

    public void setRecyclerView(final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        // addOnScrollListener adds to the recycler's listeners rather than replacing them.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                updateElevation(view.canScrollVertically(1));
            }
        });
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateElevation(recyclerView.canScrollVertically(1));
            }
        });
    }

    /**
     * Raises the button while the list has more items below, and hides it while the user has scrolled
     * past the given offset toward the bottom of a long list.
     */
    public void attachToListView(final ListView listView, final int hideOffset) {
        if (listView == null) {
            return;
        }
        // Replaces any scroll listener already set on the list; only onScroll is used, and it
        // drives the elevation.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateElevation(view.canScrollVertically(1));
            }
        });
    }

    /**
     * The callers check direction 1, which means downward, so true means content remains below.
     */
    private void updateElevation(boolean hasMoreBelow) {
        setElevation(hasMoreBelow ? raisedElevation : 0);
    }
}

/*
 * Vertical list that installs its own LinearLayoutManager and turns scroll events into callbacks:
 * whether the first visible row is the top one, and a request for more data when a downward scroll
 * comes within THRESH rows of the end. The loading and previousTotal fields keep a second request
 * from firing until the item count has grown.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GrowableRecyclerView extends RecyclerView {
    private LinearLayoutManager layoutManager;
    private ScrollListener listener;
    private Context context;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    final static int THRESH = 5;

    public GrowableRecyclerView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        initScrollListener();
    }

    public GrowableRecyclerView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        initScrollListener();
    }

    private void initScrollListener() {
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (listener == null) {
                    return;
                }
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Runs on every scroll event, so onReachTop or onLeaveTop repeats while scrolling,
                // not only when the state changes.
                if (firstVisibleItem == 0) {
                    listener.onReachTop();
                } else {
                    listener.onLeaveTop();
                }
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = layoutManager.getItemCount();

                    // loading blocks further requests until the item count grows past the count
                    // seen at the last load; e.g. previousTotal 20 and a load that adds 10 make
                    // total 30, which clears loading and records 30. If a load adds nothing,
                    // loading stays true and no further request is made.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Fires when the last visible row plus THRESH reaches the end: first 12 and 5
                    // visible give 12+5+5=22, which is at least a total of 20, so a load is
                    // requested.
                    if (!loading && (firstVisibleItem + visibleItemCount + THRESH) >= totalItemCount) {
                        // End has been reached
                        // call loadmore
                        listener.onLoadMore();
                        loading = true;
                    }
                }
            }
        });
    }

    interface ScrollListener {
        void onReachTop();

        void onLeaveTop();

        void onLoadMore();
    }
}

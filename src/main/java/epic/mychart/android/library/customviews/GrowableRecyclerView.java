/*
 * RecyclerView with its own vertical LinearLayoutManager. It reports to a PagingListener whether
 * the list is at its top, and when the user scrolls down near the end. loading and previousTotal
 * form a latch: after onLoadMore fires, no further call comes until the item count grows past the
 * last count seen. resetPaging reopens the latch for a replaced data set.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GrowableRecyclerView extends RecyclerView {
    public interface PagingListener {
        public void onLoadMore();
        public void onScrolledToTop();
        public void onScrolledAwayFromTop();
    }

    private PagingListener pagingListener;

    public static class ContentViewHolder extends ViewHolder {
        public ContentViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private int previousTotal = 0;
    private boolean loading = true;
    private Context viewContext;
    private LinearLayoutManager layoutManager;

    public GrowableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewContext = context;
        setupScrollListener();
    }

    public GrowableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewContext = context;
        setupScrollListener();
    }

    private void setupScrollListener() {
        layoutManager = new LinearLayoutManager(viewContext);
        setLayoutManager(layoutManager);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (pagingListener == null) return;

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // An empty list gives NO_POSITION (-1), so it counts as away from the top.
                if (firstVisibleItem == 0) {
                    pagingListener.onScrolledToTop();
                } else {
                    pagingListener.onScrolledAwayFromTop();
                }

                // Top and away-from-top fire on any scroll, but loading more is only checked when
                // moving down.
                if (dy <= 0) return;

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Triggers within five items of the end. Example: total 20 sets previousTotal to
                // 20; first visible 12 with 4 visible gives 12+4+5 = 21 ≥ 20, so onLoadMore fires
                // and loading stays true until the count exceeds 20.
                if (!loading && (firstVisibleItem + visibleItemCount + 5) >= totalItemCount) {
                    pagingListener.onLoadMore();
                    loading = true;
                }
            }
        });

    }

    public void setPagingListener(PagingListener listener) {
        pagingListener = listener;
    }

    public void resetPaging() {
        // Needed when the data is replaced by a list no longer than before; otherwise the count
        // never exceeds previousTotal and onLoadMore never fires again.
        previousTotal = 0;
        loading = true;
    }

}

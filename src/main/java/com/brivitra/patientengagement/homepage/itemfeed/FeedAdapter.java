/*
 * Backs the feed RecyclerView with two parallel lists: the rows and, at the same index, the person
 * each row belongs to. Two leading spacers and one trailing spacer surround the rows, so every
 * adapter position is the list index plus LEADING_ROWS. setSections rebuilds the lists from feed
 * sections, and setLoading swaps all rows for a single loading row. removeItem deletes one row and
 * decrements its person's header count. Spacer heights come from offsets pushed in by FeedView,
 * and item rows are drawn by ContainerViewHolder using each item's layout id as its view type.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.ContainerViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedSection;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsFeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the feed list. Position 0 is a spacer as tall as the distance between the expanded
 * and collapsed offsets, position 1 a spacer as tall as the collapsed offset, then one row per
 * feed item, and last a spacer that lets the list scroll far enough to collapse.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContainerViewHolder.InvisiblePostHandler {

    /**
     * Negative view types can't collide with item view types, which are layout resource ids and
     * therefore positive.
     */
    private static final int VIEW_TYPE_SPACER = -1;
    private static final int VIEW_TYPE_LOADING = -2;
    /**
     * Number of spacer rows before the first item. Every list index is converted to an adapter
     * position by adding this.
     */
    private static final int LEADING_ROWS = 2;

    private final FeedView feedView;
    private ExploreMoreListener exploreMoreListener;
    private FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;
    private UserContext userContext;

    private final List<AbstractFeedItem> items = new ArrayList<>();
    /**
     * Kept the same size and order as items, so any index names both a row and its person.
     */
    private final List<IPEPerson> itemPersons = new ArrayList<>();
    private boolean loading;
    private int fullyExpandedOffset;
    private int collapsedOffset;
    /**
     * Height of the trailing spacer.
     */
    private int lastItemOffset;

    private static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(View itemView) {
            super(itemView);
        }

        void setHeight(int height) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Negative heights are clamped. For example, expanded 100 and collapsed 150 give a top
            // spacer of 0, not -50.
            params.height = Math.max(height, 0);
            itemView.setLayoutParams(params);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public FeedAdapter(FeedView feedView, ExploreMoreListener exploreMoreListener, FastPassFeedItem.IFeedCellPostResponseListener postResponseListener) {
        this.feedView = feedView;
        this.exploreMoreListener = exploreMoreListener;
        this.postResponseListener = postResponseListener;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setExploreMoreListener(ExploreMoreListener exploreMoreListener) {
        this.exploreMoreListener = exploreMoreListener;
    }

    public void setPostResponseListener(FastPassFeedItem.IFeedCellPostResponseListener postResponseListener) {
        this.postResponseListener = postResponseListener;
    }

    public void setOffsets(int fullyExpandedOffset, int collapsedOffset) {
        this.fullyExpandedOffset = fullyExpandedOffset;
        this.collapsedOffset = collapsedOffset;
        // Only the two leading spacers depend on these offsets, so only they are rebound.
        notifyItemRangeChanged(0, LEADING_ROWS);
    }

    public void setLastItemOffset(int lastItemOffset, RecyclerView recyclerView) {
        if (this.lastItemOffset == lastItemOffset) {
            return;
        }
        this.lastItemOffset = lastItemOffset;
        final int lastPosition = getItemCount() - 1;
        // RecyclerView rejects change notifications while it is computing layout, so in that case
        // the update is posted to run afterwards. The position is captured now, at call time.
        if (recyclerView.isComputingLayout()) {
            recyclerView.post(() -> notifyItemChanged(lastPosition));
        } else {
            notifyItemChanged(lastPosition);
        }
    }

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            // Entering loading drops the old rows, so nothing stale is shown when loading ends
            // without new sections. Leaving loading keeps the lists, and nothing happens when the
            // state is unchanged.
            if (loading) {
                items.clear();
                itemPersons.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Flattens the sections into rows: a header for each person with the count of their items,
     * then the items, or a zero-state row when a loaded section has none.
     */
    public void setSections(Context context, List<FeedSection> sections, LiveModel.LoadingStatus status) {
        // Clears the loading flag and rebuilds from scratch, so rows from an earlier call never
        // remain.
        loading = false;
        items.clear();
        itemPersons.clear();
        for (FeedSection section : sections) {
            IPEPerson person = section.getPersonForAccount(userContext);
            List<FeedItem> feedItems = section.getFeedItems() != null ? section.getFeedItems() : new ArrayList<>();
            // Person headers appear only when there is more than one section. A single person's
            // feed has no header row.
            if (person != null && sections.size() > 1) {
                addRow(new PersonFeedItem(person, feedItems.size()), person);
            }
            for (FeedItem item : feedItems) {
                addRow(item, person);
            }
            // The zero-state row is added only after a successful load. An empty section from a
            // failed or partial load adds no row at all.
            if (feedItems.isEmpty() && status == LiveModel.LoadingStatus.SUCCESS) {
                addRow(new ZeroStateFeedItem(section.getZeroStateIconKey()), person);
            }
        }
        LinkedAccountsFeedItem linkedAccounts = LinkedAccountsFeedItem.Companion.create(context, sections);
        if (linkedAccounts != null) {
            // The linked-accounts row is attributed to the signed-in user, or to null when no user
            // context is set.
            addRow(linkedAccounts, userContext != null ? userContext.getUser() : null);
        }
        notifyDataSetChanged();
    }

    private void addRow(AbstractFeedItem item, IPEPerson person) {
        items.add(item);
        itemPersons.add(person);
    }

    /**
     * Removes the item's row, and updates the count in its person's header.
     * @return true when the item was shown and has been removed
     */
    public boolean removeItem(List<FeedSection> sections, FeedItem item) {
        // Finds the row with List.indexOf, so matching follows the item's equals.
        int index = items.indexOf(item);
        if (index < 0) {
            return false;
        }
        IPEPerson person = itemPersons.get(index);
        items.remove(index);
        itemPersons.remove(index);
        // The list index is shifted past the leading spacers. For example, index 1 becomes adapter
        // position 3.
        notifyItemRemoved(index + LEADING_ROWS);
        for (int i = 0; i < items.size(); i++) {
            // Persons are compared by reference, so the header must hold the same person object
            // that setSections stored. For example, with rows [header(A,2), x, y], removing x at
            // index 1 removes position 3, then the header at index 0 drops to 1 and position 2 is
            // rebound.
            if (items.get(i) instanceof PersonFeedItem && ((PersonFeedItem) items.get(i)).getPerson() == person) {
                PersonFeedItem header = (PersonFeedItem) items.get(i);
                header.setFeedTotal(Math.max(header.getFeedTotal() - 1, 0));
                notifyItemChanged(i + LEADING_ROWS);
                break;
            }
        }
        return true;
    }

    public int getPositionOfItem(AbstractFeedItem item) {
        int index = items.indexOf(item);
        // Returns -1 for an item that is not shown, otherwise the adapter position.
        return index < 0 ? -1 : index + LEADING_ROWS;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void submitInvisiblePost(FeedItem item, String url) {
        // Posts from invisible cells are handled by asking the feed's live model to remove the
        // item, giving it the URL to use.
        feedView.getLiveModel().removeFeedItem(item, url);
    }

    @Override
    public int getItemCount() {
        // Two leading spacers, the rows or one loading row, and a trailing spacer. Three items
        // give 6 positions. Loading gives 4, with the loading row at position 2.
        return LEADING_ROWS + (loading ? 1 : items.size()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Both leading positions and the last position are spacers, whatever the content.
        if (position < LEADING_ROWS || position == getItemCount() - 1) {
            return VIEW_TYPE_SPACER;
        }
        if (loading) {
            return VIEW_TYPE_LOADING;
        }
        // The item's layout id is the view type, and onCreateViewHolder hands that id to
        // ContainerViewHolder to inflate.
        return items.get(position - LEADING_ROWS).getViewHolderLayoutId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SPACER) {
            View spacer = new View(parent.getContext());
            spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return new SpacerViewHolder(spacer);
        }
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_feed_loading, parent, false));
        }
        return new ContainerViewHolder(parent, viewType, exploreMoreListener, this, postResponseListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SpacerViewHolder) {
            int height;
            if (position == 0) {
                // The first spacer covers the gap between the fully expanded and collapsed
                // offsets, and the second covers the collapsed offset. Together they total the
                // fully expanded offset, where the first item starts.
                height = fullyExpandedOffset - collapsedOffset;
            } else if (position == 1) {
                height = collapsedOffset;
            } else {
                height = lastItemOffset;
            }
            ((SpacerViewHolder) holder).setHeight(height);
        } else if (holder instanceof ContainerViewHolder) {
            // Loading rows have nothing to bind, so only spacer and container holders reach here.
            int index = position - LEADING_ROWS;
            ((ContainerViewHolder) holder).bind(items.get(index), itemPersons.get(index));
        }
    }
}

/*
 * Wraps every feed row in one shared frame and nests the item's own cell inside it, so each row
 * gets the same side bar whatever its cell type. The constructor inflates the frame, inflates the
 * cell from the given layout id into the frame's content container, and hands this holder to the
 * cell when the cell is an AbstractFeedCell. bind then sets up the side bar and passes the item on
 * to the cell. Cells read the listeners, the handlers and the person back through the getters, so
 * the person they see is always the one stored by the most recent bind.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

/**
 * Holds one feed row: a side bar in the person's colour and the cell inflated from the item's
 * layout. The cell reaches the feed's handlers through this holder.
 */
public class ContainerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Sends an item's invisible post, which removes the item from the feed.
     */
    public interface InvisiblePostHandler {
        void submitInvisiblePost(FeedItem item, String url);
    }

    /**
     * Opens a link on behalf of a person.
     */
    public interface NavigationHandler {
        void navigate(Context context, IPEPerson person, String uri, String accessibilityHint);
    }

    private final ViewGroup contentContainer;
    private final View sideBar;
    private final View contentView;
    private final ExploreMoreListener actionListener;
    private final InvisiblePostHandler invisiblePostHandler;
    private final FastPassFeedItem.IFeedCellPostResponseListener offerResponseListener;
    /**
     * Replaced on every bind and null before the first one; a bind with a null person stores null
     * and hides the side bar.
     */
    private IPEPerson person;

    public ContainerViewHolder(@NonNull ViewGroup parent, int layoutId, ExploreMoreListener actionListener,
                               InvisiblePostHandler invisiblePostHandler,
                               FastPassFeedItem.IFeedCellPostResponseListener offerResponseListener) {
        // The frame is inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_feed_item, parent, false));
        this.actionListener = actionListener;
        this.invisiblePostHandler = invisiblePostHandler;
        this.offerResponseListener = offerResponseListener;
        contentContainer = itemView.findViewById(R.id.wp_feed_item_content);
        sideBar = itemView.findViewById(R.id.wp_feed_side_bar);
        // The cell is inflated only once per holder, so a holder should be reused only for items
        // whose getViewHolderLayoutId equals this layoutId. Giving contentContainer as the parent
        // without attaching gives the cell the right layout params, and addView then attaches it.
        contentView = LayoutInflater.from(parent.getContext()).inflate(layoutId, contentContainer, false);
        contentContainer.addView(contentView);
        if (contentView instanceof AbstractFeedCell) {
            ((AbstractFeedCell) contentView).setContainerViewHolder(this);
        }
    }

    public void bind(AbstractFeedItem item, IPEPerson person) {
        this.person = person;
        // The bar needs both the item's consent and a person, because its colour comes from that
        // person; in every other case GONE is used so the bar takes no space.
        if (item.shouldShowSideBar() && person != null) {
            sideBar.setVisibility(View.VISIBLE);
            sideBar.setBackgroundColor(person.getColor(itemView.getContext()));
        } else {
            sideBar.setVisibility(View.GONE);
        }
        if (contentView instanceof AbstractFeedCell) {
            ((AbstractFeedCell) contentView).bindItem(item);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public IPEPerson getPerson() {
        return person;
    }

    public ExploreMoreListener getActionListener() {
        return actionListener;
    }

    public InvisiblePostHandler getInvisiblePostHandler() {
        return invisiblePostHandler;
    }

    public NavigationHandler getNavigationHandler() {
        // Adapts the listener's onNavigate to NavigationHandler and builds a new handler on each
        // call. The method reference reads actionListener at once, so this call throws if that
        // field is null.
        return actionListener::onNavigate;
    }

    public FastPassFeedItem.IFeedCellPostResponseListener getOfferResponseListener() {
        return offerResponseListener;
    }
}

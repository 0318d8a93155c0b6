/*
 * Shows the home-page feed in a RecyclerView whose upper part collapses as the user scrolls, and
 * reports how far it has collapsed. bindFeed attaches a FeedLiveModel, whose LiveData pushes
 * sections into onChanged and from there into FeedAdapter. Until setReadyForDisplay(true) is
 * called, feed values and expanded-offset changes are held back. Scroll callbacks record the swipe
 * direction, resize the adapter's trailing space, report a 0–1 collapse value to the FeedListener,
 * and snap open or shut when a user scroll stops. Fast-pass offer results return through the
 * post-response methods, and an error banner opens an organization popup.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.ContainerViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FastPassFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedSection;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedView extends FrameLayout implements FeedLiveModel.FeedObserver<List<FeedSection>, FeedItem>, H2GErrorBannerView.IH2GErrorBannerListener, FastPassFeedItem.IFeedCellPostResponseListener, ExploreMoreListener {
    /**
     * Direction of the latest scroll or offset change; snapCollapse uses it to pick between a low
     * and a high snap threshold.
     */
    private enum SwipeDirection {
        UP,
        DOWN
    }
    private FeedAdapter adapter;
    private FeedLiveModel liveModel;
    private UserContext userContext;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeDirection swipeDirection;
    /**
     * Offsets passed to the adapter at bind time and on changes; their difference is the scroll
     * distance that maps collapse from 0 to 1.
     */
    private int collapsedOffset;
    private int fullyExpandedOffset;
    /**
     * True after a programmatic smooth scroll starts and false again once the user drags, so the
     * idle-state snap only follows user scrolls.
     */
    private boolean autoScrolling;
    private FeedListener listener;
    private H2GErrorBannerView h2gErrorBanner;
    /**
     * While false, onChanged ignores feed values and setFullyExpandedOffset only stores the new
     * offset in pendingFullyExpandedOffset.
     */
    private boolean readyForDisplay;
    /**
     * Replayed by setReadyForDisplay, but only when it is greater than zero.
     */
    private int pendingFullyExpandedOffset;

    /**
     * Every constructor ends in initViews, so the recycler view, adapter and banner exist before
     * any bind or scroll call.
     */
    public FeedView(Context context) {
        super(context);
        initViews();
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // region interactions with contained layout

    private float getCalculatedCollapseValue() {
        // The first visible adapter position is compared with the idle scroll-state constant; on a
        // match, collapse comes from the scroll offset, otherwise it is reported as fully
        // collapsed.
        int scrollState = layoutManager.findFirstVisibleItemPosition();

        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // Example: collapsedOffset 100 and fullyExpandedOffset 400 give a delta of 300, so a
            // scroll offset of 150 gives 0.5; a zero delta gives 0 instead of a division by zero.
            float collapse = getOffsetDelta() != 0 ? ((float)recyclerView.computeVerticalScrollOffset())/getOffsetDelta() : 0f;
            if (collapse < 0)
                return 0;
            if (collapse > 1f)
                return 1.0f;
            return collapse;
        } else {
            return 1.0f;
        }
    }

    /**
     * Can be zero or negative when the two offsets are equal or reversed;
     * getCalculatedCollapseValue guards against zero and clamps the result.
     */
    private int getOffsetDelta() {
        return fullyExpandedOffset - collapsedOffset;
    }

    /**
     * Sets the adapter's trailing space so the last rows can still scroll far enough to collapse
     * the header; it is zero unless the list is near its end.
     */
    private void updateLastItemOffset() {
        int height = this.getMeasuredHeight();
        int scrollState = layoutManager.findFirstVisibleItemPosition();
        int lastItemPosition = layoutManager.findLastVisibleItemPosition();
        int talliedHeights = 0;
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE || scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // Only measured when the last visible row is one of the final two adapter positions;
            // rows that are off screen have no view holder and add nothing to the sum.
            if (lastItemPosition >= adapter.getItemCount() - 2) {
                // Sums the content heights of positions 2 through itemCount - 2, skipping the
                // first two rows and the final row that takes the offset.
                for (int i = 2; i < adapter.getItemCount() - 1; i++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null && holder instanceof ContainerViewHolder) {
                        ContainerViewHolder cvHolder = (ContainerViewHolder) holder;
                        if (cvHolder.getContentView() != null) {
                            talliedHeights += cvHolder.getContentView().getMeasuredHeight();
                        }
                    }
                }
                // Example: a measured height of 1200, collapsedOffset 100 and content heights of
                // 600 give a trailing space of 500; a negative result is passed on unchanged.
                height -= collapsedOffset + talliedHeights;
            } else {
                // offset when not at bottom is 0
                height = 0;
            }
        } else {
            height = 0;
        }
        this.adapter.setLastItemOffset(height, this.recyclerView);
    }

    /**
     * Does nothing once collapse has reached 1. Otherwise it scrolls to position 1, which
     * increases the scroll offset and so the collapse value, or back to position 0, which reverses
     * it.
     */
    private void snapCollapse(boolean shouldAnimate) {
        final float currentCollapse = getCalculatedCollapseValue();
        if (currentCollapse < 1.0f) {
            // Swiping up snaps to position 1 once collapse passes 0.2, and swiping down only stays
            // there above 0.8. Example: at 0.5, up goes to position 1 and down goes to position 0.
            if ((this.swipeDirection == SwipeDirection.UP && currentCollapse > .2f)
                    || (this.swipeDirection == SwipeDirection.DOWN && currentCollapse > .8f)) {
                if (shouldAnimate) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // Doubling the time per pixel makes these snaps run at half the
                            // default smooth-scroll speed.
                            return 2 * super.calculateSpeedPerPixel(displayMetrics);
                        }

                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
                    smoothScroller.setTargetPosition(1);
                    layoutManager.startSmoothScroll(smoothScroller);
                } else {
                    // Without animation the jump is immediate, which is what
                    // setFullyExpandedOffset uses after an offset change.
                    layoutManager.scrollToPosition(1);
                }
            } else {
                if (shouldAnimate) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return 2 * super.calculateSpeedPerPixel(displayMetrics);
                        }

                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
                    smoothScroller.setTargetPosition(0);
                    layoutManager.startSmoothScroll(smoothScroller);
                } else {
                    layoutManager.scrollToPosition(0);
                }
            }
        }
    }

    /**
     * Finds the top-level frame (ID: wp_top_level) if it exists in the view hierarchy, by
     * recursively searching upwards from the provided view to find a frame with the
     * corresponding ID.
     * @param view View whose top-level frame we wish to find.
     * @return FrameLayout - the top-level frame layout if it exists else null.
     */
    private static FrameLayout findTopLevelFrame(ViewGroup view) {
        // The search starts at the parent, so the view passed in is never itself returned; the
        // walk stops and yields null at the first parent that is not a ViewGroup.
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
            if (((ViewGroup) view.getParent()).getId() == R.id.wp_top_level && view.getParent() instanceof FrameLayout) {
                return (FrameLayout) view.getParent();
            } else {
                return findTopLevelFrame((ViewGroup) view.getParent());
            }
        }
        return null;
    }

    /**
     * Recursively finds the root view for the provided view.
     * @param view View whose root we wish to locate.
     * @return The root view as a View
     */
    private View findRootView(View view) {
        // getRootView of the root returns the root itself, so the recursion ends after at most one
        // extra step.
        if (view.getRootView() != null) {
            return (view.getRootView() != view) ? findRootView(view.getRootView()) : view;
        }
        return view;
    }

    // region ExploreMoreListener

    @Override
    public void onNavigate(Context context, IPEPerson person, String catID, String studyIDFilter) {
        // Both ExploreMoreListener callbacks are forwarded to the FeedListener given to bindFeed
        // and dropped before it is set.
        if (listener != null) {
            listener.onNavigate(context, person, catID, studyIDFilter);
        }
    }

    @Override
    public void onMenuAction(Context context, IPEPerson person, HomeMenuItem menuItem) {
        if (listener != null) {
            listener.onMenuAction(context, person, menuItem);
        }
    }

    // endregion ExploreMoreListener

    // region FastPassFeedItem.IFeedCellPostResponseListener
    @Override
    public void handlePostFailure(AbstractFeedItem source) {
        // Only fast-pass items are handled; other sources are ignored without a toast.
        if (source instanceof FastPassFeedItem) {
            ToastUtil.makeText(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();
            int adapterPosition = this.adapter.getPositionOfItem(source);
            // The item view is looked up only for its loading indicator; the rebind below runs
            // from the adapter position even when the row is off screen.
            View itemView = layoutManager.findViewByPosition(adapterPosition);

            // Set the cell back to the main view
            if (itemView != null) {
                // The fast-pass cell is expected as the first child of the row's content
                // container.
                ViewGroup viewGroup = itemView.findViewById(R.id.wp_feed_item_content);
                if (viewGroup.getChildCount() > 0) {
                    View cellView = viewGroup.getChildAt(0);
                    if (cellView instanceof FastPassFeedCell) {
                        ((FastPassFeedCell)cellView).hideLoading();
                    }
                }
            }

            // A -1 position means the adapter no longer holds the item, so no rebind is requested.
            if (adapterPosition != -1) {
                this.adapter.notifyItemChanged(adapterPosition);
            }
        }
    }

    @Override
    public void handlePostResponse(Object response, AbstractFeedItem source) {
        // Other response or source types are ignored.
        if (source instanceof FastPassFeedItem && response instanceof RespondToOfferResponse) {
            handleFastPassResponse(((FastPassFeedItem)source), (RespondToOfferResponse)response);
        }
    }

    /**
     * A successful decline removes the offer cell. A successful accept shows the cell again and
     * removes the upcoming visit that the offer replaces. A failure either reshows an offer that
     * is still active or refreshes the whole home page.
     */
    private void handleFastPassResponse(FastPassFeedItem feedItem, RespondToOfferResponse response) {
        int adapterPosition = this.adapter.getPositionOfItem(feedItem);
        // Don't do anything if we can't find the cell in the adapter
        if (adapterPosition == -1) {
            return;
        }
        if (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
            if (response.getRequestType() == FastPassFeedItem.RequestType.DECLINE) {
                // Remove the decline alert cell
                this.liveModel.removeFeedItem(feedItem, null);
            } else if (response.getRequestType() == FastPassFeedItem.RequestType.ACCEPT) {
                // Display the accepted alert cell
                feedItem.setHidden(false);
                // The position is looked up again before the rebind.
                adapterPosition = this.adapter.getPositionOfItem(feedItem);
                if (adapterPosition != -1) {
                    this.adapter.notifyItemChanged(adapterPosition);
                }

                if (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && !StringUtils.isBlank(feedItem.getExistingAppointmentCsn())) {
                    // Look up the visit item for the existing appointment so it can be removed.
                    LiveData<List<FeedSection>> updatedLiveData = this.liveModel.observeFeed(getContext(), userContext);
                    FeedItem existingVisit = null;
                    if (updatedLiveData.getValue() != null) {
                        for (FeedSection section : updatedLiveData.getValue()) {
                            for (FeedItem item : section.getFeedItems()) {
                                if (item instanceof UpcomingVisitFeedItem && ((UpcomingVisitFeedItem) item).getCsn() != null && ((UpcomingVisitFeedItem) item).getCsn().equals(feedItem.getExistingAppointmentCsn())) {
                                    existingVisit = item;
                                    break;
                                }
                            }

                            if (existingVisit != null) {
                                break;
                            }
                        }
                    }
                    if (existingVisit != null) {
                        this.liveModel.removeFeedItem(existingVisit, null);
                    }
                }
            }
        } else {
            // An offer that is still active is shown again so it can be retried; any other status
            // triggers a refresh request through onMenuAction.
            if (feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                feedItem.setHidden(false);
                adapterPosition = this.adapter.getPositionOfItem(feedItem);
                if (adapterPosition != -1) {
                    this.adapter.notifyItemChanged(adapterPosition);
                }
            } else {
                // RefreshHomeMarker makes DefaultFeedListener refresh the home page instead of
                // navigating; a null person is passed because no navigation takes place.
                this.onMenuAction(getContext(), null, new FeedActionButtonsControl.RefreshHomeMarker());
            }
        }

        // A non-blank server message is shown as a success or error toast that matches the
        // response status, after the feed has been updated.
        if (!StringUtils.isBlank(response.getMessage())) {
            if (response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
                ToastUtil.makeSuccessToast(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                ToastUtil.makeErrorToast(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // endregion FastPassFeedItem.IFeedCellPostResponseListener

    // region private methods
    private void initViews() {
        // Inflated without a parent and added with explicit MATCH_PARENT params, so the inflated
        // frame fills this view.
        FrameLayout layout = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_feed, null);
        this.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        h2gErrorBanner = layout.findViewById(R.id.wp_hmp_h2g_banner);
        h2gErrorBanner.setTag("ACCESSIBILITY_H2G_ERROR_BANNER");
        // The banner starts with single-organization text and stays hidden until onChanged finds
        // organizations.
        h2gErrorBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error, 1));
        h2gErrorBanner.setListener(this);
        setH2GErrorBannerVisibility(false);
        recyclerView = layout.findViewById(R.id.wp_home_recycler_view);
        // This view acts as the adapter's callback target in all three roles; bindFeed later also
        // registers it as the post-response and explore-more listener.
        adapter = new FeedAdapter(this, this, this);
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // A user drag clears autoScrolling, so the next idle state snaps again.
                        autoScrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Idle states reached after scrollToTop or scrollToBottom do not snap,
                        // because a snap would override the programmatic target.
                        if (!autoScrolling) {
                            snapCollapse(true);
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy counts as an upward swipe; zero and negative dy both count as
                // downward.
                swipeDirection = dy > 0 ? SwipeDirection.UP : SwipeDirection.DOWN;
                // update the last item offset after the current layout pass
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    public void run(){
                        // Deferred so the view holders' measured content heights are current when
                        // they are summed.
                        updateLastItemOffset();
                    }
                });
                // The collapse value is reported on every scroll callback, including scrolls
                // started in code.
                notifyCollapseChanged();
            }
        });
    }

    private void setH2GErrorBannerVisibility(final boolean isVisible) {
        if (isVisible) {
            h2gErrorBanner.setVisibility(View.VISIBLE);
            // While the banner is visible, accessibility traversal places it after the view tagged
            // ACCESSIBILITY_QUICKLINK_LAST_ITEM, found by searching the whole window root.
            ViewCompat.setAccessibilityDelegate(h2gErrorBanner, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    View rootView = findRootView(h2gErrorBanner);
                    View lastItemView = rootView.findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
                    info.setTraversalAfter(lastItemView);
                }
            });
        } else {
            // Hiding also swaps in a delegate that clears the traversal order set above.
            h2gErrorBanner.setVisibility(View.GONE);
            ViewCompat.setAccessibilityDelegate(h2gErrorBanner, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(null);
                }
            });
        }
    }
    // endregion private methods

    // region H2G and refresh code
    @Override
    public void onBannerClicked() {
        // The title's plural form follows the number of organizations in the live model.
        String title = getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error_title, liveModel.getOrganizations().size());
        IH2GOrgPopupComponentAPI popupComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
        DialogFragment popup = popupComponentAPI.createOrgPopup(liveModel.getOrganizations(), title, false);
        FragmentManager manager = null;
        // The popup is shown only when the context is an AppCompatActivity; otherwise the click
        // does nothing.
        if(getContext() instanceof AppCompatActivity){
            manager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }
        if (manager != null) {
            popup.show(manager, "h2g_error");
        }
    }

    public FeedLiveModel getLiveModel() {
        return liveModel;
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    // endregion H2G and refresh code

    // region FrameLayout subview interactions and utilities

    public void scrollToBottom() {
        // Only runs while collapse is below 1. Before scrolling to position 1, the trailing space
        // is set to 3000dp of pixels so the list has room to bring that row to the top; scroll
        // callbacks later recompute the real value.
        if (getCalculatedCollapseValue() < 1.0f) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(1);
            autoScrolling = true;
            adapter.setLastItemOffset((int) UiUtil.dipToPixels(this.getContext(), 3000), recyclerView);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Smooth-scrolls to position 0 and marks the scroll as automatic so no snap follows when it
     * stops.
     */
    public void scrollToTop() {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(0);
        autoScrolling = true;
        layoutManager.startSmoothScroll(smoothScroller);
    }

    @Override
    public void onDismissClicked() {
        setH2GErrorBannerVisibility(false);
        liveModel.setH2GErrorDismissed(true);
        // With accessibility enabled, the feed returns to the top and focus is moved onto this
        // view.
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            scrollToTop();
            listener.sendFocusEvent(this);
        }
    }
    // endregion FrameLayout subview interactions and utilities

    // region FeedObserver
    @Override
    public void onChanged(List<FeedSection> elements) {
        LiveModel.LoadingStatus status = liveModel.getLoadingStatus();
        // While loading, the adapter only shows its loading state and the sections are not
        // applied.
        if (status == LiveModel.LoadingStatus.LOADING) {
            this.adapter.setLoading(true);
            return;
        } else if (!readyForDisplay) {
            // Values arriving before the view is ready are dropped; setReadyForDisplay replays the
            // current value once it becomes ready.
            return;
        }
        if (elements != null) {
            this.adapter.setSections(getContext(), elements, liveModel.getLoadingStatus());
        }
        if (liveModel.getOrganizations() != null && liveModel.getOrganizations().size() > 0 && !liveModel.isH2GErrorDismissed()) {
            setH2GErrorBannerVisibility(true);
            // Used below to find the top layout frame
            FrameLayout topFrame = findTopLevelFrame(this);
            if (topFrame != null) {
                FrameLayout.LayoutParams params = (LayoutParams) h2gErrorBanner.getLayoutParams();
                ((ViewGroup)h2gErrorBanner.getParent()).removeView(h2gErrorBanner);
                topFrame.addView(h2gErrorBanner, params);
            }
            String organizationName = "";
            if (liveModel.getOrganizations().size() > 0) {
                organizationName = liveModel.getOrganizations().get(0).getOrganizationName();
            }
            // The organization count picks the plural form, and the first organization's name
            // fills the text.
            h2gErrorBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error, liveModel.getOrganizations().size(), organizationName));
        } else {
            setH2GErrorBannerVisibility(false);
        }
        // Every change applied here ends with the feed scrolled back to the top.
        scrollToTop();
    }

    @Override
    public void onItemRemoved(List<FeedSection> elements, FeedItem removeItem) {
        // Accessibility handling runs only when the adapter reports that it removed the item.
        if (this.adapter.removeItem(elements, removeItem)) {
            if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                scrollToTop();
                listener.sendFocusEvent(this);
            }
        }
    }
    // endregion

    public void setFullyExpandedOffset(int fullyExpandedOffset) {
        // Before the view is ready, only the value is stored. After that, a changed offset updates
        // the adapter, sets the direction (a larger offset counts as down) and snaps without
        // animation. Example: 400 to 500 gives DOWN, so a collapse of 0.5 snaps back to position
        // 0.
        if (!readyForDisplay) {
            this.pendingFullyExpandedOffset = fullyExpandedOffset;
            return;
        }
        if (this.fullyExpandedOffset != fullyExpandedOffset && adapter != null) {
            SwipeDirection direction = fullyExpandedOffset > this.fullyExpandedOffset ? SwipeDirection.DOWN : SwipeDirection.UP;
            this.fullyExpandedOffset = fullyExpandedOffset;
            adapter.setOffsets(fullyExpandedOffset, this.collapsedOffset);
            this.swipeDirection = direction;
            snapCollapse(false);
        }
    }

    public void setReadyForDisplay(boolean readyForDisplay) {
        // Ignored while no live model is bound, so it must follow bindFeed, and also when the flag
        // already has the requested value.
        if (this.readyForDisplay != readyForDisplay && liveModel != null) {
            this.readyForDisplay = readyForDisplay;
            // Applied after the flag is set, so setFullyExpandedOffset takes its ready path.
            if (pendingFullyExpandedOffset > 0) {
                setFullyExpandedOffset(pendingFullyExpandedOffset);
            }
            // Replays the live model's current non-empty feed, because onChanged dropped the
            // earlier values.
            if (liveModel != null && liveModel.observeFeed(getContext(), userContext) != null && liveModel.observeFeed(getContext(), userContext).getValue() != null && liveModel.observeFeed(getContext(), userContext).getValue().size() > 0) {
               onChanged(liveModel.observeFeed(getContext(), userContext).getValue());
            }
        }
    }

    public void refreshItems() {
        if (this.adapter != null) {
            this.adapter.refresh();
        }
    }

    /**
     * Delegates removal to the live model along with the message; the adapter is updated through
     * onItemRemoved.
     */
    public void respondToItem(FeedItem item, String message) {
        liveModel.removeFeedItem(item, message);
    }

    /**
     * Must be called before the live-model methods. It sets offsets, context and listeners on the
     * adapter, then observes the feed for the lifecycle owner.
     */
    public void bindFeed(LifecycleOwner lifecycleOwner, UserContext userContext, int collapsedOffset, int fullyExpandedOffset, FeedLiveModel liveModel, FeedListener listener) {
        this.collapsedOffset = collapsedOffset;
        this.fullyExpandedOffset = fullyExpandedOffset;
        adapter.setOffsets(fullyExpandedOffset, collapsedOffset);
        this.userContext = userContext;
        this.listener = listener;
        adapter.setUserContext(userContext);
        adapter.setPostResponseListener(this);
        adapter.setExploreMoreListener(this);
        this.liveModel = liveModel;
        LiveData<List<FeedSection>> liveData = liveModel.observeFeed(getContext(), this.userContext);
        liveData.observe(lifecycleOwner, this);
        // A non-empty value that is already loaded is rendered right away rather than waiting for
        // the LiveData dispatch, which only happens once the owner is started.
        if (liveData.getValue() != null && liveData.getValue().size() > 0) {
            onChanged(liveData.getValue());
        }
    }

    public void notifyCollapseChanged() {
        // Sends the value from getCalculatedCollapseValue, which is already clamped to [0, 1].
        if (listener != null) {
            listener.onCollapseChanged(getCalculatedCollapseValue());
        }
    }

    /**
     * Represents the callback methods used by {@link FeedView}.
     */
    public interface FeedListener extends ExploreMoreListener {

        /**
         * Called when the {@link FeedView}'s collapse value changes.
         *
         * @param collapseValue float in the inclusive range [0, 1], where 0 means the
         *                      {@link FeedView} is fully expanded and 1 means it is fully collapsed.
         */
        void onCollapseChanged(float collapseValue);

        /**
         * Sends an accessibility focus event for the given feed view.
         * @param feedView - The feed view to reference.
         */
        void sendFocusEvent(FeedView feedView);
    }

    /**
     * Fallback FeedListener: it ignores collapse changes, routes navigation through the deep-link
     * component API and refreshes the home page for RefreshHomeMarker items.
     */
    public static class DefaultFeedListener implements FeedListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCollapseChanged(float collapseValue) { }

        /**
         * Launches a deep link to {@code linkUrl} for the given person. For the app review
         * feature, a warning is shown first and the link is launched from its OK button.
         *
         * @param context  the {@link Context} used to switch context and present the {@link AlertUtil.AlertDialogFragment}
         * @param linkUrl  the url representing the link
         */
        @Override
        public void onNavigate(Context context, final IPEPerson linkPerson, final String linkUrl, final String linkRemoteOrgId) {
            // Returns without doing anything when there is no person or the deep-link component
            // API lookup returns null.
            final IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (linkPerson == null || deepLinkManager == null) {
                return;
            }

            // Params
            final Map<DeepLinkParam, Object> params = new HashMap<>();
            // The person's identifier is always sent, and the remote org ID is added only when it
            // is not blank.
            params.put(DeepLinkParam.WprId, linkPerson.getIdentifier());
            if (!StringUtils.isBlank(linkRemoteOrgId)) {
                params.put(DeepLinkParam.RemoteOrgId, linkRemoteOrgId);
            }

            // Options
            final Set<DeepLinkOption> options = new HashSet<>();
            // Every link launched from here asks the deep-link manager to switch the person
            // context.
            options.add(DeepLinkOption.SwitchPersonContext);

            // The match ignores the URL scheme. For the app review link, the OK button of a
            // three-paragraph warning launches the link; the dialog is shown by casting the
            // context to AppCompatActivity.
            if (StringUtils.sameUrlIgnoringScheme(linkUrl, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString())) {
                IMyChartRefComponentAPI myChart = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                // If that component API lookup returns null, the warning is skipped and so is the
                // link.
                if (myChart == null) {
                    return;
                }
                String alertMessage = context.getResources().getString(R.string.wp_app_review_warning_message_p1, context.getResources().getString(R.string.wp_app_review_android_store_name)) + "\n\n" +
                        context.getResources().getString(R.string.wp_app_review_warning_message_p2, myChart.getLoginMessage(context)) + "\n\n" +
                        context.getResources().getString(R.string.wp_app_review_warning_message_p3);
                final AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.newAlertDialog(context, null, context.getResources().getString(R.string.wp_core_generic_warning), alertMessage, false);
                alertDialogFragment.setOkButton(context, (dialogInterface, which) -> launchDeepLink(deepLinkManager, context, linkUrl, params, options, dialogInterface, which));
                alertDialogFragment.show(((androidx.appcompat.app.AppCompatActivity)context).getSupportFragmentManager(), null);
            } else {
                deepLinkManager.navigateToLink(context, linkUrl, params, options);
            }
        }

        /**
         * The dialog and button arguments fit the click-listener shape and are not used.
         */
        private static void launchDeepLink(IDeepLinkComponentAPI deepLinkManager, Context context, String linkUrl, Map<DeepLinkParam, Object> params, Set<DeepLinkOption> options, DialogInterface dialogInterface, int which) {
            deepLinkManager.navigateToLink(context, linkUrl, params, options);
        }

        private void launchHomePage(Context context) {
            // If the home-page component API is not available, nothing happens.
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.refreshHome(context);
            }
        }

        @Override
        public void onMenuAction(Context context, IPEPerson person, HomeMenuItem item) {
            // Any other menu item is navigated to through its launch URI, with no remote org ID.
            if (item instanceof FeedActionButtonsControl.RefreshHomeMarker) {
                launchHomePage(context);
            } else {
                onNavigate(context, person, item.getLaunchUri(), null);
            }
        }

        @Override
        public void sendFocusEvent(FeedView feedView) {
            // Sends a view-focused accessibility event from the feed view, which is how
            // accessibility focus returns after a dismissal or removal.
            feedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}

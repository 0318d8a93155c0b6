/*
 * Holds one loaded message list with its paging state. The messages list is fixed, while the
 * position info, has-more flag and loading trackers can be replaced as later pages arrive.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * The loaded page of a message list: its messages (a trailing null is the footer row) and where
 * the next page starts.
 */
class MessageListResult {
    private final List<Message> mMessages;
    /**
     * Tells the next request where to continue, and is replaced after each page.
     */
    private String mPositionInfo;
    /**
     * Read by the adapter to show or hide the footer's loading indicator.
     */
    private boolean mHasMore;
    private List<IncrementalLoadingTracker> mLoadingTrackers;

    MessageListResult(List<Message> messages, String positionInfo, boolean hasMore, List<IncrementalLoadingTracker> loadingTrackers) {
        mMessages = messages;
        mPositionInfo = positionInfo;
        mHasMore = hasMore;
        mLoadingTrackers = loadingTrackers;
    }

    List<Message> getMessages() {
        return mMessages;
    }

    String getPositionInfo() {
        return mPositionInfo;
    }

    void setPositionInfo(String positionInfo) {
        mPositionInfo = positionInfo;
    }

    boolean hasMore() {
        return mHasMore;
    }

    void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    List<IncrementalLoadingTracker> getLoadingTrackers() {
        return mLoadingTrackers;
    }

    void setLoadingTrackers(List<IncrementalLoadingTracker> loadingTrackers) {
        mLoadingTrackers = loadingTrackers;
    }
}

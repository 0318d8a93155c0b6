/*
 * Holds where a link's text starts and ends in a message body, the URL it opens, and a boolean
 * flag, all fixed when the object is built and only read afterwards.
 */
package epic.mychart.android.library.messages;

/**
 * Where a link's display text sits in a message body, and where the link goes.
 */
class LinkRange {
    private final int mStart;
    private final int mEnd;
    private final String mUrl;
    private final boolean mIsEpicLink;

    LinkRange(int start, int end, String url, boolean isEpicLink) {
        mStart = start;
        mEnd = end;
        mUrl = url;
        mIsEpicLink = isEpicLink;
    }

    int getStart() {
        return mStart;
    }

    int getEnd() {
        return mEnd;
    }

    String getUrl() {
        return mUrl;
    }

    boolean isEpicLink() {
        return mIsEpicLink;
    }
}

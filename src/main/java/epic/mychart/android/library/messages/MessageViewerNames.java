/*
 * Builds viewer names two ways: an array with one entry per list position, and a single
 * comma-joined string.
 */
package epic.mychart.android.library.messages;

import android.content.Context;

import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Joins the names of the people who can see a message, in a list that reads naturally.
 */
final class MessageViewerNames {

    private MessageViewerNames() {
    }

    /**
     * A null list gives an empty array. A null viewer or null name gives an empty entry, so
     * positions still match the list.
     */
    static CharSequence[] getViewerNames(List<MessageViewer> viewers) {
        if (viewers == null) {
            return new CharSequence[0];
        }
        CharSequence[] names = new CharSequence[viewers.size()];
        for (int i = 0; i < viewers.size(); i++) {
            MessageViewer viewer = viewers.get(i);
            names[i] = viewer == null ? "" : StringUtil.emptyIfNull(viewer.getName());
        }
        return names;
    }

    /**
     * Null viewers and empty names are skipped; for example "Ann", null and "Bo" give "Ann, Bo".
     */
    static String formatNames(Context context, List<MessageViewer> viewers) {
        StringBuilder builder = new StringBuilder();
        if (viewers != null) {
            for (MessageViewer viewer : viewers) {
                if (viewer == null || StringUtil.isNullOrEmpty(viewer.getName())) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(viewer.getName());
            }
        }
        return builder.toString();
    }
}

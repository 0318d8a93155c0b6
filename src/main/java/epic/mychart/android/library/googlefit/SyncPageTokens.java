/*
 * Saves and loads Google Fit sync page tokens in PreferenceStore, one per user key and flowsheet
 * data type. A new sync can start from a truncated timestamp.
 */
package epic.mychart.android.library.googlefit;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Stores, per linked user and flowsheet data type, where the next Google Fit sync resumes.
 */
final class SyncPageTokens {

    private SyncPageTokens() {
    }

    private static String pageTokenKey(String userKey, int dataType) {
        // The parts are joined without a separator. Example: user key "ab" and data type 12 give
        // "Page Tokenab12".
        return "Page Token" + userKey + dataType;
    }

    /**
     * The saved tokens of the given types; types without a saved token are left out.
     */
    static Map<Integer, String> loadPageTokens(String userKey, int[] dataTypes) {
        Map<Integer, String> tokens = new HashMap<>();
        if (dataTypes == null) {
            return tokens;
        }
        for (int dataType : dataTypes) {
            // Reads with an empty default, and an empty or null token leaves the type out of the
            // map.
            String token = PreferenceStore.getString(pageTokenKey(userKey, dataType), "");
            if (token != null && !token.isEmpty()) {
                tokens.put(dataType, token);
            }
        }
        return tokens;
    }

    static void savePageToken(String userKey, int dataType, String pageToken) {
        PreferenceStore.putString(pageTokenKey(userKey, dataType), pageToken);
    }

    /**
     * The current time, truncated to whole seconds, as a token for the first page of a sync.
     */
    static String getTruncatedTimestamp() {
        // Drops the milliseconds. Example: 1234567 ms becomes "1234000".
        return Long.toString((System.currentTimeMillis() / 1000L) * 1000L);
    }
}

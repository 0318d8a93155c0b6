/*
 * Maps a status text from the server onto one of two access states, with active as the default.
 */
package epic.mychart.android.library.general;

import java.util.Locale;

/**
 * The state of a proxy's access to a patient's record.
 */
public enum AccessStatus {
    ACTIVE("active"),
    EXPIRING_SOON("expiringsoon");

    private final String mValue;

    AccessStatus(String value) {
        mValue = value;
    }

    /**
     * @return the status the server's text names (in any case, with or without separators);
     * an unknown or empty text is an active access
     */
    public static AccessStatus fromValue(String value) {
        if (value == null) {
            return ACTIVE;
        }
        // Underscores and spaces are dropped, and Locale.US lowercasing keeps the result the same
        // in every device language. "Expiring_Soon" and "expiring soon" both become
        // "expiringsoon"; other separators such as hyphens are kept, so the text then matches
        // nothing and gives ACTIVE.
        String normalized = value.replace("_", "").replace(" ", "").toLowerCase(Locale.US);
        for (AccessStatus status : values()) {
            if (status.mValue.equals(normalized)) {
                return status;
            }
        }
        return ACTIVE;
    }
}

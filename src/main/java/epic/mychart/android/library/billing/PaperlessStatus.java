/*
 * Paperless billing enrollment states, each tied to a numeric id.
 */
package epic.mychart.android.library.billing;

public enum PaperlessStatus {
    NotSignedUp(0),
    SignedUp(1),
    Declined(2);

    private final int id;

    PaperlessStatus(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    /**
     * Matches the trimmed text against each id or name, ignoring case. " 1 " and "signedup" both
     * give SignedUp; null or unmatched text gives null.
     */
    public static PaperlessStatus getEnum(String value) {
        if (value == null) {
            return null;
        }
        for (PaperlessStatus status : values()) {
            if (Integer.toString(status.id).equals(value.trim()) || status.name().equalsIgnoreCase(value.trim())) {
                return status;
            }
        }
        return null;
    }
}

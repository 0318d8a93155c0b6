/*
 * Maps the external sources of a reading to their integer codes and provides a lookup from a code
 * back to the constant.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Where a reading that was not entered by hand came from.
 */
public enum FlowsheetReadingExternalSource {
    UNKNOWN(0),
    GOOGLE_FIT(1);

    private final int value;

    FlowsheetReadingExternalSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given server code, or UNKNOWN for a code no constant has.
     */
    public static FlowsheetReadingExternalSource getExternalSource(int value) {
        for (FlowsheetReadingExternalSource type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

/*
 * Maps the two entry modes to their integer codes and provides a lookup from a code back to the
 * constant.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Whether readings of a flowsheet are entered for a whole day or for a time of day.
 */
public enum FlowsheetEntryMode {
    TIME(0),
    DAY(1);

    private final int value;

    FlowsheetEntryMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given server code, or TIME for a code no constant has.
     */
    public static FlowsheetEntryMode toEntryMode(int value) {
        for (FlowsheetEntryMode type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TIME;
    }
}

/*
 * Maps active and inactive to their integer codes and provides a lookup from a code back to the
 * constant.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Whether a flowsheet still takes readings.
 */
public enum FlowsheetStatus {
    INACTIVE(0),
    ACTIVE(1);

    private final int value;

    FlowsheetStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given server code, or INACTIVE for a code no constant has.
     */
    public static FlowsheetStatus toStatus(int value) {
        for (FlowsheetStatus type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return INACTIVE;
    }
}

/*
 * Maps the two ways readings arrive to their integer codes and provides a lookup from a code back
 * to the constant.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * How readings reach a flowsheet: entered by the patient or synced from a device.
 */
public enum FlowsheetEntryType {
    MANUAL(0),
    DEVICE_SYNCED(1);

    private final int value;

    FlowsheetEntryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given server code, or MANUAL for a code no constant has.
     */
    public static FlowsheetEntryType toEntryType(int value) {
        for (FlowsheetEntryType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return MANUAL;
    }
}

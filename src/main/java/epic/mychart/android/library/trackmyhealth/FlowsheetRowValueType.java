/*
 * Maps the three kinds of row value to their integer codes and provides a lookup from a code back
 * to the constant.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * The kind of value a flowsheet row holds.
 */
public enum FlowsheetRowValueType {
    STRING(0),
    NUMERIC(1),
    CUSTOM_LIST(2);

    private final int value;

    FlowsheetRowValueType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given server code, or STRING for a code no constant has.
     */
    public static FlowsheetRowValueType toRowValueType(int value) {
        for (FlowsheetRowValueType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STRING;
    }
}

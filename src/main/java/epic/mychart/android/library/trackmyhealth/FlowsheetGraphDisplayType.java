/*
 * One state in which readings are drawn and three empty states that callers can tell apart.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * What a flowsheet row's graph shows: readings, or one of the empty states.
 */
public enum FlowsheetGraphDisplayType {
    DATA_DISPLAYED,
    EMPTY_NO_DATA_IN_RANGE,
    EMPTY_TAP_TO_ADD_READINGS,
    EMPTY_NO_DATA
}

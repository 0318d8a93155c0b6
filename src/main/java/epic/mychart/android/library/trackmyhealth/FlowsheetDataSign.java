/*
 * Four sign rules for numeric readings: each of positive and negative, with or without zero.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Which signs a flowsheet data type's numeric readings may have.
 */
public enum FlowsheetDataSign {
    POSITIVE_ONLY,
    POSITIVE_OR_ZERO,
    NEGATIVE_ONLY,
    NEGATIVE_OR_ZERO
}

package epic.mychart.android.library.healthsummary;

/**
 * A row of the health summary list: an immunization, a screening or the no-immunizations notice.
 */
public abstract class HealthSummaryItem {
}

/*
 * A single callback, onRefresh, that a tab fragment implements so the screen can make it reload
 * its content.
 */
package epic.mychart.android.library.healthsummary;

/**
 * Actions the health summary screen can ask of its tab fragments.
 */
public interface HealthSummaryActions {
    void onRefresh();
}

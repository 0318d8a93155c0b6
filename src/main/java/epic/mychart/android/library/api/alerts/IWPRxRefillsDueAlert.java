/*
 * An alert for medications due for a refill that exposes a medication name and a boxed number of
 * days.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Medications are due for a refill.
 */
public interface IWPRxRefillsDueAlert extends IWPAlert {
    String getRxName();

    Integer getNumberOfDays();
}

/*
 * An alert date split into display strings for the date and the time, plus a flag for whether it
 * falls today.
 */
package epic.mychart.android.library.api.alerts;

/**
 * A date of an alert, with its parts ready to show.
 */
public interface IWPFormattedDate {
    String getFormattedDate();

    String getFormattedTime();

    boolean isToday();
}

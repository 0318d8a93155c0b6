/*
 * An alert for new lab results that exposes the lab's ID, name and formatted date.
 */
package epic.mychart.android.library.api.alerts;

/**
 * New lab results.
 */
public interface IWPOutpatientLabsAlert extends IWPAlert {
    String getLabId();

    String getLabName();

    IWPFormattedDate getLabDate();
}

/*
 * An alert for lab results from a hospital stay that exposes the lab's ID, name and formatted
 * date, plus the encounter CSN and an encounter alert count.
 */
package epic.mychart.android.library.api.alerts;

/**
 * New lab results from a hospital stay.
 */
public interface IWPInpatientLabsAlert extends IWPAlert {
    String getLabId();

    String getLabName();

    IWPFormattedDate getLabDate();

    String getEncounterCSN();

    int getEncounterAlertCount();
}

/*
 * Callback for a check-in workflow started through the API: one method gets the arrival status
 * when the workflow finishes, the other is called when it is cancelled.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;

/**
 * Told when the check-in workflow started from the API ends.
 */
public interface IWPAppointmentArrivalCheckInListener {
    void didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus arrivalStatus);

    void didCancelCheckInWorkflow();
}

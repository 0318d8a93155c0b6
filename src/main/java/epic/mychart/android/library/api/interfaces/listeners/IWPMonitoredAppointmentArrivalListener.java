/*
 * Called when the patient arrives for a watched appointment, with a Context and the
 * IWPAppointment, whose self-arrival mechanism tells how the arrival was detected.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;
import epic.mychart.android.library.api.interfaces.IWPAppointment;

/**
 * Told when the patient arrives for an appointment the library watches.
 */
public interface IWPMonitoredAppointmentArrivalListener {
    void didArriveForMonitoredAppointment(Context context, IWPAppointment appointment);
}

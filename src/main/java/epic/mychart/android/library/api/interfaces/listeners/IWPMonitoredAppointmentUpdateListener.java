/*
 * Called when a watched appointment finishes refreshing, with the refreshed IWPAppointment.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.interfaces.IWPAppointment;

/**
 * Told when an appointment the library watches has been refreshed.
 */
public interface IWPMonitoredAppointmentUpdateListener {
    void didFinishUpdate(IWPAppointment appointment);
}

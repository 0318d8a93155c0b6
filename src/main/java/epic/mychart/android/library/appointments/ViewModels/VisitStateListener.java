/*
 * Callback pair for visit status with appointment data and for untyped updates.
 */
package epic.mychart.android.library.appointments.ViewModels;

public interface VisitStateListener {
    void onVisitStatus(AppointmentData appointmentData);

    void onUpdate(Object data);
}

package epic.mychart.android.library.appointments.ViewModels;

/**
 * Receives the actions of one section of the appointment list.
 */
public interface AppointmentListDelegate {
}

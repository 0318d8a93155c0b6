/*
 * Declares a final class with no members, so it carries no behavior.
 */
package epic.mychart.android.library.appointments.ViewModels;

public final class AppointmentViewModelHelpers {
}

/*
 * Declares a final class with no members in this package.
 */
package epic.mychart.android.library.appointments.ViewModels;

public final class AppointmentViewModelHelper {}

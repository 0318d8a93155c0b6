/*
 * Declares an empty interface with no methods for types to implement.
 */
package epic.mychart.android.library.appointments.ViewModels;

public interface ViewModelMarker {}

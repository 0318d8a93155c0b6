/*
 * A list item with no state or behavior that only implements ListItemViewModel.
 */
package epic.mychart.android.library.appointments.ViewModels;

public class NoOpViewModel implements ListItemViewModel {

}

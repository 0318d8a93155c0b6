package epic.mychart.android.library.appointments.ViewModels;

/**
 * A view model shown as one row of an appointment list.
 */
public interface ListItemViewModel {
}

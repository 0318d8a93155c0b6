/*
 * A single callback, notifyPastEmpty, for list sections to implement.
 */
package epic.mychart.android.library.appointments.ViewModels;

/**
 * A list section that loads more rows when its loading row is shown.
 */
public interface RefreshingSectionViewModel {
    void notifyPastEmpty();
}

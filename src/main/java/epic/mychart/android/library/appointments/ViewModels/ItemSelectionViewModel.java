/*
 * A list item that reports its own selection by passing itself to the Listener given at
 * construction.
 */
package epic.mychart.android.library.appointments.ViewModels;

public class ItemSelectionViewModel implements ListItemViewModel {

    public interface Listener {
        void onItemSelected(ItemSelectionViewModel selectionViewModel);
    }

    private Listener listener;

    public ItemSelectionViewModel(Listener listener) {
        this.listener = listener;
    }

    public void select() {
        listener.onItemSelected(this);
    }
}

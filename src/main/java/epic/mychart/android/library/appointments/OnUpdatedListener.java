/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package epic.mychart.android.library.appointments;

public interface OnUpdatedListener {

    void onUpdated();

}

/*
 * getName supplies the label that CustomListAdapter shows for each item.
 */
package epic.mychart.android.library.custominterfaces;

/**
 * An item that can be picked while scheduling.
 */
public interface SchedulableItem {
    String getName();
}

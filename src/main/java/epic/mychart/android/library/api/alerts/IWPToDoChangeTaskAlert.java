/*
 * An alert for changed to-do tasks that exposes how many tasks changed, alongside the inherited
 * count.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Tasks on the to-do list have changed.
 */
public interface IWPToDoChangeTaskAlert extends IWPAlert {
    int getTaskChangeCount();
}

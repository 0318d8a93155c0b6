/*
 * Reports taps, scroll state changes and position changes in a list of organizations; a tap
 * returns a boolean to its caller.
 */
package epic.mychart.android.library.custominterfaces;

public interface OrganizationDragListener {
    boolean onOrganizationTapped(int position);

    void onScrollStateChanged(int scrollState, int firstVisibleItem);

    void onPositionChanged(int position);
}

/*
 * A callback that receives the id of the selected navigation item.
 */
package com.brivitra.patientengagement.core.ui;

/**
 * Notified when an item of a {@link BottomNavigationView} is selected.
 */
public interface INavigationItemClickListener {
    void onItemSelected(int navigationId);
}

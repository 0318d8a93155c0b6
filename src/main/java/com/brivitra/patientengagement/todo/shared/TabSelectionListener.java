/*
 * Callback that reports which tab was chosen, given as one integer selection.
 */
package com.brivitra.patientengagement.todo.shared;

/**
 * Told which tab of the to-do bottom navigation was chosen.
 */
public interface TabSelectionListener {

    void onTabSelected(int selection);
}

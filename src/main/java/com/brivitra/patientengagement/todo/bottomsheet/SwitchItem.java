/*
 * A bottom-sheet item drawn as an on/off switch, holding the starting checked state and a listener
 * told of each change. The checked value is fixed when the item is built. SwitchViewHolder reads
 * it when binding and calls the listener when the switch changes.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;

public class SwitchItem extends ToDoBottomSheetItem {

    // Callback
    public interface SwitchListener {
        void onCheckedChanged(boolean checked);
    }

    private boolean checked;
    private SwitchListener listener;

    public SwitchItem(Identifier identifier, Drawable icon, String title, String helperText, boolean checked, SwitchListener listener) {
        super(identifier, icon, title, helperText, ToDoBottomSheetAdapter.ToDoBottomSheetViewType.SWITCH);
        this.checked = checked;
        this.listener = listener;
    }

    public SwitchListener getListener() {
        return listener;
    }

    public boolean isChecked() {
        return checked;
    }

}

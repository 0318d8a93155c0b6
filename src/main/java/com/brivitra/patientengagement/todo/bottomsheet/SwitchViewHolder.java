package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.todo.R;

/**
 * Row holder that shows a switch item.
 */
public class SwitchViewHolder extends ToDoBottomSheetViewHolder  {

    private Switch switchView;

    public SwitchViewHolder(@NonNull View v) {
        super(v);
        switchView = v.findViewById(R.id.wp_todo_bottomsheet_switch);
    }

    @Override
    public void bind(ToDoBottomSheetItem item) {
        super.bind(item);
        SwitchItem switchItem = (SwitchItem) item;
        // The previous listener is cleared and the switch is set before the new listener is
        // attached, so a recycled listener from an earlier row never sees this change.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(switchItem.isChecked());
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> notifyListener(switchItem, buttonView, isChecked));
    }

    public void setChecked(boolean checked) {
        // Fires the listener attached in bind, if one is set.
        switchView.setChecked(checked);
    }

    private static void notifyListener(SwitchItem item, CompoundButton buttonView, boolean isChecked) {
        item.getListener().onCheckedChanged(isChecked);
    }
}

/*
 * Base class for bottom-sheet row holders. It finds the icon, header and helper views, and bind
 * fills them from any item, tinting the icon black. Subclasses call super.bind first and then add
 * their link or switch behavior.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public abstract class ToDoBottomSheetViewHolder extends RecyclerView.ViewHolder  {

    private TextView headerView;
    private TextView helperView;
    private ImageView iconView;
    private int iconColor;

    public ToDoBottomSheetViewHolder(@NonNull View v) {
        super(v);
        // The tint color is read once per holder and reused on every bind.
        iconColor = v.getContext().getResources().getColor(R.color.wp_Black);
        iconView = v.findViewById(R.id.wp_todo_bottomsheet_item_icon);
        headerView = v.findViewById(R.id.wp_todo_bottomsheet_item_header_text);
        helperView = v.findViewById(R.id.wp_todo_bottomsheet_item_helper_text);
    }

    public void bind(ToDoBottomSheetItem item) {
        iconView.setImageDrawable(ToDoUtils.DrawableTint.tintDrawable(item.getIcon(), iconColor));
        headerView.setText(item.getTitle());
        helperView.setText(item.getHelperText());
    }
}

/*
 * Binds a LINK row. After the base class fills the icon and texts, the whole row view gets the
 * item's click listener. The item must be a LinkItem, or the cast throws.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;

import androidx.annotation.NonNull;

public class LinkViewHolder extends ToDoBottomSheetViewHolder {

    private View linkView;

    public LinkViewHolder(@NonNull View v) {
        super(v);
        linkView = v;
    }

    @Override
    public void bind(ToDoBottomSheetItem item) {
        super.bind(item);
        LinkItem linkItem = (LinkItem) item;
        linkView.setOnClickListener(linkItem.getClickListener());
    }

}

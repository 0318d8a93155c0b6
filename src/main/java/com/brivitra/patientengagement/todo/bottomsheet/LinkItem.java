/*
 * A bottom-sheet item drawn as a tappable link. It carries the shared title, icon and helper text
 * with the LINK view type, plus the click listener that LinkViewHolder attaches to the whole row.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;
import android.view.View;

public class LinkItem extends ToDoBottomSheetItem {

    // Callback
    private View.OnClickListener clickListener;

    public LinkItem(Identifier identifier, Drawable icon, String title, String helperText, View.OnClickListener clickListener) {
        super(identifier, icon, title, helperText, ToDoBottomSheetAdapter.ToDoBottomSheetViewType.LINK);
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

}

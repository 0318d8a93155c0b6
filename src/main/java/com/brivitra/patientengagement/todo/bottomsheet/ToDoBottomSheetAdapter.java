/*
 * Feeds a list of bottom-sheet items to a RecyclerView and maps each item's view type to a layout
 * and view holder. getItemViewType returns the enum's int value, and onCreateViewHolder turns it
 * back with fromInt to pick the link or switch layout. The list is held as given, not copied, so
 * the owner changes it in place and must then notify the adapter.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

import java.util.List;

public class ToDoBottomSheetAdapter extends RecyclerView.Adapter<ToDoBottomSheetViewHolder> {

    private List<ToDoBottomSheetItem> items;

    public ToDoBottomSheetAdapter(List<ToDoBottomSheetItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type travels through RecyclerView as an int, so this value must be one that fromInt
        // maps back to the same constant.
        return items.get(position).getViewType().getValue();
    }

    @Override
    public void onBindViewHolder(ToDoBottomSheetViewHolder holder, int position) {
        // The holder's own bind adds the type-specific parts on top of the shared icon and texts.
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ToDoBottomSheetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        ToDoBottomSheetViewType vt = ToDoBottomSheetViewType.fromInt(viewType);

        switch (vt) {
            case LINK:
                v = inflater.inflate(R.layout.wp_todo_bottom_sheet_link_item_view, parent, false);
                return new LinkViewHolder(v);
            case SWITCH:
                v = inflater.inflate(R.layout.wp_todo_bottom_sheet_switch_item_view, parent, false);
                return new SwitchViewHolder(v);
            case UNKNOWN:
            default:
                return null;
        }
    }

    public enum ToDoBottomSheetViewType {
        UNKNOWN(0),
        LINK(1),
        SWITCH(2);

        private final int _value;

        ToDoBottomSheetViewType(int value) {
            _value = value;
        }

        /**
         * Linear search over the constants. Any value that matches none of them, such as 7, yields
         * UNKNOWN.
         */
        public static ToDoBottomSheetViewType fromInt(int value) {
            for (ToDoBottomSheetViewType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return _value;
        }
    }
}

package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.service.ChangeList;
import com.brivitra.patientengagement.todo.tasks.TaskDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToDoChangesAdapter extends RecyclerView.Adapter<ChangeViewHolder> {

    /**
     * Entry 0 is always the information header string; later strings are day labels, and the
     * remaining entries are changes.
     */
    private List<Object> items;
    private ToDoChangeClickListener changeListener;
    private PatientContext patientContext;

    public ToDoChangesAdapter(Context context, PatientContext patientContext) {
        this.patientContext = patientContext;
        this.items = new ArrayList<>();
        // Until setChanges runs, the list holds only this header, so a single row is shown.
        this.items.add(context.getResources().getString(R.string.wp_todo_changes_header));
    }

    /**
     * @return the number of rows, or 1 if there is no item list
     */
    @Override
    public int getItemCount() {
        return items == null ? 1 : items.size();
    }

    /**
     * @return The layout to use
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first because its entry is also a String and would otherwise be
        // treated as a day header.
        if (position == 0) {
            return ToDoChangeViewType.toViewTypeValue(ToDoChangeViewType.INFORMATION_HEADER);
        } else if (items.get(position) instanceof String) {
            return ToDoChangeViewType.toViewTypeValue(ToDoChangeViewType.HEADER);
        } else if (items.get(position) instanceof ToDoChange) {
            return ToDoChangeViewType.toViewTypeValue(ToDoChangeViewType.TO_DO_CHANGE_ITEM);
        } else {
            // Any other entry type gets the base adapter's type 0, which fromInt maps to UNKNOWN.
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(ChangeViewHolder holder, final int position) {
        holder.bind(items.get(position));
        // The listener is set on every row, but only change rows react to a click, and only when a
        // change listener has been set.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position) instanceof ToDoChange && changeListener != null) {
                    ToDoChange change = (ToDoChange) items.get(position);
                    changeListener.onChangeClicked(change);
                    // Rebinds the row so its unread marker is redrawn from the change's viewed
                    // state after the listener has run.
                    notifyItemChanged(position);
                }
            }
        });
    }

    @Override
    public ChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChangeViewHolder holder;
        View v;
        switch (ToDoChangeViewType.fromInt(viewType)) {
            case INFORMATION_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_changes_info_header, parent, false);
                holder = new InfoHeaderViewHolder(v);
                break;
            case HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_day_header, parent, false);
                holder = new HeaderViewHolder(v, patientContext);
                break;
            case TO_DO_CHANGE_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_change_item, parent, false);
                holder = new ToDoChangeViewHolder(v, patientContext);
                break;
            default:
                // UNKNOWN and any unmatched type produce no holder.
                holder = null;
        }
        return holder;
    }

    /**
     * A null context leaves the current list untouched, because the header and the day labels need
     * resources.
     */
    public void setChanges(Context context, ChangeList changes) {
        if (context == null) {
            return;
        }
        this.items = new ArrayList<>();
        this.items.add(context.getResources().getString(R.string.wp_todo_changes_header));
        if (changes != null && changes.getChanges() != null) {
            Date currentDay = null;
            for (int i = 0; i < changes.getChanges().size(); i++) {
                // A label is inserted whenever a change falls on a different day from the last
                // label's day. For changes at 9:00 and 15:00 on one day and 8:00 on the next, the
                // list becomes header, label, change, change, label, change. Changes must arrive
                // grouped by day for each day to get only one label.
                if (currentDay == null || !DateUtil.isSameDay(currentDay, ((ToDoChange) changes.getChanges().get(i)).getChangeInstant())) {
                    currentDay = DateUtil.getStartOfDay(((ToDoChange) changes.getChanges().get(i)).getChangeInstant());
                    String label = TaskDateFormatter.formatDueDate(context, currentDay);
                    items.add(label);
                }
                items.add(changes.getChanges().get(i));
            }
        }
        // Refreshes the whole list, because every position may have shifted.
        notifyDataSetChanged();
    }

    public enum ToDoChangeViewType {
        UNKNOWN(0),
        INFORMATION_HEADER(1),
        HEADER(2),
        TO_DO_CHANGE_ITEM(3);

        private final int value;

        ToDoChangeViewType(final int newValue) {
            value = newValue;
        }

        /**
         * Searches the constants in order; a value that matches none of them returns UNKNOWN
         * rather than throwing.
         */
        public static ToDoChangeViewType fromInt(int value) {
            for (ToDoChangeViewType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return this.value;
        }

        static int toViewTypeValue(final ToDoChangeViewType type) {
            return type.value;
        }
    }

    interface ToDoChangeClickListener {
        void onChangeClicked(ToDoChange change);
    }

    public void setChangeListener(ToDoChangeClickListener changeListener) {
        this.changeListener = changeListener;
    }
}

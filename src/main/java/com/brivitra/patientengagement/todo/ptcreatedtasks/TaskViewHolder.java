/*
 * Holds the views of one task cell, fills them from a PatientCreatedTask, and turns taps into edit
 * or delete callbacks. Views are looked up once in the constructor. bind sets every text field on
 * each call, so a recycled cell never keeps text from a task it showed before. A tap on the delete
 * icon goes to onItemDelete, and a tap on the edit icon or on the whole cell goes to onItemEdit,
 * both with the holder's current adapter position.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Id of the cell's root view, compared in onClick to tell a tap on the whole cell from taps on
     * the icons.
     */
    private final int cellId;
    private final TextView titleView, timeView, repetitionView, dateView, descriptionView;
    private final TaskCellListener listener;

    interface TaskCellListener {
        void onItemDelete(int i);
        void onItemEdit(int i);
    }

    TaskViewHolder(View itemView, TaskCellListener listener) {
        super(itemView);
        this.listener = listener;
        cellId = itemView.getId();
        titleView = (TextView) itemView.findViewById(R.id.pctTitle);
        timeView = (TextView) itemView.findViewById(R.id.pctTime);
        repetitionView = (TextView) itemView.findViewById(R.id.pctRepetition);
        dateView = (TextView) itemView.findViewById(R.id.pctDate);
        descriptionView = (TextView) itemView.findViewById(R.id.pctDescription);
        ImageView edit = (ImageView) itemView.findViewById(R.id.pctEdit);
        ImageView delete = (ImageView) itemView.findViewById(R.id.pctDelete);

        edit.setOnClickListener(this);
        delete.setOnClickListener(this);
        // The edit icon, the delete icon and the root all share this one click handler.
        itemView.setOnClickListener(this);
    }

    public void bind(PatientCreatedTask task) {
        titleView.setText(task.getTitle());

        // Tasks without frequency info show no time or repetition text.
        if (task.getFrequencyInfo() != null) {
            // The due time is stored as seconds into the day; for example, 30600 seconds is
            // converted to a date at 8 h 30 min, then formatted as hours and minutes.
            timeView.setText(
                    DateUtil.formatDate(
                            ToDoUtils.dateFromSecondsOfDay(task.getFrequencyInfo().getDueTimeInSeconds()),
                            DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES)
            );
            if (task.isRecurring()) {
                repetitionView.setText("");
            } else {
                repetitionView.setText(ToDoUtils.getRecurrenceText(itemView.getContext(), task));
            }
        } else {
            timeView.setText("");
            repetitionView.setText("");
        }

        // A task with no next due instance shows the done text instead of a date.
        if (task.getNextDueInstance() != null) {
            String nextDue = itemView.getContext().getString(R.string.wp_todo_patientcreatedtask_nextduedate,
                    DateUtil.formatDate(task.getNextDueInstance(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            dateView.setText(nextDue);
        } else {
            dateView.setText(R.string.wp_todo_patientcreatedtask_done);
        }
        descriptionView.setText(task.getDescription());
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be -1 while the cell is being removed, and the adapter's getTask
        // then returns null, so the fragment ignores the tap.
        if (v.getId() == R.id.pctDelete) {
            if (listener != null)
                listener.onItemDelete(getAdapterPosition());
        } else if (v.getId() == R.id.pctEdit || v.getId() == cellId) {
            if (listener != null)
                listener.onItemEdit(getAdapterPosition());
        }
    }
}

/*
 * Shows a list of patient-created tasks in a RecyclerView, inflating one cell per task and binding
 * it through TaskViewHolder. Each holder reports taps back to this adapter as its cell listener,
 * which forwards them, with the adapter position, to the TaskActionListener given at construction.
 * The list stays null until setTasks is called.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

public class CreatedTasksAdapter extends RecyclerView.Adapter<TaskViewHolder> implements TaskViewHolder.TaskCellListener {

    /**
     * Callbacks for the adapter's owner; each receives the adapter position of the tapped cell.
     */
    interface TaskActionListener {
        void onTaskSelected(int i);

        void onTaskDeleteRequested(int i);
    }

    private final TaskActionListener listener;


    /**
     * Null until setTasks; the adapter keeps the caller's list reference, so removeTask changes
     * that same list.
     */
    private List<PatientCreatedTask> tasks;

    CreatedTasksAdapter(TaskActionListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (tasks != null) ? tasks.size() : 0;
    }

    @Override
    public void onItemDelete(int i) {
        if (listener != null) {
            listener.onTaskDeleteRequested(i);
        }
    }

    @Override
    public void onItemEdit(int i) {
        if (listener != null) {
            listener.onTaskSelected(i);
        }
    }

    /**
     * Remove task at i and notify the removal. Called before the delete request has completed.
     */
    public void removeTask(int i) {
        // Removing index 2 of 5 leaves 4 rows and shifts old index 3 to 2; notifyItemRemoved lets
        // RecyclerView animate just that row.
        tasks.remove(i);
        notifyItemRemoved(i);
    }

    public PatientCreatedTask getTask(int i) {
        // Out-of-range indexes, including -1 from getAdapterPosition, give null instead of
        // throwing.
        if (i >= 0 && i < tasks.size())

            return tasks.get(i);
        return null;
    }

    /**
     * True for an empty list too; it only tells whether setTasks has run.
     */
    public boolean hasTasks() {
        return tasks != null;
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        if (tasks != null && position >= 0 && position < tasks.size()) {
            holder.bind(tasks.get(position));
        }
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_pct_cell, parent, false);
        // Passing this as the cell listener routes taps through onItemDelete and onItemEdit.
        return new TaskViewHolder(cell, this);
    }

    public void setTasks(List<PatientCreatedTask> newTasks) {
        this.tasks = newTasks;
        notifyDataSetChanged();
    }
}

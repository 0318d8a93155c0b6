/*
 * Base row holder for the progress list, generic over the progress model it shows. Subclasses draw
 * a row in bind, while a model set through setTaskTypeProgress is kept here to be read back later.
 */
package com.brivitra.patientengagement.todo.progress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the to-do progress list, showing the progress of one task type.
 * @param <T> the progress model the row shows
 */
public abstract class ProgressViewHolder<T> extends RecyclerView.ViewHolder {

    private T taskTypeProgress;

    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T progressViewModel);

    public void setTaskTypeProgress(T taskTypeProgress) {
        this.taskTypeProgress = taskTypeProgress;
    }

    public T getTaskTypeProgress() {
        return taskTypeProgress;
    }
}

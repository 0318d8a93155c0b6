/*
 * Abstract base for the to-do list rows: each subclass is built around its row view, and bind
 * fills that view from one entry plus the shared display options.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;

/**
 * A row of the to-do task list.
 * @param <T> the entry the row shows
 */
public abstract class BaseCellViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseCellViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * RecyclerView reuses holders for other entries, so an implementation should set every view
     * state here rather than rely on an earlier bind.
     */
    public abstract void bind(T item, MedsBucketDisplayOptions displayOptions);
}

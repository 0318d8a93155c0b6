/*
 * A base holder for a changes-list row: subclasses fill the row from a model in bind, and
 * setClickListener makes the whole row clickable.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the to-do changes list.
 * @param <T> the model the row shows
 */
public abstract class ChangeViewHolder<T> extends RecyclerView.ViewHolder {

    public ChangeViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T model);

    /**
     * Puts the listener on the row's root view, so a tap anywhere in the row triggers it.
     */
    public void setClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}

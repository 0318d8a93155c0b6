/*
 * Abstract RecyclerView view holder for encounter medication rows. The type parameter names the
 * data a subclass binds, although this base declares no bind method.
 */
package com.brivitra.patientengagement.medications.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base view holder of the encounter medications list; T is the data each kind of row binds.
 */
public abstract class EncounterMedicationViewHolder<T> extends RecyclerView.ViewHolder {

    public EncounterMedicationViewHolder(View itemView) {
        super(itemView);
    }
}

/*
 * Abstract base for care team list rows whose subclasses take an untyped item and the patient
 * context in bind.
 */
package com.brivitra.patientengagement.careteam.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;

public abstract class CareTeamViewHolder extends RecyclerView.ViewHolder {
    CareTeamViewHolder(View view) {
        super(view);
    }

    public abstract void bind(Object provider, PatientContext context);
}

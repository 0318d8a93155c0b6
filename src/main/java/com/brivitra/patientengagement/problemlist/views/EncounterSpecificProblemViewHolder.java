/*
 * Gives the adapter one holder type for both header and cell rows, so it can call bindText on
 * every row and bindEducation on problem rows without knowing which subclass it has.
 */
package com.brivitra.patientengagement.problemlist.views;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;

public abstract class EncounterSpecificProblemViewHolder extends RecyclerView.ViewHolder {

    EncounterSpecificProblemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindText(String textToBind);
    public abstract void bindEducation(IInlineEducationSource educationSource, IComponentHost componentHost, EncounterContext encounterContext, Fragment showingFragment);
}

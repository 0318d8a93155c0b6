/*
 * Holds a problem row: it looks up the name text, the inline education view and the cell layout
 * once, then bindText sets the name and bindEducation decides whether the education view shows and
 * whether tapping the cell opens the education link.
 */
package com.brivitra.patientengagement.problemlist.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.problemlist.R;

public class ProblemCellViewHolder extends EncounterSpecificProblemViewHolder {

    private final TextView problemText;
    private final InlineEducationView educationView;
    private final ConstraintLayout cellLayout;

    /**
     * These IDs must exist in the cell layout the adapter inflates for problem rows.
     */
    public ProblemCellViewHolder(View itemView) {
        super(itemView);
        problemText = itemView.findViewById(R.id.wp_problemlist_encounterspecific_problemtext);
        educationView = itemView.findViewById(R.id.wp_problemlist_inlineeducation);
        cellLayout = itemView.findViewById(R.id.wp_problemlist_cell);
    }

    @Override
    public void bindText(String textToBind) {
        problemText.setText(textToBind);
    }

    @Override
    public void bindEducation(IInlineEducationSource educationSource, IComponentHost componentHost, EncounterContext encounterContext, Fragment showingFragment) {
        // The click listener is attached only when the problem has education and binding succeeds;
        // the education view is shown or hidden to match the result.
        if(educationSource.isEducationAvailable() && educationView.bindSource(educationSource, componentHost, encounterContext, encounterContext, showingFragment)) {
            // The listener is on the whole cell layout, so a tap anywhere in the row opens the
            // education link.
            cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    educationView.openEducationLink();
                }
            });
            educationView.setVisibility(View.VISIBLE);
        } else {
            // Setting null removes any listener an earlier bind attached, as holders are reused
            // across problems.
            cellLayout.setOnClickListener(null);
            educationView.setVisibility(View.GONE);
        }
    }

}

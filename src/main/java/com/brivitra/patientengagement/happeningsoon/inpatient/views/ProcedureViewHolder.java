/*
 * Binds a procedure row: its name, and an inline education view. The education view becomes
 * visible, and a tap anywhere on the container opens its link, only when the education source
 * binds successfully. The name and the education are set by separate calls, and neither call
 * touches the other's views.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureEducation;

public class ProcedureViewHolder extends RecyclerView.ViewHolder {

    private TextView procedureNameView;
    private InlineEducationView educationView;
    private ConstraintLayout containerView;
    public ProcedureViewHolder(View itemView) {
        super(itemView);
        procedureNameView = itemView.findViewById(R.id.event_details_appointment_procedure_name);
        educationView = itemView.findViewById(R.id.event_details_appointment_procedure_inlineeducation);
        containerView = itemView.findViewById(R.id.event_details_appointment_container);
    }

    /**
     * Same effect as calling setProcedureName with the procedure's name.
     */
    public void bind(ProcedureEducation procedure) {
        procedureNameView.setText(procedure.getName());
    }

    public void setProcedureName(String name) {
        procedureNameView.setText(name);
    }

    /**
     * The EncounterContext is passed to bindSource twice and fills two of its parameters.
     */
    public void bindEducation(IInlineEducationSource procedureEducation, IComponentHost host, EncounterContext context, Fragment fragment) {
        // The boolean from bindSource sets both the tap handler and the view's visibility, so the
        // two always agree.
        if (educationView.bindSource(procedureEducation, host, context, context, fragment)) {
            // A listener set by an earlier bind is cleared when a later bind fails.
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping anywhere on the container opens the same link as the education view.
                    educationView.openEducationLink();
                }
            });
            educationView.setVisibility(View.VISIBLE);
        } else {
            containerView.setOnClickListener(null);
            educationView.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a day-label string in a list header row. When the patient context has an organization with
 * a theme, the text takes that theme's header text color. The adapter creates this holder for
 * HEADER rows and gives it the shared patient context.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

public class HeaderViewHolder extends ChangeViewHolder<String> {

    private TextView headerText;
    private PatientContext patientContext;

    public HeaderViewHolder(View itemView, PatientContext patientContext) {
        super(itemView);
        this.patientContext = patientContext;
        headerText = (TextView)itemView.findViewById(R.id.wp_header_text);
    }

    @Override
    public void bind(String model) {
        headerText.setText(model);
        // Every link in this chain must be non-null; if any is missing, the text keeps the color
        // the view already had.
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            headerText.setTextColor(patientContext.getOrganization().getTheme().getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}

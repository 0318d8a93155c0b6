/*
 * Shows a section title row in the care team list. The title arrives as a plain String item and is
 * colored with the organization's branded header color when a theme is available.
 */
package com.brivitra.patientengagement.careteam.views;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

public class SectionHeaderViewHolder extends CareTeamViewHolder {
    private final TextView headerText;

    public SectionHeaderViewHolder(View view) {
        super(view);

        headerText = view.findViewById(R.id.wp_careteam_sectionheader_textview);
    }

    @Override
    public void bind(Object item, PatientContext context) {
        String headerString = item instanceof String?(String)item:null;
        // Items that aren't Strings leave the row as it was previously bound.
        if(headerString == null){
            return;
        }

        headerText.setText(headerString);
        headerText.setContentDescription(headerString);

        IPEOrganization currentOrg = context.getOrganization();
        IPETheme theme = currentOrg != null ? currentOrg.getTheme() : null;

        // Without an organization or a theme, the text color is not changed.
        if (theme != null) {
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}

/*
 * Holds the header row of a reminder schedule list. The constructor finds the header TextView and,
 * when the organization context yields an organization with a theme, paints it with the branded
 * background and header-text colors; setHeaderText only changes the text.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

/**
 * View holder class for schedule header.
 */
public class ManageScheduleHeaderHolder extends RecyclerView.ViewHolder {

    private TextView headerText;

    public ManageScheduleHeaderHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_reminder_schedule_info_header);

        // Add branding if there is one.
        if (ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            // Branding is applied only here in the constructor, not per bind, so a recycled holder
            // keeps the colors it was built with; with no organization or theme the layout's own
            // colors stay.
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            headerText.setBackgroundColor(organization.getTheme().getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            headerText.setTextColor(organization.getTheme().getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

    }

    /**
     * Takes a ready string rather than a resource id, so callers format the header text
     * themselves.
     */
    public void setHeaderText(String headerText) {
        this.headerText.setText(headerText);
    }
}

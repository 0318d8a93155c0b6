/*
 * Renders the header above a group of linked medications, or a header with a fixed title, in the
 * inpatient medication list. bind derives the text from the group's order link type and hides the
 * header when the group has no medications. setTitle shows a given title in upper case. Both apply
 * the theme's background and header text colors when a theme is present.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

public class MedAdminSectionViewHolder extends RecyclerView.ViewHolder {

    private TextView headerText;
    private View rootView;

    public MedAdminSectionViewHolder(View view) {
        super(view);
        this.rootView = view;
        bindViews();
    }

    private void bindViews() {
        headerText = rootView.findViewById(R.id.event_details_med_admin_section_header_text);
    }

    public void bind(final InpatientMedAdminEventDetails.LinkedMedicationGroup group, IPETheme theme){
        // A null group, a null medication list and an empty list all hide the header, so an empty
        // group takes no space.
        if (group == null || group.getMedications() == null || group.getMedications().size() <= 0) {
            headerText.setVisibility(View.GONE);
        } else {
            // The order link type turns itself into display text using the view's Context, so the
            // header follows the app's string resources.
            headerText.setText(group.getOrderLinkType().getName(rootView.getContext()));
            headerText.setVisibility(View.VISIBLE);

            if (theme != null) {
                headerText.setBackgroundColor(theme.getBrandedColor(itemView.getContext(),
                        IPETheme.BrandedColor.BACKGROUND_COLOR));
                headerText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                        IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
        }
    }

    public void setTitle(String title, IPETheme theme) {
        // title must not be null, and String.toUpperCase() here uses the device's default locale.
        headerText.setText(title.toUpperCase());
        headerText.setVisibility(View.VISIBLE);
        if (theme != null) {
            headerText.setBackgroundColor(theme.getBrandedColor(itemView.getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                    IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}

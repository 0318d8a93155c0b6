/*
 * Shows a section title in a list, colored with the theme's header color when a theme is given and
 * optionally pushed down by extra top padding.
 */
package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

public class SectionHeaderViewHolder extends EncounterMedicationViewHolder<String> {

    // Class variables

    private final TextView titleView;
    private final IPETheme theme;
    private final View view;
    private final Context context;

    // Constructor

    public SectionHeaderViewHolder(View itemView, IPETheme theme, Context context) {
        super(itemView);
        this.view = itemView;

        this.titleView = itemView.findViewById(R.id.wp_sectionheader_textview);
        this.theme = theme;

        this.context = context;
    }

    private void applyTopPadding() {
        if(view != null && context != null && context.getResources() != null) {
            Resources res = context.getResources();
            // The top padding is set to twice the general padding while the other three sides keep
            // their current values.
            int padding = res.getDimensionPixelSize(R.dimen.wp_general_padding_double);
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        // With a null theme the title keeps the color the layout gave it.
        if (theme != null) {
            titleView.setTextColor(theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void bind(String title, boolean shouldApplyTopPadding) {
        this.setTitle(title);

        // When false the padding is left as it is, so the view keeps whatever top padding it
        // already has.
        if(shouldApplyTopPadding) {
            applyTopPadding();
        }
    }
}

/*
 * Holds a section header row: bindText sets the header string and, when a theme is given, its
 * branded header color, while applyTopPadding adds space above the header that follows the
 * principal problem. Headers carry no education, so that binding does nothing.
 */
package com.brivitra.patientengagement.problemlist.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.problemlist.R;

public class SectionHeaderViewHolder extends EncounterSpecificProblemViewHolder {

    private final TextView headerText;
    private final IPETheme theme;
    private final View sectionView;
    private final Context context;

    public SectionHeaderViewHolder(View itemView, IPETheme theme, Context context) {
        super(itemView);
        sectionView = itemView;
        headerText = itemView.findViewById(R.id.wp_problemlist_sectionheader_textview);
        this.theme = theme;
        this.context = context;
    }

    @Override
    public void bindText(String textToBind) {
        headerText.setText(textToBind);
        if(theme != null) {
            // The color is set on every bind, so reused headers get the theme color; without a
            // theme the text color is left untouched.
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * Left empty because the adapter only calls this for problem items, never for header strings.
     */
    @Override
    public void bindEducation(IInlineEducationSource collection, IComponentHost componentHost, EncounterContext encounterContext, Fragment showingFragment) {

    }

    public void applyTopPadding() {
        if(sectionView != null && context != null && context.getResources() != null) {
            // Takes the wp_general_padding_double dimension in pixels as the new top padding and
            // keeps the other three sides as they are.
            int singlePadding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
            sectionView.setPadding(sectionView.getPaddingLeft(), singlePadding,
                    sectionView.getPaddingRight(), sectionView.getPaddingBottom());
        }
    }
}

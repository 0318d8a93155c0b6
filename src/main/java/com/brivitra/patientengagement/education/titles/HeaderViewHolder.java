/*
 * Holds a section header row whose item view is the TextView itself. The constructor colors it
 * once with the theme's header text color, and bind sets its text from a string resource.
 */
package com.brivitra.patientengagement.education.titles;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;

class HeaderViewHolder extends RecyclerView.ViewHolder{

    private final TextView headerLabel;

    HeaderViewHolder(TextView sectionHeader, IPETheme theme) {
        super(sectionHeader);
        headerLabel = sectionHeader;
        headerLabel.setTextColor(theme.getBrandedColor(  itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    void bind(int labelRes) {
        headerLabel.setText(labelRes);
    }

}

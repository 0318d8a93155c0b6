/*
 * Shows one active or completed education title as a list row. The constructor tints the checkmark
 * image with the theme's positive button color and caches the title and date labels. bind fills in
 * the name, chooses between a completed-date and an assigned-date string, and makes a click on the
 * row report the title to the listener.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.EducationTitle;

/**
 * View holder for the active/completed titles.
 */
class TitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleLabel;
    private TextView completedDateLabel;

    TitleViewHolder(View itemView, IPETheme theme) {
        super(itemView);
        ((ImageView) itemView.findViewById(R.id.checkmark))
                .setColorFilter(theme.getBrandedColor(
                        itemView.getContext(),
                        IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
        // The checkmark above is cast and tinted with no null check, so the layout must contain
        // it. These two labels are optional, and bind skips any that is null.
        titleLabel = itemView.findViewById(R.id.title_label);
        completedDateLabel = itemView.findViewById(R.id.completed_date_label);
    }

    void bind(final EducationTitle title, final EducationTitlesRecyclerViewAdapter.OnTitleSelectedListener titleSelectedListener) {
        Context context = itemView.getContext();

        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }
        if (completedDateLabel != null) {
            // The completion timestamp decides the text. With a timestamp, the row reads as
            // completed on that date. Without one, it falls back to the same assigned-date string
            // the assigned rows use.
            if(title.getCompletedAt() != null) {
                String formattedDate = DateUtil.formatDate(title.getCompletedAt(),DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
                String completedString = context.getString(R.string.wp_education_title_completed, formattedDate);
                completedDateLabel.setText(completedString);
            } else {
                String formattedDate = DateUtil.formatDate(title.getAssignedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
                String completedString = context.getString(R.string.wp_education_title_assigned_date_label, formattedDate);
                completedDateLabel.setText(completedString);
            }

        }
        // Set up the title selected listener
        if (titleSelectedListener != null) {
            // The new listener replaces the one from any earlier bind, so a recycled row opens the
            // title it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleSelectedListener.onTitleSelected(title);
                }
            });

        }
    }
}

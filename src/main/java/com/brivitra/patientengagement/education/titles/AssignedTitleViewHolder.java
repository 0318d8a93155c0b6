/*
 * Shows one assigned education title as a list row. The constructor looks up the title and
 * assigned-date labels once, and bind fills them from an EducationTitle and makes a click on the
 * row report that title to the listener. The assigned date is formatted in long month-date-year
 * style by DateUtil and inserted into a localized string resource.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.EducationTitle;

/**
 * View holder for the assigned titles section
 */

class AssignedTitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleLabel;
    private TextView assignedDateLabel;

    AssignedTitleViewHolder(View itemView) {
        super(itemView);
        // Either label may be absent from the inflated layout, since findViewById then returns
        // null; bind checks each one before using it.
        titleLabel = itemView.findViewById(R.id.title_label);
        assignedDateLabel = itemView.findViewById(R.id.assigned_date_label);
    }

    void bind(final EducationTitle title, final EducationTitlesRecyclerViewAdapter.OnTitleSelectedListener titleSelectedListener) {
        Context context = itemView.getContext();

        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }

        if (assignedDateLabel != null) {
            String formattedDate = DateUtil.formatDate(title.getAssignedAt(),DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
            String assignedString = context.getString(R.string.wp_education_title_assigned_date_label, formattedDate);
            assignedDateLabel.setText(assignedString);
        }

        // Set up the title selected listener
        if (titleSelectedListener != null) {
            // Each bind installs a new click listener that replaces the earlier one, so a recycled
            // row reports the title it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleSelectedListener.onTitleSelected(title);
                }
            });

        }
    }
}

/*
 * Binds the top of a task's detail screen: an EventDetailsHeaderView showing the event, plus a
 * line with the task's frequency text. The header view is created in code and added to a container
 * from the layout once, in the constructor, so each bind only refreshes it. Branded background
 * colors are applied when a theme is given.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

public class TaskDetailsViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private TextView frequencyText;
    private EventDetailsHeaderView headerView;

    public TaskDetailsViewHolder(View view) {
        super(view);
        this.rootView = view;
        LinearLayout containerLayout = view.findViewById(R.id.event_details_header_view_container);
        // Created and added here rather than in bind, so each view holder owns exactly one header
        // view; adding it on every bind would stack duplicates in the container.
        headerView = new EventDetailsHeaderView(view.getContext());
        containerLayout.addView(headerView);
        bindViews();
    }

    private void bindViews() {
        frequencyText = rootView.findViewById(R.id.event_details_task_frequency);
    }

    public void bind(InpatientEvent event, InpatientTaskEventDetails taskDetails, IPETheme theme) {
        headerView.bindEvent(event);

        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));

            frequencyText.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            frequencyText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }

        // Frequency text is built from the task details with the item's Context, and is set
        // whether or not a theme was given.
        frequencyText.setText(taskDetails.getFrequencyText(itemView.getContext()));
    }


}

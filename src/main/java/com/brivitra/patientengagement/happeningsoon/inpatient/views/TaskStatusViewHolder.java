/*
 * Binds the status part of a task's detail screen: the status icon and completion text, and, when
 * a provider documented the task, a "documented by" line with a chevron. Colors follow the current
 * theme from ContextProvider, with the positive branded color for COMPLETED and the negative one
 * otherwise. When a completing provider exists, tapping the whole row passes that provider to the
 * callback; otherwise the row's listener is removed. The static tintDrawable helper is also used
 * by InpatientMedAdminViewHolder.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

public class TaskStatusViewHolder extends RecyclerView.ViewHolder {

    private View rootView;

    private TextView statusText;
    private ImageView statusIcon;
    private TextView statusProvider;
    private ImageView statusProviderChevron;

    public TaskStatusViewHolder(View view) {
        super(view);
        this.rootView = view;
        bindViews();
    }

    private void bindViews() {
        statusIcon = rootView.findViewById(R.id.event_details_task_status_icon);
        statusText = rootView.findViewById(R.id.event_details_task_status_text);
        statusProvider = rootView.findViewById(R.id.event_details_task_status_provider);
        statusProviderChevron = rootView.findViewById(R.id.event_details_task_status_provider_chevron);
    }

    /**
     * Tints whatever drawable the ImageView currently holds using SRC_ATOP, which keeps the
     * drawable's shape and alpha and replaces its color. The view must already have a drawable
     * set, since getDrawable's result is used directly.
     */
    public static void tintDrawable(ImageView imageView, int color){
        Drawable drawable = imageView.getDrawable();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    public void bind(final InpatientTaskEventDetails taskDetails, final EncounterContext context, final InpatientDetailsCallback callback) {
        // The theme is read from ContextProvider at bind time rather than passed in as the other
        // holders in this package receive it.
        IPETheme theme = ContextProvider.getCurrentTheme();
        // The status text color is set only when both a status and a theme exist; COMPLETED gets
        // the positive color and any other status the negative one.
        if (taskDetails.getStatus() != null && theme != null) {
            if (taskDetails.getStatus() == InpatientTaskEventDetails.Status.COMPLETED) {
                statusText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                        IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
            } else {
                statusText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                        IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
            }
        }
        // Icon and completion text are set on every bind, whatever the status or theme.
        statusIcon.setImageResource(taskDetails.getStatusIconResId());
        statusText.setText(taskDetails.getCompletionText(rootView.getContext()));

        if (taskDetails.getCompletedByProvider() != null) {
            statusProvider.setText(rootView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by,
                    taskDetails.getCompletedByProvider().getName()));
            statusProvider.setVisibility(View.VISIBLE);
            statusProviderChevron.setVisibility(View.VISIBLE);
            statusProvider.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            tintDrawable(statusProviderChevron, itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));

            // The status icon is tinted only inside this provider branch, so a task without a
            // completing provider keeps the icon's untinted drawable. A null status here takes the
            // negative color, since null does not equal COMPLETED.
            if (theme != null) {
                if (taskDetails.getStatus() == InpatientTaskEventDetails.Status.COMPLETED) {
                    tintDrawable(statusIcon, theme.getBrandedColor(itemView.getContext(),
                            IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                } else {
                    tintDrawable(statusIcon, theme.getBrandedColor(itemView.getContext(),
                            IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                }
            }

            // The whole root view becomes clickable here, not just the provider line.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDetailsLoaded(taskDetails.getCompletedByProvider());
                }
            });
        } else {
            statusProvider.setVisibility(View.GONE);
            statusProviderChevron.setVisibility(View.GONE);
            rootView.setOnClickListener(null);
        }
    }
}

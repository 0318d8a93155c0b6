/*
 * Binds one provider row with the provider's name, photo and a tinted chevron, and reports taps
 * through InpatientDetailsCallback with the bound ProviderInfo. A null provider hides the row
 * instead.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;

public class ProviderViewHolder extends RecyclerView.ViewHolder {

    private TextView providerNameView;
    private ProviderImageView providerImageView;
    private ImageView chevronView;
    private View rootView;

    public ProviderViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        findViews();
    }

    private void findViews() {
        providerNameView = rootView.findViewById(R.id.event_details_appointment_provider_name);
        providerImageView = rootView.findViewById(R.id.event_details_appointment_provider_image);
        chevronView = rootView.findViewById(R.id.event_details_appointment_provider_chevron);
    }

    public void bind(ProviderInfo providerInfo, PatientContext context, InpatientDetailsCallback callback) {
        if (providerInfo == null) {
            // Only the visibility changes here, so a reused row keeps its earlier name, image and
            // click listener while hidden.
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            providerNameView.setText(providerInfo.getName());
            providerImageView.setProvider(providerInfo, providerInfo.getName(), context);
            // The listener captures this providerInfo and replaces any listener from an earlier
            // bind, so a tap always reports the provider shown.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onDetailsLoaded(providerInfo);
                }
            });

            // The chevron gets a fixed resource color, not a theme color, and the tint is applied
            // again on every bind.
            TaskStatusViewHolder.tintDrawable(chevronView, rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }
    }
}

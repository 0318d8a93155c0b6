/*
 * Shows one time zone row: an optional header, the city name, the short name, the GMT offset label
 * and a checkmark. bind picks the header from the zone's favorite and selected flags and the
 * hasHeader flag computed by TimeZoneAdapter. It puts the checkmark on the zone equal to the
 * fragment's initial zone. A tap hands the bound zone to the fragment's onZoneSelected.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

/**
 * View Holder for a row in a list of Time Zones.
 */
public class TimeZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TimeZoneSelectionFragment fragment;
    /**
     * The zone from the last bind; onClick reports this one, so a recycled holder reports what it
     * currently shows.
     */
    private TimeZoneInfo zone;

    final private TextView headerText;
    final private TextView cityNameText;
    final private TextView standardNameText;
    final private TextView offsetText;
    private ImageView checkmarkImage;
    final private View rowView;

    public TimeZoneViewHolder(View itemView, TimeZoneSelectionFragment fragment) {
        super(itemView);
        this.fragment = fragment;
        // The whole row is the click target.
        itemView.setOnClickListener(this);
        this.rowView = itemView;
        cityNameText = itemView.findViewById(R.id.wp_time_zone_city_name_textview);
        standardNameText = itemView.findViewById(R.id.wp_time_zone_standard_name_textview);
        offsetText = itemView.findViewById(R.id.wp_time_zone_offset_textview);
        checkmarkImage = itemView.findViewById(R.id.wp_time_zone_checkmark_imageView);
        headerText = itemView.findViewById(R.id.wp_time_zone_row_header);

        // Add branding if there is one.
        IPETheme theme = ContextProvider.getCurrentTheme();
        // The theme is applied once in the constructor, so branding doesn't change when the holder
        // is bound again.
        headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        headerText.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        checkmarkImage.setColorFilter(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR));

    }


    /**
     * The header is made visible first because a recycled holder may have hidden it in an earlier
     * bind.
     */
    public void bind(TimeZoneInfo zone, boolean hasHeader) {
        headerText.setVisibility(View.VISIBLE);

        // A favorite zone shows the "current" header whether or not it is also selected.
        if (zone.isFavorite() && zone.isSelected()) {
            headerText.setText(R.string.wp_todo_timezonelist_header_current);
        } else if (zone.isFavorite() && !zone.isSelected()) {
            headerText.setText(R.string.wp_todo_timezonelist_header_current);
        } else if (!zone.isFavorite() && zone.isSelected()) {
            // For a proxy, the selected-zone header is formatted with the patient's nickname.
            if (fragment.getPatientContext().isPatientProxy()) {
                headerText.setText(String.format(fragment.getContext().getString(R.string.wp_todo_timezonelist_header_selected_subject), fragment.getPatientContext().getPatient().getNickname()));
            } else {
                headerText.setText(R.string.wp_todo_timezonelist_header_selected);
            }
        } else {
            // A plain zone shows the "other" header only at the position the adapter chose; all
            // other plain rows hide it.
            if (hasHeader) {
                headerText.setText(R.string.wp_todo_timezonelist_header_other);
            } else {
                headerText.setVisibility(View.GONE);
            }

        }

        this.zone = zone;
        cityNameText.setText(zone.getCityName());
        String shortName = zone.getShortName();
        String offsetLabel = zone.getGmtOffsetLabel();
        offsetText.setText(offsetLabel);
        // The short name is hidden when it repeats the offset label (compared case-insensitively),
        // so the same text doesn't show twice.
        if (shortName.equalsIgnoreCase(offsetLabel)) {
            standardNameText.setVisibility(View.GONE);
        } else {
            standardNameText.setVisibility(View.VISIBLE);
            standardNameText.setText(shortName);
        }
        checkmarkImage.setVisibility(View.GONE);

        // The checkmark follows the initial zone, not the selected flag, so it marks the zone the
        // screen opened with.
        if (fragment.getInitialTimeZone() != null) {
            if (zone.equals(fragment.getInitialTimeZone())) {
                checkmarkImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Disabling the row blocks more taps on it while the fragment closes.
        this.rowView.setEnabled(false);
        fragment.onZoneSelected(zone);
    }
}

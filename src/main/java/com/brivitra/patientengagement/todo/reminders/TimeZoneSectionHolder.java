/*
 * Binds the time zone section of the reminder settings screen: one row shows the notification time
 * zone and another holds the switch for alerting when the time zone differs. bindTimeZone fills
 * both rows from a TimeZoneSettings, sets the proxy wording, and enables each row only when the
 * patient context allows it and a theme exists. onClick forwards taps to the settings listener and
 * puts the switch row into a loading state. setAlertWhenDiffersChecked and setTimeZoneText end the
 * loading states that onClick and showLoading start.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

/**
 * View holder for rows in a section of the time zone settings.
 */
public class TimeZoneSectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Receives the switch changes and time zone row taps, and reports through isSaving whether
     * clicks must be ignored.
     */
    private ManageReminderSettingsFragment.ManageReminderSettingsListener listener;
    /**
     * Decides the proxy wording, the patient nickname and both permission checks.
     */
    private PatientContext patientContext;

    private TextView timeZoneText;
    private ProgressBar timeZoneLoadingIcon;
    private LinearLayout timeZoneRow;

    private LinearLayout alertWhenDiffersRow;
    private Switch alertWhenDiffersSwitch;
    private TextView alertWhenDiffersLabel;
    private TextView alertWhenDiffersFooter;
    private ProgressBar alertWhenDiffersLoadingIcon;
    private ImageView alertWhenDiffersIcon;

    public TimeZoneSectionHolder(View itemView, ManageReminderSettingsFragment.ManageReminderSettingsListener listener, PatientContext patientContext) {
        super(itemView);

        this.listener = listener;
        this.patientContext = patientContext;

        timeZoneRow = itemView.findViewById(R.id.wp_notification_time_zone_row);
        timeZoneText = itemView.findViewById(R.id.wp_notification_time_zone_textview);
        timeZoneLoadingIcon = itemView.findViewById(R.id.wp_notification_time_zone_loading_icon);

        alertWhenDiffersRow = itemView.findViewById(R.id.wp_alert_when_time_zone_differs_row);
        alertWhenDiffersSwitch = itemView.findViewById(R.id.wp_alert_when_time_zone_differs_switch);
        alertWhenDiffersLabel = itemView.findViewById(R.id.wp_alert_when_time_zone_differs_label);
        alertWhenDiffersFooter = itemView.findViewById(R.id.wp_todo_toggle_alertwhentimezonediffers_footer);
        alertWhenDiffersLoadingIcon = itemView.findViewById(R.id.wp_alert_when_time_zone_differs_switch_loading_icon);
        alertWhenDiffersIcon = itemView.findViewById(R.id.wp_alert_when_time_zone_differs_switch_icon);
    }

    private Context getItemContext() {
        return this.itemView.getContext();
    }

    /**
     * Hides the time zone text behind its spinner until setTimeZoneText or a bind with waiting
     * false shows it again.
     */
    public void showLoading() {
        timeZoneLoadingIcon.setVisibility(View.VISIBLE);
        timeZoneText.setVisibility(View.INVISIBLE);
    }

    /**
     * waiting decides whether the time zone text or its spinner is visible at the end; the
     * switch's spinner is always hidden here.
     */
    public void bindTimeZone(TimeZoneSettings settings, boolean waiting) {
        IPETheme currentTheme = null;
        // currentTheme stays null without an organization, and then both rows take their disabled
        // branch even when permissions allow editing.
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null){
            currentTheme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        }
        // The title is parsed into a TimeZoneInfo to show "city (long name)"; setTimeZoneText
        // builds the same string.
        TimeZoneInfo zone = new TimeZoneInfo(settings.getNotificationTimeZoneTitle());
        String timeZoneString = (String.format("%s (%s)", zone.getCityName(), zone.getLongName()));
        timeZoneText.setText(timeZoneString);
        alertWhenDiffersSwitch.setChecked(settings.isAlertWhenTimeZoneDiffers());

        // For a proxy, both texts are formatted with the patient's nickname; otherwise the
        // layout's own strings stay.
        if (patientContext.isPatientProxy()) {
            alertWhenDiffersFooter.setText(String.format(getItemContext().getString(R.string.wp_todo_toggle_alertwhentimezonediffers_footer_subject), patientContext.getPatient().getNickname()));
            alertWhenDiffersLabel.setText(String.format(getItemContext().getString(R.string.wp_todo_toggle_alertwhentimezonediffers_subject), patientContext.getPatient().getNickname()));
        }

        // If the user can personalize their task time, make the time zone row tinted and clickable. Otherwise it's grey and they can't pick a time zone.
        if (ToDoUtils.canPersonalizeAssignedTaskTime(patientContext) && currentTheme != null) {
            // The tint marks the row as tappable; setting the click listener also makes the row
            // clickable.
            timeZoneText.setTextColor(currentTheme.getBrandedColor(getItemContext(), IPETheme.BrandedColor.TINT_COLOR));
            timeZoneRow.setOnClickListener(this);
            timeZoneRow.setEnabled(true);
        } else {
            // Grey text and a non-clickable row show that the time zone can't be changed.
            timeZoneText.setTextColor(getItemContext().getResources().getColor(R.color.wp_Grey));
            timeZoneRow.setClickable(false);
            timeZoneText.setEnabled(false);
        }

        // If the user can change the alert when time zone differs setting, enable that row and make it clickable.
        if (ToDoUtils.canPersonalizeAssignedTaskTimeForUser(patientContext) && currentTheme != null) {
            // This uses a different permission check than the time zone row, so the two rows can
            // be enabled independently.
            alertWhenDiffersRow.setEnabled(true);
            alertWhenDiffersRow.setOnClickListener(this);
        } else {
            alertWhenDiffersLabel.setEnabled(false);
            alertWhenDiffersRow.setClickable(false);
        }

        // Clears any spinner a previous switch tap left on this holder.
        alertWhenDiffersLoadingIcon.setVisibility(View.INVISIBLE);
        alertWhenDiffersIcon.setVisibility(View.VISIBLE);

        // Shows either the time zone text or its spinner, never both.
        if (!waiting) {
            timeZoneLoadingIcon.setVisibility(View.INVISIBLE);
            timeZoneText.setVisibility(View.VISIBLE);
        } else {
            timeZoneLoadingIcon.setVisibility(View.VISIBLE);
            timeZoneText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the switch to the stored value and ends the loading state that onClick started for the
     * switch row.
     */
    public void setAlertWhenDiffersChecked(boolean isChecked) {
        alertWhenDiffersSwitch.setChecked(isChecked);
        alertWhenDiffersLoadingIcon.setVisibility(View.INVISIBLE);
        alertWhenDiffersIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a new time zone title and ends the loading state set by showLoading or by bindTimeZone
     * with waiting true.
     */
    public void setTimeZoneText(String title) {
        TimeZoneInfo zone = new TimeZoneInfo(title);
        String timeZoneString = (String.format("%s (%s)", zone.getCityName(), zone.getLongName()));
        timeZoneText.setText(timeZoneString);

        timeZoneLoadingIcon.setVisibility(View.INVISIBLE);
        timeZoneText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Don't allow any clicks while saving.
        if (listener.isSaving()) {
            // Ignores every tap while the listener reports a save in progress, so two saves can't
            // overlap.
            return;
        }
        // Each branch checks its permission again, because a row's click listener stays set after
        // it was enabled.
        if (view.getId() == R.id.wp_alert_when_time_zone_differs_row) {
            if (!ToDoUtils.canPersonalizeAssignedTaskTimeForUser(patientContext)) {
                return;
            }

            // Swaps the switch's icon for its spinner until setAlertWhenDiffersChecked reports the
            // result.
            alertWhenDiffersLoadingIcon.setVisibility(View.VISIBLE);
            alertWhenDiffersIcon.setVisibility(View.INVISIBLE);
            // Flips the switch before calling the listener, so the listener receives the new
            // value.
            alertWhenDiffersSwitch.setChecked(!alertWhenDiffersSwitch.isChecked());
            listener.onEnabledChanged(alertWhenDiffersSwitch.isChecked());
        } else if (view.getId() == R.id.wp_notification_time_zone_row) {
            if (!ToDoUtils.canPersonalizeAssignedTaskTime(patientContext)) {
                return;
            }

            // Passes the current notification time zone title from the listener's own settings,
            // not the text shown in the row.
            listener.onGroupNameChanged(listener.getNotificationSettings().getNotificationTimeZoneTitle());
        }
    }
}

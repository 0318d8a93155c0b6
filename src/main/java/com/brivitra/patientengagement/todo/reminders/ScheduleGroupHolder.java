/*
 * Binds one notification group to a list row. The row shows the group's name, its time converted
 * from the notification time zone into the device zone, an icon chosen by group number, and a
 * collapsible description of its tasks. Tapping the description toggles it between a count and the
 * task names. Tapping elsewhere, when personalizing is allowed and no save is in flight, asks the
 * time-picker listener for a picker seeded with the displayed time and passes this holder as
 * callback. onTimeSet converts the picked device time back into seconds after midnight in the
 * notification zone, sends it to the data provider, and shows a spinner until the row is rebound.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TimePickerFragment.TimePickerCallback {

    private final TextView nameView;
    private final TextView timeView;
    private PatientContext patientContext;

    private NotificationGroup notificationGroup;
    private ManageReminderSettingsFragment.ManageReminderSettingsListener dataProvider;
    private final TextView descriptionView;
    private ImageView iconView;
    private ProgressBar loadingIcon;

    /**
     * Cache of the distinct task titles for the bound group; reset whenever a different group
     * object is bound.
     */
    private int taskCount;
    private String taskNames;
    private boolean descriptionExpanded;

    private ManageScheduleDisplayFragment.TimePickerListener timePickerListener;

    public ScheduleGroupHolder(View itemView, ManageReminderSettingsFragment.ManageReminderSettingsListener listener, ManageScheduleDisplayFragment.TimePickerListener timePickerListener, PatientContext patientContext) {
        super(itemView);

        nameView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_name);
        timeView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_time);
        descriptionView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_description);
        loadingIcon = (ProgressBar) itemView.findViewById(R.id.wp_reminder_schedule_bucket_loading_icon);
        iconView = (ImageView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_icon);
        itemView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);

        dataProvider = listener;
        this.timePickerListener = timePickerListener;
        taskCount = 0;
        taskNames = "";
        descriptionExpanded = false;
        this.patientContext = patientContext;
    }

    private Context getItemContext() {
        return this.itemView.getContext();
    }

    /**
     * Collapsed, the quantity string is used for the count, so taskCount 3 selects the plural form
     * for 3 and fills in "3". Expanded, it is the comma-joined names.
     */
    private String getDescriptionText() {
        if (descriptionExpanded) {
            return taskNames;
        } else {
            return String.format(getItemContext().getResources().getQuantityString(R.plurals.wp_todo_personalize_schedule_bucket_description, taskCount), String.valueOf(taskCount));
        }
    }

    // Shifts the group time from the notification time zone into the device time zone.
    private Date getAdjustedTime(NotificationGroup notificationGroup) {
        Date time = getGroupTime(notificationGroup);

        TimeZoneInfo serverZone = new TimeZoneInfo(dataProvider.getNotificationSettings().getNotificationTimeZoneTitle());
        TimeZoneInfo localZone = new TimeZoneInfo(TimeZone.getDefault().getID());

        // Example: with the device at UTC-5 and the notification zone at UTC-8, the time moves by
        // -5h minus -8h, i.e. +3h, so 08:00 shows as 11:00.
        return new Date(time.getTime() + localZone.getOffsetMillis() - serverZone.getOffsetMillis());
    }

    /**
     * A personalized time takes precedence over the group's default time.
     */
    private Date getGroupTime(NotificationGroup notificationGroup) {
        Date time = notificationGroup.getPersonalizedTime();
        if (time == null) {
            time = notificationGroup.getDefaultTime();
        }

        return time;
    }

    /**
     * A number matching none of the five released groups leaves whatever image the recycled view
     * already had.
     */
    private void setTimeIcon() {

        if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.MORNING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_morning);

        } else if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.MIDDAY.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_midday);

        } else if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.EVENING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_evening);

        } else if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.BEDTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_bedtime);

        } else if (notificationGroup.getNumber() == NotificationGroup.ReleasedGroups.ANYTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_byendofday);
        }
    }

    /**
     * Announces the new text so screen readers speak the expanded or collapsed description.
     */
    private void toggleDescription() {
        descriptionExpanded = !descriptionExpanded;
        descriptionView.setText(getDescriptionText());

        descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        descriptionView.announceForAccessibility(descriptionView.getText());
    }

    public void bind(NotificationGroup notificationGroup) {

        IPETheme theme = null;
        if (ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        }

        StringBuilder titleBld = new StringBuilder();

        titleBld.append(ToDoUtils.getGroupDisplayName(notificationGroup, getItemContext()));

        nameView.setText(titleBld.toString());

        Date adjustedTime = getAdjustedTime(notificationGroup);

        // Formatted in GMT because getAdjustedTime already applied both offsets; formatting in the
        // device zone would shift the time a second time.
        String text = DateUtil.formatDate(adjustedTime, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES, TimeZone.getTimeZone("GMT"));

        timeView.setText(text);
        // The time is drawn in the theme's tint color only when personalizing is allowed and a
        // theme exists; otherwise it is black.
        if (ToDoUtils.canPersonalizeAssignedTaskTime(patientContext) && theme != null) {
            timeView.setTextColor(theme.getBrandedColor(getItemContext(), IPETheme.BrandedColor.TINT_COLOR));
        } else {
            timeView.setTextColor(getItemContext().getResources().getColor(R.color.wp_Black));
        }
        // Compared by reference, so a different object for the same group number still gathers the
        // names again.
        if (this.notificationGroup != notificationGroup) {
            taskNames = "";
            taskCount = 0;
        }
        this.notificationGroup = notificationGroup;

        // Task names are gathered only while taskNames is empty, so later binds of the same group
        // reuse the first result. A group without items stays empty and is tried again on the next bind.
        if (dataProvider != null && taskNames.equals("")) {

            List<MedsBucketDisplayOptions.NotificationItem> items = dataProvider.getGroupItems(Long.toString(this.notificationGroup.getNumber()));

            // The set removes duplicate titles, so two items with the same title count once; the
            // joined order follows the set's iteration, not item order.
            HashSet<String> set = new HashSet<>();

            for (MedsBucketDisplayOptions.NotificationItem item : items) {

                String taskTitle = ToDoUtils.getTaskTitle(item, getItemContext(), patientContext);
                set.add(taskTitle);
            }
            taskCount = set.size();
            taskNames = ToDoUtils.StringListJoiner.join(set, ", ");
        }

        // Each bind collapses the description again.
        descriptionExpanded = false;
        descriptionView.setText(getDescriptionText());

        descriptionView.setVisibility((taskCount == 0) ? View.GONE : View.VISIBLE);
        // Hides the spinner shown by onTimeSet and shows the time again, so the rebind after a
        // save ends the loading state.
        loadingIcon.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
        setTimeIcon();
    }

    @Override
    public void onClick(View v) {

        // With no tasks, a tap on the description falls through to the time-picker branch.
        if (v.getId() == descriptionView.getId() && taskCount > 0) {
            toggleDescription();
        } else {

            if (!ToDoUtils.canPersonalizeAssignedTaskTime(patientContext) || dataProvider.isSaving()) {
                return;
            }

            // The calendar uses GMT so the hour and minute match the displayed time formatted at
            // bind.
            Calendar calendar = Calendar.getInstance();
            Date time = getAdjustedTime(notificationGroup);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.setTime(time);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            if (timePickerListener != null) {
                timePickerListener.showTimePicker(hour, minute, this);
            }
        }
    }

    @Override
    public boolean onTimeSet(TimePickerFragment fragment, int hour, int minute) {

        // Negative values are rejected and nothing is saved.
        if (hour < 0 || minute < 0) {

            return false;
        }

        TimeZoneInfo groupZone = new TimeZoneInfo(dataProvider.getNotificationSettings().getNotificationTimeZoneTitle());

        // Picked device time converted to seconds after midnight in the notification time zone, wrapped into one day.
        int offset = (hour * 60 * 60) + (minute * 60) - ((ToDoUtils.localZoneOffset().getOffsetMillis() - groupZone.getOffsetMillis()) / 1000);

        // Example: 11:00 picked at UTC-5 with the group at UTC-8 gives 39600 - 10800 = 28800, i.e.
        // 08:00. Picking 01:00 gives 3600 - 10800 = -7200, which wraps to 79200, i.e. 22:00 on the
        // previous day.
        if (offset < 0) {
            offset += 86400;
        }

        if (offset >= 86400) {
            offset -= 86400;
        }

        // The spinner stands in for the time until the row is bound again.
        loadingIcon.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.INVISIBLE);

        if (dataProvider != null) {
            // The group number is passed as a decimal string, the same key format as
            // getGroupItems.
            dataProvider.onGroupTimeChanged(Long.toString(notificationGroup.getNumber()), offset);
        }

        return true;
    }

    /**
     * Dismissing without a time leaves the row unchanged.
     */
    @Override
    public void onDismissed(boolean wasDismissButtonClicked) {

    }
}

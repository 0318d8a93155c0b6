/*
 * Lays out the manage-schedule screen as one RecyclerView: a header row, then one row per
 * notification group, then a trailing time zone row when the organization offers time zone
 * customization. A private enum maps each row kind to a view type, and every bind reads the
 * schedule data supplied through setScheduleData. Group rows receive the time-picker listener when
 * they are created, while the time zone row can be refreshed through PartialUpdate payloads
 * without a full rebind. findPositionForGroup, getPositionList and getLastPosition all count the
 * header as position 0.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.List;

public class ManageScheduleRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ManageScheduleDisplayFragment.TimePickerListener partialListener; //Listener passed to the schedule group cells
    private ManageReminderSettingsFragment.ManageReminderSettingsListener scheduleData; //Data to populate the recyclerview section
    private Fragment fragment; //The hosting fragment
    private PatientContext patientContext;
    /**
     * Read only during a full bind of the time zone row, so a later change shows only after that
     * row is rebound or gets an AlertWhenTimeZoneDifferDidChange payload.
     */
    public boolean alertWhenTimeZoneDiffers;

    /**
     * Fixed once in the constructor, so later changes to the organization's features do not add or
     * remove the time zone row.
     */
    private boolean timeZoneFeatureEnabled;

    private enum ManageScheduleRecyclerListViewType{
        /**
         * These numbers are the int view types returned by getItemViewType and matched in
         * onCreateViewHolder.
         */
        Header(1), ScheduleList(2), TimeZoneSection(3);

        private int value;
        ManageScheduleRecyclerListViewType(int value){
            this.value=value;
        }

        static int getValue(ManageScheduleRecyclerListViewType value){
            return value.value;
        }
    }

    public enum PartialUpdateType {
        AlertWhenTimeZoneDifferDidChange, NotificationTimeZoneIsChanging, NotificationTimeZoneDidChange
    }
    /**
     * Payload for partial binds. The payload bind casts the value to Boolean for
     * AlertWhenTimeZoneDifferDidChange and to String for NotificationTimeZoneDidChange, and
     * ignores it for NotificationTimeZoneIsChanging. Being an inner class, it needs an adapter
     * instance, which createPartialUpdate supplies.
     */
    public class PartialUpdate {
        private PartialUpdateType type;
        private Object value;
        public PartialUpdate(PartialUpdateType type, Object value) { //constructor
            this.type = type;
            this.value = value;
        }
        public PartialUpdateType getType() {
            return type;
        }
        public Object getValue() {
            return value;
        }
    }

    public ManageScheduleRecyclerListAdapter(PatientContext patientContext, Fragment fragment) {
        super();
        this.patientContext = patientContext;
        this.fragment = fragment;

        timeZoneFeatureEnabled = patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
    }

    private void bindHeader(RecyclerView.ViewHolder vh){
        String helpText;

        // A patient proxy who may personalize gets the patient's nickname formatted into the text,
        // and anyone else who may personalize gets the general help. Everyone else gets the on/off
        // text.
        if (ToDoUtils.canPersonalizeAssignedTaskTime(patientContext)){
            if (patientContext.isPatientProxy()) {
                helpText = String.format(fragment.getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), patientContext.getPatient().getNickname());
            } else {
                helpText = getString(R.string.wp_todo_personalize_schedule_helptext);
            }
        } else {
            helpText = getString(R.string.wp_todo_personalize_onoff_no_security);
        }

        ((ManageScheduleHeaderHolder)vh).setHeaderText(helpText);
    }

    private String getString(int res) {
        return fragment.getContext().getString(res);
    }

    @Override
    public int getItemCount() {
        // Example: three groups with the feature on give 1 header + 3 groups + 1 time zone = 5
        // rows. Without schedule data only the time zone slot counts, giving 1 or 0.
        int count = 0;
        if(null != scheduleData)
            count = 1 + scheduleData.getGroups().size() ;
        return timeZoneFeatureEnabled ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position){
        if(position==0)
            return ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.Header);

        // Positions 1 through the group count are group rows and anything past them is the time
        // zone row; every position above 0 needs schedule data to be set.
        if (position > scheduleData.getGroups().size()) {
            return ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.TimeZoneSection);
        }
        else {
            return ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.ScheduleList);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Without schedule data nothing is bound, so a row counted before setScheduleData stays as
        // inflated.
        if(null != scheduleData) {
            if (position == 0)
                bindHeader(vh);
            else if (position > scheduleData.getGroups().size()) {
                TimeZoneSettings notificationSettings = scheduleData.getNotificationSettings();
                ((TimeZoneSectionHolder)vh).bindTimeZone(notificationSettings, alertWhenTimeZoneDiffers);
            }
            else {
                // The header holds position 0, so group rows are shifted by one: position 1 binds
                // group index 0.
                NotificationGroup group = (NotificationGroup) scheduleData.getGroups().get(position - 1);
                ((ScheduleGroupHolder) vh).bind(group);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view
        if(viewType==ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.Header)) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_manage_reminders_header_fragment, parent, false);
            return new ManageScheduleHeaderHolder(v);
        }
        else if(viewType==ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.ScheduleList)) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_manage_reminders_group_cell, parent, false);
            // The holder gets the schedule data and listener as they stand when it is created.
            // setScheduleData and setListener must therefore be called before rows are first
            // created.
            return new ScheduleGroupHolder(v, scheduleData, partialListener, patientContext);
        }
        else if(viewType==ManageScheduleRecyclerListViewType.getValue(ManageScheduleRecyclerListViewType.TimeZoneSection)) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_cpn_time_zone_settings_fragment, parent, false);
            return new TimeZoneSectionHolder(v, scheduleData, patientContext);
        }
        return null;
    }

    public PartialUpdate createPartialUpdate(PartialUpdateType updateType, Object value) {
        return new PartialUpdate(updateType, value);
    }

    /**
     * Parses the group number as a long, which throws NumberFormatException for non-numeric text.
     * It returns the matching group's index plus one for the header, or -1 when there is no data
     * or no match. Example: groups numbered 7 and 9 with "9" give 2.
     */
    public int findPositionForGroup(String groupnumber) {
        if (scheduleData != null) {
            long groupId = Long.valueOf(groupnumber).longValue();
            List<NotificationGroup> groups = scheduleData.getGroups();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getNumber() == groupId)
                    return i + 1;
            }
        }
        return -1;
    }

    public int getLastPosition() {
        // This is the time zone row when the feature is on, otherwise the last group row, or the
        // header when there are no groups; it is -1 when the count is 0.
        return getItemCount() - 1;
    }

    //Need to have the partialUpdates to work
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position, @NonNull List<Object> partialUpdatesObjects) {
        // RecyclerView calls this overload with the payloads given to notifyItemChanged; an empty
        // list means a normal full rebind.
        if (partialUpdatesObjects.isEmpty()) { // Perform a full update
            onBindViewHolder(vh, position);
            return;
        }

        // Payloads apply only to the time zone row, in list order; a non-empty payload list for
        // the header or a group row changes nothing. Every payload must be a PartialUpdate,
        // because the raw cast is unchecked and each element is cast as it is read.
        if (position > scheduleData.getGroups().size()) {
            // Perform a partial update for the time zone section
            List<PartialUpdate> updateList = (List<PartialUpdate>) (List) partialUpdatesObjects;
            for (PartialUpdate partialUpdate : updateList){
                if (partialUpdate.getType() == PartialUpdateType.AlertWhenTimeZoneDifferDidChange) {
                    ((TimeZoneSectionHolder)vh).setAlertWhenDiffersChecked((boolean) partialUpdate.getValue());
                }
                else if (partialUpdate.getType() == PartialUpdateType.NotificationTimeZoneDidChange) {
                    ((TimeZoneSectionHolder)vh).setTimeZoneText((String) partialUpdate.getValue());
                }
                else if (partialUpdate.getType() == PartialUpdateType.NotificationTimeZoneIsChanging) {
                    ((TimeZoneSectionHolder)vh).showLoading();
                }
            }
        }
    }

    public List<Integer> getPositionList() {
        List<Integer> list = new ArrayList<>();
        int length = scheduleData.getGroups().size();
        for (int i = 0; i < length; i++) {
            // Group rows sit at positions 1 through the group count, so three groups give [1, 2,
            // 3]; this needs schedule data.
            list.add(i+1);
        }
        return list;
    }

    /**
     * Sets the data the is asked by the holder views
     */
    public void setScheduleData(ManageReminderSettingsFragment.ManageReminderSettingsListener scheduleData) {
        this.scheduleData = scheduleData;
    }

    /**
     * Sets the callback to receive updates from the UI views
     */
    public void setListener(ManageScheduleDisplayFragment.TimePickerListener partialListener) {
        this.partialListener = partialListener;
    }
}

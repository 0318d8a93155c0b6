/*
 * Loads a patient's notification settings and notification groups from the web service when first
 * created. It saves three kinds of change back: the notification time-zone title, a group's
 * personalized time, and the alert-when-time-zone-differs flag. It has no view; the parent
 * fragment, which must implement ManageReminderSettingsCallbacks, is told each load and save
 * outcome. Local copies change only after the server confirms a save, and saveInFlight and
 * requestStatus expose progress. The instance is retained, so the load runs once per instance, and
 * callbacks are dropped on detach so late responses reach no detached parent.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.service.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Headless fragment intended to back personalized reminder controls
 */
public class ManageReminderSettingsFragment extends Fragment {
    /**
     * Null until a load succeeds; the save success handlers write into it.
     */
    private TimeZoneSettings settings;
    /**
     * An empty list from onCreate until a successful load replaces it with the server's list.
     */
    private List<NotificationGroup> notificationGroups;
    /**
     * True from the start of a save until its success or error handler runs.
     */
    private boolean saveInFlight;
    private int requestStatus; //-1 == error, 0 == loading, 1 == success.
    /**
     * The parent fragment, set in onAttach and cleared in onDetach; every asynchronous handler
     * checks it for null.
     */
    private ManageReminderSettingsCallbacks callbacks;

    public static ManageReminderSettingsFragment newInstance(PatientContext patientContext){
        ManageReminderSettingsFragment fragment = new ManageReminderSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return (PatientContext) getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private void loadNotificationSettings() {
        // Runs only when a patient context with a patient is present; otherwise requestStatus
        // stays 0 and no callback fires.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoComponentProvider.getService().getNotificationSettings(getPatientContext())
                    .setCompleteListener(new OnWebServiceCompleteListener<NotificationSettingsResponse>() {
                        @Override
                        public void onWebServiceComplete(NotificationSettingsResponse result) {
                            // Both parts of the response are stored and success is marked before
                            // notifying, so the parent can read them through the getters inside
                            // onDataLoaded.
                            notificationGroups = result.getNotificationGroups();
                            settings = result.getSettings();
                            requestStatus = 1;
                            if (callbacks != null) {
                                callbacks.onDataLoaded();
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    // Shows a long server-error toast, then marks the request failed before
                    // telling the parent.
                    ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror,
                            Toast.LENGTH_LONG).show();
                    //requestStatus -1 means the request failed
                    requestStatus = -1;
                    if (callbacks != null) {
                        callbacks.onLoadFailed();
                    }
                }
            }).run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its data and pending requests, across activity re-creation,
        // which is why the load in onCreate isn't repeated.
        setRetainInstance(true);
        notificationGroups = new ArrayList<>();
        requestStatus = 0;
        saveInFlight = false;
        loadNotificationSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment, not the activity, receives the callbacks.
        Fragment tf = getParentFragment();
        if (tf instanceof ManageReminderSettingsCallbacks) {
            callbacks = (ManageReminderSettingsCallbacks) tf;
        } else {
            throw new IllegalArgumentException(tf.toString()
                    + " must implement " + ManageReminderSettingsCallbacks.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Handlers that complete after detach see null and skip notification.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save data into the outState bundle
        ArrayList<NotificationGroup> groupsCopy = (ArrayList<NotificationGroup>) notificationGroups;
        // Stores the groups and a restore flag in the saved state; the cast above throws
        // ClassCastException unless notificationGroups is an ArrayList.
        outState.putParcelableArrayList("companion.notification_groups", groupsCopy);
        outState.putBoolean("companion.restoreSuccess", true);
    }

    public boolean isSaveInFlight() {
        return saveInFlight;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public TimeZoneSettings getSettings() {
        return settings;
    }

    public void saveGroupName(String updateToGroupName) {
        if (ToDoUtils.canPersonalizeAssignedTaskTime(getPatientContext())) {
            saveChannelSetting(updateToGroupName);
        } else {
            callbacks.onSaveFailed();
        }
    }

    /**
     * Sends the new time-zone title; onSaveStarted is called only on this save path. On success
     * the title is written into settings and the stored value is reported back.
     */
    private void saveChannelSetting(final String timeZoneTitle) {
        saveInFlight = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            callbacks.onSaveStarted();
            ToDoComponentProvider.getService().updateNotificationTimeZone(getPatientContext(), timeZoneTitle)
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                        @Override
                        public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                            settings.setNotificationTimeZoneTitle(timeZoneTitle);
                            saveInFlight = false;
                            if(callbacks != null){
                                callbacks.onGroupSaved(settings.getNotificationTimeZoneTitle());
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed,
                            Toast.LENGTH_LONG).show();
                    saveInFlight = false;
                    if(callbacks != null){
                        callbacks.onSaveFailed();
                    }
                }
            }).run();
        }
    }

    /**
     * Implemented by the parent fragment; each load and save outcome in this class maps to one of
     * these methods.
     */
    interface ManageReminderSettingsCallbacks {
        void onGroupSaved(String updatedName);
        void onGroupSaveFailed(String channelTitle);
        void onEnabledSaved(boolean alertWhenDiffers);
        void onEnabledSaveFailed();
        void onGroupTimeSaved(String channelTitle);
        void onSaveFailed();
        void onSaveStarted();
        void onDataLoaded();
        void onLoadFailed();
    }

    interface ManageReminderSettingsListener {
        List<NotificationGroup> getGroups();
        List<MedsBucketDisplayOptions.NotificationItem> getGroupItems(String groupKey);
        void onGroupNameChanged(String groupKey);
        void onGroupTimeChanged(String groupKey, int secInDay);
        TimeZoneSettings getNotificationSettings();
        void onEnabledChanged(boolean isChecked);
        boolean isSaving();
        int getStatus();
    }

    public void updateGroupTime(final String groupKey,final int secondsOfDay) {
      // Uses the same permission gate as saveGroupName; a refused save reports onGroupSaveFailed
      // with the group key.
      if(ToDoUtils.canPersonalizeAssignedTaskTime(getPatientContext())) {
         saveGroupTime(groupKey, secondsOfDay);
      } else {
          callbacks.onGroupSaveFailed(groupKey);
      }
    }

    /**
     * The time goes to the service as a decimal string of seconds since midnight, and the local
     * group is updated only when the server accepts it.
     */
    private void saveGroupTime(final String groupKey,final int secondsOfDay) {
        saveInFlight = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoComponentProvider.getService().updateNotificationGroupTime(getPatientContext(), groupKey, Integer.toString(
                    secondsOfDay)).setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                @Override
                public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                    setGroupTime(groupKey, secondsOfDay);
                    saveInFlight = false;
                    if(callbacks != null){
                        callbacks.onGroupTimeSaved(groupKey);
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    ToastUtil.makeText(getContext(), R.string.wp_todo_personalize_save_failed,
                            Toast.LENGTH_LONG).show();
                    saveInFlight = false;
                    if(callbacks != null){
                        callbacks.onGroupSaveFailed(groupKey);
                    }
                }
            }).run();
        }
    }

    /**
     * Finds the group whose number equals groupKey parsed as a long, so a non-numeric key throws
     * NumberFormatException. It then sets that group's personalized time to today's date at GMT
     * midnight plus secondsOfDay.
     */
    private void setGroupTime(String groupKey, int secondsOfDay){
        long groupNumber = Long.valueOf(groupKey);
        NotificationGroup group = null;
        for(NotificationGroup ngroup : notificationGroups){
            if(ngroup.getNumber() == groupNumber) {
                group = ngroup;
                break;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        // Setting SECOND beyond 59 relies on Calendar's lenient rollover: 30600 becomes 08:30:00
        // GMT. Milliseconds are never reset, so they keep the current clock's value.
        cal.set(Calendar.SECOND, secondsOfDay);
        group.setPersonalizedTime(cal.getTime());
    }

    public List<NotificationGroup> getNotificationGroups() {
        return notificationGroups;
    }

    public void saveGroupEnabled(boolean isChecked) {
        // Uses the ForUser variant of the permission check, unlike the other two saves; a refused
        // save reports onEnabledSaveFailed.
        if(ToDoUtils.canPersonalizeAssignedTaskTimeForUser(getPatientContext())) {
            saveEnabledSetting(isChecked);
        } else {
            callbacks.onEnabledSaveFailed();
        }
    }

    private void saveEnabledSetting(final boolean alertWhenDiffers) {
        saveInFlight = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoComponentProvider.getService().updateAlertWhenTimeZoneDiffers(getPatientContext(), alertWhenDiffers)
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                        @Override
                        public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                            // The flag is stored in settings first, and the stored value is what
                            // the parent receives.
                            settings.setAlertWhenTimeZoneDiffers(alertWhenDiffers);
                            saveInFlight = false;
                            if(callbacks != null){
                                callbacks.onEnabledSaved(settings.isAlertWhenTimeZoneDiffers());
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed,
                            Toast.LENGTH_LONG).show();
                    saveInFlight = false;
                    if(callbacks != null){
                        callbacks.onEnabledSaveFailed();
                    }
                }
            }).run();
        }
    }
}

/*
 * Retained fragment that fetches the patient's notification preferences when created and sends
 * edited ones to the server, reporting each outcome to its parent fragment through
 * NotificationSettingsCallbacks. The last loaded preferences live in settings, which the boolean
 * getters read. Each category has a supported flag, a can-change flag and a receive flag, and the
 * getters expose them under their own names: for example, isPushOn returns the daily digest
 * can-change flag. saveSettings builds a preference object and, on success, copies values back
 * into settings only for categories the user can change. loadStatus lets a parent that reattaches
 * see whether loading finished.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.models.NotificationPreferences;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.models.service.SettingsLoadResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Retained fragment that loads and saves the patient's notification settings.
 */
public class NotificationSettingsFragment extends Fragment {


    interface NotificationSettingsCallbacks {
        void onSaveSucceeded();
        void onSaveFailed();
        void onLoadSucceeded();
        void onLoadFailed();
    }

    /**
     * NOT_STARTED until loading begins, then IN_PROGRESS, then COMPLETED or ERROR; it stays
     * NOT_STARTED when there is no patient to load for.
     */
    private DataLoadStatusEnum loadStatus;
    /**
     * Starts as an empty NotificationPreferences in onCreate so the getters can be read before the
     * load finishes; the loaded object replaces it on success.
     */
    private NotificationPreferences settings;
    /**
     * The parent fragment while attached and null after onDetach, so results arriving in between
     * update state without notifying anyone.
     */
    private NotificationSettingsCallbacks callbacks;

    /**
     * Returns the PatientContext passed in this fragment's arguments.
     *
     * @return the PatientContext passed in this fragment's arguments
     */
    private PatientContext getPatientContext() {
        // Null when the arguments were not set through newInstance; the load and save requests are
        // skipped then.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Retrieves the current notification settings from provider
     */
    private void loadNotificationSettings(){
        PatientContext pc = getPatientContext();

        // Make sure we have a PatientContext populated
        if (pc != null && pc.getPatient() != null) {
            // The status is set before the request runs, so a parent checking right after creation
            // sees IN_PROGRESS rather than NOT_STARTED.
            loadStatus = DataLoadStatusEnum.IN_PROGRESS;
            ToDoComponentProvider.getWebServiceApi().getNotificationSettings(pc).setCompleteListener(new OnWebServiceCompleteListener<SettingsLoadResponse>() {
                @Override
                public void onWebServiceComplete(SettingsLoadResponse response) {
                    // The whole local settings object is replaced, dropping any values stored
                    // before the load completed.
                    settings = response.getNotificationPreferences(getPatientContext());
                    loadStatus = DataLoadStatusEnum.COMPLETED;
                    if (callbacks != null){
                        callbacks.onLoadSucceeded();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // The toast needs an activity, which is null while the retained fragment has
                    // no host; the status and callback are still updated.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_load_notification_settings_failed, Toast.LENGTH_LONG).show();
                    }
                    loadStatus = DataLoadStatusEnum.ERROR;
                    if (callbacks != null){
                        callbacks.onLoadFailed();
                    }
                }
            }).run();
        }
    }
    /**
     * True when the daily digest or any of the six task-reminder receive flags is on; a save sends
     * this as the overall on flag.
     */
    private boolean hasAnySettingEnabled(NotificationPreferences settings) {
        return settings.isReceiveDailyDigest() ||
                settings.isReceiveGeneralTaskReminders() ||
                settings.isReceiveMedicationTaskReminders() ||
                settings.isReceiveQuestionnaireTaskReminders() ||
                settings.isReceiveFlowsheetTaskReminders() ||
                settings.isReceiveEducationTaskReminders() ||
                settings.isReceiveAppointmentTaskReminders();
    }

    /**
     * Creates a new instance of this {@link Fragment}
     * @param patientContext The {@link PatientContext} object to be used by this {@link Fragment}
     * @return A new instance of this Fragment.
     */
    public static NotificationSettingsFragment newInstance(PatientContext patientContext){
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();

        Bundle args = new Bundle();
        // getPatientContext reads this same key back.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Saves the notification settings on the server.
     */
    private void saveNotificationSettings(final NotificationPreferences preferences) {
        PatientContext pc = getPatientContext();

        if (pc != null && pc.getPatient() != null) {
            // The overall flag, digest flag and digest time are sent as separate values alongside
            // the full preferences.
            boolean anySetting = hasAnySettingEnabled(preferences);
            boolean receiveDailyDigest = preferences.isReceiveDailyDigest();
            String digestTime = preferences.getDailyDigestTimeUtc();

            ToDoComponentProvider.getWebServiceApi().setNotificationSettings(pc,
                            anySetting,
                            receiveDailyDigest,
                            digestTime,
                            preferences)
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                        // On success each sent value is copied locally only when its category's
                        // can-change flag is on. For example, medication reminders are copied only
                        // if isVibrateOn, and the daily digest flag and time only if isPushOn.
                        // Other categories keep their loaded values.
                        @Override
                        public void onWebServiceComplete(PatientCreatedTaskResponse response) {
                            // Save values locally
                            if (isPushOn()){
                                settings.setReceiveDailyDigest(preferences.isReceiveDailyDigest());
                            }

                            if (isPushOn()){
                                settings.setDailyDigestTimeUtc(preferences.getDailyDigestTimeUtc());
                            }

                            if (isPrimaryChannelOn()){
                                settings.setReceiveGeneralTaskReminders(preferences.isReceiveGeneralTaskReminders());
                            }

                            if (isVibrateOn()){
                                settings.setReceiveMedicationTaskReminders(preferences.isReceiveMedicationTaskReminders());
                            }

                            if (isSoundOn()){
                                settings.setReceiveQuestionnaireTaskReminders(preferences.isReceiveQuestionnaireTaskReminders());
                            }

                            if (isLocalAlertOn()){
                                settings.setReceiveFlowsheetTaskReminders(preferences.isReceiveFlowsheetTaskReminders());
                            }

                            if (isTertiaryChannelOn()){
                                settings.setReceiveEducationTaskReminders(preferences.isReceiveEducationTaskReminders());
                            }

                            if (isSecondaryChannelOn()){
                                settings.setReceiveAppointmentTaskReminders(preferences.isReceiveAppointmentTaskReminders());
                            }

                            if (callbacks != null){
                                callbacks.onSaveSucceeded();
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // On failure the local settings stay as they were, so the getters still report
                    // the last loaded values.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_save_notification_settings_failed, Toast.LENGTH_LONG).show();
                    }
                    if (callbacks != null) {
                        callbacks.onSaveFailed();
                    }
                }
            }).run();
        }
    }
    /**
     * @return The current (local) schedule active notification setting.
     */
    public boolean isScheduleActive() {
        // Reads whether general task reminders are supported.
        return settings.isGeneralTaskReminderSupported();
    }


    /**
     * Every category marked supported must also be changeable. Daily digest, general, education,
     * medication, questionnaire, flowsheet and appointment reminders are checked in turn, and the
     * first one that is supported but not changeable makes the configuration invalid.
     */
    public boolean isConfigurationValid() {
        if (isDailyOn() && !isPushOn()) {
            return false;
        }
        if (isScheduleActive() && !isPrimaryChannelOn()) {
            return false;
        }
        if (isQuietHoursOn() && !isTertiaryChannelOn()) {
            return false;
        }
        if (isReminderOn() && !isVibrateOn()) {
            return false;
        }
        if (isWeekendOn() && !isSoundOn()) {
            return false;
        }
        if (isDigestOn() && !isLocalAlertOn()) {
            return false;
        }
        if (isAlertOn() && !isSecondaryChannelOn()) {
            return false;
        }
        return true;
    }

    /**
     * @return The current (local) primary channel notification setting.
     */
    public boolean isPrimaryChannelOn() {
        // Reads the general task reminder can-change flag, which also decides whether general
        // reminders are copied after a save.
        return settings.isCanChangeGeneralTaskReminder();
    }

    /**
     * @return The current (local) secondary channel notification setting.
     */
    public boolean isSecondaryChannelOn() {
        // Reads the appointment task reminder can-change flag.
        return settings.isCanChangeAppointmentTaskReminder();
    }

    /**
     * @return The current (local) quiet hours notification setting.
     */
    public boolean isQuietHoursOn() {
        // Reads whether education task reminders are supported.
        return settings.isEducationTaskReminderSupported();
    }

    /**
     * @return The current (local) tertiary channel notification setting.
     */
    public boolean isTertiaryChannelOn() {
        // Reads the education task reminder can-change flag.
        return settings.isCanChangeEducationTaskReminder();
    }

    /**
     * @return The current (local) digest notification setting.
     */
    public boolean isDigestOn() {
        // Reads whether flowsheet task reminders are supported.
        return settings.isFlowsheetTaskReminderSupported();
    }

    /**
     * @return The current (local) flowsheet task reminder setting.
     */
    public boolean isSummaryOn() {
        return settings.isReceiveFlowsheetTaskReminders();
    }

    /**
     * @return True if the daily digest or any of the task reminder settings is set.
     */
    public boolean hasAnySettingSet() {
        return hasAnySettingEnabled(settings);
    }

    /**
     * Reads whether appointment task reminders are supported.
     */
    public boolean isAlertOn() {
        return settings.isAppointmentTaskReminderSupported();
    }

    /**
     * @return Returns true if any of the notification channels is on.
     */
    public boolean hasAnyChannelOn() {
        // True when any of the seven can-change flags is set, daily digest included.
        return isPushOn() || isPrimaryChannelOn() || isTertiaryChannelOn() || isVibrateOn() || isSoundOn() || isLocalAlertOn() || isSecondaryChannelOn();
    }

    /**
     * Reads whether questionnaire task reminders are supported.
     */
    public boolean isWeekendOn() {
        return settings.isQuestionnaireTaskReminderSupported();
    }

    /**
     * Reads whether medication task reminders are supported.
     */
    public boolean isReminderOn() {
        return settings.isMedicationTaskReminderSupported();
    }

    /**
     * Reads the questionnaire task reminder can-change flag.
     */
    public boolean isSoundOn() {
        return settings.isCanChangeQuestionnaireTaskReminder();
    }

    /**
     * Reads the flowsheet task reminder can-change flag.
     */
    public boolean isLocalAlertOn() {
        return settings.isCanChangeFlowsheetTaskReminder();
    }

    /**
     * Saves the notifications settings to the server.  On success, calls onSaveSucceeded().  On
     * failure, calls onSaveFailed()
     */
    public void saveSettings(boolean receiveDailyDigest,
                             Date digestTime,
                             boolean receiveGeneralTaskReminders,
                             boolean receiveMedicationTaskReminders,
                             boolean receiveQuestionnaireTaskReminders,
                             boolean receiveFlowsheetTaskReminders,
                             boolean receiveEducationTaskReminders,
                             boolean receiveAppointmentTaskReminders) {

        // Make sure that the patient context supports setting notification settings prior to sending
        PatientContext pc = getPatientContext();
        // When personalization is not allowed for this patient context, no request is sent and the
        // failure callback is called at once.
        if (ToDoUtils.canPersonalizeAssignedTaskTimeForUser(pc)) {
            NotificationPreferences preferences = new NotificationPreferences();

            preferences.setReceiveDailyDigest(receiveDailyDigest);
            // The digest time becomes seconds after midnight in GMT, or an empty string for a null
            // date.
            preferences.setDailyDigestTimeUtc(formatDateToSeconds(digestTime));
            preferences.setReceiveGeneralTaskReminders(receiveGeneralTaskReminders);
            preferences.setReceiveMedicationTaskReminders(receiveMedicationTaskReminders);
            preferences.setReceiveQuestionnaireTaskReminders(receiveQuestionnaireTaskReminders);
            preferences.setReceiveFlowsheetTaskReminders(receiveFlowsheetTaskReminders);
            preferences.setReceiveEducationTaskReminders(receiveEducationTaskReminders);
            preferences.setReceiveAppointmentTaskReminders(receiveAppointmentTaskReminders);

            // Send the notification preferences to the server
            saveNotificationSettings(preferences);
        } else {
            callbacks.onSaveFailed();
        }
    }

    /**
     * @return The current (local) vibrate notification setting.
     */
    public boolean isVibrateOn() {
        // Reads the medication task reminder can-change flag.
        return settings.isCanChangeMedicationTaskReminder();
    }

    /**
     * @return The current (local) Daily Digest notification setting.
     */
    public boolean isEmailOn(){
        return settings.isReceiveDailyDigest();
    }

    /**
     * @return The current (local) daily schedule notification setting.
     */
    public boolean isDailyOn() {
        // Reads whether the daily digest is supported.
        return settings.isDailyDigestSupported();
    }

    /**
     * @return The current (local) push notification setting.
     */
    public boolean isPushOn() {
        // Reads the daily digest can-change flag, which also decides whether the digest flag and
        // time are copied after a save.
        return settings.isCanChangeDailyDigest();
    }

    /**
     * Until this is COMPLETED, the getters read the empty defaults created in onCreate.
     */
    public DataLoadStatusEnum getLoadStatus() {
        return loadStatus;
    }

    /**
     * Returns the medication task reminder receive flag.
     */
    public boolean isNotificationOn() {
        return settings.isReceiveMedicationTaskReminders();
    }

    /**
     * Covers the supported flags of the six task-reminder categories; isAnyScheduleEnabled adds
     * the daily digest.
     */
    public boolean hasAnyEnabled() {
        return isScheduleActive() ||
                isQuietHoursOn() ||
                isReminderOn() ||
                isWeekendOn() ||
                isDigestOn() ||
                isAlertOn();
    }

    /**
     * Returns the education task reminder receive flag.
     */
    public boolean isAlarmOn() {
        return settings.isReceiveEducationTaskReminders();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This fragment must be added as a child of a fragment that implements
        // NotificationSettingsCallbacks; any other parent raises IllegalArgumentException.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof NotificationSettingsCallbacks) {
            callbacks = (NotificationSettingsCallbacks) targetFragment;
        } else {
            throw new IllegalArgumentException(targetFragment.toString() + " must implement " + NotificationSettingsCallbacks.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps settings and the running request across configuration
        // changes, so onCreate, and with it the load, runs once rather than on every recreation.
        setRetainInstance(true);
        settings = new NotificationPreferences();
        loadStatus = DataLoadStatusEnum.NOT_STARTED;
        loadNotificationSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so responses that arrive while no parent is attached do not call into a fragment
        // that is gone.
        callbacks = null;
    }

    /**
     * @return The current (local) questionnaire task reminder setting.
     */
    public boolean isBadgeOn() {
        return settings.isReceiveQuestionnaireTaskReminders();
    }

    public Date getDefaultTime() {
        // Without a stored digest time the default is 43,200,000 ms after the epoch, which is
        // 12:00 GMT; formatDateToSeconds turns it into "43200".
        if (settings.getDailyDigestTimeUtc() == null || settings.getDailyDigestTimeUtc().isEmpty()) {
            return new Date(1000 * 60 * 60 * 12); // Default to 12 PM
        } else {
            return parseSecondsToDate(settings.getDailyDigestTimeUtc());
        }
    }

    public boolean isAnyScheduleEnabled() {
        // True when any category, daily digest included, is supported.
        return isDailyOn() || hasAnyEnabled();
    }

    /**
     * Takes a string of number of seconds past midnight and convert to a new Date with that time.
     * @param secondsFromMidnight A string with seconds past midnight.
     * @return A new Date with only hours & minutes set based on passed in seconds.
     */
    protected Date parseSecondsToDate(String secondsFromMidnight) {
        if (secondsFromMidnight == null || secondsFromMidnight.isEmpty()) {
            return null;
        } else {
            // Takes today's date, zeroes hour and minute, and puts the whole count in the seconds
            // field, which the lenient Calendar rolls over: "45000" becomes 12 hours 30 minutes.
            // Non-numeric text throws NumberFormatException.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, Integer.parseInt(secondsFromMidnight));

            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

            return calendar.getTime();
        }
    }

    protected String formatDateToSeconds(Date date) {
        if (date == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        // The GMT zone is set before the fields are read, so hour and minute are taken in GMT and
        // seconds are dropped. Example: 12:30 GMT gives 12*3600 + 30*60 = 45000.
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        long seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600;
        seconds += calendar.get(Calendar.MINUTE) * 60;

        return Long.toString(seconds);
    }

    public boolean isSnoozeOn() {
        // Returns the appointment task reminder receive flag.
        return settings.isReceiveAppointmentTaskReminders();
    }

    public boolean isDisplayOn() {
        // Returns the general task reminder receive flag.
        return settings.isReceiveGeneralTaskReminders();
    }
}

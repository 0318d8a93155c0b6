/*
 * Draws and edits one patient's to-do reminder settings, while the parent fragment holds the data
 * and does the saving through the two nested interfaces. onAttach binds both callbacks, and
 * onViewCreated finds every view, sends all row clicks to onClick, themes and labels the sections,
 * then draws either the saved settings or a loading state. A click flips its control on screen,
 * shows a spinner, clears updatePending and hands saveSettings a full set of values.
 * onSettingsSaved, onSettingsReloaded and showLoadError all rebuild the screen through
 * refreshSettingsUi, which resets visibility, draws the current choice, sets which rows take
 * clicks and finally hides unavailable rows.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * This fragment shows the notification settings for to-do reminders. The parent fragment must implement
 * NotificationSettingsCallbacks and TimePickerHost, both defined in this file.
 *
 * No apply button is necessary to be pressed in order for a change to be applied. Any change made within the screen calls
 * NotificationSettingsCallbacks.saveSettings().
 */

public class ManageReminderDisplayFragment extends Fragment implements View.OnClickListener, TimePickerFragment.TimePickerCallback {
    // NotificationSettingsCallbacks callback interface -- (implemented by the parent fragment)
    interface NotificationSettingsCallbacks {
        /**
         * The flags fall into groups. The Available and Visible flags decide in
         * updateRowVisibility which sections and rows exist. isReminderOn and the Selected flags
         * are the saved choices that refreshSettingsUi draws and onClick reuses. The Enabled flags
         * and isDeliveryEnabled decide in enableRows which rows take clicks, and
         * isOnOffToggleEnabled also sets updatePending there.
         */
        boolean isReminderFeatureAvailable();
        boolean isDeliveryEnabled();
        boolean isWhenDueAvailable();
        boolean isGeneralTaskVisible();
        boolean isEducationTaskVisible();
        boolean isMedicationTaskVisible();
        boolean isQuestionnaireTaskVisible();
        boolean isFlowsheetTaskVisible();
        boolean isAppointmentTaskVisible();
        boolean isDailyDigestAvailable();
        boolean isReminderOn();
        boolean isDailyDigestSelected();
        boolean isGeneralTaskSelected();
        boolean isEducationTaskSelected();
        boolean isMedicationTaskSelected();
        boolean isQuestionnaireTaskSelected();
        boolean isFlowsheetTaskSelected();
        boolean isAppointmentTaskSelected();
        boolean isOnOffToggleEnabled();
        boolean isOnOffRowEnabled();
        boolean isGeneralTaskEnabled();
        boolean isEducationTaskEnabled();
        boolean isMedicationTaskEnabled();
        boolean isQuestionnaireTaskEnabled();
        boolean isFlowsheetTaskEnabled();
        boolean isAppointmentTaskEnabled();
        /**
         * The argument order is digest flag, digest time, then general, medication, questionnaire,
         * flowsheet, education and appointment. Every call in this class passes all eight values,
         * so each save carries a complete state rather than one change.
         */
        void saveSettings(final boolean isDailyDigestSelected, final Date dailyDigestTime, final boolean isGeneralTaskSelected, final boolean isMedicationTaskSelected, final boolean isQuestionnaireTaskSelected, final boolean isFlowsheetTaskSelected, final boolean isEducationTaskSelected, final boolean isAppointmentTaskSelected);
        /**
         * Used as the digest time in saves and to open the time picker. The time row click hands
         * it to Calendar.setTime, so it must be non-null by then.
         */
        Date getReminderTime();
        void openSchedule();
        /**
         * onViewCreated draws the settings only for COMPLETED, and any other status leaves the
         * loading state in place.
         */
        DataLoadStatusEnum getLoadStatus();
    }

    // TimePickerHost interface -- implemented by the parent fragment to show a time picker that reports back here.
    interface TimePickerHost {
        /**
         * defaultHour comes from Calendar.HOUR_OF_DAY, so it lies in 0 to 23. The chosen time
         * comes back through onTimeSet on the callback, which this class always passes as itself.
         */
        void showTimePicker(int defaultHour, int defaultMinute, TimePickerFragment.TimePickerCallback callback);
    }

    /**
     * Kept so onViewCreated can paint the branded background on the inflated root.
     */
    private ViewGroup rootView;
    /**
     * onOffSection, frequencySection and taskTypeSection are the three roots that
     * resetSectionVisibility walks. onOffSection being non-null also shows that the views have
     * been looked up.
     */
    private View onOffSection;
    private TextView onOffFooter;
    private View onOffRow;
    private ImageView onOffIcon;
    /**
     * Every spinner is a ProgressBar, and both recursive helpers treat it differently from other
     * views: a reset leaves it INVISIBLE, and enabling or disabling a row never touches it.
     */
    private ProgressBar onOffLoadingIcon;
    private TextView onOffLabel;
    private CompoundButton onOffToggle;
    private View frequencySection;
    private TextView frequencyHeader;
    private TextView frequencyFooter;
    private View whenDueRow;
    private ImageView whenDueCheckmark;
    private ProgressBar whenDueLoadingIcon;
    private TextView whenDueLabel;
    private View dailyDigestRow;
    private ImageView dailyDigestCheckmark;
    private ProgressBar dailyDigestLoadingIcon;
    private TextView dailyDigestLabel;
    private View timeRow;
    private TextView dailyTimeLabel;
    private TextView dailyTimeDetailLabel;
    private ProgressBar timeLoadingIcon;
    private View taskTypeSection;
    private TextView taskTypeHeader;
    private TextView taskTypeFooter;
    private View generalTaskRow;
    private View educationTaskRow;
    private View medicationTaskRow;
    private View questionnaireTaskRow;
    private View flowsheetTaskRow;
    private View appointmentTaskRow;
    private ProgressBar generalTaskLoadingIcon;
    private ProgressBar educationTaskLoadingIcon;
    private ProgressBar medicationTaskLoadingIcon;
    private ProgressBar questionnaireTaskLoadingIcon;
    private ProgressBar flowsheetTaskLoadingIcon;
    private ProgressBar appointmentTaskLoadingIcon;
    private TextView generalTaskLabel;
    private TextView educationTaskLabel;
    private TextView medicationTaskLabel;
    private TextView questionnaireTaskLabel;
    private TextView flowsheetTaskLabel;
    private TextView appointmentTaskLabel;
    private CompoundButton generalTaskToggle;
    private CompoundButton educationTaskToggle;
    private CompoundButton medicationTaskToggle;
    private CompoundButton questionnaireTaskToggle;
    private CompoundButton flowsheetTaskToggle;
    private CompoundButton appointmentTaskToggle;
    private View scheduleLinkRow;
    private TextView scheduleLinkLabel;
    private TextView scheduleFooter;

    //Callbacks supplied by the parent fragment
    private NotificationSettingsCallbacks settingsListener;
    /**
     * Set in onAttach alongside settingsListener, and used only when the time row is clicked.
     */
    private TimePickerHost timePickerHost;

    //Row clicks are ignored while this is false, until the settings can be changed again.
    private boolean updatePending;

    /**
     * Builds a new instance of this fragment for the given patient.
     *
     * @return new instance
     */
    public static ManageReminderDisplayFragment newInstance(PatientContext patientContext) {
        // The patient context travels in the argument bundle rather than a field, so it is still
        // there when the framework re-creates the fragment through its no-argument constructor.
        ManageReminderDisplayFragment fragment = new ManageReminderDisplayFragment();
        Bundle args = new Bundle();
        // This key must match the one read in getPatientContext.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the PatientContext from the fragment arguments.
     *
     * @return the PatientContext passed to newInstance, or null if there is none.
     */
    private PatientContext getPatientContext() {
        // Returns null when the fragment was created without newInstance.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Updates the enabled state of each row in the interface
     */
    private void refreshRows(){
        //update the state of each row
        if (ToDoUtils.canPersonalizeAssignedTaskTimeForUser(getPatientContext()) && settingsListener.isOnOffToggleEnabled()){
            // Both the canPersonalizeAssignedTaskTimeForUser check on the patient context and the
            // parent's toggle flag must pass. enableRows then derives updatePending from that same
            // toggle flag, so updatePending ends up true on this path.
            enableRows();
        }else {
            // disableRows also clears updatePending, so no row saves anything until a later
            // refresh passes both checks.
            disableRows();
            // This replaces any footer text set earlier in refreshSettingsUi.
            onOffFooter.setText(R.string.wp_todo_personalize_onoff_no_security);
        }
    }

    /**
     * Hides the sections and rows that are not available, as reported by the NotificationSettingsCallbacks interface.
     */
    private void updateRowVisibility(){
        //update reminder feature available
        if (!settingsListener.isReminderFeatureAvailable()) {
            // Without the reminder feature, both option sections go and only the on/off section is
            // left.
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
        //update daily digest/remind me at available
        if (!settingsListener.isDailyDigestAvailable()){
            // The digest row and its time row are hidden together, because the time is only used
            // with the digest.
            dailyDigestRow.setVisibility(View.GONE);
            timeRow.setVisibility(View.GONE);
        }
        //update when due available
        if (!settingsListener.isWhenDueAvailable()){
            // Hiding when-due also hides the whole task type section, so the per-type checks in
            // the else branch are skipped here.
            whenDueRow.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
        else {
            //update visibility for each type of task
            if (!settingsListener.isGeneralTaskVisible()) {
                // This method only ever hides. A row hidden by an earlier refresh shows again only
                // because resetSectionVisibility made it VISIBLE at the start of
                // refreshSettingsUi. For example, when isGeneralTaskVisible turns from false to
                // true, the reset shows the row and nothing here hides it again.
                generalTaskRow.setVisibility(View.GONE);
            }
            if (!settingsListener.isEducationTaskVisible()) {
                educationTaskRow.setVisibility(View.GONE);
            }
            if (!settingsListener.isMedicationTaskVisible()) {
                medicationTaskRow.setVisibility(View.GONE);
            }
            if (!settingsListener.isQuestionnaireTaskVisible()) {
                questionnaireTaskRow.setVisibility(View.GONE);
            }
            if (!settingsListener.isFlowsheetTaskVisible()) {
                flowsheetTaskRow.setVisibility(View.GONE);
            }
            if (!settingsListener.isAppointmentTaskVisible()) {
                appointmentTaskRow.setVisibility(View.GONE);
            }
        }
        // This check runs outside the chain, so the task type section is hidden whenever per-type
        // notifications are off, whatever the other flags say.
        if (!ToDoUtils.isMyc3TaskTypeNotificationsEnabled(getPatientContext())){
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    /**
     * Method called when the settings are saved.
     */
    public void onSettingsSaved() {
        // onSettingsSaved and onSettingsReloaded do the same full rebuild, and both do nothing
        // until onViewCreated has found the views.
        refreshSettingsUi();
    }

    /**
     * Method called when settings are reloaded.
     */
    public void onSettingsReloaded() {
        refreshSettingsUi();
    }

    /**
     * Sets all rows to the state that should be used by default when a page or component is loading
     */
    private void resetSectionVisibility() {
        // Only these three section subtrees are reset. Views outside them keep whatever visibility
        // they had.
        applyLoadingVisibility(onOffSection);
        applyLoadingVisibility(frequencySection);
        applyLoadingVisibility(taskTypeSection);
    }

    /**
     * Recursively makes a view and its children visible, keeping progress bars invisible.
     *
     * @param view a row to which the changes will be applied
     *
     */
    private void applyLoadingVisibility(View view) {
        // Progress bars are made INVISIBLE rather than GONE, so each row keeps its layout space
        // and does not shift when a spinner appears.
        if (!(view instanceof ProgressBar)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
        // The walk recurses through the whole subtree, so nested children of each section are
        // reset as well.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyLoadingVisibility(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Refreshes the interface with settings data. Assumes the settings data is available via the
     * NotificationSettingsCallbacks interface.
     */
    public void refreshSettingsUi() {
        // Until onViewCreated has looked up the views, every view field is still null. Parent
        // callbacks such as onSettingsSaved can arrive before then, so this returns early and
        // leaves the screen alone.
        if (onOffSection == null) {
            return;
        }
        // Resetting comes first so that every section starts out visible and every spinner starts
        // out hidden. The GONE and INVISIBLE calls below then apply only the current state.
        // Without this reset, views hidden by an earlier refresh would stay hidden after the
        // settings change.
        resetSectionVisibility();
        // The toggle shows the saved value from the parent. Any value set early by onClick is
        // replaced here once the save has gone through.
        onOffToggle.setChecked(settingsListener.isReminderOn());
        // For example, with reminders on and the digest selected, the screen shows a checked
        // toggle, the digest checkmark and time row, a header hint equal to the digest label, and
        // no task type section. With when-due selected instead, the time row goes and the six type
        // toggles are redrawn.
        if (settingsListener.isReminderOn()) {
            // The on/off footer only carries the off-state help text, so it is hidden while
            // reminders are on.
            onOffFooter.setVisibility(View.GONE);
            // Daily digest and when-due are mutually exclusive. Each branch hides the other
            // option's checkmark, so only one checkmark is left showing.
            if (settingsListener.isDailyDigestSelected()) {
                // Daily Digest
                whenDueCheckmark.setVisibility(View.INVISIBLE);
                // The stored reminder time is shown in short hour and minute form, using
                // DateUtil's SHORT_HOURS_MINUTES style.
                dailyTimeDetailLabel.setText(DateUtil.formatDate(settingsListener.getReminderTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                // The header hint is set to the label of the selected option, so the section names
                // the current choice.
                frequencyHeader.setHint(dailyDigestLabel.getText());
                // Per-type toggles apply only to when-due delivery, so the task type section is
                // hidden in daily digest mode.
                taskTypeSection.setVisibility(View.GONE);
            } else {
                // When Due
                dailyDigestCheckmark.setVisibility(View.INVISIBLE);
                // The "remind me at" time applies only to the daily digest, so its row is hidden
                // in when-due mode.
                timeRow.setVisibility(View.GONE);
                frequencyHeader.setHint(whenDueLabel.getText());
                // Type toggles are redrawn only in when-due mode. In digest mode they keep their
                // last state behind the hidden section.
                generalTaskToggle.setChecked(settingsListener.isGeneralTaskSelected());
                educationTaskToggle.setChecked(settingsListener.isEducationTaskSelected());
                medicationTaskToggle.setChecked(settingsListener.isMedicationTaskSelected());
                questionnaireTaskToggle.setChecked(settingsListener.isQuestionnaireTaskSelected());
                flowsheetTaskToggle.setChecked(settingsListener.isFlowsheetTaskSelected());
                appointmentTaskToggle.setChecked(settingsListener.isAppointmentTaskSelected());

                // When per-type notifications are on, the task type section explains the choices
                // and this footer is hidden. updateRowVisibility hides that section again when the
                // flag is off.
                if (ToDoUtils.isMyc3TaskTypeNotificationsEnabled(getPatientContext())) {
                    frequencyFooter.setVisibility(View.GONE);
                }

            }
        } else {
            // With reminders off, both option sections go, so no frequency or type row can be
            // clicked. The footer, made VISIBLE by the reset, shows the off-state help text.
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
            // A proxy user sees help text that names the patient by nickname. Otherwise the
            // generic text is used.
            if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
                onOffFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_reminder_off_helptext_patient), getPatientContext().getPatient().getNickname()));
            } else {
                onOffFooter.setText(R.string.wp_todo_personalize_onoff_reminder_off_helptext);
            }
        }

        //refresh the rows that are now available/meant to be visible
        refreshRows();
        // This runs last so that unavailable rows and sections stay GONE, even when the branches
        // above had made them visible.
        updateRowVisibility();
    }

    /**
     * onAttach runs before onCreateView and onViewCreated, so both callbacks are set before
     * onViewCreated reads the load status.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the parent fragment is checked, never the hosting activity, so this fragment has to
        // be added as a child fragment.
        Fragment parentFragment = getParentFragment();
        // The parent fragment must implement both interfaces. Otherwise attaching fails at once,
        // rather than failing later on the first callback.
        if (parentFragment instanceof NotificationSettingsCallbacks) {
            settingsListener = (NotificationSettingsCallbacks) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + NotificationSettingsCallbacks.class.getName());
        }

        if(parentFragment instanceof  TimePickerHost){
            timePickerHost = (TimePickerHost) parentFragment;
        }else{
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + TimePickerHost.class.getName());
        }
    }

    /**
     * Each branch matches one row id. The saving branches also need the row enabled and
     * updatePending true, which allows one save at a time. The schedule link branch checks neither
     * and always calls openSchedule.
     */
    @Override
    public void onClick(View v) {
        if (settingsListener == null) {
            // Return if there isn't a listener instance
            return;
        }

        // The row must be enabled and no save may be in progress. The toggle is flipped on screen
        // at once, and a spinner replaces the icon until refreshSettingsUi shows the saved state.
        if (v.getId() == R.id.wp_notification_settings_onoff_row && v.isEnabled() && updatePending) {
            // On/Off row clicked.
            updatePending = false;
            // The new value is the inverse of the toggle on screen, and one save applies it to
            // everything: digest is forced off and all six types take the same value. For example,
            // if the toggle is off, isOn is true and every type is saved as selected.
            boolean isOn = !onOffToggle.isChecked();
            onOffToggle.setChecked(isOn);
            // The icon stays INVISIBLE until the next refresh, where resetSectionVisibility shows
            // it again and hides the spinner.
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoadingIcon.setVisibility(View.VISIBLE);
            // Make the new settings explicit since this is a one-click settings flow.
            settingsListener.saveSettings(
                    false,
                    settingsListener.getReminderTime(),
                    isOn,
                    isOn,
                    isOn,
                    isOn,
                    isOn,
                    isOn
            );
        } else if (v.getId() == R.id.wp_notification_settings_when_due_row && v.isEnabled() && updatePending) {
            // When Due row clicked.
            updatePending = false;
            // Only display the loading icon, since the user implicitly switches settings to this state when this option is selected
            whenDueCheckmark.setVisibility(View.INVISIBLE);
            // Choosing when-due turns the digest off and every type on, whatever the types were
            // before. The reminder time is carried over unchanged.
            whenDueLoadingIcon.setVisibility(View.VISIBLE);
            // Make the new settings explicit since this is a one-click settings flow.
            settingsListener.saveSettings(
                  false,
                    settingsListener.getReminderTime(),
                    true,
                    true,
                    true,
                    true,
                    true,
                    true
            );
        } else if (v.getId() == R.id.wp_notification_settings_daily_digest_row && v.isEnabled() && updatePending) {
            // Daily Digest row clicked.
            updatePending = false;
            // Only display the loading icon, since the user implicitly switches settings to this state when this option is selected
            dailyDigestCheckmark.setVisibility(View.INVISIBLE);
            // Choosing the digest turns every type off. The refresh after the save shows this
            // checkmark again through the section reset.
            dailyDigestLoadingIcon.setVisibility(View.VISIBLE);
            // Make the new settings explicit since this is a one-click settings flow.
            settingsListener.saveSettings(
                    true,
                    settingsListener.getReminderTime(),
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            );
        } else if (v.getId() == R.id.wp_notification_settings_time_row && v.isEnabled() && updatePending) {
            // Time row clicked.

            Calendar localCal = Calendar.getInstance();
            // The picker opens at the stored reminder time in the device's local time zone. For
            // example, a stored 07:30 opens the picker at hour 7, minute 30, with the hour in the
            // 0 to 23 range.
            localCal.setTime(settingsListener.getReminderTime());
            int hour = localCal.get(Calendar.HOUR_OF_DAY);
            int min = localCal.get(Calendar.MINUTE);
            // This branch leaves updatePending set, since nothing is saved until onTimeSet, so a
            // dismissed picker needs no cleanup.
            timePickerHost.showTimePicker(hour, min, this);
        } else if (v.getId() == R.id.wp_notification_settings_general_task_row && v.isEnabled() && updatePending) {
            // General Task row clicked.
            updatePending = false;
            // Besides the toggle, the spinner is the only view changed. For example, if the
            // general toggle is checked and the parent stores medication as false, the save sends
            // general false, medication false, and the other stored values unchanged.
            boolean isSelected = !generalTaskToggle.isChecked();
            generalTaskToggle.setChecked(isSelected);
            generalTaskLoadingIcon.setVisibility(View.VISIBLE);
            // Note the argument order saveSettings expects: general, medication, questionnaire,
            // flowsheet, education, appointment. This differs from the order of the rows. Each
            // task branch passes its new value in its own slot and passes the parent's current
            // values everywhere else.
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    isSelected,
                    settingsListener.isMedicationTaskSelected(),
                    settingsListener.isQuestionnaireTaskSelected(),
                    settingsListener.isFlowsheetTaskSelected(),
                    settingsListener.isEducationTaskSelected(),
                    settingsListener.isAppointmentTaskSelected()
            );
        } else if (v.getId() == R.id.wp_notification_settings_education_task_row && v.isEnabled() && updatePending) {
            // Education task clicked
            updatePending = false;
            boolean isSelected = !educationTaskToggle.isChecked();
            educationTaskToggle.setChecked(isSelected);
            educationTaskLoadingIcon.setVisibility(View.VISIBLE);
            // The education value goes in the seventh argument, not the second task slot.
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    settingsListener.isGeneralTaskSelected(),
                    settingsListener.isMedicationTaskSelected(),
                    settingsListener.isQuestionnaireTaskSelected(),
                    settingsListener.isFlowsheetTaskSelected(),
                    isSelected,
                    settingsListener.isAppointmentTaskSelected()
            );
        } else if (v.getId() == R.id.wp_notification_settings_medication_task_row && v.isEnabled() && updatePending) {
            // Medication task clicked
            updatePending = false;
            // Medication is the fourth argument, directly after general.
            boolean isSelected = !medicationTaskToggle.isChecked();
            medicationTaskToggle.setChecked(isSelected);
            medicationTaskLoadingIcon.setVisibility(View.VISIBLE);
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    settingsListener.isGeneralTaskSelected(),
                    isSelected,
                    settingsListener.isQuestionnaireTaskSelected(),
                    settingsListener.isFlowsheetTaskSelected(),
                    settingsListener.isEducationTaskSelected(),
                    settingsListener.isAppointmentTaskSelected()
            );
        } else if (v.getId() == R.id.wp_notification_settings_questionnaire_task_row && v.isEnabled() && updatePending) {
            // Questionnaire task clicked
            updatePending = false;
            // Questionnaire is the fifth argument.
            boolean isSelected = !questionnaireTaskToggle.isChecked();
            questionnaireTaskToggle.setChecked(isSelected);
            questionnaireTaskLoadingIcon.setVisibility(View.VISIBLE);
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    settingsListener.isGeneralTaskSelected(),
                    settingsListener.isMedicationTaskSelected(),
                    isSelected,
                    settingsListener.isFlowsheetTaskSelected(),
                    settingsListener.isEducationTaskSelected(),
                    settingsListener.isAppointmentTaskSelected()
            );
        } else if (v.getId() == R.id.wp_notification_settings_flowsheet_task_row && v.isEnabled() && updatePending) {
            // Flowsheet task clicked
            updatePending = false;
            // Flowsheet is the sixth argument, just before education.
            boolean isSelected = !flowsheetTaskToggle.isChecked();
            flowsheetTaskToggle.setChecked(isSelected);
            flowsheetTaskLoadingIcon.setVisibility(View.VISIBLE);
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    settingsListener.isGeneralTaskSelected(),
                    settingsListener.isMedicationTaskSelected(),
                    settingsListener.isQuestionnaireTaskSelected(),
                    isSelected,
                    settingsListener.isEducationTaskSelected(),
                    settingsListener.isAppointmentTaskSelected()
            );
        } else if (v.getId() == R.id.wp_notification_settings_appointment_task_row && v.isEnabled() && updatePending) {
            // Appointment task clicked
            updatePending = false;
            boolean isSelected = !appointmentTaskToggle.isChecked();
            appointmentTaskToggle.setChecked(isSelected);
            appointmentTaskLoadingIcon.setVisibility(View.VISIBLE);
            // The appointment value is the last argument. The other values are the parent's stored
            // selections, not the toggle states on screen.
            settingsListener.saveSettings(
                    settingsListener.isDailyDigestSelected(),
                    settingsListener.getReminderTime(),
                    settingsListener.isGeneralTaskSelected(),
                    settingsListener.isMedicationTaskSelected(),
                    settingsListener.isQuestionnaireTaskSelected(),
                    settingsListener.isFlowsheetTaskSelected(),
                    settingsListener.isEducationTaskSelected(),
                    isSelected
            );
        } else if (v.getId() == R.id.wp_notification_settings_schedule_link_row) {
            // Open the schedule screen
            settingsListener.openSchedule();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_cpn_reminders_notification_settings_fragment, container, false);
        rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Every view field is assigned here before any bind or refresh method runs, because those
     * methods use the fields directly.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Populate member variables for the settings views
        onOffSection = view.findViewById(R.id.wp_notification_settings_onoff_section);
        // Each lookup expects its id in the inflated layout. A missing id leaves the field null,
        // and the first use of that field throws.
        onOffFooter = (TextView) view.findViewById(R.id.wp_notification_settings_onoff_footer);
        onOffRow = view.findViewById(R.id.wp_notification_settings_onoff_row);
        onOffIcon = (ImageView) view.findViewById(R.id.wp_notification_settings_onoff_icon);
        onOffLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_onoff_loading_icon);
        onOffLabel = (TextView) view.findViewById(R.id.wp_notification_settings_onoff_label);
        onOffToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_onoff_toggle);
        frequencySection = view.findViewById(R.id.wp_notification_settings_frequency_section);
        frequencyHeader = (TextView) view.findViewById(R.id.wp_notification_settings_frequency_header);
        frequencyFooter = (TextView) view.findViewById(R.id.wp_notification_settings_frequency_footer);
        whenDueRow = view.findViewById(R.id.wp_notification_settings_when_due_row);
        whenDueCheckmark = (ImageView) view.findViewById(R.id.wp_notification_settings_when_due_checkmark);
        whenDueLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_when_due_loading_icon);
        whenDueLabel = (TextView) view.findViewById(R.id.wp_notification_settings_when_due_label);
        dailyDigestRow = view.findViewById(R.id.wp_notification_settings_daily_digest_row);
        dailyDigestCheckmark = (ImageView) view.findViewById(R.id.wp_notification_settings_daily_digest_checkmark);
        dailyDigestLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_daily_digest_loading_icon);
        dailyDigestLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_digest_label);
        timeRow = view.findViewById(R.id.wp_notification_settings_time_row);
        dailyTimeLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_time_label);
        dailyTimeDetailLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_time_detail_label);
        timeLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_time_loading_icon);
        taskTypeSection = view.findViewById(R.id.wp_notification_settings_task_type_section);
        taskTypeHeader = (TextView) view.findViewById(R.id.wp_notification_settings_task_type_header);
        taskTypeFooter = (TextView) view.findViewById(R.id.wp_notification_settings_task_type_footer);
        generalTaskRow = view.findViewById(R.id.wp_notification_settings_general_task_row);
        generalTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_general_task_loading_icon);
        generalTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_general_task_label);
        generalTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_general_task_toggle);
        educationTaskRow = view.findViewById(R.id.wp_notification_settings_education_task_row);
        educationTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_education_task_loading_icon);
        educationTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_education_task_label);
        educationTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_education_task_toggle);
        medicationTaskRow = view.findViewById(R.id.wp_notification_settings_medication_task_row);
        medicationTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_medication_task_loading_icon);
        medicationTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_medication_task_label);
        medicationTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_medication_task_toggle);
        questionnaireTaskRow = view.findViewById(R.id.wp_notification_settings_questionnaire_task_row);
        questionnaireTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_questionnaire_task_loading_icon);
        questionnaireTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_questionnaire_task_label);
        questionnaireTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_questionnaire_task_toggle);
        flowsheetTaskRow = view.findViewById(R.id.wp_notification_settings_flowsheet_task_row);
        flowsheetTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_flowsheet_task_loading_icon);
        flowsheetTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_flowsheet_task_label);
        flowsheetTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_flowsheet_task_toggle);
        appointmentTaskRow = view.findViewById(R.id.wp_notification_settings_appointment_task_row);
        appointmentTaskLoadingIcon = (ProgressBar) view.findViewById(R.id.wp_notification_settings_appointment_task_loading_icon);
        appointmentTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_appointment_task_label);
        appointmentTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_appointment_task_toggle);
        scheduleFooter = (TextView) view.findViewById(R.id.wp_notification_settings_schedule_footer);
        scheduleLinkRow = view.findViewById(R.id.wp_notification_settings_schedule_link_row);
        scheduleLinkLabel = (TextView) view.findViewById(R.id.wp_notification_settings_schedule_link_label);

        // Set up click listeners for the onClick(View) method
        onOffRow.setOnClickListener(this);
        // All rows share this fragment as their listener, including rows that are disabled or
        // hidden, and onClick tells them apart by id.
        whenDueRow.setOnClickListener(this);
        dailyDigestRow.setOnClickListener(this);
        timeRow.setOnClickListener(this);
        generalTaskRow.setOnClickListener(this);
        educationTaskRow.setOnClickListener(this);
        medicationTaskRow.setOnClickListener(this);
        questionnaireTaskRow.setOnClickListener(this);
        flowsheetTaskRow.setOnClickListener(this);
        appointmentTaskRow.setOnClickListener(this);
        scheduleLinkRow.setOnClickListener(this);

        // The branded background is applied only when the organization context, the organization
        // and the theme are all present. Otherwise the layout's default background stays.
        if (ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // The bind methods set fixed text and colors once. refreshSettingsUi never calls them
        // again.
        bindOnOffSection();
        bindFrequencySection();
        bindTaskTypeSection();
        bindScheduleSection();

        // Update the checked state of the views based on the saved settings values
        if (settingsListener.getLoadStatus() == DataLoadStatusEnum.COMPLETED) {
            // With the data ready, the full rebuild runs at once.
            refreshSettingsUi();
        } else {
            // The loading state locks every row and shows the on/off spinner, with only the on/off
            // section left. It stays until one of the public refresh methods runs.
            disableRows();
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoadingIcon.setVisibility(View.VISIBLE);
            onOffToggle.setChecked(false);
            onOffFooter.setVisibility(View.GONE);
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    /**
     * Enable rows that are eligible to receive touches
     */
    private void enableRows(){
        //accept row clicks only if the on/off toggle is enabled
        this.updatePending = settingsListener.isOnOffToggleEnabled();

        //Update the enabled state for each element in the view hierarchy
        setEnabledRecursive(onOffRow, settingsListener.isOnOffRowEnabled());
        // Both frequency rows share the delivery flag, so they are enabled or disabled together.
        setEnabledRecursive(whenDueRow, settingsListener.isDeliveryEnabled());
        setEnabledRecursive(dailyDigestRow, settingsListener.isDeliveryEnabled());
        // The time row is always enabled here. Its visibility is handled in refreshSettingsUi and
        // updateRowVisibility.
        setEnabledRecursive(timeRow, true);
        // For example, with only isMedicationTaskEnabled false, the medication row with its label
        // and toggle is disabled while the other five type rows take clicks.
        setEnabledRecursive(generalTaskRow, settingsListener.isGeneralTaskEnabled());
        setEnabledRecursive(educationTaskRow, settingsListener.isEducationTaskEnabled());
        setEnabledRecursive(medicationTaskRow, settingsListener.isMedicationTaskEnabled());
        setEnabledRecursive(questionnaireTaskRow, settingsListener.isQuestionnaireTaskEnabled());
        setEnabledRecursive(flowsheetTaskRow, settingsListener.isFlowsheetTaskEnabled());
        setEnabledRecursive(appointmentTaskRow, settingsListener.isAppointmentTaskEnabled());
    }

    /**
     * Disable rows that are ineligible to receive touches
     */
    private void disableRows(){
        //set the state for all rows to being disabled
        this.updatePending = false;
        //Update the enabled state for each element in the view hierarchy for rows that are meant to be disabled
        setEnabledRecursive(onOffRow, false);
        // Unlike enableRows, this reads no parent flag. Only the enabled state changes, and
        // visibility stays as it was.
        setEnabledRecursive(whenDueRow, false);
        setEnabledRecursive(dailyDigestRow, false);
        setEnabledRecursive(timeRow, false);
        setEnabledRecursive(generalTaskRow, false);
        setEnabledRecursive(educationTaskRow, false);
        setEnabledRecursive(medicationTaskRow, false);
        setEnabledRecursive(questionnaireTaskRow, false);
        setEnabledRecursive(flowsheetTaskRow, false);
        setEnabledRecursive(appointmentTaskRow, false);
    }

    /**
     * Set the state of the view hierarchy recursively
     *
     * @param isEnabled the state to set recursively
     * @param view the root to iterate recursively
     */
    private void setEnabledRecursive(View view, boolean isEnabled) {
        // Progress bars are skipped, so spinners keep their own enabled state while their rows are
        // disabled.
        if (!(view instanceof ProgressBar)) {
            view.setEnabled(isEnabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Every child is visited, so a row's label and toggle change with it at whatever depth
            // the layout nests them.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabledRecursive(viewGroup.getChildAt(i), isEnabled);
            }
        }
    }

    /**
     * Called with the picker's result after the time row click. It saves the stored digest flag
     * and type choices with only the time replaced.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment dialog, int hourOfDay, int minuteOfHour) {
        // A negative hour or minute means no time was picked. Returning false leaves the settings
        // and updatePending as they were.
        if (hourOfDay < 0 || minuteOfHour < 0) {
            // If either is negative, nothing is set.
            return false;
        }
        // Clicks are blocked and a spinner replaces the time label until refreshSettingsUi shows
        // the saved time.
        updatePending = false;
        // The label returns only through the section reset at the start of the next
        // refreshSettingsUi, which also hides this spinner.
        dailyTimeDetailLabel.setVisibility(View.INVISIBLE);
        timeLoadingIcon.setVisibility(View.VISIBLE);

        // The date part is today's local date, and only the hour, minute and second are replaced.
        // For example, picking 21 and 5 saves today at 21:05:00 local time.
        Calendar localCal = Calendar.getInstance();
        localCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        localCal.set(Calendar.MINUTE, minuteOfHour);
        localCal.set(Calendar.SECOND, 0);

        // Make the new settings explicit since this is a one-click settings flow.
        settingsListener.saveSettings(
                settingsListener.isDailyDigestSelected(),
                localCal.getTime(),
                settingsListener.isGeneralTaskSelected(),
                settingsListener.isMedicationTaskSelected(),
                settingsListener.isQuestionnaireTaskSelected(),
                settingsListener.isFlowsheetTaskSelected(),
                settingsListener.isEducationTaskSelected(),
                settingsListener.isAppointmentTaskSelected()
        );
        return true;
    }

    /**
     * Nothing is needed here, because the time row click never cleared updatePending, so rows
     * still take clicks after a dismissal.
     */
    @Override
    public void onDismissed(boolean isTimeSelected) {
        // Do nothing
    }

    //Set the text for the "Frequency" section of the UI
    private void bindFrequencySection() {
        // The section title is shown in upper case, using the default locale.
        frequencyHeader.setText(getContext().getString(R.string.wp_todo_personalize_frequency_section_title).toUpperCase());
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            frequencyHeader.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
            frequencyHeader.setTextColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            frequencyFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));

            // The two checkmarks and the time detail label take the theme's tint color, while the
            // header uses its header text color.
            whenDueCheckmark.setColorFilter(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.TINT_COLOR));
            dailyDigestCheckmark.setColorFilter(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.TINT_COLOR));

            dailyTimeDetailLabel.setTextColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.TINT_COLOR));
        }

        dailyDigestLabel.setText(R.string.wp_todo_personalize_frequency_once_daily);
        dailyTimeLabel.setText(R.string.wp_todo_personalize_frequency_remind_me_at);
        // A proxy user sees text that names the patient by nickname.
        if (!getPatientContext().isPatientProxy()) {
            whenDueLabel.setText(R.string.wp_todo_personalize_frequency_when_my_tasks_due);
            frequencyFooter.setText(R.string.wp_todo_personalize_notification_settings_helptext);
        } else {
            whenDueLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_frequency_when_patient_tasks_due), getPatientContext().getPatient().getNickname()));
            frequencyFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient), getPatientContext().getPatient().getNickname()));
        }
    }

    //Set the text for the "On/Off" section of the UI
    private void bindOnOffSection() {
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            onOffFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        // The label names the patient only when a proxy user is viewing the settings.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            onOffLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_send_patient_reminders), getPatientContext().getPatient().getNickname()));
        } else {
            onOffLabel.setText(R.string.wp_todo_personalize_onoff_send_me_reminders);
        }
    }

    //Set the text for the schedule section of the UI
    private void bindScheduleSection() {
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            scheduleFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Proxy users see the patient's nickname in both the link label and the footer, filled
        // into each string's format placeholder.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            scheduleLinkLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_manage_patient_schedule), getPatientContext().getPatient().getNickname()));
            scheduleFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), getPatientContext().getPatient().getNickname()));
        } else {
            scheduleLinkLabel.setText(R.string.wp_todo_personalize_schedule_manage_my_schedule);
            scheduleFooter.setText(R.string.wp_todo_personalize_schedule_helptext);
        }
    }

    //Set the text for the "Task Type" section of the UI
    private void bindTaskTypeSection() {
        // The section title is shown in upper case, like the frequency header.
        taskTypeHeader.setText(getContext().getString(R.string.wp_todo_personalize_task_type_section_title).toUpperCase());
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            taskTypeHeader.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
            taskTypeHeader.setTextColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            taskTypeFooter.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        generalTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_general));
        educationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_education));
        medicationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_medications));
        questionnaireTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_questionnaires));
        flowsheetTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_flowsheet));
        appointmentTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_appointments));
        if (!getPatientContext().isPatientProxy()) {
            taskTypeFooter.setText(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext));
        } else {
            taskTypeFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient), getPatientContext().getPatient().getNickname()));
        }
    }

    /**
     * Entry point for a failed settings load. It draws the last known settings, then locks the
     * screen and shows an error message.
     */
    public void showLoadError() {
        if (onOffSection == null) {
            return;
        }
        // The screen is refreshed first, and then its result is overridden. Both checkmarks are
        // hidden, the footer shows the load error, and every row is disabled, which also clears
        // updatePending.
        refreshSettingsUi();
        whenDueCheckmark.setVisibility(View.INVISIBLE);
        dailyDigestCheckmark.setVisibility(View.INVISIBLE);

        // The error text is set after the refresh, so it overrides any footer text chosen there.
        onOffFooter.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        disableRows();
    }
}

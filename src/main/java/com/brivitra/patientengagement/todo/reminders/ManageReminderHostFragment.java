/*
 * Hosts the reminder-personalization screen by stacking a settings data fragment and a display
 * fragment in one container and passing traffic between them. The display's state queries are
 * answered by forwarding to the data fragment, and the data fragment's load and save outcomes are
 * passed on to the display. Saves and OK results from drill-down screens set a reminder-enabled
 * flag kept in a ViewModel. On stop, OK or CANCEL is reported from that flag to the target
 * fragment that opened this screen. The children are built in onCreate, so every forwarding method
 * depends on onCreate having run first.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.enums.DataLoadStatusEnum;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskHost;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ManageReminderHostFragment extends Fragment implements
        NotificationSettingsFragment.NotificationSettingsCallbacks,
        ManageReminderDisplayFragment.NotificationSettingsCallbacks,
        ManageReminderDisplayFragment.TimePickerHost, TimePickerFragment.TimePickerCallback, ToDoTaskHost {
    /**
     * Tag under which the time picker dialog is shown in the parent fragment manager.
     */
    private static String TIME_PICKER_TAG = "ToDo.reminders.ManageReminderHostFragment.TimePicker";
    private ManageReminderDisplayFragment displayFragment;
    private NotificationSettingsFragment dataFragment;
    /**
     * Set in onAttach and held weakly so this fragment doesn't keep the activity alive; it is
     * checked for null before navigating.
     */
    private WeakReference<IComponentHost> hostRef;
    private ManageReminderViewModel viewModel;
    /**
     * Listener for the current time-picker request; showTimePicker sets it, onTimeSet reads it,
     * and dismissal clears it so a later dialog can't reach an old listener.
     */
    private TimePickerFragment.TimePickerCallback timePickerListener;

    /**
     * Puts the patient context into the arguments, where getPatientContext reads it back for the
     * child fragments and the schedule screen.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new ManageReminderHostFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or they lack the patient-context key.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return (PatientContext) getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Hides the display fragment's view and all its descendants from accessibility services while
     * a drill-down screen covers it, and restores automatic handling when a result comes back;
     * does nothing before the display view exists.
     */
    private void setChildrenAccessible(boolean value) {
        if (value) {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    private void setupChildFragments() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //Data Fragment
        dataFragment = (NotificationSettingsFragment)
                fm.findFragmentByTag("ToDo.reminders.ManageReminderDataFragment");
        // Looking up by tag first reuses a child the fragment manager already restored, for
        // example after a configuration change, instead of adding a duplicate.
        if (dataFragment == null) {
            dataFragment = NotificationSettingsFragment.newInstance(getPatientContext());
        }
        // A new child is added under a fixed tag so the lookup above finds it next time.
        if (!dataFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment,
                    dataFragment, "ToDo.reminders.ManageReminderDataFragment");
        }
        //Display fragment
        displayFragment = (ManageReminderDisplayFragment)
                fm.findFragmentByTag("ToDo.reminders.ManageReminderDisplayFragment");
        if (displayFragment == null) {
            displayFragment = ManageReminderDisplayFragment.newInstance(getPatientContext());
        }
        if (!displayFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment,
                    displayFragment, "ToDo.reminders.ManageReminderDisplayFragment");
        }

        // Committing and executing at once attaches both children before onCreate returns; when
        // both are already added the empty transaction is skipped.
        if (!transaction.isEmpty()) {
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * This and the other forwarding methods dereference dataFragment directly, so they are valid
     * only after onCreate has built the children.
     */
    @Override
    public DataLoadStatusEnum getLoadStatus() {
        return dataFragment.getLoadStatus();
    }

    /**
     * Called back by a drill-down screen that got this fragment as its target. Title and
     * accessibility are restored for every result, but only an OK from the schedule host or a
     * patient-created task turns the reminder flag on; CANCEL and other host types leave it
     * unchanged.
     */
    @Override
    public void onHostResult(ToDoShared.ToDoHostType toDoHostType, ToDoShared.ToDoHostResultType toDoHostResultType,
                         Intent data) {
       getActivity().setTitle(getString(R.string.wp_todo_personalize_reminder_act_title));
       setChildrenAccessible(true);
       switch (toDoHostType) {
           case MANAGE_REMINDER_SCHEDULE_HOST:
           case PATIENT_CREATED_TASK:
               if(toDoHostResultType == ToDoShared.ToDoHostResultType.OK) {
                   viewModel.setReminderEnabled(true);
               }
               break;
       }
    }

    @Override
    public boolean isReminderFeatureAvailable() {
        return dataFragment.isAnyScheduleEnabled();
    }

    @Override
    public boolean isReminderOn() {
        return dataFragment.hasAnySettingSet();
    }

    /**
     * Accessibility is hidden before navigating, and this fragment is set as target so the
     * schedule screen can report back through onHostResult.
     */
    @Override
    public void openSchedule() {
        setChildrenAccessible(false);
        Fragment fragment = ReminderScheduleFragment.getInstance(getPatientContext());
        if(hostRef != null && hostRef.get() != null) {
            fragment.setTargetFragment(this, 0);
            hostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Each task-row query below forwards to one fixed getter of the data fragment, so changing a
     * pairing changes what the display shows for that row.
     */
    @Override
    public boolean isGeneralTaskSelected() {
        return dataFragment.isDisplayOn();
    }

    @Override
    public boolean isGeneralTaskEnabled() {
        return dataFragment.isPrimaryChannelOn();
    }

    @Override
    public boolean isGeneralTaskVisible() {
        return dataFragment.isScheduleActive();
    }

    @Override
    public boolean isQuestionnaireTaskVisible() {
        return dataFragment.isWeekendOn();
    }

    @Override
    public boolean isQuestionnaireTaskEnabled() {
        return dataFragment.isSoundOn();
    }

    @Override
    public boolean isEducationTaskSelected() {
        return dataFragment.isAlarmOn();
    }

    @Override
    public boolean isEducationTaskVisible() {
        return dataFragment.isQuietHoursOn();
    }

    @Override
    public boolean isAppointmentTaskEnabled() {
        return dataFragment.isSecondaryChannelOn();
    }

    @Override
    public boolean isAppointmentTaskSelected() {
        return dataFragment.isSnoozeOn();
    }

    @Override
    public boolean isEducationTaskEnabled() {
        return dataFragment.isTertiaryChannelOn();
    }

    @Override
    public boolean isFlowsheetTaskSelected() {
        return dataFragment.isSummaryOn();
    }

    @Override
    public boolean isFlowsheetTaskEnabled() {
        return dataFragment.isLocalAlertOn();
    }

    @Override
    public boolean isMedicationTaskSelected() {
        return dataFragment.isNotificationOn();
    }

    @Override
    public boolean isFlowsheetTaskVisible() {
        return dataFragment.isDigestOn();
    }

    @Override
    public boolean isAppointmentTaskVisible() {
        return dataFragment.isAlertOn();
    }

    @Override
    public boolean isMedicationTaskEnabled() {
        return dataFragment.isVibrateOn();
    }

    @Override
    public boolean isWhenDueAvailable() {
        return dataFragment.hasAnyEnabled();
    }

    @Override
    public boolean isMedicationTaskVisible() {
        return dataFragment.isReminderOn();
    }

    @Override
    public boolean isDeliveryEnabled() {
        return dataFragment.isPushOn();
    }

    @Override
    public boolean isDailyDigestSelected() {
        return dataFragment.isEmailOn();
    }

    @Override
    public boolean isDailyDigestAvailable() {
        return dataFragment.isDailyOn();
    }

    @Override
    public boolean isOnOffToggleEnabled() {
        return dataFragment.hasAnyChannelOn();
    }

    @Override
    public boolean isOnOffRowEnabled() {
        return dataFragment.isConfigurationValid();
    }

    @Override
    public boolean isQuestionnaireTaskSelected() {
        return dataFragment.isBadgeOn();
    }

    /**
     * The reminder flag is set before the save is attempted, so onStop reports OK even if the data
     * fragment's save later fails; the arguments pass through unchanged.
     */
    @Override
    public void saveSettings(final boolean reminderOn, final Date summaryTime,
                             final boolean summaryOn, final boolean assignedOn, final boolean alertOn,
                             final boolean configOn, final boolean digestOn, final boolean reminderIsOn) {
        viewModel.setReminderEnabled(true);
        dataFragment.saveSettings(reminderOn, summaryTime, summaryOn, assignedOn, alertOn,
                configOn, digestOn, reminderIsOn);
    }

    /**
     * Asks the display to rebuild its settings UI after a failed save.
     */
    @Override
    public void onSaveFailed() {
        displayFragment.refreshSettingsUi();
    }

    @Override
    public Date getReminderTime() {
        return dataFragment.getDefaultTime();
    }

    /**
     * The dialog is shown in the parent fragment manager with this fragment as callback, so its
     * result passes through onTimeSet and onDismissed here before reaching the display's listener.
     */
    @Override
    public void showTimePicker(int hour, int minute, TimePickerFragment.TimePickerCallback listener) {
        timePickerListener = listener;
        TimePickerFragment.newInstance(hour, minute,
                TimePickerFragment.AllowedTimeType.All, null)
            .setAcceptButton(getString(R.string.wp_generic_ok))
            .setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel))
            .setCallback(this)
            .show(getFragmentManager(), TIME_PICKER_TAG);
    }

    /**
     * Returns true when no listener is registered; otherwise the listener's return value decides.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment timePickerFragment, int hour, int minute) {
        if (timePickerListener != null) {
            return timePickerListener.onTimeSet(timePickerFragment, hour, minute);
        }
        return true;
    }

    /**
     * Forwards the dismissal once, then drops the listener.
     */
    @Override
    public void onDismissed(boolean isCanceled) {
        if (timePickerListener != null) {
            timePickerListener.onDismissed(isCanceled);
            timePickerListener = null;
        }
    }

    @Override
    public void onSaveSucceeded() {
        displayFragment.onSettingsSaved();
    }

    @Override
    public void onLoadFailed() {
        displayFragment.showLoadError();
    }

    @Override
    public void onLoadSucceeded() {
        displayFragment.onSettingsReloaded();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is also set in onResume and onHostResult so it comes back after other screens
        // change it.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context must implement IComponentHost; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are set up before the view model is fetched; ViewModelProviders.of(this) scopes
        // the view model to this fragment, so the flag survives configuration changes.
        setupChildFragments();
        // Required for onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders.of(this).get(ManageReminderViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_cpn_manage_reminders_activity, container, false );
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every menu item so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onStop() {
        super.onStop();
        Fragment parentFragment = getTargetFragment();
        if (parentFragment != null && parentFragment instanceof ToDoTaskHost) {
            if (viewModel.isReminderEnabled()) {
                ((ToDoTaskHost) parentFragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST,
                        ToDoShared.ToDoHostResultType.OK, null);
            } else {
                ((ToDoTaskHost) parentFragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST,
                        ToDoShared.ToDoHostResultType.CANCEL, null);
            }
        }
    }
}

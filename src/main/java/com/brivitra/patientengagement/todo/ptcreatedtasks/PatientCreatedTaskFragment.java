package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.ToDoDataHolder;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.shared.DatePickerFragment;
import com.brivitra.patientengagement.todo.shared.LengthLimitInputFilter;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskHost;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PatientCreatedTaskFragment extends Fragment implements View.OnClickListener, TimePickerFragment.TimePickerCallback, View.OnFocusChangeListener, PatientCreatedTaskRepetitionFragment.RepetitionListener, DatePickerFragment.DateSelectionListener {
    /**
     * Start dates are stored as midnight UTC of the chosen day and converted back to the task time
     * zone for display and pickers.
     */
    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    /**
     * Formats the length limits shown in the input error messages, using the default locale's
     * grouping.
     */
    private static final NumberFormat NUMBER_FORMATTER = NumberFormat.getInstance();

    // Keeps the calendar day of the date while moving it to midnight in another time zone.
    private Date convertDateBetweenZones(Date startDate, TimeZone startTimeZone, TimeZone endTimeZone) {
        Calendar startZoneCal = Calendar.getInstance(startTimeZone);
        startZoneCal.setTime(startDate);
        DateUtil.clearTime(startZoneCal);

        Calendar endZoneCal = Calendar.getInstance(endTimeZone);
        // The end calendar begins at the current instant, so its time fields are cleared first;
        // after that, only the copied year, month and day differ from midnight.
        DateUtil.clearTime(endZoneCal);
        // Example: 23:30 on 4 March in a UTC-5 start zone reads as 4 March there, so the result is
        // 4 March 00:00 in the end zone, even though that instant is already 5 March in UTC.
        endZoneCal.set(startZoneCal.get(Calendar.YEAR), startZoneCal.get(Calendar.MONTH), startZoneCal.get(Calendar.DAY_OF_MONTH));
        return endZoneCal.getTime();
    }

    /**
     * Used whenever the start instant is written, so the stored value keeps only the day chosen in
     * the task time zone.
     */
    private Date toUtcDate(final Date deviceDate) {
        return convertDateBetweenZones(deviceDate, getTaskTimeZone(), UTC_TIME_ZONE);
    }

    /**
     * Inverse of toUtcDate; it turns the stored UTC midnight back into the same calendar day in
     * the task zone for display and for the pickers.
     */
    private Date toDeviceDate(final Date utcDate) {
        return convertDateBetweenZones(utcDate, UTC_TIME_ZONE, getTaskTimeZone());
    }

    private TextView nameInput;
    private TextView descriptionInput;
    private View timeContainer;
    private TextView timeLabel;
    private TextView timeSummary;
    private View dateContainer;
    private TextView dateLabel;
    private TextView dateSummary;
    private View repeatContainer;
    private TextView repeatLabel;
    private TextView repeatSummary;
    private BottomButton submitButton;
    private View savingView;

    private TimeZoneInfo taskSettings;
    private PatientCreatedTaskViewModel viewModel;

    /**
     * Returns null when the arguments lack the context key; onClick then ignores every click.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    /**
     * existingTask may be null, in which case onCreate creates a blank task with a fresh
     * FrequencyInfo.
     */
    public static Fragment newInstance(PatientContext patientContext, PatientCreatedTask existingTask) {
        Fragment f = new PatientCreatedTaskFragment();
        Bundle b = new Bundle();
        b.putParcelable("PCT_TASK", existingTask);
        b.putParcelable("ToDo_PatientContext", patientContext);
        f.setArguments(b);
        return f;
    }

    private TimeZone getTaskTimeZone() {
        return (taskSettings != null && taskSettings.getTimeZone() != null) ?
            taskSettings.getTimeZone() : TimeZone.getDefault();
    }

    private PatientCreatedTask getTaskFromBundle(Bundle b) {
        if (b != null && b.containsKey("PCT_TASK")) {
            return b.getParcelable("PCT_TASK");
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment and survives recreation, so the checks below
        // only fill the task when the view model is new.
        viewModel = ViewModelProviders.of(this).get(PatientCreatedTaskViewModel.class);

        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(savedInstanceState));
        }

        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(getArguments()));
        }

        if (viewModel.getTask() == null) {
            viewModel.setTask(new PatientCreatedTask(new FrequencyInfo()));
        }

        // Looked up by patient identifier; any other type or a null result leaves taskSettings
        // null. This has to run before the default date below, which depends on getTaskTimeZone.
        Object dataHolderSettings = ToDoDataHolder.getData("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", getPatientContext().getPatient().getIdentifier());
        if (dataHolderSettings instanceof TimeZoneInfo) {
            taskSettings = (TimeZoneInfo) dataHolderSettings;
        }

        if (viewModel.getTask().getStartInstant() == null) {
            Calendar now = Calendar.getInstance(getTaskTimeZone());
            // Example: at 14:00 in the task zone the default start day is tomorrow, while at 09:00
            // it stays today; toUtcDate then drops the time of day.
            if (now.get(Calendar.HOUR_OF_DAY) >= 12) {
                now.add(Calendar.DAY_OF_MONTH, 1);
            }

            viewModel.getTask().setStartInstant(toUtcDate(now.getTime()));
        }
    }

    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        final View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Copies the task into the form fields; it runs once the views are bound in onCreateView.
     */
    private void populateFields() {
        if (viewModel.getTask() == null) {
            return;
        }

        nameInput.setText(viewModel.getTask().getTitle());
        descriptionInput.setText(viewModel.getTask().getDescription());
        updateTimeSummary();
        updateDateSummary();
        if (viewModel.getTask().getFrequencyInfo() != null) {
            updateRepeatSummary();
        }
    }

    private void updateTimeSummary() {
        if (viewModel.getTask().getFrequencyInfo() != null) {
            // The due time is seconds since midnight, so 30600 is shown as 08:30 in the short
            // hour-and-minute style.
            timeSummary.setText(DateUtil.formatDate(ToDoUtils.dateFromSecondsOfDay(viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds()), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
            // Accessibility text joins the row label with its summary, so the whole row reads as
            // one item.
            timeContainer.setContentDescription(timeLabel.getText().toString() + timeSummary.getText().toString());
        }
    }

    private void updateDateSummary() {
        if (viewModel.getTask().getStartInstant() != null) {
            // The stored UTC midnight is first moved back to the same day in the task zone, then
            // formatted in that zone, so the displayed day matches the one the user picked.
            dateSummary.setText(DateUtil.formatDateInTimeZone(toDeviceDate(viewModel.getTask().getStartInstant()), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR, getTaskTimeZone()));
            dateContainer.setContentDescription(dateLabel.getText().toString() + dateSummary.getText().toString());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wp_pct_task_details, container, false);
        nameInput = (TextView) view.findViewById(R.id.pctDetailEnterName);
        descriptionInput = (TextView) view.findViewById(R.id.pctDetailEnterDescription);
        // The description field offers a Next action, and its raw input type is plain text, so the
        // keyboard shows that action.
        descriptionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        descriptionInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        dateContainer = view.findViewById(R.id.pctDetailDateContainer);
        dateLabel = (TextView) view.findViewById(R.id.pctDetailDate);
        dateSummary = (TextView) view.findViewById(R.id.pctDetailDateSummary);
        timeContainer = view.findViewById(R.id.pctDetailTimeContainer);
        timeLabel = (TextView) view.findViewById(R.id.pctDetailTime);
        timeSummary = (TextView) view.findViewById(R.id.pctDetailTimeSummary);
        repeatContainer = view.findViewById(R.id.pctDetailRepeatContainer);
        repeatLabel = (TextView) view.findViewById(R.id.pctDetailRepeat);
        repeatSummary = (TextView) view.findViewById(R.id.pctDetailRepeatSummary);
        submitButton = (BottomButton) view.findViewById(R.id.wp_pctSubmitButton);
        savingView =  view.findViewById(R.id.pctDetailSavingStub);

        timeContainer.setOnFocusChangeListener(this);
        timeContainer.setOnClickListener(this);
        dateContainer.setOnFocusChangeListener(this);
        dateContainer.setOnClickListener(this);
        repeatContainer.setOnFocusChangeListener(this);
        repeatContainer.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Starts disabled; updateSubmitEnabled at the end of this method enables it again when the
        // task already has a title.
        submitButton.setEnabled(false);
        descriptionInput.setOnClickListener(this);
        descriptionInput.setOnFocusChangeListener(this);
        nameInput.setOnFocusChangeListener(this);

        // A task without an id is new, so focus goes to the name field; existing tasks open
        // without focusing it.
        if(StringUtils.isNullOrEmpty(viewModel.getTask().getTaskId())) {
            nameInput.requestFocus();
        }

        nameInput.setOnClickListener(this);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name disables submit after the short delay in disableSubmitTemporarily,
                // and any text enables it at once.
                if(StringUtils.isNullOrEmpty(s.toString())) {
                    disableSubmitTemporarily();
                }
                else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Input passes the character-set filter first, then the 256-character limit, which shows
        // the formatted limit in its error message.
        nameInput.setFilters(new InputFilter[] {
            new CharacterSetInputFilter(getContext()),
            new LengthLimitInputFilter(getContext(),
                256,
                getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_name, NUMBER_FORMATTER.format(256L)))});

        descriptionInput.setFilters(new InputFilter[] {
            new CharacterSetInputFilter(getContext()),
            new LengthLimitInputFilter(getContext(),
                256,
                getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_description, NUMBER_FORMATTER.format(508L)))});

        // Branding is applied only when the organization context, its organization and its theme
        // are all non-null; otherwise the layout keeps its default colours.
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            view.setBackgroundColor(organization.getTheme().getBrandedColor(this.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            int tintColor = organization.getTheme().getBrandedColor(this.getContext(), IPETheme.BrandedColor.TINT_COLOR);
            ((TextView)view.findViewById(R.id.pctDetailName)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailDescription)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailWhen)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailHowOften)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailDateSummary)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailTimeSummary)).setTextColor(tintColor);
            ((TextView)view.findViewById(R.id.pctDetailRepeatSummary)).setTextColor(tintColor);
        }

        // These labels and the child container fall through to the final else in onClick, so
        // tapping them saves the fields and hides the keyboard.
        view.findViewById(R.id.pctDetailDescription).setOnClickListener(this);
        view.findViewById(R.id.pctDetailWhen).setOnClickListener(this);
        view.findViewById(R.id.pctDetailHowOften).setOnClickListener(this);
        view.findViewById(R.id.pctDetailViewChild).setOnClickListener(this);

        // Summaries are filled before the submit state is set, because updateSubmitEnabled reads
        // the title from the task, not from the field.
        populateFields();
        updateSubmitEnabled();
        return view;
    }

    /**
     * Reads the title stored on the task, so saveFormFields has to run first for recent typing to
     * count.
     */
    private void updateSubmitEnabled() {
        if (!StringUtils.isNullOrEmpty(viewModel.getTask().getTitle())) {
            submitButton.setEnabled(true);
        } else {
            disableSubmitTemporarily();
        }
    }

    /**
     * The 500 ms delay lets the focus change settle before the keyboard is requested. The run
     * does nothing if the fragment is detached by then, because getContext() would return null.
     */
    private void showKeyboardDelayed(final View view) {
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    @Override
    public void onClick(final View view) {
        // Without a patient context or a task there is nothing to save or edit, so the click is
        // ignored.
        if (getPatientContext() == null || viewModel.getTask() == null) {
            return;
        }

        // Runs before every branch, so a submit or a picker always works from the text currently
        // in the fields.
        saveFormFields();

        if (view.getId() == R.id.wp_pctSubmitButton) {
            // Removing the click listener at once stops a second tap from starting another save
            // while this one runs.
            disableSubmitTemporarily();
            hideKeyboard();
            showSavingIndicator();

            // The complete listener checks isSuccess on the response, and the error listener
            // covers a failed call; both hide the saving indicator.
            ToDoComponentProvider.getInstance().savePatientCreatedTask(getPatientContext(), viewModel.getTask())
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                        @Override
                        public void onWebServiceComplete(final PatientCreatedTaskResponse responseObject) {
                            hideSavingIndicator();
                            if (responseObject.isSuccess()) {
                                handleSubmitSuccess();
                            } else {
                                showSubmitFailure();
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(final WebServiceFailedException exception) {
                            showSubmitFailure();
                            hideSavingIndicator();
                        }
                    }).run();
            return;
        }
        else if (view.getId() == R.id.pctDetailDateContainer) {
            hideKeyboard();
            showDatePicker();
            return;
        } else if (view.getId() == R.id.pctDetailTimeContainer) {
            hideKeyboard();
            showTimePicker();
            return;
        } else if (view.getId() == R.id.pctDetailRepeatContainer) {
            hideKeyboard();
            showRepetitionPicker();
            return;
        }
        else if (view.getId() == R.id.pctDetailEnterName || view.getId() == R.id.pctDetailEnterDescription) {
            saveFormFields();
            updateSubmitEnabled();
        }
        else {
            hideKeyboard();
        }
    }

    private void saveFormFields() {
        if (viewModel.getTask() != null) {
            viewModel.getTask().setTitle(nameInput.getText().toString());
            viewModel.getTask().setDescription(descriptionInput.getText().toString());
        }
    }

    /**
     * The click listener is removed at once. After 200 ms the button is disabled and the listener
     * restored, so the button responds again as soon as something re-enables it.
     */
    private void disableSubmitTemporarily() {
        if(submitButton != null) {
            submitButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitButton.setEnabled(false);
                    submitButton.setOnClickListener(PatientCreatedTaskFragment.this);
                }
            }, 200);
        }
    }

    private void handleSubmitSuccess() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ToDoTaskHost) {
            ((ToDoTaskHost) targetFragment).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK, ToDoShared.ToDoHostResultType.OK, null);

            if (getActivity() != null) {
                ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_create_success, Toast.LENGTH_SHORT).show();
            }
        }

        // Once state is saved, popping the back stack is not allowed, so the finished flag is set
        // on the view model and onResume pops when the fragment returns.
        if (isFragmentGone()) {
            viewModel.setFinished(true);
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void showSavingIndicator() {
        if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
            savingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideSavingIndicator() {
        if (savingView != null && savingView.getVisibility() == View.VISIBLE) {
            savingView.setVisibility(View.GONE);
        }
    }

    /**
     * Submit is re-enabled only while the fragment is still shown, so the user can retry.
     */
    private void showSubmitFailure() {
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_create_submit_fail, Toast.LENGTH_LONG).show();
        }

        if (!isFragmentGone()) {
            submitButton.setEnabled(true);
        }
    }

    /**
     * True when the fragment is being removed, has saved its state, is detached or is not added;
     * callers then avoid touching its views or the back stack.
     */
    private boolean isFragmentGone() {
        return isRemoving() || isStateSaved() || isDetached() || !isAdded();
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // A text field that gains focus schedules the keyboard; one that loses focus is saved,
        // updates the submit state and hides the keyboard.
        if (view.getId() == R.id.pctDetailEnterName || view.getId() == R.id.pctDetailEnterDescription) {
            if (hasFocus) {
                showKeyboardDelayed(view);
            } else {
                saveFormFields();
                updateSubmitEnabled();
                hideKeyboard();
            }
        }

        // A row that gains focus, for example through keyboard navigation, opens its picker just
        // as a tap would.
        if (view.getId() == R.id.pctDetailDateContainer && hasFocus) {
            showDatePicker();
        } else if (view.getId() == R.id.pctDetailTimeContainer && hasFocus) {
            showTimePicker();
        } else if (view.getId() == R.id.pctDetailRepeatContainer && hasFocus) {
            showRepetitionPicker();
        }
    }

    private void showTimePicker() {
        final TimePickerFragment.AllowedTimeType allowedTimeType;

        Calendar now = Calendar.getInstance(getTaskTimeZone());
        DateUtil.clearTime(now);
        // Times are limited to the future only when the start day equals today in the task zone;
        // both sides are midnight there, so equals compares days.
        if (toDeviceDate(viewModel.getTask().getStartInstant()).equals(now.getTime())) {
            allowedTimeType = TimePickerFragment.AllowedTimeType.FUTURE;
        } else {
            allowedTimeType = TimePickerFragment.AllowedTimeType.All;
        }

        // Splits the due seconds into hours and minutes: 30600 gives 30600 / 3600 = 8 hours and
        // (30600 % 3600) / 60 = 30 minutes.
        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() / 3600,
            (viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600) / 60, allowedTimeType, getTaskTimeZone());

        timePickerFragment.setAcceptButton(getString(R.string.wp_generic_ok)).setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel)).setCallback(this);
        timePickerFragment.show(getFragmentManager(), "PtCreatedTask.TimePicker");
    }

    private void showDatePicker() {
        // The picker starts on the stored day as seen in the task zone and accepts future dates
        // only.
        final Calendar cal = Calendar.getInstance(getTaskTimeZone());
        cal.setTime(toDeviceDate(viewModel.getTask().getStartInstant()));

        DatePickerFragment datePickerFragment = new DatePickerFragment(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), DatePickerFragment.AllowedDateType.Future, getTaskTimeZone());
        datePickerFragment.setRejectButtonText(getString(R.string.wp_generic_cancel));
        // The target fragment lets the picker hand its result back to this fragment's
        // DateSelectionListener methods.
        datePickerFragment.setTargetFragment(this, 0);
        datePickerFragment.show(getFragmentManager(), "PtCreatedTask.DatePicker");
    }

    private void showRepetitionPicker() {
        // Without frequency info there is no cycle length to show, so the picker is not opened.
        if (viewModel.getTask().getFrequencyInfo() == null) {
            return;
        }

        PatientCreatedTaskRepetitionFragment repetitionFragment = PatientCreatedTaskRepetitionFragment.newInstance(viewModel.getTask().getFrequencyInfo().getCycleLength(), viewModel.getTask().isRecurring());
        repetitionFragment.setTargetFragment(this, 0);
        repetitionFragment.show(getFragmentManager(), "PtCreatedTask.RepetitionPicker");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A save that finished while state was saved left this flag set, so the form closes as
        // soon as it resumes.
        if (viewModel.isFinished()) {
            getFragmentManager().popBackStack();
        } else if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
            updateSubmitEnabled();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
        }
    }

    /**
     * A custom choice sets occurrences to 1 and any other choice sets 0. The cycle length is
     * stored only when the task has frequency info.
     */
    private void setRepeatSelection(final int cycleLength, final boolean isCustom) {
        if (isCustom) {
            viewModel.getTask().setOccurrences(1);
        } else {
            viewModel.getTask().setOccurrences(0);
        }

        if (viewModel.getTask().getFrequencyInfo() != null) {
            viewModel.getTask().getFrequencyInfo().setCycleLength(cycleLength);
        }
    }

    private void updateRepeatSummary() {
        repeatSummary.setText(ToDoUtils.getRecurrenceText(getContext(), viewModel.getTask()));
        repeatContainer.setContentDescription(repeatLabel.getText().toString() + repeatSummary.getText().toString());
    }

    /**
     * The task changes only on confirm, which is why cancel can do nothing: the previous values
     * are still on the task.
     */
    @Override
    public void onRepetitionConfirm(int cycleLength, boolean customStatus) {
        setRepeatSelection(cycleLength, customStatus);
        updateRepeatSummary();
    }

    @Override
    public void onRepetitionCancel(int previousCycleLength, boolean previousCustomStatus) {
        // No-op
    }

    @Override
    public boolean onTimeSet(final TimePickerFragment view, final int hours, final int mins) {
        // Negative hours or minutes leave the due time unchanged, but the summary is refreshed
        // anyway. Example: 14:45 stores 14 * 3600 + 45 * 60 = 53100.
        if (hours >= 0 && mins >= 0) {
            viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds((hours * 3600) + (mins * 60));
        }

        updateTimeSummary();
        return true;
    }

    @Override
    public void onDismissed(final boolean b) {
        //no-op
    }

    @Override
    public void onDatePickerCancelled() {
        //no-op
    }

    @Override
    public boolean onDateSelected(DatePickerFragment fragment, int year, int month, int day) {
        // All three values at -1 mean no date was chosen, so the task is left unchanged.
        if (year == -1 && month == -1 && day == -1) {
            return true;
        }

        Calendar selectedDateCal = Calendar.getInstance(getTaskTimeZone());
        DateUtil.clearTime(selectedDateCal);
        // The chosen day is combined with the current due time in the task zone, so it can be
        // compared with now.
        selectedDateCal.set(year, month, day, viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() / 3600, (viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600) / 60);

        Calendar now = Calendar.getInstance(getTaskTimeZone());

        // Example: at 15:20, picking today with a due time of 08:30 is in the past, so the due
        // time becomes 16:20 while the day stays today.
        if (selectedDateCal.getTime().before(now.getTime())) {
            // Move the due time to one hour past the current time; the selected date is kept.
            now.add(Calendar.HOUR_OF_DAY, 1);
            viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds((now.get(Calendar.HOUR_OF_DAY) * 3600) + (now.get(Calendar.MINUTE) * 60));
        }

        // Only the day survives toUtcDate; the time of day is kept separately in dueTimeInSeconds,
        // which is why both summaries are refreshed.
        viewModel.getTask().setStartInstant(toUtcDate(selectedDateCal.getTime()));
        updateDateSummary();
        updateTimeSummary();

        return true;
    }
}

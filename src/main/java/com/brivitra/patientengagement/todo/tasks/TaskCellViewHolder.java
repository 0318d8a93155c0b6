/*
 * Renders one to-do list cell for several kinds of item: appointments, health advisories, task
 * instances, future-task timing rows, date headers, footers, medication buckets and medication
 * groups. The constructor looks up only the child views that its cell layout type needs and leaves
 * the rest null, so later helpers either null-check a view or depend on the layout having it. bind
 * resets the shared colors and visibilities a reused holder may carry, picks one bind method by
 * the item's runtime class, and decides whether the whole row is clickable. onClick turns the
 * clicked view's id into a first-action, second-action or row callback carrying the adapter
 * position.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.MutableInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.FlowsheetRow;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTiming;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * One holder is reused for different items over time, so every bind path sets or hides each view
 * it touches rather than assuming a fresh layout; its type parameter is Object because bind
 * dispatches on the concrete item class itself.
 */
public class TaskCellViewHolder extends BaseCellViewHolder<Object> implements View.OnClickListener {

    /**
     * Receives the adapter position that onClick resolved; the implementer decides what a first
     * action, second action or row click means for the item at that position.
     */
    interface TaskActionListener {
        void onFirstActionClick(int position);

        void onSecondActionClick(int position);

        //
        // This isn't really a task action, so putting it here is a little weird, but...
        //
        void onItemClick(int position);
    }

    /**
     * Each view field below is filled only by the constructor cases that need it and stays null
     * otherwise; a CELL_HEADER holder, for example, has only headerText set, and the meds bind
     * methods fill statusImage and statusText later by their own lookup.
     */
    private TextView mainText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;
    private TextView fifthText;
    private TextView progressText;
    private TextView unitText;
    private ImageView statusImage;
    private ProgressBar statusSpinner;
    private TextView statusText;
    private View statusContainer;
    private TextView headerText;
    private TextView footerText;
    private TextView futureTaskText;
    /**
     * May be null, in which case onClick drops every click.
     */
    private TaskActionListener listener;
    private ImageView appointmentBackground;
    private ImageView watermarkImageView;
    private ImageView secondTextImage;
    private ImageView thirdTextImage;
    private Button firstActionButton;
    private Button secondActionButton;
    private TextView firstActionLabel;
    private TextView secondActionLabel;
    /**
     * The item view's own id, captured once so onClick can tell a click on the row apart from a
     * click on either action button.
     */
    private final int viewId;
    private View rootView;
    /**
     * Passed to the title, permission and feature helpers; bind reads its organization when
     * deciding whether a flowsheet row is clickable.
     */
    private PatientContext patientContext;

    /**
     * The cell type fixes which views exist for the holder's whole life, and the bind method later
     * chosen must fit it; bindAppointment, for instance, uses appointmentBackground without a
     * check, and only the CELL_ACTION_NONE, CELL_ACTION_ONE and CELL_STATUS_COMPLETED cases look
     * that view up.
     */
    public TaskCellViewHolder(View itemView, ToDoRecycleAdapter.ToDoViewCellTypes toDoViewCellType, TaskActionListener listener, PatientContext patientContext) {
        super(itemView);

        viewId = itemView.getId();
        this.rootView = itemView;

        switch (toDoViewCellType) {
            case CELL_ACTION_NONE:
                bindTextViews(itemView);
                appointmentBackground = itemView.findViewById(R.id.wp_task_appointment_background);
                break;
            case CELL_ACTION_ONE:
                appointmentBackground = itemView.findViewById(R.id.wp_task_appointment_background);
                bindTextViews(itemView);
                // Only the second action button and its label are looked up, so the first button
                // and label stay null for this type and styleButton and hideView skip them.
                bindActionButtons(itemView, false, true);
                break;
            case CELL_ACTION_TWO:
                bindTextViews(itemView);
                bindActionButtons(itemView, true, true);
                break;
            case CELL_ACTION_PROGRESS:
                bindTextViews(itemView);
                bindProgressViews(itemView);
                break;
            case CELL_FUTURE:
                // Future and meds-bucket cells get a status container but neither statusImage nor
                // statusText; bindMedsBucket fetches those two itself when the bucket is finished.
                statusContainer = itemView.findViewById(R.id.futureTasksContainer);
                futureTaskText = itemView.findViewById(R.id.futureTaskText);
                break;
            case CELL_HEADER:
                headerText = itemView.findViewById(R.id.wp_header_text);
                break;
            case CELL_FOOTER:
                footerText = itemView.findViewById(R.id.wp_footer_text);
                break;
            case CELL_MEDS_BUCKET:
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                break;
            case CELL_STATUS_COMPLETED:
                appointmentBackground = itemView.findViewById(R.id.wp_task_appointment_background);
                statusImage = itemView.findViewById(R.id.statusImage);
                statusSpinner = itemView.findViewById(R.id.statusImageSpinner);
                statusText = itemView.findViewById(R.id.statusText);
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                bindActionButtons(itemView, false, true);
                break;
            case CELL_ACTION_PROGRESS_COMPLETED:
                statusImage = itemView.findViewById(R.id.statusImage);
                statusSpinner = itemView.findViewById(R.id.statusImageSpinner);
                statusText = itemView.findViewById(R.id.statusText);
                statusContainer = itemView.findViewById(R.id.statusViewContainer);
                bindTextViews(itemView);
                bindProgressViews(itemView);
                break;
        }

        // Stored after the switch; nothing in the constructor reads them, so the order has no
        // effect on the view lookups.
        this.listener = listener;
        this.patientContext = patientContext;
    }

    /**
     * An empty value or threshold is read aloud as the "nil" string instead of silence, e.g. value
     * "" and threshold "120" become the nil text and "120" in the formatted phrase. A null value is
     * read as the nil text; the threshold must be non-null, since isEmpty is called on it.
     */
    private String buildThresholdAccessibilityText(String value, String threshold) {
        // The accessibility format string takes two arguments in order, the value and then the
        // threshold, which is how the defaults below are passed.
        String nilText = rootView.getContext().getString(R.string.wp_todo_task_flowsheet_nil_threshold_accessibility);
        String accessibilityString = rootView.getContext().getString(R.string.wp_todo_task_flowsheet_threshold_accessibility);

        String valueWithDefault = (value == null || value.isEmpty()) ? nilText : value;
        String thresholdWithDefault = threshold.isEmpty() ? nilText : threshold;

        return String.format(accessibilityString, valueWithDefault, thresholdWithDefault);
    }

    /**
     * Joins the target value and the history text, styles the whole result as Title3, then lays a
     * Subhead span from the target's length to the end. With target "98" the Subhead span starts
     * at index 2, so only the first two characters are covered by the Title3 span alone.
     */
    private Spannable buildFlowsheetValueSpan(String targetString, String returnedHistory) {
        // Nulls become empty strings so the concatenation never yields the text "null" and
        // length() is safe; with a null target the Subhead span starts at index 0 and covers
        // everything.
        String returnedTarget = targetString != null ? targetString : "";
        String safeHistory = returnedHistory != null ? returnedHistory : "";

        SpannableString returnStringSpanned = new SpannableString(StringUtils.joinSpaced(returnedTarget + " ", " " + safeHistory));

        returnStringSpanned.setSpan(new TextAppearanceSpan(rootView.getContext(), R.style.WP_Text_Title3),
                0, returnStringSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Apply a different text appearance to everything after the target string
        returnStringSpanned.setSpan(new TextAppearanceSpan(rootView.getContext(), R.style.WP_Text_Subhead),
                returnedTarget.length(), returnStringSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return returnStringSpanned;
    }

    /**
     * A zero image resource, tint, text color or background color each means leave that part as it
     * is. showSpinner shows the spinner in place of the image, and blank text hides the status
     * label.
     */
    private void setStatusRow(int imageResource, int imageTinted, String text, int textColor, int backgroundColor, boolean showSpinner){
        if (statusContainer != null) {
            statusContainer.setVisibility(View.VISIBLE);
        }

        // Replaces the color that setCellBackground set earlier, since the bind methods call
        // setCellBackground before they reach the status row.
        if (backgroundColor != 0) {
            rootView.setBackgroundColor(rootView.getContext().getResources().getColor(backgroundColor));
        }

        if (statusImage != null && imageResource != 0) {
            // A tinted icon is loaded as a fresh drawable and tinted before it is set; an untinted
            // one is set straight from its resource id.
            if (imageTinted != 0) {
                Drawable drawable = rootView.getContext().getDrawable(imageResource);
                UiUtil.applyTint(drawable, rootView.getContext().getResources().getColor(imageTinted));

                statusImage.setImageDrawable(drawable);
            } else {
                statusImage.setImageResource(imageResource);
            }

            // Only the completed and not-done icons get a spoken description here; any other icon
            // leaves the content description the view already had.
            if (imageResource == R.drawable.wp_icon_completed_task) {
                statusImage.setContentDescription(rootView.getContext().getString(R.string.wp_todo_task_done));
            } else if (imageResource == R.drawable.wp_icon_not_done) {
                statusImage.setContentDescription(rootView.getContext().getString(R.string.wp_todo_task_not_done));
            }

            statusImage.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        }

        if (statusSpinner != null) {
            statusSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        }

        // hideView tolerates a null statusText, so layouts without a status label pass through
        // this branch.
        if (statusText == null || StringUtils.isBlank(text)) {
            hideView(statusText);
        } else {
            statusText.setText(text);
            if (textColor != 0) {
                statusText.setTextColor(rootView.getContext().getResources().getColor(textColor));
            }
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each bound button routes its clicks to this holder's onClick; the labels are looked up but
     * get no listener.
     */
    private void bindActionButtons(View itemView, boolean firstAction, boolean secondAction) {
        if (firstAction) {
            firstActionButton = itemView.findViewById(R.id.firstActionButton);
            attachClickListener(firstActionButton);
            firstActionLabel = itemView.findViewById(R.id.firstActionLabel);
        }

        if (secondAction) {
            secondActionButton = itemView.findViewById(R.id.secondActionButton);
            attachClickListener(secondActionButton);
            secondActionLabel = itemView.findViewById(R.id.secondActionLabel);
        }
    }


    private void bindProgressViews(View itemView) {
        progressText = itemView.findViewById(R.id.progressText);
        unitText = itemView.findViewById(R.id.unitText);
    }

    /**
     * findViewById returns null for any id the inflated layout lacks. setSecondaryText,
     * setThirdText and setFourthText use their text views without checks, so only layouts that
     * hold those ids may be bound through the task, meds, appointment and advisory paths.
     */
    private void bindTextViews(View itemView) {
        mainText = itemView.findViewById(R.id.mainText);

        secondText = itemView.findViewById(R.id.secondText);
        thirdText = itemView.findViewById(R.id.thirdText);
        fourthText = itemView.findViewById(R.id.fourthText);
        fifthText = itemView.findViewById(R.id.fifthText);
        secondTextImage = itemView.findViewById(R.id.secondTextImage);
        thirdTextImage = itemView.findViewById(R.id.thirdTextImage);
        watermarkImageView = itemView.findViewById(R.id.watermarkImageView);
    }

    /**
     * True only for EDUCATION, QUESTIONNAIRE, APPOINTMENT and LINK; bind allows FLOWSHEET rows
     * separately, and only when a feature check passes, and every other doc type gets false.
     */
    private boolean isActionableDocType(Task.TaskDocType docType) {
        if (docType == Task.TaskDocType.EDUCATION) {
            return true;
        }

        if (docType == Task.TaskDocType.QUESTIONNAIRE) {
            return true;
        }

        if (docType == Task.TaskDocType.APPOINTMENT) {
            return true;
        }

        if (docType == Task.TaskDocType.LINK) {
            return true;
        }

        return false;
    }

    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Every caller in this class passes false, so rows always get the light item background here;
     * status rows and headers override it afterwards with their own colors.
     */
    private void setCellBackground(boolean topItem) {
        if (topItem) {
            rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.wp_VeryLightGrey));
        } else {
            rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
        }
    }

    /**
     * Null-safe; View.setOnClickListener also marks the view clickable, which undoes the
     * setClickable(false) reset at the start of bind.
     */
    private void attachClickListener(View item) {
        if (item != null) {
            item.setOnClickListener(this);
        }
    }

    private void bindTaskActions(TaskInstance taskInstance, boolean centeredPresentation) {
        if (taskInstance.canConfirm() && centeredPresentation) {
            styleButton(firstActionButton, TaskInstance.getConfirmIcon(taskInstance.getDocType()), taskInstance.getConfirmText(rootView.getContext()), TaskInstance.getPositiveButtonColor(taskInstance.getTaskStatus()));
            if (firstActionButton != null){
                firstActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_generic_confirm_task, ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext)));
            }

        } else {
            hideView(firstActionButton);
        }

        if (taskInstance.canCancel() && centeredPresentation) {
            styleButton(secondActionButton, TaskInstance.getActionIcon(taskInstance.isActionable(), taskInstance.getTaskStatus(), taskInstance.getDocType()), taskInstance.getCancelText(rootView.getContext()), TaskInstance.getUndoIconColor(taskInstance.getTaskStatus()));
            if (secondActionButton != null){
                secondActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_generic_cancel_task, ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext)));
            }

        } else {
            hideView(secondActionButton);
        }

        hideView(firstActionLabel);
        hideView(secondActionLabel);
    }

    /**
     * A zero tintColor with a current theme uses the theme's branded tint; any other tintColor is
     * a color resource id resolved here. A zero image leaves the button's existing background,
     * while the text and visibility are always set, so callers pass "" or null for icon-only
     * buttons.
     */
    private void styleButton(Button button, int image, String text, int tintColor) {
        if (button == null) {
            return;
        }
        IPETheme theme = ContextProvider.getCurrentTheme();
        int imageTintColor = tintColor;

        if (tintColor == 0 && theme != null) {
            imageTintColor = theme.getBrandedColor(rootView.getContext(), IPETheme.BrandedColor.TINT_COLOR);
        } else {
            imageTintColor = rootView.getContext().getResources().getColor(imageTintColor);
        }

        if (image != 0) {
            button.setBackground(ToDoUtils.DrawableTint.tintDrawable(rootView.getContext().getDrawable(image), imageTintColor));
        }

        button.setText(text);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The watermark is cleared by passing 0, 0. For standard appointments the time label is then
     * rewritten: TBD or hidden times get the TBD text, times that show an arrival time get the
     * join wording for telemedicine or the arrival wording otherwise, and the rest get the
     * start-time wording. Non-standard appointments keep the raw time label with zone.
     */
    private void bindAppointment(Appointment appointment) {
        setCellBackground(false);
        setWatermark(0, 0);

        mainText.setText(ToDoUtils.getItemTitle(appointment, rootView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);
        CharSequence displayTime = ToDoUtils.AppointmentText.getTimeLabelWithZone(rootView.getContext(), appointment);
        if (ToDoUtils.AppointmentText.isStandardAppointment(appointment)) {
            if (appointment.isTimeTbd() || appointment.isTimeHidden()) {
                displayTime = rootView.getContext().getString(R.string.wp_futureappointment_time_tbd);
            } else if (appointment.shouldShowArrivalTime()) {
                if (appointment.isTelemedicine()) {
                    displayTime = rootView.getContext().getString(R.string.wp_futureappointment_show_join_time, displayTime);
                } else {
                    displayTime = rootView.getContext().getString(R.string.wp_futureappointment_show_arrival_time, displayTime);
                }
            } else {
                displayTime = rootView.getContext().getString(R.string.wp_futureappointment_show_start_time, displayTime);
            }
        }

        // isFutureAppointment is false here, so the time line gets the plain dark text style, not
        // the scheduled-appointment style.
        setSecondaryText(displayTime, false, false, false);
        CharSequence modality = ToDoUtils.AppointmentText.getAppointmentName(patientContext, appointment);

        setThirdText(modality, false, false);
        Drawable background = rootView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        // Defaults to the light tint; only the COMPLETED case swaps in the green tint.
        Drawable fullBackground = ToDoUtils.DrawableTint.tintDrawable(background, rootView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        switch (appointment.getCheckInStatus()) {
            case NOT_STARTED:
            // Both not-started and in-progress check-ins get the second button as an icon-only
            // prompt; the questionnaire icon wins whenever the appointment has one, otherwise the
            // online check-in icon is used.
            case IN_PROGRESS:  // Prompt the user to check in or complete a questionnaire
                if (appointment.hasQuestionnaire()) {
                    styleButton(secondActionButton, R.drawable.wp_icon_questionnaire, "", R.color.wp_button_positive);
                } else {
                    styleButton(secondActionButton, R.drawable.wp_icon_check_in_online, "", R.color.wp_button_positive);
                }
                if (secondActionButton!=null){
                    secondActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_todo_appointment_echeckin));
                }
                break;
            case COMPLETED:
                hideView(secondActionButton);
                fullBackground = ToDoUtils.DrawableTint.tintDrawable(background, rootView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));
                // An empty status text hides the status label, so a completed appointment shows
                // only the completed icon and the completed background color.
                setStatusRow(R.drawable.wp_icon_completed_task, R.color.wp_Clear, "", R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false);
                break;
            // Any other check-in status clears the status icon, spinner and button a recycled
            // holder may still show.
            default:
                hideView(statusImage);
                hideView(statusSpinner);
                hideView(secondActionButton);
                break;
        }


        // Dereferenced without a check, so appointments must be bound in a cell type whose
        // constructor case looked this view up.
        appointmentBackground.setImageDrawable(fullBackground);
        appointmentBackground.setVisibility(View.VISIBLE);

        hideView(firstActionLabel);
        hideView(secondActionLabel);
    }

    private void bindFooter(ToDoFooterItem dataSeries) {
        footerText.setText(dataSeries.getTitle());
        footerText.setTextColor(ToDoThemeUtil.getTextColor(rootView.getContext(), ToDoThemeUtil.getThemeId()));
    }

    private void bindFutureTask(TaskTiming taskTiming) {
        futureTaskText.setText(taskTiming.getLabel(rootView.getContext()));
        setCellBackground(false);
    }

    /**
     * Headers take their background and text color from the current to-do theme instead of
     * setCellBackground.
     */
    private void bindHeader(TaskDateFormatter dataPoint) {
        rootView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(rootView.getContext(), ToDoThemeUtil.getThemeId()));
        headerText.setText(TaskDateFormatter.formatDueDate(rootView.getContext(), dataPoint.getDate()));
        headerText.setTextColor(ToDoThemeUtil.getTextColor(rootView.getContext(), ToDoThemeUtil.getThemeId()));
    }

    /**
     * firstButton and secondButton record which action slots got filled. An action fills the
     * second slot first and moves to the first slot only when the second is taken, and any slot
     * left unfilled is hidden at the end so a recycled holder shows no leftover button.
     */
    private void bindHealthAdvisory(HealthAdvisory healthAdvisory) {
        boolean firstButton = false;
        boolean secondButton = false;

        // Default to the normal item background.
        setCellBackground(false);

        // A pending update or a scheduled appointment gives the green watermark; every other
        // advisory gets the light one.
        if (healthAdvisory.getStatus() == HealthAdvisory.Status.PENDING || healthAdvisory.hasSchedAppointment()) {
            setWatermark(R.color.wp_todo_watermark_greentintcolor, R.drawable.health_advisory_task_watermark);
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, R.drawable.health_advisory_task_watermark);
        }

        mainText.setText(ToDoUtils.getItemTitle(healthAdvisory, rootView.getContext(), patientContext));

        // The secondary line is chosen in order: a scheduled appointment's date, then the
        // pending-update text, then, for due-soon, due, overdue or postponed advisories, the main
        // string from fillHealthAdvisoryText. Any other status keeps "" and the line is hidden.
        String secondaryText = "";
        if (healthAdvisory.hasSchedAppointment()) {
            secondaryText = rootView.getContext().getString(R.string.wp_todo_healthAdvisory_scheduled_appointment_for, DateUtil.formatDate(healthAdvisory.getSchedAppointmentDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else if (healthAdvisory.getStatus() == HealthAdvisory.Status.PENDING) {
            secondaryText = rootView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
        } else if (healthAdvisory.getStatus() == HealthAdvisory.Status.DUE_SOON ||
                healthAdvisory.getStatus() == HealthAdvisory.Status.DUE ||
                healthAdvisory.getStatus() == HealthAdvisory.Status.OVERDUE ||
                healthAdvisory.getStatus() == HealthAdvisory.Status.POSTPONED) {
            StringBuilder mainString = new StringBuilder();
            StringBuilder prefixString = new StringBuilder();
            MutableInt mainColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
            StringBuilder additionalString = new StringBuilder();

            ToDoUtils.fillHealthAdvisoryText(healthAdvisory, rootView.getContext(), mainString, prefixString, mainColor, additionalString);
            // Only mainString is read back; the prefix, color and additional text that
            // fillHealthAdvisoryText fills are left unused here.
            secondaryText = mainString.toString();
        }


        CharSequence thirdText;

        // The line turns amber with the advisory icon when the advisory is overdue, due soon, or
        // its postponed date (else its due date) is in the past, and no submitted update exists. A
        // scheduled appointment overrides amber inside setSecondaryText. Example: DUE, postponed
        // to yesterday, no update information gives amber, unless an appointment is scheduled.
        setSecondaryText(secondaryText, (healthAdvisory.getStatus() == HealthAdvisory.Status.OVERDUE
                || DateUtil.isInPast(healthAdvisory.getPostponedDate() != null ? healthAdvisory.getPostponedDate() : healthAdvisory.getDueDate())
                || healthAdvisory.getStatus() == HealthAdvisory.Status.DUE_SOON) && (healthAdvisory.getUpdateInformation() == null || !healthAdvisory.getUpdateInformation().isSubmitted()), true, healthAdvisory.hasSchedAppointment());

        // A PENDING advisory reads its update information's submitted date with no null check, so
        // such advisories are expected to carry update information.
        if (healthAdvisory.getStatus() == HealthAdvisory.Status.PENDING) {
            thirdText = rootView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted, DateUtil.formatDate(healthAdvisory.getUpdateInformation().getSubmittedDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        } else {
            thirdText = ToDoUtils.getLastDoneText(healthAdvisory, rootView.getContext());
        }

        setThirdText(thirdText != null ? thirdText : "", false, false);

        // Pending and scheduled advisories reuse the generic completed look: the completed icon,
        // title, text color and background.
        if (healthAdvisory.getStatus() == HealthAdvisory.Status.PENDING || healthAdvisory.hasSchedAppointment()) {
            setStatusRow(TaskInstance.getStatusIconForType(Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED), R.color.wp_Clear, TaskInstance.getTaskTitle(rootView.getContext(), Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED), TaskInstance.getStatusTextColor(Task.TaskStatus.COMPLETED), TaskInstance.getStatusColor(Task.TaskStatus.COMPLETED), false);
        }

        // Scheduling always takes the second slot; secondActionButton and secondActionLabel are
        // used directly, so this path needs a layout that binds the second action views.
        if (healthAdvisory.canSchedule(patientContext)) {
            styleButton(secondActionButton, R.drawable.wp_icon_hm_schedule_appointment, null, R.color.wp_button_hm_appointment);
            secondActionLabel.setVisibility(View.VISIBLE);
            secondActionLabel.setText(rootView.getContext().getString(R.string.wp_todo_healthAdvisory_schedule_button_title));
            secondActionLabel.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_button_hm_appointment));
            secondButton = true;
            secondActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_todo_hm_schedule_appt_accessibility));
        }

        // Mark-as-complete needs update information that is not pending, a status other than
        // PENDING, a due or overdue advisory, permission from canMarkHealthMaintenanceComplete,
        // and no scheduled appointment. Example: with scheduling also offered, schedule sits in
        // the second slot and mark-complete in the first; without it, mark-complete takes the
        // second slot and the first is hidden.
        if (healthAdvisory.getUpdateInformation() != null && !healthAdvisory.getUpdateInformation().isPending() && healthAdvisory.getStatus() != HealthAdvisory.Status.PENDING && healthAdvisory.isDueOrOverdue() && ToDoUtils.canMarkHealthMaintenanceComplete(patientContext) && !healthAdvisory.hasSchedAppointment()) {
            if (!secondButton) {
                styleButton(secondActionButton, TaskInstance.getConfirmIcon(Task.TaskDocType.GENERIC), null, R.color.wp_button_positive);
                secondActionLabel.setVisibility(View.VISIBLE);
                secondActionLabel.setText(rootView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                secondActionLabel.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_button_positive));
                secondButton = true;
                secondActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_generic_confirm_task, ToDoUtils.getItemTitle(healthAdvisory, rootView.getContext(), patientContext)));
            } else {
                // This branch writes to the first action label without a check, so it relies on a
                // layout where the first action views were bound.
                styleButton(firstActionButton, TaskInstance.getConfirmIcon(Task.TaskDocType.GENERIC), null, R.color.wp_button_positive);
                firstActionLabel.setVisibility(View.VISIBLE);
                firstActionLabel.setText(rootView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                firstActionLabel.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_button_positive));
                firstButton = true;
                firstActionButton.setContentDescription(rootView.getContext().getString(R.string.wp_generic_confirm_task, ToDoUtils.getItemTitle(healthAdvisory, rootView.getContext(), patientContext)));
            }
        }

        if (!secondButton) {
            hideView(secondActionButton);
            hideView(secondActionLabel);
        }

        if (!firstButton) {
            hideView(firstActionButton);
            hideView(firstActionLabel);
        }
    }

    /**
     * The watermark is dark for a finished, skipped bucket, green for a finished one, and light
     * while unfinished. The group name goes on the second line with its time icon there too, since
     * barWithMedicationText is false.
     */
    private void bindMedsBucket(MedsBucketTask medsBucketTask) {
        setCellBackground(false);
        if (medsBucketTask.isFinished()) {
            if (medsBucketTask.isSkipped()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
        }

        mainText.setText(ToDoUtils.getItemTitle(medsBucketTask, rootView.getContext(), patientContext));

        String medsBucketText = ToDoUtils.getGroupDisplayName(medsBucketTask.getNotificationGroup(), rootView.getContext());
        setSecondaryText(medsBucketText, false, false, false);
        setTimeIcon(medsBucketTask.getNotificationGroup(), false);

        CharSequence medNumber = medsBucketTask.getStatusMessage(rootView.getContext());
        setThirdText(medNumber, false, false);

        // statusImage and statusText are looked up here because the CELL_MEDS_BUCKET constructor
        // case binds only the status container. That container is used without a check, so buckets
        // must be bound in a cell type that found it.
        if (medsBucketTask.isFinished()) {
            statusImage = rootView.findViewById(R.id.statusImage);
            statusText = rootView.findViewById(R.id.statusText);
            setStatusRow(medsBucketTask.getMarCount(), R.color.wp_Clear, medsBucketTask.getMarDescription(rootView.getContext()), TaskInstance.getStatusTextColor(medsBucketTask.getStatus()), TaskInstance.getStatusColor(medsBucketTask.getStatus()), false);

            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the meds-bucket watermark rules, then lays out medication text like bindMedication
     * and reuses the task action and status helpers through a TaskInstance built from the group.
     */
    private void bindMedsGroup(MedsGroupTask medsGroupTask) {
        setCellBackground(false);
        if (medsGroupTask.isFinished()) {
            if (medsGroupTask.isSkipped()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
        }

        mainText.setText(ToDoUtils.getItemTitle(medsGroupTask, rootView.getContext(), patientContext));

        String medName = medsGroupTask.getCommonMedicationText(rootView.getContext());
        String medInstructions = null;
        // Scheduled, non-as-needed groups show their group name when the group number is nonzero,
        // or else the due time; the time icon sits on the third line and appears only while an
        // active instance exists.
        if (!medsGroupTask.isUnscheduled() && !medsGroupTask.isAsNeeded()) {
            medInstructions = medsGroupTask.getNotificationGroup() != null && medsGroupTask.getNotificationGroup().getNumber() != 0
                    ? ToDoUtils.getGroupDisplayName(medsGroupTask.getNotificationGroup(), rootView.getContext())
                    : DateUtil.formatDate(medsGroupTask.getDueDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
            if (medsGroupTask.hasActiveInstance()) {
                setTimeIcon(medsGroupTask.getNotificationGroup(), true);
            } else {
                setTimeIcon(null, true);
            }
        } else {
            setTimeIcon(null, true);
        }
        setSecondaryText(medName, false, false, false);
        // Set after setSecondaryText, which would otherwise reset the color to dark text.
        secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        // setThirdText always hides fourthText, so setFourthText has to run after it or the
        // instruction line would never show.
        setThirdText(medInstructions, false, true);

        CharSequence medNumber = medsGroupTask.getInstructionText(rootView.getContext());
        setFourthText(medNumber);

        if (medsGroupTask.isFinished()) {
            statusImage = rootView.findViewById(R.id.statusImage);
            statusText = rootView.findViewById(R.id.statusText);
            setStatusRow(medsGroupTask.getMarStatusIcon(), R.color.wp_Clear, medsGroupTask.getMarStatusText(rootView.getContext()), TaskInstance.getStatusTextColor(medsGroupTask.getStatus()), TaskInstance.getStatusColor(medsGroupTask.getStatus()), false);

            statusContainer.setVisibility(View.VISIBLE);
        }

        // A throwaway TaskInstance carrying the group's actionable flag, task info, progress and
        // status, so the same button and status-row logic used for single tasks applies to the
        // group.
        TaskInstance taskInstance = new TaskInstance();
        taskInstance.setActionable(medsGroupTask.hasActiveInstance());
        taskInstance.setTaskInfo(medsGroupTask.getTaskInfo());
        taskInstance.setProgressValue(medsGroupTask.getProgressValue());
        taskInstance.setTaskStatus(medsGroupTask.getStatus());

        bindTaskActions(taskInstance, ToDoUtils.canActOnTask(taskInstance.getTaskInfo(), patientContext));

        bindStatus(taskInstance);
        // Applied last so the greyed color overrides every color set above for groups with no
        // active instance.
        if (!medsGroupTask.hasActiveInstance()) {
            mainText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            fourthText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * MAR tasks use the medication layout and FLOWSHEET tasks the default layout plus the progress
     * row when they have flowsheet progress; all others use the default layout. Actions, status
     * and watermark are then set the same way for every doc type.
     */
    private void bindTaskInstance(TaskInstance taskInstance) {
        setCellBackground(false);

        if (taskInstance.getDocType() == Task.TaskDocType.MAR) {
            bindMedication(taskInstance);
        } else if (taskInstance.getDocType() == Task.TaskDocType.FLOWSHEET) {
            bindDefault(taskInstance);

            // getTaskInfo() is dereferenced here and in bind, so every bound TaskInstance must
            // carry task info.
            if (taskInstance.getTaskInfo().hasFlowsheetProgress()) {
                bindFlowsheetRow(taskInstance);
            }
        } else {
            bindDefault(taskInstance);
        }

        bindTaskActions(taskInstance, ToDoUtils.canActOnTask(taskInstance.getTaskInfo(), patientContext));
        bindStatus(taskInstance);
        if (taskInstance.isResolved()) {
            if (taskInstance.isSkipped()) {
                setWatermark(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(taskInstance.getDocType()));
            } else {
                setWatermark(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(taskInstance.getDocType()));
            }
        } else {
            setWatermark(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(taskInstance.getDocType()));
        }
    }

    /**
     * A blank value hides the fourth line instead of leaving an empty gap.
     */
    private void setFourthText(CharSequence medAmount) {
        if(!StringUtils.isBlank(medAmount)) {
            fourthText.setText(medAmount);
            fourthText.setVisibility(View.VISIBLE);
        } else {
            fourthText.setVisibility(View.GONE);
        }
    }

    /**
     * The style is chosen in order: scheduled appointment, then amber, then plain. Every branch
     * sets text color, background and compound drawables so nothing carries over from a recycled
     * row. Example: amberText and isFutureAppointment both true gives dark text with no icon.
     */
    private void setSecondaryText(CharSequence text, boolean amberText, boolean appendOverdueIcon, boolean isFutureAppointment) {
        if (StringUtils.isBlank(text)) {
            secondText.setVisibility(View.GONE);
        } else {
            secondText.setText(text);
            secondText.setVisibility(View.VISIBLE);
            // View.setPadding takes raw pixels, so these offsets do not scale with screen density.
            secondText.setPadding(0, 5, 20, 5);
            secondText.setGravity(Gravity.CENTER);
            if (isFutureAppointment) {
                secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondText.setBackground(null);
                secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (amberText) {
                secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
                if (appendOverdueIcon) {
                    secondText.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));
                    Drawable obsDrawable = rootView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    secondText.setCompoundDrawablesWithIntrinsicBounds(obsDrawable, null, null, null);
                } else {
                    secondText.setBackground(null);
                    secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondText.setBackground(null);
                secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    /**
     * A resolved task gets the status row, with the spinner in place of the icon while it is
     * updating; an unresolved one hides the icon, spinner and label but leaves the status
     * container as it was.
     */
    private void bindStatus(TaskInstance taskInstance) {
        if (taskInstance.isResolved()) {
            setStatusRow(TaskInstance.getStatusIconResource(taskInstance.getDocType(), taskInstance.getTaskStatus(), taskInstance.getEducationStatus()), TaskInstance.getClearColor(taskInstance.getDocType(), taskInstance.getTaskStatus(), taskInstance.getEducationStatus()), TaskInstance.getTaskTitle(rootView.getContext(), taskInstance.getDocType(), taskInstance.getTaskStatus()),TaskInstance.getStatusTextColor(taskInstance.getTaskStatus()),TaskInstance.getStatusColor(taskInstance.getTaskStatus()), taskInstance.isUpdating());

        } else {
            hideView(statusImage);
            hideView(statusSpinner);
            hideView(statusText);
        }
    }

    /**
     * The overdue color wins over the clickable dark color, which wins over tertiary; the color is
     * applied even when blank text hides the line. The fourth line is always hidden, so callers
     * set it afterwards.
     */
    private void setThirdText(CharSequence additionalText, boolean appendOverdueString, boolean isClickable) {

        if(StringUtils.isBlank(additionalText)) {
            thirdText.setVisibility(View.GONE);
        } else {
            thirdText.setText(additionalText);
            thirdText.setVisibility(View.VISIBLE);
        }

        if (appendOverdueString) {
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
        } else if (isClickable) {
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        } else {
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }

        fourthText.setVisibility(View.GONE);
    }

    /**
     * Set the time icon.
     * @param data The time the task should occur
     * @param barWithMedicationText if the time icon should be applied to the Second text or the Third text
     */
    private void setTimeIcon(NotificationGroup data, boolean barWithMedicationText){
        ImageView icon;
        if(barWithMedicationText){
            icon = thirdTextImage;
        } else {
            icon = secondTextImage;
        }

        // If the chosen view is absent both icons are left untouched; otherwise both are hidden
        // first, so at most one time icon shows.
        if (icon == null) {
            return;
        }

        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }

        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        // A null group or group number 0 leaves both icons hidden. A nonzero number matching none
        // of the five released groups shows the icon with whatever image it last held.
        if(data != null && data.getNumber() != 0) {
            icon.setVisibility(View.VISIBLE);

            if (NotificationGroup.ReleasedGroups.MORNING.getId() == data.getNumber()) {
                icon.setImageDrawable(rootView.getContext().getDrawable(R.drawable.wp_icon_time_morning));
            }
            else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == data.getNumber()) {
                icon.setImageDrawable(rootView.getContext().getDrawable(R.drawable.wp_icon_time_midday));
            }
            else if (NotificationGroup.ReleasedGroups.EVENING.getId() == data.getNumber()) {
                icon.setImageDrawable(rootView.getContext().getDrawable(R.drawable.wp_icon_time_evening));
            }
            else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == data.getNumber()) {
                icon.setImageDrawable(rootView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime));

            }
            else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == data.getNumber()) {
                icon.setImageDrawable(rootView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday));

            }
        }
    }

    /**
     * Works only in progress cell types, which bind progressText and unitText, and shows only the
     * first flowsheet row; a missing or empty row list leaves the progress views as they were.
     */
    private void bindFlowsheetRow(TaskInstance taskInstance) {

        if(progressText == null || unitText == null){
            return;
        }

        List<FlowsheetRow> rows = taskInstance.getTaskInfo().getFlowsheetRows();

        if (rows == null || rows.isEmpty()) {
            return;
        }

        FlowsheetRow flowsheetRow = rows.get(0);

        progressText.setText(buildFlowsheetValueSpan(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()),
                TextView.BufferType.SPANNABLE);

        // TalkBack reads the value and threshold through the accessibility phrase instead of the
        // styled span text.
        progressText.setContentDescription(buildThresholdAccessibilityText(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()));

        unitText.setText(flowsheetRow.getUnit());
    }

    /**
     * Without a medication the task falls back to the default layout. Otherwise the layout is the
     * medication name on the second line, the group name or due time on the third, and the
     * description on the fourth.
     */
    private void bindMedication(TaskInstance taskInstance) {
        Medication medication = taskInstance.getTaskInfo().getMedication();
        if (medication != null) {
            mainText.setText(ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext));

            CharSequence medName = ToDoUtils.MedicationText.getSecondaryName(medication, rootView.getContext(), patientContext);
            String medInstructions = null;
            // Scheduled medications show their bucket's name when its number is nonzero, else the
            // computed due time; the time icon is shown on the third line only for actionable
            // tasks.
            if (!taskInstance.isUnscheduled()) {
                medInstructions = taskInstance.getBucket() != null && taskInstance.getBucket().getNumber() != 0
                        ? ToDoUtils.getGroupDisplayName(taskInstance.getBucket(), rootView.getContext())
                        : DateUtil.formatDate(taskInstance.computeDueDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                if (taskInstance.isActionable()) {
                    setTimeIcon(taskInstance.getBucket(), true);
                } else {
                    setTimeIcon(null, true);
                }
            } else {
                setTimeIcon(null, true);
            }
            setSecondaryText(medName, false, false, false);
            secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_text_tertiary));
            setThirdText(medInstructions, false, true);
            CharSequence medNumber = ToDoUtils.MedicationText.getDescription(medication, rootView.getContext(), patientContext);
            setFourthText(medNumber);
            // bind hid fifthText at the start, so the red past-instructions warning appears only
            // on rows flagged with past instructions.
            if (taskInstance.hasPastInstructions()) {
                fifthText.setVisibility(View.VISIBLE);
                fifthText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_ErrorTextColor));
                fifthText.setText(rootView.getContext().getString(R.string.wp_past_medication_instructions));
            }

            // Unactionable medications get a spoken prefix on the title and greyed text, applied
            // after the other colors so it overrides them.
            if (!taskInstance.isActionable()) {
                mainText.setContentDescription(rootView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " + ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext));
                mainText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                fourthText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            }
        } else {
            bindDefault(taskInstance);
        }
    }

    /**
     * The due line uses the bucket's display name when a bucket exists and its name is not blank,
     * and otherwise the computed due date formatted as hours and minutes. Example: a bucket whose
     * name is blank falls back to the time.
     */
    private void bindDefault(TaskInstance taskInstance) {
        mainText.setText(ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);

        String dueTimeString = taskInstance.getBucket() != null && !StringUtils.isBlank(ToDoUtils.getGroupDisplayName(taskInstance.getBucket(), rootView.getContext()))
                ? ToDoUtils.getGroupDisplayName(taskInstance.getBucket(), rootView.getContext())
                : DateUtil.formatDate(taskInstance.computeDueDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
        setSecondaryText(dueTimeString, false, false, false);
        setThirdText(taskInstance.getSubtitle(rootView.getContext()), false, false);

        // Actionable tasks show the bucket's time icon on the second line; others hide it, get the
        // not-actionable spoken prefix and greyed text.
        if (taskInstance.isActionable()) {
            setTimeIcon(taskInstance.getBucket(), false);
        } else {
            setTimeIcon(null, false);
            mainText.setContentDescription(rootView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " + ToDoUtils.getItemTitle(taskInstance, rootView.getContext(), patientContext));
            mainText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * An imageId of 0 clears the watermark; a nonzero imageId needs a valid color resource in
     * colorId for the tint.
     */
    private void setWatermark(int colorId, int imageId) {
        if (watermarkImageView != null) {
            if (imageId == 0) {
                watermarkImageView.setImageDrawable(null);
            } else {
                Drawable icon = rootView.getContext().getDrawable(imageId);
                icon = ToDoUtils.DrawableTint.tintDrawable(icon, rootView.getContext().getResources().getColor(colorId));
                watermarkImageView.setImageDrawable(icon);
            }
        }
    }

    /**
     * A null cell returns at once and keeps whatever the holder showed before. Otherwise click
     * state, text colors and optional views are reset first because the holder is reused, and each
     * branch re-attaches the row click if it wants one.
     */
    @Override
    public void bind(Object cell, MedsBucketDisplayOptions displayOptions) {

        if (cell == null) {
            return;
        }

        // The row starts non-clickable; appointments, advisories, timing rows and meds buckets
        // always re-enable it, while headers, footers and meds groups stay non-clickable.
        itemView.setOnClickListener(null);
        itemView.setClickable(false);

        if (mainText != null) {
            mainText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }

        if (secondText != null) {
            secondText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }

        if (thirdText != null) {
            thirdText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }

        if (fifthText != null) {
            fifthText.setVisibility(View.GONE);
        }

        if (appointmentBackground != null) {
            appointmentBackground.setVisibility(View.GONE);
        }

        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }

        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        if (cell instanceof Appointment) {
            attachClickListener(itemView);

            bindAppointment((Appointment) cell);
        } else if (cell instanceof HealthAdvisory) {
            attachClickListener(itemView);

            bindHealthAdvisory((HealthAdvisory) cell);
        } else if (cell instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance) cell;

            bindTaskInstance(taskInstance);
            // A task row is clickable when it is actionable and of one of the four actionable doc
            // types, or when it is an actionable flowsheet whose organization offers
            // patient-entered flowsheets; any other task row stays inert.
            if (taskInstance.isActionable() && isActionableDocType(taskInstance.getTaskInfo().getDocType())) {
                attachClickListener(itemView);
            } else if (taskInstance.getTaskInfo().getDocType() == Task.TaskDocType.FLOWSHEET
                    && taskInstance.isActionable()
                    && patientContext.getOrganization() != null
                    && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
                attachClickListener(itemView);
            }

        } else if (cell instanceof TaskTiming) {
            attachClickListener(itemView);

            bindFutureTask((TaskTiming) cell);
        } else if (cell instanceof TaskDateFormatter) {
            bindHeader((TaskDateFormatter) cell);
        } else if (cell instanceof ToDoFooterItem) {
            bindFooter((ToDoFooterItem) cell);
        } else if (cell instanceof MedsBucketTask) {
            attachClickListener(itemView);

            bindMedsBucket((MedsBucketTask) cell);
        } else if (cell instanceof MedsGroupTask) {
            bindMedsGroup((MedsGroupTask) cell);
        }
    }

    /**
     * The buttons and the row share this listener, so the clicked view's id picks the callback; a
     * click on a view matching none of the three ids is dropped.
     */
    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        // The position is read at click time, not bind time, so it reflects the row's current
        // place in the adapter.
        int index = super.getAdapterPosition();
        // -1: no valid adapter position
        if (index == -1) {
            return;
        }

        if (view.getId() == R.id.firstActionButton) {
            listener.onFirstActionClick(index);
        } else if (view.getId() == R.id.secondActionButton) {
            listener.onSecondActionClick(index);
        } else if (view.getId() == viewId) {
            listener.onItemClick(index);
        }
    }
}

package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TaskInstance implements Groupable, Parcelable {

    /**
     * Gson can build instances through this no-argument constructor, so the schedule field
     * initializers still run and both zones start as the local offset.
     */
    public TaskInstance() {

    }

    @SerializedName("DueTime")
    private Date dueTime;

    @SerializedName("TaskInstant")
    private String taskInstant;

    @SerializedName("Bucket")
    private NotificationGroup bucket;

    @SerializedName("TaskStatus")
    private Category taskStatus;

    @SerializedName("ProgressValue")
    private String progressValue;

    @SerializedName(value = "IsActionable")
    private boolean actionable;

    @SerializedName(value = "GroupID")
    private String groupId;

    @SerializedName(value = "AssignedQnrID")
    private String assignedQuestionnaireId;

    @SerializedName(value = "AppointmentCSN")
    private String appointmentCsn;

    @SerializedName(value = "HasPastInstructions")
    private boolean pastInstructions;

    /**
     * Transient UI flag toggled by setUpdating; it is not written to the parcel, so an unparcelled
     * copy starts with false.
     */
    private boolean updating;

    /**
     * Both schedules default to the local zone offset, so computeEffectiveDate has zones to work
     * with even when setSchedules is never called.
     */
    private TimeZoneInfo primarySchedule = ToDoUtils.localZoneOffset();
    private TimeZoneInfo secondarySchedule = ToDoUtils.localZoneOffset();

    private TaskInfo taskInfo;

    /**
     * Like acknowledged, this is set through a setter rather than read from a SerializedName key,
     * but unlike acknowledged it is not written to the parcel.
     */
    private boolean dismissed;

    private boolean acknowledged;

    private PatientContext patientContext;

    public String getGroupId() {
        return groupId;
    }

    public Task.TaskDocType getDocType() {
        return taskInfo.getDocType();
    }

    public String getQuestionnaireKey() {
        // Requires taskInfo to be set; an empty string comes back when the task has no
        // questionnaire series.
        QuestionnaireSeries series = taskInfo.getQuestionnaireSeries();
        if (series != null) {
            // With an assigned id "Q1" and a series answer id "A7", the key is "Q1_A7"; a blank
            // assigned id or a missing answer id falls through to the series picking an id from
            // the task id and this instance's timestamp.
            if (!StringUtils.isBlank(assignedQuestionnaireId) && series.getSeriesAnswerId() != null) {
                return assignedQuestionnaireId + "_" + series.getSeriesAnswerId();
            } else {
                return series.pickQuestionnaireId(taskInfo.getTaskId(), taskInstant);
            }
        }
        return "";
    }

    public static String getTaskTitle(Context context, Task.TaskDocType docType, Task.TaskStatus status) {
        return null;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public String getInfoTitle() {
        // Returns null, not an empty title, when there is no TaskInfo or no education point.
        if (taskInfo != null && taskInfo.getEducationPoint() != null) {
            return taskInfo.getEducationPoint().getTitle();
        }
        return null;
    }

    public String getTaskInstant() {
        return taskInstant;
    }

    public Task.TaskStatus getTaskStatus() {
        // Converts the number stored in the Category back to the enum; setTaskStatus and the
        // Parcel constructor are the places that store that number.
        return Task.TaskStatus.fromLongValue(taskStatus.getValue());
    }

    /**
     * Each listed doc type gives the completed icon for COMPLETED and the not-done icon for every
     * other status; eduStatus is never read. Doc types outside the switch give 0.
     */
    public static int getStatusIconResource(Task.TaskDocType docType, Task.TaskStatus status, EducationPoint.EducationPointStatus eduStatus) {
        switch (docType) {
            case EDUCATION:
            case APPOINTMENT:
            case LINK:
                return status == Task.TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
            case FLOWSHEET:
                return status == Task.TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
            case QUESTIONNAIRE:
                return status == Task.TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
            case MAR:
                return status == Task.TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
            case GENERIC:
                return status == Task.TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
        }
        return 0;
    }

    /**
     * Unlike getWatermarkResource, a doc type not listed here yields 0 instead of the generic
     * watermark.
     */
    public static int getWatermarkImage(Task.TaskDocType docType) {
        switch (docType) {
            case MAR:
                return R.drawable.medication_task_watermark;
            case FLOWSHEET:
                return R.drawable.flowsheet_task_watermark;
            case EDUCATION:
                return R.drawable.education_task_watermark;
            case QUESTIONNAIRE:
                return R.drawable.questionnaire_task_watermark;
            case APPOINTMENT:
                return R.drawable.appointment_task_watermark;
            case LINK:
            case GENERIC:
                return R.drawable.generic_task_watermark;
        }
        return 0;
    }

    public static int getStatusIconForType(Task.TaskDocType docType, Task.TaskStatus status) {
        // Supplies null for the education status, which getStatusIconResource does not read.
        return getStatusIconResource(docType, status, null);
    }

    public static int getUndoIconColor(Task.TaskStatus status) {
        // COMPLETED and SKIPPED share the undo color, INCOMPLETE gets the negative button color,
        // and any other status gives 0.
        switch (status) {
            case COMPLETED:
            case SKIPPED:
                return R.color.wp_todo_undo_icon_color;
            case INCOMPLETE:
                return R.color.wp_button_negative;
        }
        return 0;
    }

    /**
     * Every branch and the fallback return wp_Clear, so the result does not depend on any
     * argument.
     */
    public static int getClearColor(Task.TaskDocType docType, Task.TaskStatus status, EducationPoint.EducationPointStatus eduStatus) {
        switch (docType) {
            case FLOWSHEET:
            case MAR:
            case APPOINTMENT:
            case LINK:
            case GENERIC:
                return R.color.wp_Clear;
            case EDUCATION:
            case QUESTIONNAIRE:
                return R.color.wp_Clear;
        }
        return R.color.wp_Clear;
    }

    public static int getStatusTextColor(Task.TaskStatus status) {
        // Only COMPLETED and SKIPPED have a text color; other statuses give 0.
        switch (status) {
            case COMPLETED:
                return R.color.wp_todo_completed_task_text_color;
            case SKIPPED:
                return R.color.wp_todo_skipped_task_text_color;
        }
        return 0;
    }

    public static int getStatusColor(Task.TaskStatus status) {
        // Same mapping shape as getStatusTextColor, using the background color resources; 0 for
        // other statuses.
        switch (status) {
            case COMPLETED:
                return R.color.wp_todo_completed_task_color;
            case SKIPPED:
                return R.color.wp_todo_skipped_task_color;
        }
        return 0;
    }

    /**
     * The undo icon takes precedence: a completed or skipped MAR, LINK or GENERIC task gets undo
     * even when dueNow is true. Otherwise only MAR and GENERIC get the cancel icon when due now. A
     * due-now LINK that is still incomplete therefore gets 0.
     */
    public static int getActionIcon(boolean dueNow, Task.TaskStatus status, Task.TaskDocType docType) {
        if (status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED) {
            switch (docType) {
                case MAR:
                case LINK:
                case GENERIC:
                    return R.drawable.wp_icon_undo;
            }
        }

        if (dueNow) {
            switch (docType) {
                case MAR:
                case GENERIC:
                    return R.drawable.wp_icon_cancel;
            }
        }

        return 0;
    }

    public static int getPositiveButtonColor(Task.TaskStatus status) {
        return status == Task.TaskStatus.INCOMPLETE ? R.color.wp_button_positive : 0;
    }

    public static int getConfirmIcon(Task.TaskDocType docType) {
        // Only GENERIC and MAR tasks get a confirm icon, matching the doc types that
        // needsAttention accepts.
        if (docType != Task.TaskDocType.GENERIC && docType != Task.TaskDocType.MAR) {
            return 0;
        }
        return R.drawable.wp_icon_confirm;
    }

    public TimeZoneSettings getScheduleSet() {
        // Builds a new settings object on each call from the primary and secondary zones, in that
        // order.
        return new TimeZoneSettings(primarySchedule, secondarySchedule);
    }

    public static int getWatermarkResource(Task.TaskDocType docType) {
        // Same mapping as getWatermarkImage except that LINK and any unlisted type fall to the
        // default generic watermark.
        switch (docType) {
            case FLOWSHEET:
                return R.drawable.flowsheet_task_watermark;
            case EDUCATION:
                return R.drawable.education_task_watermark;
            case QUESTIONNAIRE:
                return R.drawable.questionnaire_task_watermark;
            case MAR:
                return R.drawable.medication_task_watermark;
            case APPOINTMENT:
                return R.drawable.appointment_task_watermark;
            case GENERIC:
            default:
                return R.drawable.generic_task_watermark;
        }
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setPatientContext(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public void setSchedules(TimeZoneSettings settings) {
        // The notification zone becomes the primary schedule and the server zone the secondary;
        // adjustReminderTime later receives them as secondary first, then primary.
        this.primarySchedule = settings.getNotificationTimeZone();
        this.secondarySchedule = settings.getServerTimeZone();
    }

    public void setTaskStatus(Task.TaskStatus taskStatus) {
        // Both branches store a fresh Category holding the status's long value narrowed to int; a
        // null status is recorded as INCOMPLETE.
        if (taskStatus == null) {
            this.taskStatus = new Category();
            this.taskStatus.setValue((int)Task.TaskStatus.INCOMPLETE.getLongValue());
        } else {
            this.taskStatus = new Category();
            this.taskStatus.setValue((int) taskStatus.getLongValue());
        }
    }

    public void setProgressValue(String progressValue) {
        this.progressValue = progressValue;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean canConfirm() {
        // Confirm is offered only for actionable GENERIC or MAR tasks that are still INCOMPLETE.
        return needsAttention() && getTaskStatus() == Task.TaskStatus.INCOMPLETE;
    }

    public boolean canCancel() {
        // A resolved GENERIC, MAR or LINK task counts as pending, so cancel doubles as undo for
        // it.
        return isPendingAction();
    }

    public String getConfirmText(Context context) {
        return context.getString(R.string.wp_generic_done);
    }

    public String getCancelText(Context context) {
        // Undo for completed or skipped tasks, Skip otherwise, matching what cancel does in each
        // state.
        return context.getString(isCompletedOrSkipped() ? R.string.wp_todo_task_undo : R.string.wp_todo_task_skip);
    }

    public boolean isUnscheduled() {
        // A task with no due time is unscheduled; the date computations below receive that null
        // dueTime unchanged.
        return dueTime == null;
    }

    public boolean hasPastInstructions() {
        return pastInstructions;
    }

    public String getEducationData() {
        if (taskInfo != null && taskInfo.getEducationPoint() != null) {
            return taskInfo.getEducationPoint().getPointId();
        }
        return null;
    }

    public NotificationGroup getBucket() {
        return bucket;
    }

    public boolean isCompletedOrSkipped() {
        // Accepts the same two statuses as isResolved; the two differ only in how they reach the
        // check.
        return (getTaskStatus() == Task.TaskStatus.COMPLETED || getTaskStatus() == Task.TaskStatus.SKIPPED);
    }

    public boolean isResolved() {
        return (isSkipped() || getTaskStatus() == Task.TaskStatus.COMPLETED);
    }

    public Date computeEffectiveDate() {
        // Shifts the raw due time by bucket and schedule zones; isDueToday and matches compare
        // this value.
        return ToDoUtils.adjustReminderTime(dueTime, this.getBucket(), secondarySchedule, primarySchedule);
    }

    public Date computeDueDate() {
        // Computes exactly what computeEffectiveDate computes; isNotExpired is the caller that
        // reads this one.
        return ToDoUtils.adjustReminderTime(dueTime, this.getBucket(), secondarySchedule, primarySchedule);
    }

    public String getProgressValue(){
        return progressValue;
    }

    public boolean isDueToday() {
        return DateUtil.isToday(computeEffectiveDate());
    }

    public boolean isNotExpired() {
        // True while the adjusted due date is now or later.
        return !DateUtil.isInPast(computeDueDate());
    }

    public boolean isSkipped() {
        return getTaskStatus() == Task.TaskStatus.SKIPPED;
    }

    public boolean isActionable() {
        return actionable && ToDoUtils.canActOnTask(taskInfo, patientContext);
    }

    public boolean needsAttention() {
        return isActionable() &&
                (getDocType() == Task.TaskDocType.GENERIC || getDocType() == Task.TaskDocType.MAR);
    }

    public boolean isPendingAction() {
        // For completed or skipped tasks the actionable flag is ignored. For example, a completed
        // LINK task with actionable false is still pending so it can be undone. Incomplete tasks
        // fall back to the needsAttention rule.
        if (getTaskStatus() == Task.TaskStatus.COMPLETED || getTaskStatus() == Task.TaskStatus.SKIPPED) {
            return getDocType() == Task.TaskDocType.GENERIC || getDocType() == Task.TaskDocType.MAR || getDocType() == Task.TaskDocType.LINK;
        }
        return isActionable() &&
                (getDocType() == Task.TaskDocType.GENERIC || getDocType() == Task.TaskDocType.MAR);
    }

    public String getSummary(Context context) {
        return null;
    }

    public String getSubtitle(Context context) {
        return null;
    }

    public String getDisplayLabel(Context context) {
        // Completed education tasks show a label for the education status
        if(getDocType() == Task.TaskDocType.EDUCATION && this.getTaskStatus() == Task.TaskStatus.COMPLETED) {
            String label = null;
            if(getEducationStatus() == EducationPoint.EducationPointStatus.QUESTIONS) {
                label = context.getString(R.string.wp_todo_education_status_questions);
            } else if(getEducationStatus() == EducationPoint.EducationPointStatus.UNDERSTAND) {
                label = context.getString(R.string.wp_todo_education_status_understanding);
            }
            return label;
        }

        // Otherwise return the generic todo label
        return taskInfo.getTitle();
    }

    public EducationPoint.EducationPointStatus getEducationStatus() {
        if (taskInfo != null && taskInfo.getEducationPoint() != null) {
            return taskInfo.getEducationPoint().getStatus();
        }
        // With no TaskInfo or education point the status reads as GENERIC, which getDisplayLabel
        // maps to no label.
        return EducationPoint.EducationPointStatus.GENERIC;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public String getAppointmentCsn() {
        return appointmentCsn;
    }

    @Override
    public boolean matches(Groupable other) {
        // Two instances match only when their effective dates, instant strings and task ids are
        // all equal. Both must carry a TaskInfo, so instances without one never match. Requires
        // this instance's taskInstant to be non-null.
        if (other instanceof TaskInstance) {
            TaskInstance item = (TaskInstance)other;
            return computeEffectiveDate().equals(item.computeEffectiveDate()) && taskInstant.equals(item.taskInstant) &&
                    ((taskInfo != null && item.taskInfo != null) && taskInfo.getTaskId().equals(item.taskInfo.getTaskId()));
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // A non-Groupable argument, null included, becomes null, and matches returns false for
        // null because the instanceof test fails.
        return matches(other instanceof Groupable ? (Groupable) other : null);
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. The raw dueTime and both schedule
     * zones are written, not the effective date, so an unparcelled copy adjusts it once, as the
     * original does.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pastInstructions, updating, dismissed and patientContext are not written, so an
        // unparcelled copy holds false or null for them.
        dest.writeParcelable(taskInfo, flags);
        ToDoUtils.writeDate(dest, dueTime);
        dest.writeString(taskInstant);
        dest.writeString(groupId);
        // The two flags travel as one boolean array of length 2, and the reader must supply an
        // array of the same length.
        dest.writeBooleanArray(new boolean[] { actionable, acknowledged } );
        dest.writeParcelable(bucket, flags );
        // Status is sent as its numeric Category value, and the Parcel constructor wraps it in a
        // new Category.
        dest.writeInt((int) taskStatus.getValue());
        dest.writeString(progressValue);
        dest.writeString(appointmentCsn);
        dest.writeString(assignedQuestionnaireId);
        // Only the zone titles are sent; the reader rebuilds each schedule with new
        // TimeZoneInfo(title).
        dest.writeString(primarySchedule.getTitle());
        dest.writeString(secondarySchedule.getTitle());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored here.
     */
    public TaskInstance(Parcel source) {
        taskInfo = (TaskInfo)source.readParcelable(TaskInfo.class.getClassLoader());
        setDueTime(ToDoUtils.readDate(source));
        taskInstant = source.readString();
        groupId = source.readString();
        // Sized to the two flags written, since readBooleanArray expects the same length that was
        // written.
        boolean[] bits = new boolean[2];
        source.readBooleanArray(bits);
        actionable = bits[0];
        acknowledged = bits[1];
        bucket = (NotificationGroup)source.readParcelable(NotificationGroup.class.getClassLoader());
        taskStatus = new Category();
        taskStatus.setValue(source.readInt());
        progressValue = source.readString();
        appointmentCsn = source.readString();
        assignedQuestionnaireId = source.readString();
        primarySchedule = new TimeZoneInfo(source.readString());
        secondarySchedule = new TimeZoneInfo(source.readString());
    }

    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        @Override
        public TaskInstance createFromParcel(Parcel source) {
            return new TaskInstance(source);
        }

        @Override
        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };
}

package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskGroup implements Groupable, Parcelable {

    /**
     * Can become the same list object as another group's through shareInstances.
     */
    protected List<TaskInstance> instances = new ArrayList<>();

    /**
     * Set to true once an actionable instance is added and never cleared afterwards, not even if
     * that instance later changes state.
     */
    protected boolean hasActiveInstance = false;
    protected boolean reviewed = false;
    protected NotificationGroup notificationGroup = null;
    protected Date startDate = null;
    protected TaskInfo taskInfo = null;
    /**
     * Defaults to the device's local offset until an instance supplies its schedule's zones. These
     * two fields are written to the parcel by their zone titles.
     */
    private TimeZoneInfo rangeStart = ToDoUtils.localZoneOffset();
    private TimeZoneInfo rangeEnd = ToDoUtils.localZoneOffset();

    public boolean isSkipped() {
        return getStatus() == Task.TaskStatus.SKIPPED;
    }

    public void setNotificationGroup(NotificationGroup notificationGroup) {
        this.notificationGroup = notificationGroup;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SuppressWarnings("unused")
    public TaskGroup() {
        super();
    }

    /**
     * Seeds the group with one instance, so the bucket, start date, task info and zones all come
     * from it.
     */
    public TaskGroup(TaskInstance instance) {
        super();
        addInstance(instance);
    }

    /**
     * After this call both groups hold the same list object, so an instance added through either
     * group appears in both. This group's flags, start date, bucket and zones are not recomputed
     * from the shared instances.
     */
    public void shareInstances(TaskGroup group) {
        instances = group.instances;
    }

    /**
     * The flag and the first-set fields are only filled, never overwritten, so adding instances in
     * a different order can change which bucket, start date and task info the group reports.
     */
    public void addInstance(TaskInstance instance) {
        instances.add(instance);
        if (instance.isActionable()) {
            hasActiveInstance = true;
        }
        // Filled only while still null; an instance returning a null bucket leaves the slot for a
        // later instance.
        if (notificationGroup == null)
            notificationGroup = instance.getBucket();
        if (startDate == null) {
            startDate = instance.computeEffectiveDate();
        }
        if (taskInfo == null) {
            taskInfo = instance.getTaskInfo();
        }
        // Unlike the fields above, both zones are overwritten on every addition, so the last
        // instance added decides them.
        rangeStart = instance.getScheduleSet().getNotificationTimeZone();
        rangeEnd = instance.getScheduleSet().getServerTimeZone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match with the reading order in the constructor.
        dest.writeParcelable(notificationGroup, flags);
        dest.writeParcelable(taskInfo, flags);
        ToDoUtils.writeDate(dest, startDate);
        dest.writeBooleanArray(new boolean[]{hasActiveInstance, reviewed});
        dest.writeTypedList(instances);
        // Zones travel as their titles and are rebuilt with the TimeZoneInfo String constructor
        // when read.
        dest.writeString(rangeStart.getTitle());
        dest.writeString(rangeEnd.getTitle());
    }

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Parcelable.Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel in) {
            return new TaskGroup(in);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

    public TaskGroup(Parcel in) {
        // Order must match with writing order.
        notificationGroup = in.readParcelable(NotificationGroup.class.getClassLoader());
        taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        startDate = ToDoUtils.readDate(in);
        // The array order matches the write: index 0 is hasActiveInstance and index 1 is reviewed.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        hasActiveInstance = flags[0];
        reviewed = flags[1];
        // The field initializer has already created the list, so readTypedList fills it in place.
        in.readTypedList(instances, TaskInstance.CREATOR);
        rangeStart = new TimeZoneInfo(in.readString());
        rangeEnd = new TimeZoneInfo(in.readString());
    }

    /**
     * Counts instances that are both actionable and INCOMPLETE, the same result as
     * getIncompleteCount(true).
     */
    public int getUnfinishedCount() {
        int unfinished = 0;
        for (TaskInstance instance : instances) {
            if (instance.isActionable() && instance.getTaskStatus() == Task.TaskStatus.INCOMPLETE) {
                unfinished++;
            }
        }
        return unfinished;
    }

    @Override
    public boolean isSameGroup(Groupable other) {
        // Two groups match when their start dates are equal and both buckets are non-null and
        // equal; the instances themselves are not compared.
        if (other instanceof TaskGroup &&
                getStartDate().equals(((TaskGroup) other).getStartDate()) &&
                getNotificationGroup() != null &&
                ((TaskGroup) other).getNotificationGroup() != null &&
                getNotificationGroup().equals(((TaskGroup) other).getNotificationGroup())) {
            return true;
        }
        return false;
    }

    public NotificationGroup getNotificationGroup() { return notificationGroup; }

    public Date getDueDate() {
        // The reminder time comes from the start date and bucket, adjusted with the notification
        // zone (rangeStart) and the server zone (rangeEnd).
        return ToDoUtils.adjustReminderTime(getStartDate(), getNotificationGroup(), rangeStart, rangeEnd);
    }

    public Date getLocalStartDate() {
        return DateUtil.convertToLocal(startDate);
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The group is finished only when every instance is completed or skipped, and one skip is
     * enough to make it SKIPPED. For example, 3 instances with 2 completed and 1 skipped give
     * SKIPPED, 3 completed give COMPLETED, and 2 completed of 3 give INCOMPLETE. An instance with
     * an UNKNOWN status keeps the group INCOMPLETE, and an empty group gives 0 - 0 == 0 and
     * reports COMPLETED.
     */
    public Task.TaskStatus getStatus() {
        Task.TaskStatus returnValue = Task.TaskStatus.INCOMPLETE;
        int completed = getCompletedCount();
        int skipped = getSkippedCount();

        if (getInstanceCount() - (completed + skipped) == 0) {
            if (skipped > 0)
                returnValue = Task.TaskStatus.SKIPPED;
            else
                returnValue = Task.TaskStatus.COMPLETED;
        }
        return returnValue;
    }

    public int getInstanceCount() {
        return instances.size();
    }

    /**
     * With relevantOnly false every INCOMPLETE instance counts; with true only actionable ones do.
     * For example, 2 incomplete instances where 1 is actionable give 2 or 1.
     */
    public int getIncompleteCount(boolean relevantOnly) {
        int incompleteCount = 0;
        for (TaskInstance instance : instances) {
            switch (instance.getTaskStatus()) {
                case INCOMPLETE:
                    if (!relevantOnly || instance.isActionable())
                        incompleteCount++;
            }
        }
        return incompleteCount;
    }

    /**
     * Returns the first non-null context in list order, or null for an empty list or when no
     * instance has one.
     */
    public PatientContext getPatientContext() {
        for (TaskInstance instance : instances) {
            if (instance.getPatientContext() != null) {
                return instance.getPatientContext();
            }
        }
        return null;
    }

    public int getSkippedCount() {
        int skippedCount = 0;
        for (TaskInstance instance : instances) {
            switch (instance.getTaskStatus()) {
                case SKIPPED:
                    skippedCount++;
            }
        }
        return skippedCount;
    }

    public int getCompletedCount() {
        int completedCount = 0;
        for (TaskInstance instance : instances) {
            switch (instance.getTaskStatus()) {
                case COMPLETED:
                    completedCount++;
            }
        }
        return completedCount;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public List<TaskInstance> getInstances() {
        return instances;
    }

    public boolean hasActiveInstance() {
        return hasActiveInstance;
    }

    /**
     * True for both COMPLETED and SKIPPED, which includes an empty group.
     */
    public boolean isFinished() {
        Task.TaskStatus status = getStatus();
        return status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED;
    }

    public boolean isFuture() {
        // A due date that is not in the past, as DateUtil judges it, counts as future, so it uses
        // the adjusted due date rather than the raw start date.
        return !DateUtil.isInPast(getDueDate());
    }

    /**
     * Checks if this task group starts today
     *
     * @return True if this group starts today.
     */
    public boolean startsToday() {
        // The start date is converted to local time before the today check.
        return DateUtil.isToday(DateUtil.convertToLocal(getStartDate()));
    }


}

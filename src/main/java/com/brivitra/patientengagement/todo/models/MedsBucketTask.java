/*
 * Extends a task group with a list of medication group tasks and folds them into the inherited
 * counts. The instance, unfinished, incomplete, skipped and completed totals therefore cover both
 * the base instances and the group tasks. getStatusMessage uses these totals to choose a localized
 * summary of taken, skipped and remaining items. The group tasks are parcelled after the
 * superclass state.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class MedsBucketTask extends TaskGroup {
    private List<MedsGroupTask> groupTasks;

    public MedsBucketTask(TaskInstance instance) {
        super(instance);
        groupTasks = new ArrayList<>();
    }

    public void addGroupTask(MedsGroupTask groupTask) {
        groupTasks.add(groupTask);
    }

    /**
     * Leaves the superclass state to TaskGroup's no-arg constructor and only creates the group
     * list.
     */
    public MedsBucketTask() {
        groupTasks = new ArrayList<>();
    }

    public MedsBucketTask(Parcel in) {
        super(in);
        groupTasks = new ArrayList<>();
        // Must come after super(in), which consumes the superclass fields from the parcel first.
        in.readTypedList(groupTasks, MedsGroupTask.CREATOR);
    }

    /**
     * Remaining is the instance count minus taken and skipped, and every term includes group
     * tasks. The message names whichever of taken, skipped and remaining are nonzero. For example,
     * 5 instances with 2 taken and 1 skipped give 2 remaining and the taken, not-taken and
     * remaining text with 2, 1 and 2.
     */
    public String getStatusMessage(Context context) {
        int takenCount = this.getCompletedCount();
        int skippedCount = this.getSkippedCount();
        int remainingCount = this.getInstanceCount() - (takenCount + skippedCount);

        // Checked first, so an empty bucket, 0 remaining out of 0, gets the all-remaining message
        // with 0 instead of a finished one.
        if (remainingCount == this.getInstanceCount()) {
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(remainingCount));
        } else if (remainingCount == 0) {
            // With nothing remaining and nothing taken, every counted item was skipped.
            if (takenCount == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            } else if (skippedCount == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            } else {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(takenCount), Integer.toString(skippedCount));
            }
        } else if (takenCount == 0) {
            // remainingCount != 0 && notTakenCount != 0
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(skippedCount), Integer.toString(remainingCount));
        } else if (skippedCount == 0) {
            // remainingCount != 0 && takenCount != 0
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(takenCount), Integer.toString(remainingCount));
        } else {
            // remainingCount != 0 && takenCount != 0 && notTakenCount != 0
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(takenCount), Integer.toString(skippedCount), Integer.toString(remainingCount));
        }
    }

    public int getMarCount() {
        return TaskInstance.getStatusIconForType(Task.TaskDocType.MAR, this.getStatus());
    }

    public String getMarDescription(Context context) {
        return TaskInstance.getTaskTitle(context, Task.TaskDocType.MAR, this.getStatus());
    }

    public List<MedsGroupTask> getGroupTasks() {
        return groupTasks;
    }

    /**
     * Shares the other bucket's instance and group-task lists instead of copying them, so later
     * changes to either list show in both buckets; only these two fields are taken over.
     */
    public void copyFrom(MedsBucketTask b) {
        this.instances = b.instances;
        this.groupTasks = b.groupTasks;
    }

    @Override
    public int getUnfinishedCount() {
        int unfinishedCount = super.getUnfinishedCount();
        // Add any group tasks that are due (show for active instances only)
        for (TaskGroup group : this.getGroupTasks()) {
            if (group.hasActiveInstance() && !group.isFinished()) {
                unfinishedCount++;
            }
        }
        return unfinishedCount;
    }

    @Override
    public int getInstanceCount() {
        int instanceCount = super.getInstanceCount();
        // Each group task counts as one instance, however many instances it holds itself.
        instanceCount += this.getGroupTasks().size();
        return instanceCount;
    }

    @Override
    public int getIncompleteCount(boolean hasActiveInstanceOnly) {
        int incompleteCount = super.getIncompleteCount(hasActiveInstanceOnly);
        // Add any unfinished group tasks, optionally only those with an active instance
        for (TaskGroup group : this.getGroupTasks()) {
            // When hasActiveInstanceOnly is false, every unfinished group task is counted.
            if (!group.isFinished() && (!hasActiveInstanceOnly || group.hasActiveInstance())) {
                incompleteCount++;
            }
        }
        return incompleteCount;
    }

    @Override
    public int getSkippedCount() {
        int totalSkippedCount = super.getSkippedCount();
        for (MedsGroupTask t : groupTasks) {
            // A group task adds one only when its own status is SKIPPED; all other statuses are
            // ignored.
            switch (t.getStatus()) {
                case SKIPPED:
                    totalSkippedCount++;
                    break;
            }
        }
        return totalSkippedCount;
    }

    @Override
    public int getCompletedCount() {
        int totalCompletedCount = super.getCompletedCount();
        for (MedsGroupTask t : groupTasks) {
            // A group task adds one only when its own status is COMPLETED.
            switch (t.getStatus()) {
                case COMPLETED:
                    totalCompletedCount++;
                    break;
            }
        }
        return totalCompletedCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass state, in the position where the parcel constructor reads
        // it back with MedsGroupTask.CREATOR.
        dest.writeTypedList(groupTasks);
    }

    public static final Parcelable.Creator<MedsBucketTask> CREATOR = new Parcelable.Creator<MedsBucketTask>() {
        @Override
        public MedsBucketTask createFromParcel(Parcel in) {
            return new MedsBucketTask(in);
        }

        @Override
        public MedsBucketTask[] newArray(int size) {
            return new MedsBucketTask[size];
        }
    };
}

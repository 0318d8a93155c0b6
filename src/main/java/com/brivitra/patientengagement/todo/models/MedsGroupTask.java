/*
 * Wraps a group of medication task instances held by TaskGroup and derives group-level display
 * values from them: shared medication text, a shared effective date, a title, an instruction
 * string and a combined status. Most getters read getInstances() and use the first instance as a
 * template that every instance is compared against. They return null or a fallback when the list
 * is null or empty or when the values differ. The combined status feeds the MAR icon and text
 * helpers. A flagged boolean is written to a Parcel after the TaskGroup fields and read back from
 * it.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Date;
import java.util.List;

public class MedsGroupTask extends TaskGroup {
    /**
     * Not part of the TaskGroup state; it is parcelled after the parent's fields, so writeToParcel
     * and the Parcel constructor must keep that order.
     */
    private boolean flagged;

    public static final Parcelable.Creator<MedsGroupTask> CREATOR = new Parcelable.Creator<MedsGroupTask>() {
        @Override
        public MedsGroupTask createFromParcel(Parcel parcel) {
            return new MedsGroupTask(parcel);
        }

        @Override
        public MedsGroupTask[] newArray(int size) {
            return new MedsGroupTask[size];
        }
    };

    public MedsGroupTask(TaskInstance firstTask) {
        super(firstTask);
    }

    public MedsGroupTask() {
        super();
    }


    /**
     * Builds the text that getCommonMedicationText compares across instances, from the medication,
     * the context and this group's patient context.
     */
    private String formatMedication(Medication medication, Context context) {
        return ToDoUtils.MedicationText.getSecondaryName(medication, context, getPatientContext());
    }

    /**
     * Gets common medication text.
     *
     * @return the common medication text if one exists, otherwise null.
     */
    public String getCommonMedicationText(Context context) {
        // The loop also checks the first instance against itself, so a one-item group returns its
        // own text. Example: texts A, A, B stop at B and give null. A null template text gives
        // null without looping, and a null or empty list gives null.
        List<TaskInstance> tasks = getInstances();
        if (tasks != null && tasks.size() > 0) {
            String commonText = null;
            TaskInstance taskInstance = tasks.get(0);
            Medication templateMedication = taskInstance.getTaskInfo().getMedication();
            String templateText = formatMedication(templateMedication, context);
            if (templateText != null) {
                Boolean isSame = true;
                for (TaskInstance instance : tasks) {
                    Medication currMedication = instance.getTaskInfo().getMedication();
                    String currText = formatMedication(currMedication, context);
                    if (!templateText.equals(currText)) {
                        isSame = false;
                        break;
                    }
                }
                if (isSame) {
                    commonText = templateText;
                }
            }
            return commonText;
        }

        return null;
    }

    /**
     * Uses the same template scheme as getCommonMedicationText, but on computeEffectiveDate().
     * commonDate starts as the first date and is cleared at the first instance whose date is not
     * equal, including a null date. Dates must match exactly, so two times a millisecond apart
     * count as different.
     */
    public Date getCommonDate() {
        List<TaskInstance> tasks = getInstances();
        if (tasks != null && tasks.size() > 0) {
            Date commonDate = null;
            TaskInstance firstTaskInstance = tasks.get(0);
            Date templateDate = firstTaskInstance.computeEffectiveDate();
            if (templateDate != null) {
                commonDate = templateDate;
                for (TaskInstance instance : tasks) {
                    Date currDate = instance.computeEffectiveDate();
                    if (!templateDate.equals(currDate)) {
                        commonDate = null;
                        break;
                    }
                }
            }

            return commonDate;
        }

        return null;
    }

    public String getInstructionText(Context context) {
        List<TaskInstance> tasks = getInstances();
        // Set by a scan that stops at the first anticoagulant order. One such medication switches
        // the whole group to the anticoag string; a null or empty list keeps the plain one.
        boolean containsAnticoagMed = false;

        if (tasks != null && tasks.size() > 0) {
            Medication medication;
            for (TaskInstance taskInstance : tasks) {
                // Any anticoag med will trigger showing the anticoag text for the entire group.
                medication = taskInstance.getTaskInfo().getMedication();
                if (medication.isAnticoagOrder()) {
                    containsAnticoagMed = true;
                    // Anticoag med has been found in a med, break out.
                    break;
                }
            }
        }

        if (containsAnticoagMed) {
            return context.getString(R.string.wp_todo_medsgroup_instruction_anticoag);
        } else {
            return context.getString(R.string.wp_todo_medsgroup_instruction);
        }
    }

    /**
     * Picks the title in this order: the reminder string with the first medication's name when
     * grouping keys differ, else a short name shared by all instances, else the first medication's
     * full name. Returns null for a null or empty list.
     */
    public String getGroupTitle(Context context) {
        List<TaskInstance> tasks = getInstances();
        if (tasks != null && tasks.size() > 0) {
            TaskInstance taskInstance = tasks.get(0);
            Medication medication = taskInstance.getTaskInfo().getMedication();
            // If the meds have mixed keys, use the reminder title.
            if (hasMixedKeys()) {
                return context.getString(R.string.wp_todo_medsgroup_title_reminder, medication.getName());
            }

            Medication medication2 = tasks.get(0).getTaskInfo().getMedication();
            String shortName =  medication2.getShortName();
            // Stays false unless every instance, the first included, has the first short name. A
            // null first short name skips the loop and leads to the full name. Example: short
            // names X, X give X; X, Y give the full name.
            boolean isSame = false;

            if (shortName != null) {
                // Check if the rest of the instances has the same shortname, if not - don't use it.
                for (TaskInstance instance : tasks) {
                    Medication currMedication = instance.getTaskInfo().getMedication();
                    if (!shortName.equals(currMedication.getShortName())) {
                        isSame = false;
                        break;
                    } else {
                        isSame = true;
                    }
                }
            }

            if (isSame) {
                return shortName;
            } else {
                return medication2.getName();
            }
        }

        return null;
    }

    /**
     * Both MAR helpers take the group status from getStatus, not any single instance's status.
     */
    public int getMarStatusIcon() {
        return TaskInstance.getStatusIconForType(Task.TaskDocType.MAR, getStatus());
    }

    public String getMarStatusText(Context context) {
        return TaskInstance.getTaskTitle(context, Task.TaskDocType.MAR, getStatus());
    }

    /**
     * Checks if this group has meds with mixed keys.
     */
    public boolean hasMixedKeys() {
        // A null first key counts as mixed, even in a one-item group. A null or empty list counts
        // as not mixed.
        List<TaskInstance> tasks = getInstances();
        if (tasks != null && tasks.size() > 0) {
            TaskInstance taskInstance = tasks.get(0);
            String templateKey = taskInstance.getTaskInfo().getGroupingKey();
            for (TaskInstance instance : tasks) {
                String currentKey = instance.getTaskInfo().getGroupingKey();
                if (templateKey == null || !templateKey.equals(currentKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isAsNeeded() {
        // Checks the group's number against the AS_NEEDED id from
        // NotificationGroup.ReleasedGroups, and is false when there is no notification group.
        return getNotificationGroup() != null && getNotificationGroup().getNumber() == NotificationGroup.ReleasedGroups.AS_NEEDED.getId();
    }

    public boolean isUnscheduled() {
        return getStartDate() == null;
    }

    public String getProgressValue() {
        // Only the first instance's value is used.
        List<TaskInstance> tasks = getInstances();
        if (tasks != null && tasks.size() > 0) {
            return tasks.get(0).getProgressValue();
        }
        return null;
    }

    public boolean getFlagged() { return flagged; }

    public void setFlagged(boolean flagged) { this.flagged = flagged; }

    @Override
    public Task.TaskStatus getStatus() {
        // Defaults to INCOMPLETE, and the completed check runs before the skipped one. Example
        // with 3 instances: 3 completed gives COMPLETED, 3 skipped gives SKIPPED, and 2 completed
        // with 1 skipped stays INCOMPLETE.
        Task.TaskStatus status = Task.TaskStatus.INCOMPLETE;
        int completedCount = getCompletedCount();
        int skippedCount = getSkippedCount();
        int instanceCount = getInstanceCount();

        if (instanceCount == completedCount) {
            status = Task.TaskStatus.COMPLETED;
        } else if (instanceCount == skippedCount) {
            status = Task.TaskStatus.SKIPPED;
        }

        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The flag goes into a one-element boolean array after the TaskGroup data; the Parcel
        // constructor reads it back with a one-element array from the same position.
        boolean[] sparseArray =  new boolean[] { flagged };
        dest.writeBooleanArray(sparseArray);
    }

    public MedsGroupTask(Parcel source) {
        // The parent reads its fields first, which leaves the stream at the flag that
        // writeToParcel wrote last.
        super(source);

        boolean[] sparseArray =  new boolean[1];
        source.readBooleanArray(sparseArray);
        flagged = sparseArray[0];
    }
}

/*
 * Holds one to-do task as it arrives from JSON (the keys in the SerializedName annotations) and
 * carries it between Android components as a Parcelable. Raw Category values for the document type
 * and the appointment modality become the nested enums only when read, with GENERIC and UNKNOWN as
 * fallbacks for a null or unmatched value. getTaskInfo flattens the fields into a TaskInfo that is
 * built once and cached. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, including the boolean pair handled by readFlags and writeFlags. The
 * nested enums also map stored long codes, such as a task status, back to constants.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Task implements Parcelable {
    
    @SerializedName("DocType")
    private Category docType;
    @SerializedName("TaskID")
    private String taskId;
    @SerializedName("Title")
    private String title;
    @SerializedName("TaskDescription")
    private String description;
    @SerializedName("FrequencyID")
    private String frequencyId;
    @SerializedName("FrequencyDescription")
    private String frequencyDescription;
    /**
     * Has no serialized-name key; it is built lazily by getTaskInfo and cached, or restored from a
     * parcel, where it comes back null if getTaskInfo was never called before writing.
     */
    private TaskInfo taskInfo;
    @SerializedName("Medication")
    private Medication medication;
    @SerializedName("EducationPoint")
    private EducationPoint educationPoint;
    @SerializedName("QuestionnaireSeries")
    private QuestionnaireSeries questionnaireSeries;
    /**
     * Starts as false; writeFlags unboxes it into the parcel's boolean array.
     */
    @SerializedName("IsFlowsheetThresholdTask")
    private Boolean flowsheetThresholdTask = false;
    /**
     * Both lists start empty and non-null, because the parcel constructor fills them in place with
     * readTypedList.
     */
    @SerializedName("FlowsheetRows")
    private List<FlowsheetRow> flowsheetRows = new ArrayList<>();
    @SerializedName("TaskInstances")
    private List<TaskInstance> taskInstances = new ArrayList<>();
    @SerializedName("StartInstant")
    private Date startInstant;
    @SerializedName("Occurrences")
    private int occurrences = 0;
    @SerializedName("EpisodeID")
    private String episodeId;
    @SerializedName("IsPatientCreated")
    protected Boolean patientCreated = false;
    @SerializedName("AppointmentModality")
    private Category appointmentModality;
    @SerializedName("ReasonForVisitID")
    private String reasonForVisitId;

    public Task() {
    }

    /**
     * Reads the two-element array written by writeFlags: index 0 is the flowsheet-threshold flag
     * and index 1 the patient-created flag. It must run at the same stream position where
     * writeFlags wrote.
     */
    private void readFlags(Parcel in) {
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        this.flowsheetThresholdTask = flags[0];
        this.patientCreated = flags[1];
    }

    private void writeFlags(Parcel dest) {
        dest.writeBooleanArray(new boolean[] {
                this.flowsheetThresholdTask,
                this.patientCreated
        });
    }

    /**
     * Returns the {@link ApptModality} for appointment tasks if it is present.
     * Will return {@link ApptModality#UNKNOWN} otherwise.
     * @return the {@link ApptModality}
     */
    public ApptModality getApptModality() {
        // A missing category gives UNKNOWN; otherwise the category value is matched against the
        // enum codes, so 1 gives VIDEO_VISIT and any other value gives UNKNOWN.
        if (appointmentModality == null) {
            return ApptModality.UNKNOWN;
        }
        return ApptModality.fromCategoryValue(appointmentModality.getValue());
    }

    public String getDescription() {
        return description;
    }

    /**
     * A missing category gives GENERIC; otherwise the value is matched, so 22 gives QUESTIONNAIRE
     * while an unmatched 7 falls back to GENERIC.
     */
    public TaskDocType getDocType() {
        if (docType == null) {
            return TaskDocType.GENERIC;
        }
        return TaskDocType.fromCategoryValue(docType.getValue());
    }

    public int getOccurrences() {
        return occurrences;
    }

    public Date getStartInstant() {
        return startInstant;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Built only on the first call and then cached, so title or description changes made later
     * through the setters do not reach an already built TaskInfo. Document type and modality go in
     * as resolved enums, and getDocType never returns null here.
     */
    public TaskInfo getTaskInfo() {
        if (taskInfo == null) {
            taskInfo = new TaskInfo();
            taskInfo.setTaskId(taskId);
            taskInfo.setDocType(getDocType());
            taskInfo.setTitle(title);
            taskInfo.setDescription(description);
            taskInfo.setFrequencyDescription(frequencyDescription);
            taskInfo.setQuestionnaireSeries(questionnaireSeries);
            taskInfo.setEducationPoint(educationPoint);
            taskInfo.setMedication(medication);
            taskInfo.setFrequencyId(frequencyId);
            taskInfo.setFlowsheetThreshold(flowsheetThresholdTask);
            taskInfo.setFlowsheetRows(flowsheetRows);
            taskInfo.setStartInstant(startInstant);
            taskInfo.setOccurrences(occurrences);
            taskInfo.setEpisodeId(episodeId);
            taskInfo.setPatientCreated(patientCreated);
            taskInfo.setApptModality(getApptModality());
            taskInfo.setReasonForVisitId(reasonForVisitId);
        }
        return taskInfo;
    }

    public List<TaskInstance> getTaskInstances() {
        return taskInstances;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public void setStartInstant(Date startInstant) {
        this.startInstant = startInstant;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every write below has a matching read, in the same position, in Task(Parcel in); adding or
     * moving a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeParcelable(docType, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frequencyId);
        dest.writeString(frequencyDescription);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaireSeries, flags);
        // The two flags sit between questionnaireSeries and taskInfo in the stream.
        writeFlags(dest);
        // Written as null if getTaskInfo has not yet built the cached copy.
        dest.writeParcelable(taskInfo, flags);
        dest.writeTypedList(flowsheetRows);
        dest.writeTypedList(taskInstances);
        ToDoUtils.writeDate(dest, startInstant);
        dest.writeInt(occurrences);
        dest.writeString(episodeId);
        dest.writeParcelable(appointmentModality, flags);
        dest.writeString(reasonForVisitId);
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Field initializers run before this body, so flowsheetRows and taskInstances are already
     * empty lists when readTypedList fills them.
     */
    public Task(Parcel in) {
        taskId = in.readString();
        docType = in.readParcelable(Category.class.getClassLoader());
        title = in.readString();
        description = in.readString();
        frequencyId = in.readString();
        frequencyDescription = in.readString();
        medication = in.readParcelable(Medication.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaireSeries = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        readFlags(in);
        taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        in.readTypedList(flowsheetRows, FlowsheetRow.CREATOR);
        in.readTypedList(taskInstances, TaskInstance.CREATOR);
        setStartInstant(ToDoUtils.readDate(in));
        occurrences = in.readInt();
        episodeId = in.readString();
        appointmentModality = in.readParcelable(Category.class.getClassLoader());
        reasonForVisitId = in.readString();
    }

    // region Enums

    public enum ApptModality {
        VIDEO_VISIT(1),
        UNKNOWN(-1);

        private final long _val;

        ApptModality(long val) {
            _val = val;
        }

        public long getLongValue() {
            return _val;
        }

        /**
         * Linear scan over the constants; a value of 1 returns VIDEO_VISIT, and any value with no
         * match returns UNKNOWN.
         */
        public static ApptModality fromCategoryValue(long val) {
            ApptModality returnValue = UNKNOWN;
            for (ApptModality modality : ApptModality.values()) {
                if (modality.getLongValue() == val) {
                    returnValue = modality;
                    break;
                }
            }
            return returnValue;
        }
    }

    public enum TaskStatus {
        INCOMPLETE(0),
        COMPLETED(1),
        SKIPPED(5),
        UNKNOWN(-1);

        private final long _val;
        TaskStatus(long val) {_val = val;}
        public long getLongValue(){
            return _val;
        }

        /**
         * Maps a stored status code back to a constant: 5 gives SKIPPED, 0 gives INCOMPLETE, and
         * an unknown code such as 2 gives UNKNOWN.
         */
        public static TaskStatus fromLongValue(long val) {
            TaskStatus returnValue = UNKNOWN;
            for (TaskStatus status : TaskStatus.values()) {
                if (status.getLongValue() == val) {
                    returnValue = status;
                    break;
                }
            }
            return returnValue;
        }
    }

    public enum TaskDocType {
        MAR(1),
        FLOWSHEET(5),
        EDUCATION(6),
        QUESTIONNAIRE(22),
        APPOINTMENT(23),
        LINK(26),
        GENERIC(0),
        OVERALL(-1);

        private final long _val;

        TaskDocType(long val) {_val = val;}

        public long getLongValue() {
            return _val;
        }

        /**
         * Both 0 and any unmatched value give GENERIC, -1 gives OVERALL, and 26 gives LINK.
         */
        public static TaskDocType fromCategoryValue(long val) {
            TaskDocType returnValue = GENERIC;
            for (TaskDocType docType : values()) {
                if (docType.getLongValue() == val) {
                    returnValue = docType;
                    break;
                }
            }
            return returnValue;
        }
    }

    // end region Enums

}

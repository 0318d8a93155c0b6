/*
 * Flat value holder for one task's details, filled through its setters by Task.getTaskInfo and
 * passed around in parcels. Unlike Task, it keeps the document type and appointment modality as
 * enums; these are written to the parcel as their long codes and mapped back with
 * fromCategoryValue when read. The two Boolean flags travel as a two-element boolean array, so a
 * null flag comes back as false. The parcel constructor reads the fields in the order
 * writeToParcel writes them, and here the flowsheet rows come before the flags.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskInfo implements Parcelable {

    private String taskId;
    private Task.TaskDocType docType;
    private String title;
    private String description;
    private String frequencyId;
    private String frequencyDescription;
    private Medication medication;
    private EducationPoint educationPoint;
    private QuestionnaireSeries questionnaireSeries;
    /**
     * Boxed flags may be null until set; the parcel turns null into false.
     */
    private Boolean flowsheetThreshold;
    private Boolean patientCreated;
    /**
     * Starts empty and non-null so the parcel constructor can read rows into it, though
     * setFlowsheetRows can replace it with null.
     */
    private List<FlowsheetRow> flowsheetRows = new ArrayList<>();
    private Date startInstant;
    private int occurrences;
    private String episodeId;
    private Task.ApptModality apptModality;
    private String reasonForVisitId;

    public TaskInfo() {
    }

    /**
     * A null flag is written as false, so after a round trip both fields are non-null.
     */
    private void writeFlags(Parcel dest) {
        if (dest != null) {
            boolean[] flags = new boolean[]{
                    flowsheetThreshold != null && flowsheetThreshold,
                    patientCreated != null && patientCreated
            };
            dest.writeBooleanArray(flags);
        }
    }

    /**
     * Both fields keep their current values when the parcel is null; otherwise index 0 is the
     * threshold flag and index 1 the patient-created flag.
     */
    private void readFlags(Parcel in) {
        boolean[] flags = new boolean[2];
        if (in != null) {
            in.readBooleanArray(flags);
            this.flowsheetThreshold = flags[0];
            this.patientCreated = flags[1];
        }
    }

    public void setFlowsheetRows(List<FlowsheetRow> flowsheetRows) {
        this.flowsheetRows = flowsheetRows;
    }

    public void setFrequencyDescription(String frequencyDescription) {
        this.frequencyDescription = frequencyDescription;
    }

    public void setFrequencyId(String frequencyId) {
        this.frequencyId = frequencyId;
    }

    public void setFlowsheetThreshold(Boolean flowsheetThreshold) {
        this.flowsheetThreshold = flowsheetThreshold;
    }

    public void setPatientCreated(Boolean patientCreated) {
        this.patientCreated = patientCreated;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public void setQuestionnaireSeries(QuestionnaireSeries questionnaireSeries) {
        this.questionnaireSeries = questionnaireSeries;
    }

    public void setReasonForVisitId(String reasonForVisitId) {
        this.reasonForVisitId = reasonForVisitId;
    }

    public void setStartInstant(Date startInstant) {
        this.startInstant = startInstant;
    }

    public void setDocType(Task.TaskDocType docType) {
        this.docType = docType;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Task.ApptModality getApptModality() {
        return apptModality;
    }

    public String getDescription() {
        return description;
    }

    public Task.TaskDocType getDocType() {
        return docType;
    }

    public EducationPoint getEducationPoint() {
        return educationPoint;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public List<FlowsheetRow> getFlowsheetRows() {
        return flowsheetRows;
    }

    /**
     * The frequency id doubles as the grouping key, so tasks with the same frequency id share a
     * key.
     */
    public String getGroupingKey() {
        return frequencyId;
    }

    public String getFrequencyId() {
        return frequencyId;
    }

    /**
     * A null flag reads as false here, while isPatientCreated returns the raw value, which can be
     * null.
     */
    public Boolean isFlowsheetThreshold() {
        return flowsheetThreshold != null && flowsheetThreshold;
    }

    public Medication getMedication() {
        return medication;
    }

    public QuestionnaireSeries getQuestionnaireSeries() {
        return questionnaireSeries;
    }

    public String getReasonForVisitId() {
        return reasonForVisitId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The first row's id stands for the whole flowsheet; a null or empty row list gives null.
     */
    public String getFlowsheetId() {
        if (flowsheetRows == null || flowsheetRows.isEmpty()) {
            return null;
        }
        return flowsheetRows.get(0).getFloId();
    }

    /**
     * True only for FLOWSHEET tasks that have at least one row.
     */
    public boolean hasFlowsheetProgress() {
        return docType == Task.TaskDocType.FLOWSHEET && flowsheetRows != null && !flowsheetRows.isEmpty();
    }

    /**
     * Progress currently means flowsheet progress only.
     */
    public boolean hasProgress() {
        return hasFlowsheetProgress();
    }

    public Boolean isPatientCreated() {
        return patientCreated;
    }

    public void setApptModality(Task.ApptModality modality) {
        this.apptModality = modality;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEducationPoint(EducationPoint educationPoint) {
        this.educationPoint = educationPoint;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        // The enum is written as its long code; Task.getTaskInfo always sets a non-null value
        // here.
        dest.writeLong(docType.getLongValue());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frequencyId);
        dest.writeString(frequencyDescription);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaireSeries, flags);
        dest.writeTypedList(flowsheetRows);
        writeFlags(dest);
        ToDoUtils.writeDate(dest, startInstant);
        dest.writeInt(occurrences);
        dest.writeString(episodeId);
        // A null modality is written as UNKNOWN's code (-1), so it comes back as UNKNOWN rather
        // than null.
        dest.writeLong(apptModality != null ? apptModality.getLongValue() : Task.ApptModality.UNKNOWN.getLongValue());
        dest.writeString(reasonForVisitId);

    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    public TaskInfo(Parcel in) {
        taskId = in.readString();
        // An unmatched code comes back as GENERIC.
        docType = Task.TaskDocType.fromCategoryValue(in.readLong());
        title = in.readString();
        description = in.readString();
        frequencyId = in.readString();
        frequencyDescription = in.readString();
        medication = in.readParcelable(Medication.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaireSeries = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        // The rows precede the flags here, the reverse of Task's parcel layout, and this order
        // must match writeToParcel.
        in.readTypedList(flowsheetRows, FlowsheetRow.CREATOR);
        readFlags(in);
        startInstant = ToDoUtils.readDate(in);
        occurrences = in.readInt();
        episodeId = in.readString();
        apptModality = Task.ApptModality.fromCategoryValue(in.readLong());
        reasonForVisitId = in.readString();
    }
}

/*
 * Holds, for six task types, the number of to-do tasks due and the text shown for that type, as
 * Gson reads them from the feed JSON, and names the summary layout. Each count pairs with the text
 * of the same type, for example NumMedTasks with MedTaskText.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item summarising the to-do tasks due, counted by task type.
 */
public class ToDoSummaryFeedItem extends FeedItem {

    /**
     * The counts are primitive ints, so a count missing from the JSON reads as 0. That is the same
     * value as having no tasks of that type.
     */
    @SerializedName("NumGenPatTasks")
    private int _numGenPatTasks;

    @SerializedName("NumMedTasks")
    private int _numMedTasks;

    @SerializedName("NumQuestTasks")
    private int _numQuestTasks;

    @SerializedName("NumEduTasks")
    private int _numEduTasks;

    @SerializedName("NumFlowsheetTasks")
    private int _numFlowsheetTasks;

    @SerializedName("NumAppointmentTasks")
    private int _numAppointmentTasks;

    /**
     * The texts are objects, so any text missing from the JSON is null. A reader should check it
     * even when the matching count is above 0.
     */
    @SerializedName("GenPatTaskText")
    private String _genPatTaskText;

    @SerializedName("MedTaskText")
    private String _medTaskText;

    @SerializedName("QuestTaskText")
    private String _questTaskText;

    @SerializedName("EduTaskText")
    private String _eduTaskText;

    @SerializedName("FlowsheetTaskText")
    private String _flowsheetTaskText;

    @SerializedName("AppointmentTaskText")
    private String _appointmentTaskText;

    /**
     * No total is stored. A caller that wants all due tasks adds the six counts, for example 2
     * medication plus 1 questionnaire tasks and zeros elsewhere gives 3.
     */
    public int getNumGenPatTasks() {
        return _numGenPatTasks;
    }

    public int getNumMedTasks() {
        return _numMedTasks;
    }

    public int getNumQuestTasks() {
        return _numQuestTasks;
    }

    public int getNumEduTasks() {
        return _numEduTasks;
    }

    public int getNumFlowsheetTasks() {
        return _numFlowsheetTasks;
    }

    public int getNumAppointmentTasks() {
        return _numAppointmentTasks;
    }

    public String getGenPatTaskText() {
        return _genPatTaskText;
    }

    public String getMedTaskText() {
        return _medTaskText;
    }

    public String getQuestTaskText() {
        return _questTaskText;
    }

    public String getEduTaskText() {
        return _eduTaskText;
    }

    public String getFlowsheetTaskText() {
        return _flowsheetTaskText;
    }

    public String getAppointmentTaskText() {
        return _appointmentTaskText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_summary;
    }
}

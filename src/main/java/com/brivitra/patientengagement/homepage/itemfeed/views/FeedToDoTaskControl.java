/*
 * Shows to-do counts as up to six rows, each a container holding a text view for one task
 * category. bind looks up the views on first use and starts all six rows hidden. For each category
 * it then picks a text and shows the row only when the count is positive. The text is the
 * server-supplied string when that is not blank; otherwise it is a plural resource formatted with
 * the count. A null item leaves every row as it was.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ToDoSummaryFeedItem;

public class FeedToDoTaskControl extends LinearLayout {

    private LinearLayout genPatContainer;
    private LinearLayout medContainer;
    private LinearLayout questContainer;
    private LinearLayout eduContainer;
    private LinearLayout flowsheetContainer;
    private LinearLayout apptContainer;
    private TextView genPatText;
    private TextView medText;
    private TextView questText;
    private TextView eduText;
    private TextView flowsheetText;
    private TextView apptText;

    public FeedToDoTaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedToDoTaskControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A count of zero or less hides the row. Text is set only when the row is shown, so a hidden
     * row keeps its old text until it is shown again with a new value.
     */
    private void updateRow(int numTasks, String text, LinearLayout container, TextView textView){

        if (numTasks > 0){
            container.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * All six rows start hidden, so nothing shows before the first non-null item is bound.
     */
    private void findViews(){
        LinearLayout root = (LinearLayout) findViewById(R.id.wp_todo_summary_task_layout);
        LinearLayout progress = (LinearLayout) findViewById(R.id.wp_todo_progress);
        genPatContainer = (LinearLayout) findViewById(R.id.wp_task_genpat_container);
        medContainer = (LinearLayout) findViewById(R.id.wp_task_med_container);
        questContainer = (LinearLayout) findViewById(R.id.wp_task_quest_container);
        eduContainer = (LinearLayout) findViewById(R.id.wp_task_edu_container);
        flowsheetContainer = (LinearLayout) findViewById(R.id.wp_task_flowsheet_container);
        apptContainer = (LinearLayout) findViewById(R.id.wp_task_appt_container);
        genPatText = (TextView) findViewById(R.id.wp_task_genpat_text);
        medText = (TextView) findViewById(R.id.wp_task_med_text);
        questText = (TextView) findViewById(R.id.wp_task_quest_text);
        eduText = (TextView) findViewById(R.id.wp_task_edu_text);
        flowsheetText = (TextView) findViewById(R.id.wp_task_flowsheet_text);
        apptText = (TextView) findViewById(R.id.wp_task_appt_text);

        genPatContainer.setVisibility(GONE);
        medContainer.setVisibility(GONE);
        questContainer.setVisibility(GONE);
        eduContainer.setVisibility(GONE);
        flowsheetContainer.setVisibility(GONE);
        apptContainer.setVisibility(GONE);
    }

    public void bind(ToDoSummaryFeedItem feedItem){
        // A null genPatContainer means the lookup has not run yet.
        if (genPatContainer == null) {
            findViews();
        }

        // With a null item nothing is updated; rows keep the state from the previous bind, or stay
        // hidden on the first bind.
        if (feedItem != null) {
            int numGenPatTasks = feedItem.getNumGenPatTasks();
            int numMedTasks = feedItem.getNumMedTasks();
            int numQuestTasks = feedItem.getNumQuestTasks();
            int numEduTasks = feedItem.getNumEduTasks();
            int numFlowsheetTasks = feedItem.getNumFlowsheetTasks();
            int numAppointmentTasks = feedItem.getNumAppointmentTasks();

            // Example: a blank server text and a count of 3 calls getQuantityString with quantity
            // 3 and format argument 3, which picks the plural form for 3 and puts 3 into the
            // label.
            String genpatString = !StringUtils.isBlank(feedItem.getGenPatTaskText()) ?
                    feedItem.getGenPatTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_genpattask_label, numGenPatTasks, numGenPatTasks);
            String medString = !StringUtils.isBlank(feedItem.getMedTaskText()) ?
                    feedItem.getMedTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_medicationtask_label, numMedTasks, numMedTasks);
            String questString = !StringUtils.isBlank(feedItem.getQuestTaskText()) ?
                    feedItem.getQuestTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_questionnairetask_label, numQuestTasks, numQuestTasks);
            String eduString = !StringUtils.isBlank(feedItem.getEduTaskText()) ?
                    feedItem.getEduTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_educationtask_label, numEduTasks, numEduTasks);
            String flowString = !StringUtils.isBlank(feedItem.getFlowsheetTaskText()) ?
                    feedItem.getFlowsheetTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_flowsheettask_label, numFlowsheetTasks, numFlowsheetTasks);
            String apptString = !StringUtils.isBlank(feedItem.getAppointmentTaskText()) ?
                    feedItem.getAppointmentTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_appointmenttask_label, numAppointmentTasks, numAppointmentTasks);

            // Each row is updated on its own from its own count and text; no row depends on
            // another.
            updateRow(numGenPatTasks, genpatString, genPatContainer, genPatText);
            updateRow(numMedTasks, medString, medContainer, medText);
            updateRow(numQuestTasks, questString, questContainer, questText);
            updateRow(numEduTasks, eduString, eduContainer, eduText);
            updateRow(numFlowsheetTasks, flowString, flowsheetContainer, flowsheetText);
            updateRow(numAppointmentTasks, apptString, apptContainer, apptText);
        }
    }
}

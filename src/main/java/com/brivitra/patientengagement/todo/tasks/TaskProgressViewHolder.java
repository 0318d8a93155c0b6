/*
 * Renders the day's task summary card in one of three states chosen from a TaskSummaryItem's
 * counts: a no-tasks message, a completion message with a thumbs-up, or an arc showing today's
 * percentage. The constructor looks up each child view once and colors the arc and its title from
 * the current theme. bind runs on every reuse of the holder, so it resets the visibility of each
 * container it touches and reapplies the text and icon colors.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

public class TaskProgressViewHolder extends BaseCellViewHolder<TaskSummaryItem>
{
    private TextView headerText;
    private TextView detailsText;
    private TextView noTasksText;
    private ImageView thumbsUp;
    private ArcProgress progressArc;
    private LinearLayout progressContainer;
    private LinearLayout thumbContainer;

    public TaskProgressViewHolder(View itemView)
    {
        super(itemView);
        thumbContainer = (LinearLayout) itemView.findViewById(R.id.thumbContainer);
        headerText = (TextView) itemView.findViewById(R.id.wp_header_text);
        detailsText = (TextView) itemView.findViewById(R.id.wp_details_text);
        noTasksText = itemView.findViewById(R.id.wp_no_tasks_text);
        thumbsUp = (ImageView) itemView.findViewById(R.id.wp_thumbs_up);
        progressContainer = itemView.findViewById(R.id.progressContainer);

        TextView progressTitle = itemView.findViewById(R.id.progressTitle);
        progressTitle.setTextColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));

        progressArc = itemView.findViewById(R.id.progressArc);

        // The arc and title colors are set only here, so after a theme change an existing holder's
        // text picks up the new colors on its next bind, but its arc does not until a new holder
        // is created.
        progressArc.setTextColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));

        progressArc.setFinishedStrokeColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));
        progressArc.setUnfinishedStrokeColor(ToDoThemeUtil.getSecondaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));

        progressArc.setBottomText(itemView.getContext().getString(R.string.wp_todo_complete));
    }

    @Override
    public void bind(TaskSummaryItem item, MedsBucketDisplayOptions opts)
    {
        int total = item.getTotalCount();
        int complete = item.getCompletedCount();
        int pending = item.getPendingCount();

        // A total of zero or less takes the else branch, which hides both the progress and
        // thumbs-up containers and shows only the no-tasks message.
        if(total > 0)
        {
            noTasksText.setVisibility(View.GONE);

            if(complete == total)
            {
                progressContainer.setVisibility(View.GONE);
                thumbContainer.setVisibility(View.VISIBLE);

                thumbsUp.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.VISIBLE);
                detailsText.setVisibility(View.VISIBLE);

                // When every task is complete, the pending count picks the wording: zero pending
                // shows the nice-work pair, any other value shows the thanks/no-more-tasks pair;
                // for example total 3, complete 3, pending 1 shows the thanks text.
                if(pending == 0)
                {
                    headerText.setText(R.string.wp_todo_nice_work);
                    detailsText.setText(R.string.wp_todo_tasks_completed);
                }
                else
                {
                    headerText.setText(R.string.wp_todo_thanks);
                    detailsText.setText(R.string.wp_todo_no_more_tasks);
                }
            }
            else
            {
                progressContainer.setVisibility(View.VISIBLE);
                // The arc's value comes from the display options rather than from the counts, and
                // is rounded to a whole number; a progress of 66.6 becomes 67.0 on the arc, and
                // the int cast gives "67" for the spoken description.
                float progress = Math.round(opts.getTodayProgress());
                progressArc.setProgress(progress);
                thumbContainer.setVisibility(View.GONE);

                String progressContentDescription = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf((int) progress));
                progressArc.setContentDescription(progressContentDescription);
            }
        }
        else
        {
            progressContainer.setVisibility(View.GONE);
            thumbContainer.setVisibility(View.GONE);
            noTasksText.setVisibility(View.VISIBLE);

            noTasksText.setText(R.string.wp_todo_no_tasks_today);
        }


        // These colors read the current theme on every bind, and the thumbs-up drawable is tinted
        // even when it is hidden.
        headerText.setTextColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));
        detailsText.setTextColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));
        noTasksText.setTextColor(ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));

        UiUtil.applyTint(thumbsUp.getDrawable(), ToDoThemeUtil.getPrimaryColor(itemView.getContext(), ToDoThemeUtil.getCurrentTheme()));
    }
}

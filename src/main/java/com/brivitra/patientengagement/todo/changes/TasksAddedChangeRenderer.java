package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;

import java.util.List;

public class TasksAddedChangeRenderer extends ChangeRenderer<List<TasksAddedChangeAction>> {

    public TasksAddedChangeRenderer(Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(Context context, List<TasksAddedChangeAction> model) {
        return context.getDrawable(R.drawable.wp_icon_general_task);
    }

    @Override
    public String getTitle(Context context, List<TasksAddedChangeAction> model) {
        return context.getResources().getString(R.string.wp_todo_change_task_added_title);
    }

    @Override
    public String getDescription(Context context, List<TasksAddedChangeAction> model) {
        StringBuilder taskText = new StringBuilder();
        for (int i = 0; i < model.size(); i++) {
            // The null check sits in the loop condition, so an action with no task list adds
            // nothing. Two actions holding tasks [A] and [B, C] give three lines, in that order.
            for (int j = 0; model.get(i).getTasks() != null && j < model.get(i).getTasks().size(); j++) {
                // A newline goes before every entry but the first, so there is no leading or
                // trailing blank line; an empty model gives an empty string.
                if (taskText.length() > 0) {
                    taskText.append("\n");
                }
                String taskName = ((Task) model.get(i).getTasks().get(j)).getTitle();
                taskText.append(context.getResources().getString(R.string.wp_todo_change_task_added_detail, taskName));
            }
        }
        return taskText.toString();
    }
}

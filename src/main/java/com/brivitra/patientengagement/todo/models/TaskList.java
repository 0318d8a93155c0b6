/*
 * Holds the last loaded tasks in one owned list and filters them by the series type of each task's
 * questionnaire series. setItems replaces the whole content, and because it copies the entries,
 * later changes to the caller's list don't show here. getCount and hasType both rescan the list
 * through getTasksForType.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's tasks as last loaded, looked up by the kind of questionnaire series they belong
 * to.
 */
public class TaskList {

    private final List<Task> items = new ArrayList<>();

    public void setItems(List<Task> tasks) {
        // Clearing first means a null argument empties the list instead of keeping the old tasks.
        items.clear();
        if (tasks != null) {
            items.addAll(tasks);
        }
    }

    public List<Task> getTasksForType(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        List<Task> result = new ArrayList<>();
        for (Task task : items) {
            // Tasks with no task info or no series are skipped rather than failing, so they never
            // match any type.
            if (task == null || task.getTaskInfo() == null) {
                continue;
            }
            QuestionnaireSeries series = task.getTaskInfo().getQuestionnaireSeries();
            if (series != null && series.getSeriesType() == type) {
                result.add(task);
            }
        }
        // A new list is built on each call, so callers may change it without touching items.
        return result;
    }

    public int getCount(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        return getTasksForType(type).size();
    }

    public boolean hasType(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        return getCount(type) > 0;
    }
}

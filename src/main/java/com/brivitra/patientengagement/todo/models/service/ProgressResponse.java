/*
 * Wraps the Gson-mapped list of per-type progress entries and finds one entry by task type. A type
 * missing from the list gets a new default TaskTypeProgress instead.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProgressResponse {
    @SerializedName("ProgressList")
    private List<TaskTypeProgress> progressList = new ArrayList<>();

    public List<TaskTypeProgress> getProgressList() {
        return progressList;
    }

    public TaskTypeProgress getProgressForType(Task.TaskDocType taskType) {
        // Linear scan comparing by identity; if a type appears twice, its earliest entry wins.
        for (int i = 0; i < progressList.size(); i++) {
            if (progressList.get(i).getDocType() == taskType) {
                return progressList.get(i);
            }
        }

        // If it is not found, return an empty progress with default values.
        return new TaskTypeProgress(taskType);
    }
}

/*
 * Maps the Items array of tasks. It has no default, so getItems returns null when Items is
 * missing.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.Task;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The patient's tasks.
 */
public class TaskListResponse {

    @SerializedName("Items")
    private List<Task> items;

    public List<Task> getItems() {
        return items;
    }
}

/*
 * Gson-mapped page holding the Changes array of to-do changes. The list starts empty, so a reply
 * without that field yields an empty list.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the patient's to-do change history.
 */
public class ChangeList {

    @SerializedName("Changes")
    private List<ToDoChange> changes = new ArrayList<>();

    public List<ToDoChange> getChanges() {
        return changes;
    }
}

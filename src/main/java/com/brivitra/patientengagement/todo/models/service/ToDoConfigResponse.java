/*
 * Maps the PatientCreatedTasks array of the configuration reply. The list starts empty when the
 * reply omits the field, and the getter returns that same list.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's to-do configuration, with the tasks they created themselves.
 */
public class ToDoConfigResponse {

    @SerializedName("PatientCreatedTasks")
    private List<PatientCreatedTask> patientCreatedTasks = new ArrayList<>();

    public List<PatientCreatedTask> getPatientCreatedTasks() {
        return patientCreatedTasks;
    }
}

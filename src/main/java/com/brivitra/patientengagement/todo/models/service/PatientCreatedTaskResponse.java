/*
 * Maps the Success field of the reply to a to-do change, and it stays false when the reply omits
 * it.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a to-do change request: whether the server saved it.
 */
public class PatientCreatedTaskResponse {

    @SerializedName("Success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}

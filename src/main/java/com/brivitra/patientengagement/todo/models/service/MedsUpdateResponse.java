/*
 * Gson-mapped reply to a medication status save, with an overall Success flag plus one
 * MedsStatusUpdate per update carrying its own Success. The results list starts empty when the
 * reply omits it.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.MedsStatusUpdate;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to saving medication statuses, with the result of each update.
 */
public class MedsUpdateResponse {

    @SerializedName("Success")
    private boolean success;

    @SerializedName("Results")
    private List<MedsStatusUpdate> results = new ArrayList<>();

    public boolean wasSuccessful() {
        return success;
    }

    public List<MedsStatusUpdate> getResults() {
        return results;
    }
}

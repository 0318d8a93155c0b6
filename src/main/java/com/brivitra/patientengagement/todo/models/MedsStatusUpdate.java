/*
 * Carries one medication task status change as a Gson-mapped object. The caller sets the task ID,
 * instant and status, and the server's reply fills Success, which has only a getter here.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * The new status of one medication task instance, sent to the server and echoed back with
 * whether it was saved.
 */
public class MedsStatusUpdate {

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("Instant")
    private String instant;

    @SerializedName("Status")
    private long status;

    /**
     * Filled only when Gson parses a reply, so it stays false on an update built by the caller.
     */
    @SerializedName("Success")
    private boolean success;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getInstant() {
        return instant;
    }

    public void setInstant(String instant) {
        this.instant = instant;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }
}

/*
 * Builds a Gson-serializable log record of an action on one task instance, copying the task id and
 * instant from the instance and storing the action as its integer code.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class TaskInstanceLogInfo {

    public static enum Action {
        TASK_INSTANCE_VIEWED(21);

        private final int _value;
        private Action(int value) {
            this._value = value;
        }

        /**
         * The integer code is what gets stored in the record's Action field.
         */
        public int getIntegerValue() {
            return this._value;
        }
    }

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("TaskInstant")
    private String taskInstant;

    @SerializedName("Action")
    private int action;

    public TaskInstanceLogInfo(TaskInstance instance, Action action) {
        // The instance must already carry a TaskInfo, since its task id is read here.
        this.taskId = instance.getTaskInfo().getTaskId();
        this.taskInstant = instance.getTaskInstant();
        this.action = action.getIntegerValue();
    }
}

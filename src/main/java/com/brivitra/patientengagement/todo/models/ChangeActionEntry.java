/*
 * The payload of one change action as Gson fills it from JSON, which toChangeAction then turns
 * into a typed action. The fields are read only by that method, and the integer type code decides
 * which action class gets which fields.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One action of a to-do change as the server sends it; {@link #toChangeAction()} turns it into
 * the action model of its type.
 */
public class ChangeActionEntry {

    /**
     * A raw integer that ChangeActionType.fromInt turns into a type value.
     */
    @SerializedName("ChangeActionType")
    private int changeActionType;

    /**
     * Filled only when the JSON contains "Tasks", and passed to every action built here except the
     * message-sent one.
     */
    @SerializedName("Tasks")
    private List<Task> tasks;

    @SerializedName("MessageSent")
    private boolean messageSent;

    @SerializedName("EscalationProvider")
    private EscalationProvider escalationProvider;

    /**
     * Tasks-added and message-sent actions each get their own fields. Every other type falls back
     * to a TasksAddedChangeAction holding the tasks list, so the result always carries the type
     * that was decoded.
     */
    public ToDoChangeAction toChangeAction() {
        ToDoChangeAction.ChangeActionType type = ToDoChangeAction.ChangeActionType.fromInt(changeActionType);
        switch (type) {
            case TASKS_ADDED_CHANGE:
                return new TasksAddedChangeAction(type, tasks);
            case MESSAGE_SENT_CHANGE:
                return new MessageSentChangeAction(type, messageSent, escalationProvider);
            default:
                return new TasksAddedChangeAction(type, tasks);
        }
    }
}

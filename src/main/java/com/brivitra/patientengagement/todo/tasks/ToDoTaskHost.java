/*
 * Callback that a to-do screen implements to receive the host type, the outcome and the result
 * Intent of a screen it started.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;

import com.brivitra.patientengagement.todo.models.ToDoShared;

/**
 * A to-do screen that other screens report back to when they are done.
 */
public interface ToDoTaskHost {

    void onHostResult(ToDoShared.ToDoHostType hostType, ToDoShared.ToDoHostResultType resultType, Intent resultData);
}

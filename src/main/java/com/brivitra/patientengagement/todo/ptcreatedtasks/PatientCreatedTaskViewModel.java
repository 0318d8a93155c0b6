/*
 * Holds the task being edited and a finished flag for the task form fragment, so both survive
 * recreation of that fragment while the ViewModel lives.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

public class PatientCreatedTaskViewModel extends ViewModel {
    private PatientCreatedTask task;
    private boolean finished;

    public PatientCreatedTask getTask() { return task; }

    public void setTask(PatientCreatedTask task) {
        this.task = task;
    }

    public void setFinished(boolean finished) { this.finished = finished; }

    public boolean isFinished() { return finished; }
}

package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TasksAddedChangeAction extends ToDoChangeAction implements Parcelable {

    /**
     * Leaves both the change type and the task list null.
     */
    public TasksAddedChangeAction() {
        super();
    }

    public TasksAddedChangeAction(ToDoChangeAction.ChangeActionType type, List<Task> tasks) {
        super(type);
        this.tasks = tasks;
    }

    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first as its int value, then the task list, in the order the Parcel
        // constructor expects.
        dest.writeInt(changeType.getValue());
        dest.writeTypedList(tasks);
    }

    public TasksAddedChangeAction(Parcel src) {
        // An int with no matching ChangeActionType comes back as Unknown.
        changeType = ChangeActionType.fromInt(src.readInt());
        // The list is allocated before readTypedList fills it, so an unparcelled action always has
        // a non-null list.
        tasks = new ArrayList<>();
        src.readTypedList(tasks, Task.CREATOR);
    }

    public static final Parcelable.Creator<TasksAddedChangeAction> CREATOR = new Parcelable.Creator<TasksAddedChangeAction>() {
        @Override
        public TasksAddedChangeAction createFromParcel(Parcel source) {
            return new TasksAddedChangeAction(source);
        }

        @Override
        public TasksAddedChangeAction[] newArray(int size) {
            return new TasksAddedChangeAction[size];
        }
    };
}

package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToDoChange implements Parcelable {

    public ToDoChange() {

    }

    @SerializedName(value = "ChangeID")
    private String changeId;

    @SerializedName("ChangeDAT")
    private String changeDate;

    @SerializedName(value = "ViewedByUser")
    private boolean viewedByUser;

    @SerializedName("ChangeInstant")
    private Date changeInstant;

    /**
     * Plain reason strings that getReasonText joins into one block of text.
     */
    @SerializedName("ChangeReason")
    private List<String> changeReasons;

    @SerializedName(value = "ChangeActions")
    private List<ChangeActionEntry> changeActions;

    /**
     * Filled by resolveActions or the Parcel constructor and null until one of them runs.
     */
    private List<ToDoChangeAction> actions;

    public String getChangeId() {
        return changeId;
    }

    public String getChangeDate() {
        return changeDate;
    }

    public boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }

    public Date getChangeInstant() {
        return changeInstant;
    }

    public String getReasonText() {
        // Reasons are joined with newlines and no trailing separator, so ["A", "B"] gives "A\nB"
        // and an empty list gives "".
        StringBuilder reason = new StringBuilder();
        for (String r : changeReasons) {
            if (reason.length() > 0) {
                reason.append("\n");
            }
            reason.append(r);
        }
        return reason.toString();
    }

    public void resolveActions() {
        // Starts a new list on each call, so calling again replaces earlier results instead of
        // appending to them.
        actions = new ArrayList<>();
        for (int idx = 0; idx < changeActions.size(); idx++) {
            actions.add(changeActions.get(idx).toChangeAction());
        }
    }

    public List<ToDoChangeAction> getActions() {
        return actions;
    }

    /**
     * Keeps list order and returns a new list. The unchecked cast holds because each added element
     * passed cls.isInstance.
     */
    public <T extends ToDoChangeAction>List<T> getActionsOfType(Class<T> cls) {
        List<T> result = new ArrayList<T>();
        for (int idx = 0; idx < actions.size(); idx++) {
            if (cls.isInstance(actions.get(idx))) {
                result.add((T)actions.get(idx));
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(changeId);
        dest.writeString(changeDate);
        dest.writeBooleanArray(new boolean[] { viewedByUser });
        // The instant travels as epoch milliseconds and is rebuilt with new Date(millis).
        dest.writeLong(changeInstant.getTime());
        dest.writeStringList(changeReasons);
        // Actions of any other type are not written, and the raw changeActions are not written
        // either.
        List<TasksAddedChangeAction> taskActions = getActionsOfType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messageActions = getActionsOfType(MessageSentChangeAction.class);
        // Tasks-added actions are written before message-sent actions; the Parcel constructor
        // reads them in that order.
        dest.writeTypedList(taskActions);
        dest.writeTypedList(messageActions);
    }

    public ToDoChange(Parcel src) {
        changeId = src.readString();
        changeDate = src.readString();
        boolean[] bits = new boolean[1];
        src.readBooleanArray(bits);
        viewedByUser = bits[0];
        // Restores the instant from the epoch milliseconds that writeToParcel wrote.
        changeInstant = new Date(src.readLong());
        changeReasons = new ArrayList<>();
        src.readStringList(changeReasons);
        List<TasksAddedChangeAction> tasks = new ArrayList<>();
        List<MessageSentChangeAction> messages = new ArrayList<>();
        src.readTypedList(tasks, TasksAddedChangeAction.CREATOR);
        src.readTypedList(messages, MessageSentChangeAction.CREATOR);
        // The rebuilt list puts all tasks-added actions before all message-sent actions, so their
        // interleaving before parcelling is not kept.
        actions = new ArrayList<>();
        actions.addAll(tasks);
        actions.addAll(messages);
    }

    public static final Parcelable.Creator<ToDoChange> CREATOR = new Parcelable.Creator<ToDoChange>() {
        @Override
        public ToDoChange createFromParcel(Parcel source) {
            return new ToDoChange(source);
        }

        @Override
        public ToDoChange[] newArray(int size) {
            return new ToDoChange[size];
        }
    };
}

/*
 * Records a to-do change of a given ChangeActionType, together with whether a message was sent and
 * the escalation provider involved. All three values are carried across a Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSentChangeAction extends ToDoChangeAction implements Parcelable {
    private boolean messageSent;
    EscalationProvider escalationProvider;

    public static final Creator<MessageSentChangeAction> CREATOR = new Creator<MessageSentChangeAction>() {
        @Override
        public MessageSentChangeAction createFromParcel(Parcel in) {
            return new MessageSentChangeAction(in);
        }

        @Override
        public MessageSentChangeAction[] newArray(int size) {
            return new MessageSentChangeAction[size];
        }
    };

    public EscalationProvider getEscalationProvider() {
        return escalationProvider;
    }
    public boolean getMessageSent() {
        return messageSent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the change type as its int value, then the flag as a one-element boolean array,
        // then the provider. The Parcel constructor reads them in exactly this order.
        dest.writeInt(changeType.getValue());
        dest.writeBooleanArray(new boolean[]{messageSent});
        dest.writeParcelable(escalationProvider, flags);
    }

    public MessageSentChangeAction(ChangeActionType changeType, boolean messageSent, EscalationProvider escalationProvider) {
        super(changeType);
        this.messageSent = messageSent;
        this.escalationProvider = escalationProvider;
    }

    public MessageSentChangeAction(Parcel in) {
        // Sets the inherited changeType field directly from the int, which
        // ChangeActionType.fromInt turns back into the enum.
        changeType = ChangeActionType.fromInt(in.readInt());
        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        messageSent = booleanArray[0];
        escalationProvider = in.readParcelable(EscalationProvider.class.getClassLoader());
    }

    public MessageSentChangeAction() {

    }
}

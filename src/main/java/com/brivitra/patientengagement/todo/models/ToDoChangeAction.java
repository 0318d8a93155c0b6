package com.brivitra.patientengagement.todo.models;

public abstract class ToDoChangeAction {

    public static enum ChangeActionType {
        Unknown(0),
        TASKS_ADDED_CHANGE(1),
        MESSAGE_SENT_CHANGE(2);

        private final int value;

        private ChangeActionType(int value) {
            this.value = value;
        }

        /**
         * Scans the values in declaration order; an int that matches no value maps to Unknown
         * instead of failing.
         */
        public static ChangeActionType fromInt(int val) {
            for (ChangeActionType t : ChangeActionType.values()) {
                if (t.getValue() == val) {
                    return t;
                }
            }

            return Unknown;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Leaves changeType null until a subclass or parcel constructor assigns it.
     */
    public ToDoChangeAction() {

    }

    public ToDoChangeAction(ToDoChangeAction.ChangeActionType type) {
        this.changeType = type;
    }

    /**
     * Protected so that subclass Parcel constructors can assign it directly from the decoded int.
     */
    protected ChangeActionType changeType;

}

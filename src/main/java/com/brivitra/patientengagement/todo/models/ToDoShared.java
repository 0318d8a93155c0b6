/*
 * Groups enums used across the to-do screens, and the class itself is never instantiated.
 */
package com.brivitra.patientengagement.todo.models;

/**
 * Values shared by the to-do screens.
 */
public final class ToDoShared {

    private ToDoShared() {
    }

    /**
     * The kinds of entries shown in the to-do list.
     */
    public enum ToDoEventType {
        TASKS(1),
        APPOINTMENT(2),
        HEALTHADVISORY(3),
        UPCOMINGORDERS(4);

        /**
         * The stored numbers are TASKS 1, APPOINTMENT 2, HEALTHADVISORY 3 and UPCOMINGORDERS 4.
         * Unlike ordinal, which starts at 0, these stay fixed if the constants are reordered.
         */
        private final int integerValue;

        ToDoEventType(int integerValue) {
            this.integerValue = integerValue;
        }

        public int getIntegerValue() {
            return integerValue;
        }
    }

    /**
     * The screens that report a result back to the to-do host.
     */
    public enum ToDoHostType {
        PATIENT_CREATED_TASK,
        MANAGE_REMINDER_HOST,
        MANAGE_REMINDER_SCHEDULE_HOST,
        MEDS_BUCKET_TASK_HOST
    }

    /**
     * How a screen reporting to the to-do host was left.
     */
    public enum ToDoHostResultType {
        OK,
        CANCEL
    }
}

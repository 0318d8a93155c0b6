/*
 * Common data for a bottom-sheet row: icon, title, helper text, which action the row stands for,
 * and which kind of row draws it. Items sort by their Identifier's number, so a sorted list shows
 * actions in the enum's numeric order whatever order they were added in.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;

public abstract class ToDoBottomSheetItem implements Comparable<ToDoBottomSheetItem> {

    private String title;
    private String helperText;
    private Drawable icon;
    private Identifier identifier;
    private ToDoBottomSheetAdapter.ToDoBottomSheetViewType viewType;

    /**
     * The int values set the sort order. Two identifiers sharing a value would compare as equal.
     */
    public enum Identifier {
        ANSWER_QUESTIONNAIRE(1),
        RECORD_SYMPTOM(2),
        CREATE_TASK(3),
        MANAGE_CREATED_TASKS(4),
        MANAGE_REMINDERS(5),
        SHOW_FINISHED_TASKS(6);

        private final int _value;

        Identifier(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    public ToDoBottomSheetItem(Identifier identifier, Drawable icon, String title, String helperText, ToDoBottomSheetAdapter.ToDoBottomSheetViewType viewType) {
        this.identifier = identifier;
        this.icon = icon;
        this.title = title;
        this.helperText = helperText;
        this.viewType = viewType;
    }

    @Override
    public int compareTo(ToDoBottomSheetItem item) {
        // The values are small positive ints, so the subtraction can't overflow. Example:
        // CREATE_TASK (3) against RECORD_SYMPTOM (2) gives 1, so CREATE_TASK sorts after it.
        return this.identifier.getValue() - item.identifier.getValue();
    }

    public String getTitle() {
        return title;
    }

    public String getHelperText() {
        return helperText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public ToDoBottomSheetAdapter.ToDoBottomSheetViewType getViewType() {
        return viewType;
    }

}

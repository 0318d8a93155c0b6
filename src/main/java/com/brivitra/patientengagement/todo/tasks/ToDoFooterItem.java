/*
 * Represents a footer row in a to-do list that cannot be interacted with. It carries a date and a
 * title, reports itself as a footer and not a header, and turns off clicks, swipes, the completed
 * state and the overdue state.
 */
package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.Groupable;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;

import java.util.Date;

public class ToDoFooterItem extends MedsBucketDisplayOptions.NotificationItem implements Groupable {

    private Date date;
    private String title;

    private ToDoFooterItem(Date date, String title) {
        this.date = date;
        this.title = title;
    }

    public static ToDoFooterItem create(Date date, String title) {
        return new ToDoFooterItem(date, title);
    }

    @Override
    public boolean isSameGroup(Groupable previousGroupable) {
        return false;
    }

    @Override
    public int getSortOrder() {
        // Integer.MAX_VALUE is the largest int, so an ascending sort by this value puts the footer
        // after every item with a smaller order.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return true;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isSwipeable() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isOverdue() {
        return false;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Groupable getGroupable() {
        // The footer is its own Groupable, and because isSameGroup returns false it never merges
        // with the row before it.
        return this;
    }

    public String getTitle() {
        return title;
    }
}

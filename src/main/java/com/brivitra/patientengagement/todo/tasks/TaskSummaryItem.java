package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.Groupable;

/**
 * Cell used to display a progress or summary of items for the given date
 */
public class TaskSummaryItem implements Groupable
{
    private int totalCount;
    private int completedCount;
    private int pendingCount;

    /**
     * Leaves all three counts at zero, which the progress view shows as no tasks today.
     */
    TaskSummaryItem()
    {
    }

    @Override
    public boolean isSameType(Groupable item)
    {
        // Any two summary items group together, whatever their counts.
        return item instanceof TaskSummaryItem;
    }

    /**
     * Creates a new instance of the TaskSummaryItem with the given totals.
     * @param totalCount total number of items in the day
     * @param completedCount the number of those that were completed.
     * @param pendingCount the number of items still pending
     */
    public TaskSummaryItem(int totalCount, int completedCount, int pendingCount)
    {
        this.totalCount = totalCount;
        this.completedCount = completedCount;
        this.pendingCount = pendingCount;
    }

    /**
     * Gets the total number of completed tasks
     * @return the total number of completed tasks
     */
    public int getCompletedCount()
    {
        return completedCount;
    }

    /**
     * @return num pending
     */
    public int getPendingCount()
    {
        return pendingCount;
    }

    /**
     * @return total number of items in the date
     */
    public int getTotalCount()
    {
        return totalCount;
    }


}

package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class EducationTitle {

    @SerializedName("ElementId")
    private String elementId = "";

    /**
     * Null when the payload has no assignment time. Date formatting callers receive it as it is.
     */
    @SerializedName("TitleAssignedAt")
    private Date assignedAt;

    @SerializedName("TitleCompletedAt")
    private Date completedAt;

    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    @SerializedName("DisplayName")
    private String displayName = "";

    // Not from the webservice. Helper for sorting titles in the Catalog.
    private int sortIndex = -1;

    public String getDisplayName() {
        return displayName;
    }
    public String getElementId() {
        return elementId;
    }
    public int getSortIndex() { return sortIndex; }
    public Date getAssignedAt() {
        return assignedAt;
    }
    public Date getCompletedAt() {
        return completedAt;
    }

    /**
     * Convenience function to get the "displayed date" for a title. This is based on completion status.
     * A completed title will have a "completed date" while an active title will have an "assigned date"
     */
    public Date getDisplayDate() {
        // Falls back to the assigned date when the title is incomplete or lacks a completion time.
        return isTitleComplete() && getCompletedAt() != null ? getCompletedAt() : getAssignedAt();
    }

    public boolean isTitleComplete() {
        return titleComplete;
    }

    /**
     * Marking a title complete stamps the current device time as its completion date. Clearing the
     * flag drops that date.
     */
    public void  setTitleComplete(boolean isTitleComplete) {
        titleComplete = isTitleComplete;
        completedAt = (isTitleComplete)? Calendar.getInstance().getTime() : null;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}

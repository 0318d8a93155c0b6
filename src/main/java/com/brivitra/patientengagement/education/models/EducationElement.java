package com.brivitra.patientengagement.education.models;

import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in the education tree that Gson fills from the webservice, with children of any element
 * type and a status history.
 */
public class EducationElement {
    /**
     * Stays null until Gson supplies it or addChild runs, so every reader checks for null before
     * iterating.
     */
    @SerializedName("ChildEducationElements")
    private List<EducationElement> childElements;

    @SerializedName("DisplayName")
    private String displayName = "";

    @SerializedName("EncryptedElementId")
    private String encryptedElementId = "";

    @SerializedName("ElementId")
    private String elementId = "";

    @SerializedName("ElementKey")
    private String elementKey;

    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    /**
     * Starts empty rather than null so getStatus can check its size without a null guard when the
     * payload omits StatusList.
     */
    @SerializedName("StatusList")
    private List<StatusChange> statusList = new ArrayList<>();

    /* package */ EducationElement(){
        // GSON will use Reflection to populate the members.
    }

    /* package */ EducationElement(String displayName) {
        // Used only inside this package, for a synthetic grouping element that has no ids and no
        // status history.
        this.displayName = displayName;
    }

    /* package */ void addChild(EducationElement child) {
        // Created lazily, so an element with no added children keeps a null list.
        if (childElements == null) {
            childElements = new ArrayList<>();
        }
        childElements.add(child);
    }

    public List<EducationElement> getChildElements() {
        return childElements;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getElementId() {
        return elementId;
    }

    public String getElementKey() {
        // ElementKey may be null.
        return elementKey;
    }

    public EducationElementTypeEnum getElementType() {
        return EducationElementTypeEnum.fromElement(this);
    }

    /**
     * The last entry in the status list is taken as the current status. With no entries, only a
     * Title can report Done, and only through its completion flag.
     */
    public EducationStatusEnum getStatus(){
        if (statusList.size() == 0) {
            if ((getElementType() == EducationElementTypeEnum.Title) && titleComplete) {
                return EducationStatusEnum.Done;
            } else {
                return EducationStatusEnum.Unread;
            }
        }
        return statusList.get(statusList.size() - 1).getStatus();
    }

    /**
     * Gets the total number of points under this element and the number of those
     * points which have been marked complete, and returns the progress as the
     * number points completed divided by the total points.
     *
     * @return The education element's progress.
     */
    public float getProgress () {
       // Only direct children count. A chapter whose points sit under topics reports zero
       // progress, because it has no direct Point children.
       float progress = 0;

        int pointsTotal = this.countPoints();

        // Guards against dividing by zero when there are no Point children; for example, 3 done
        // out of 4 points gives 0.75.
        if (pointsTotal != 0) {
            progress = (float)this.countCompletedPoints() / pointsTotal;
        }

        return progress;
    }

    public List<StatusChange> getStatusList() {
        return statusList;
    }

    /**
     * Returns whether or not this element can be treated as a complete and finished unit.
     */
    private boolean isComplete() {
        // Points use their latest status and Titles use their completion flag. Any other type is
        // complete when it has no children and is Done, or when every child is recursively
        // complete.
        switch (this.getElementType()) {
            case Point:
                return this.getStatus() == EducationStatusEnum.Done;
            case Title:
                return this.titleComplete;
            default:
                // A childless non-point is judged by its own status, so an empty topic is not
                // counted as complete by default.
                if (this.childElements == null || this.childElements.size() == 0) {
                    return this.getStatus() == EducationStatusEnum.Done;
                } else {
                    for (EducationElement child : this.childElements) {
                        if (!child.isComplete()) {
                            return false;
                        }
                    }
                    return true;
                }
        }
    }

    /**
     * Count the number of points which have been marked complete.
     *
     * @return the total number of completed points
     */
    private int countCompletedPoints() {
        if (childElements == null || childElements.size() == 0) {
            return 0;
        }

        int completed = 0;
        for (EducationElement child :
                childElements) {
            // Only Point children are counted, matching countPoints so that the ratio never
            // exceeds 1.
            if (child.getElementType() == EducationElementTypeEnum.Point && child.isComplete()) {
                completed++;
            }
        }
        return completed;
    }

    /**
     * Count the total number of points for this element.
     *
     * @return the total number of points
     */
    private int countPoints() {
        if (childElements == null || childElements.size() ==  0) {
            return 0;
        }

        int pointTotal = 0;
        for (EducationElement child :
                childElements) {
            if (child.getElementType() == EducationElementTypeEnum.Point) {
                pointTotal++;
            }
        }
        return pointTotal;
    }

    /* package */ boolean hasChildren() {
        // Treats a null list and an empty list alike, so callers can skip both cases.
        return childElements !=null &&  childElements.size() > 0;
    }
}

package com.brivitra.patientengagement.education.models;

import android.content.Context;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a chapter in the education portal with a list
 * of elements (topics and points).
 */
public class EducationChapter {

    /**
     * May be null when the payload has no children; readers check for that.
     */
    @SerializedName("ChildEducationElements")
    private List<EducationElement> childElements;

    /**
     * Both lists are built once on first access and then cached. Later changes to childElements
     * are not reflected in them.
     */
    private List<EducationElement> sections;
    private List<EducationElement> allPoints;

    public List<EducationElement> getSections(Context context) {
        // The Context is only used on the first call. Later calls return the cached list, even if
        // they pass a different Context or null.
        if (sections == null) {
            sections = new ArrayList<>();

            // With no Context, the synthetic bucket gets an empty title instead of the localized
            // header.
            String otherSectionTitle = "";
            if (context != null) {
                otherSectionTitle = context.getString(R.string.wp_education_chapter_section_header_other_topics);
            }
            EducationElement otherTopicsBucket = new EducationElement(otherSectionTitle);

            if (getChildElements() != null) {
                for (EducationElement element : getChildElements()) {
                    switch (element.getElementType()) {
                        case Topic:
                            // Topics with no children are left out, so no empty section is shown.
                            if (element.hasChildren()) {
                                sections.add(element);
                            }
                            break;
                        case Point:
                            // Top-level points are gathered into one trailing "other topics"
                            // section instead of each becoming its own section.
                            otherTopicsBucket.addChild(element);
                            break;
                        default:
                            break;
                    }
                }

                // The bucket is added last, and only when it holds at least one point.
                if (otherTopicsBucket.hasChildren()) {
                    sections.add(otherTopicsBucket);
                }
            }
        }
        return sections;
    }

    /**
     * Returns grouped points in topic order, followed by the top-level points. Only one level
     * below each topic is searched.
     */
    public List<EducationElement> getAllPoints() {
        if (allPoints == null) {
            allPoints = new ArrayList<>();
            if (getChildElements() != null) {
                // So the order is pretty much what the user expects it to be,
                // we'll add all the topics in order first, then all the ungrouped topics last.
                // We need to add it this way because some of the lower level elements
                // doesn't include all the topics... so we can't rely on order of the ungrouped topics vs the grouped ones.
                List<EducationElement> unGroupedPoints = new ArrayList<>();
                for (EducationElement element : getChildElements()) {
                    switch (element.getElementType()) {
                        case Topic:
                            if (element.getChildElements() != null) {
                                for (EducationElement point : element.getChildElements()) {
                                    // Non-point children of a topic, such as nested topics, are
                                    // skipped and their points are not collected.
                                    if (point.getElementType() == EducationElementTypeEnum.Point) {
                                        allPoints.add(point);
                                    }
                                }
                            }
                            break;
                        case Point:
                            unGroupedPoints.add(element);
                            break;
                        default:
                            break;
                    }
                }
                allPoints.addAll(unGroupedPoints);
            }
        }

        return allPoints;
    }

    public List<EducationElement> getChildElements() {
        return childElements;

    }

    /**
     * True as soon as any point has a status other than Unread. A chapter with no points returns
     * false.
     */
    public boolean hasStartedElements() {
        for (EducationElement element : getAllPoints()) {
            if( element.getStatus() != EducationStatusEnum.Unread){
                return true;
            }
        }
        return false;
    }
}

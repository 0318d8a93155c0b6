/*
 * A list item that stands for a link from the today list to either the overdue or the future list,
 * carrying only its link type.
 */
package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.Groupable;

/** Object that represents a link between two today cell recycler views.
 */

public class ToDoCellLinkItem implements Groupable {

    public enum LinkType {
        TODAY_TO_OVERDUE,
        TODAY_TO_FUTURE
    }

    private LinkType linkType;

    public ToDoCellLinkItem(LinkType linkType) {
        this.linkType = linkType;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * Only the class is compared, so any two link items group together whatever their link type.
     */
    @Override
    public boolean isSameType(Groupable otherObj) {
        return  (otherObj instanceof ToDoCellLinkItem);
    }
}

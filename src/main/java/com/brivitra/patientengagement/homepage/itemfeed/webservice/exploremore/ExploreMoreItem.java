/*
 * Holds one Explore More page read from JSON by Gson: title, body, icon key, two URI and label
 * pairs, encrypted ids and audit extras. It acts both as a page item of a pager group cell and as
 * the action source for FeedActionButtonsControl, turning its URI pairs into redirect actions when
 * they are asked for.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.FeedPagerGroupFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * ExploreMoreItem
 *
 * An Explore More item, offering a primary and a secondary redirect action.
 */

public class ExploreMoreItem implements FeedActionButtonsControl.ActionButtonsListener, FeedPagerGroupFeedCell.PageItem {

    @SerializedName("TitleDisplayText")
    private String titleDisplayText;

    @SerializedName("BodyDisplayText")
    private String bodyDisplayText;

    @SerializedName("IconKey")
    private String iconKey;

    @SerializedName("PrimaryUri")
    protected String primaryUri;

    @SerializedName("PrimaryUriDisplayText")
    protected String primaryUriDisplayText;

    @SerializedName("SecondaryUri")
    protected String secondaryUri;

    @SerializedName("SecondaryUriDisplayText")
    protected String secondaryUriDisplayText;

    @SerializedName("EncryptedLppId")
    private String encryptedLppId;

    @SerializedName("EncryptedCctId")
    private String encryptedCctId;

    @SerializedName("ActionAuditExtras")
    private Map<String, String> actionAuditExtras;

    public String getBodyDisplayText() {
        return bodyDisplayText;
    }

    public String getEncryptedCctId() {
        return encryptedCctId;
    }

    public String getIconKey() {
        return iconKey;
    }

    public String getTitleDisplayText() {
        return titleDisplayText;
    }

    /**
     * Builds a new REDIRECT Action on every call from the primary URI and label, so callers never
     * share one instance; a value missing from the JSON reaches the Action as null.
     */
    @Override
    public Action getPrimaryAction() {
        return new Action(primaryUri, primaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getSecondaryAction() {
        // Same construction as the primary action, from the secondary URI and label.
        return new Action(secondaryUri, secondaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    /**
     * Always null: this item supplies at most two actions.
     */
    @Override
    public Action getTertiaryAction() {
        return null;
    }
}

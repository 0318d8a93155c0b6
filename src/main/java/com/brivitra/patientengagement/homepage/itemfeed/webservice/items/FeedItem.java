/*
 * Holds one server feed item: its identifiers, display text, icon keys, up to three actions and
 * the audit data that goes with them. Gson maps the annotated fields and FeedItemAdapter picks the
 * concrete class; _hidden has no SerializedName and is switched through setHidden. The three
 * action getters meet FeedActionButtonsControl.ActionButtonsListener, so the item itself tells the
 * button control what to show. The icon getters turn keys into images through HealthSummaryIcons.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HealthSummaryIcons;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A feed item as the server sends it; subclasses are chosen by {@link FeedItemAdapter}.
 */
@JsonAdapter(FeedItemAdapter.class)
public class FeedItem extends AbstractFeedItem implements FeedActionButtonsControl.ActionButtonsListener {

    @SerializedName("Identifier")
    private String _identifier;

    @SerializedName("TopicId")
    private int _topicId;

    @SerializedName("DisplayText")
    private String _displayText;

    @SerializedName("IconKey")
    private String _iconKey;

    @SerializedName("SubIconKey")
    private String _subIconKey;

    /**
     * The three actions are protected, unlike the other fields, so subclasses can read or replace
     * them directly.
     */
    @SerializedName("PrimaryAction")
    protected Action _primaryAction;

    @SerializedName("SecondaryAction")
    protected Action _secondaryAction;

    @SerializedName("TertiaryAction")
    protected Action _tertiaryAction;

    @SerializedName("CareEverywhereInformation")
    private CareEverywhereInformation _careEverywhereInformation;

    @SerializedName("ActionAuditId")
    private String _actionAuditId;

    @SerializedName("ActionAuditExtras")
    private Map<String, String> _actionAuditExtras;

    private boolean _hidden;

    public String getIdentifier() {
        return _identifier;
    }

    public int getTopicId() {
        return _topicId;
    }

    public String getDisplayText() {
        return _displayText;
    }

    public CareEverywhereInformation getCareEverywhereInformation() {
        return _careEverywhereInformation;
    }

    public String getActionAuditId() {
        return _actionAuditId;
    }

    public Map<String, String> getActionAuditExtras() {
        return _actionAuditExtras;
    }

    @Nullable
    public IImageDataSource getIcon(Context context) {
        // A null or blank key gives null instead of an icon, so callers must handle a missing
        // image; only a non-blank key reaches HealthSummaryIcons.
        if (StringUtils.isBlank(_iconKey)) {
            return null;
        }
        return HealthSummaryIcons.createHealthSummaryIcon(context, _iconKey);
    }

    @Nullable
    public IImageDataSource getSubicon(Context context) {
        // Same rule as getIcon, applied to the sub-icon key.
        if (StringUtils.isBlank(_subIconKey)) {
            return null;
        }
        return HealthSummaryIcons.createHealthSummaryIcon(context, _subIconKey);
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    @Override
    public Action getPrimaryAction() {
        return _primaryAction;
    }

    @Override
    public Action getSecondaryAction() {
        return _secondaryAction;
    }

    @Override
    public Action getTertiaryAction() {
        return _tertiaryAction;
    }

    @Override
    public int getViewHolderLayoutId() {
        // The default cell layout. Subclasses such as ErrorFeedItem and MyChartNowFeedItem
        // override it, and that override is what makes ContainerViewHolder inflate a different
        // cell.
        return R.layout.wp_hmp_feed_cell;
    }
}

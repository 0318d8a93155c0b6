/*
 * Holds a message preview card read from JSON and exposes the sender's photo through
 * IProviderImageDataSource. It reports the sender ser id as an encrypted provider id, and the
 * inherited getCareEverywhereInformation result as the organization. getPrimaryAction returns a
 * copy of the inherited primary action with its URI rewritten to a legacymessagedetail route.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;

    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText;

    @SerializedName("SenderDisplayText")
    private String _senderDisplayText;

    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl;

    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey;

    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText;

    @SerializedName("SenderSerId")
    private String _senderSerId;

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    /**
     * The photo counts as stored on a blob only when both the blob key and the sender ser id are
     * non-blank.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isBlank(_senderPhotoBlobKey) && !StringUtils.isBlank(_senderSerId);
    }

    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_message;
    }

    /**
     * Always true; getProviderID returns the sender ser id exactly as read from JSON.
     */
    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    @Override
    public String getImageURL() {
        return getSenderPhotoUrl();
    }

    @Override
    public String getProviderID() {
        return getSenderSerId();
    }

    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    @Override
    public Action getPrimaryAction() {
        // Builds a new Action instead of changing the inherited _primaryAction, so every call
        // rewrites from the same source URI.
        Action primary = _primaryAction;
        String uri = "";

        if(primary != null) {
            String actionUri = primary.getUri();

            if(actionUri != null) {
                // Pattern.quote makes the slash and text literal, and the search ignores case, so
                // "messaging/review" also matches.
                Pattern pattern = Pattern.compile(Pattern.quote("Messaging/Review"), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(actionUri);

                if (matcher.find()) {
                    // The (?i) prefix makes replaceAll case-insensitive as well, and every
                    // occurrence is replaced, e.g. ".../Messaging/Review?id=4" becomes
                    // ".../legacymessagedetail?id=4".
                    String redirectUriNeedle = "(?i)" + Pattern.quote("Messaging/Review");
                    String redirectUriReplacement = "legacymessagedetail";
                    uri = actionUri.replaceAll(redirectUriNeedle, redirectUriReplacement);
                } else {
                    // Tried only when no review path was found, e.g. ".../MessageDetail/4" becomes
                    // ".../legacymessagedetail/4".
                    Pattern messageDetailPattern = Pattern.compile(Pattern.quote("messagedetail"), Pattern.CASE_INSENSITIVE);
                    Matcher messageDetailMatcher = messageDetailPattern.matcher(actionUri);

                    if(messageDetailMatcher.find()) {
                        String redirectUriNeedle = "(?i)" + Pattern.quote("messagedetail");
                        String redirectUriReplacement = "legacymessagedetail";
                        uri = actionUri.replaceAll(redirectUriNeedle, redirectUriReplacement);
                    }

                }
            }
        }

        // A null primary gives null. Otherwise display text, type and icon key are kept, and the
        // URI is the rewritten one, or empty when the source URI was null or matched neither
        // pattern.
        return primary == null ? null : new Action(uri, primary.getDisplayText(), primary.getType(), primary.getIconKey());
    }
}

/*
 * A Gson-populated test-result feed item that exposes result and comment text and also serves as a
 * provider image source. The image-source overrides read the private fields: the photo URL is
 * passed through as is, and a photo counts as blob-hosted when both the blob key and the provider
 * ID are present. The provider ID is URL-decoded on each request and is always reported as
 * encrypted. The organization comes from the inherited care-everywhere information.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TestResultFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("CommentPreviewDisplayText")
    private String _commentPreviewDisplayText;

    @SerializedName("ResultDetailsDisplayText")
    private String _resultDetailsDisplayText;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    @SerializedName("ProviderSerId")
    private String _providerSerId;

    @SerializedName("ProviderPhotoUrl")
    private String _providerPhotoUrl;

    @SerializedName("ProviderPhotoBlobKey")
    private String _providerPhotoBlobKey;

    private String getProviderPhotoUrl() {
        return _providerPhotoUrl;
    }

    // _providerSerId is URL-encoded, so decode it before handing it out as the provider ID.
    private String getProviderSerId() {
        if (_providerSerId == null) {
            return null;
        }
        try {
            // Decoding happens on every call, so the field keeps its wire form; for example
            // "a%3Db" comes back as "a=b", and a literal "+" becomes a space.
            return URLDecoder.decode(_providerSerId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only matters in
            // theory; it returns null, the same as a missing ID.
            e.printStackTrace();
            return null;
        }
    }

    private boolean isBlobPhoto(){
        // Both checks use the raw, still-encoded ID, so a blob photo is only reported when a key
        // and some ID text are both present.
        return !StringUtils.isBlank(_providerPhotoBlobKey) && !StringUtils.isBlank(_providerSerId);
    }

    public String getCommentPreviewDisplayText() {
        return _commentPreviewDisplayText;
    }

    public String getResultDetailsDisplayText() {
        return _resultDetailsDisplayText;
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_test_result;
    }

    public boolean hasComment() {
        // A blank preview counts as no comment.
        return !StringUtils.isBlank(getCommentPreviewDisplayText());
    }

    @Override
    public String getImageURL() {
        return getProviderPhotoUrl();
    }

    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }

    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public boolean isProviderIdEncrypted() {
        // Always true, so image consumers are told that the ID from getProviderID is in its
        // encrypted form.
        return true;
    }

    @Override
    public String getProviderID() {
        return getProviderSerId();
    }
}

/*
 * Adds blob-photo data to a cached image source. hasPhotoOnBlob chooses which path is taken, and
 * when it is true, getSerId and getOrganization identify the request.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * A provider photo: loaded from its URL, or, when it is stored on the server as a blob, requested by
 * the provider's ID from the provider's organization.
 */
public interface ImageSource2 extends ImageSource {
    boolean hasPhotoOnBlob();

    /**
     * @return the provider's ID used to request a blob photo
     */
    String getSerId();

    OrganizationInfo getOrganization();
}

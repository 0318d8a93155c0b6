/*
 * Builds the SOAP body for the provider blob photo call that ImageLoader2 posts, from a provider
 * ID and an optional organization.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;

/**
 * A representation of a request to access a provider photo from the server.
 *
 */

public class ProviderPhotoRequest {
    private String serId;
    private OrganizationInfo organization;


    public ProviderPhotoRequest(String id, OrganizationInfo organizationInfo) {
        serId = id;
        organization = organizationInfo;
    }

    /**
     * Throws IOException from the builder; ImageLoader2 reports that as a load error to its
     * listener.
     */
    public String toRequestXml() throws IOException {
        SoapRequestBuilder xml = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        xml.beginRequest();
        xml.startElement("GetProviderPhotoBlobRequest");
        xml.addElement("SerID", serId);
        // Without an organization only SerID is sent; otherwise its ID and its external flag, as
        // the text true or false, follow.
        if (organization != null) {
            xml.addElement("OrganizationID", organization.getOrganizationId());
            xml.addElement("IsExternal", String.valueOf(organization.isExternal()));
        }
        xml.endElement("GetProviderPhotoBlobRequest");
        xml.finish();
        return xml.toString();
    }
}

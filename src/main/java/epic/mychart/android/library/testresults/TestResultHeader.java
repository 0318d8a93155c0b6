/*
 * Holds the summary of one test result, including name, dates, status, read and abnormal flags,
 * and preview text with a provider photo reference. It is filled either by parseFromXml or from a
 * Parcel. parseFromXml reads the child elements of one named element, matching tag names without
 * regard to case, and fills the organization in place. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. As an ImageSource2, it gives an image cache key
 * built from the provider id, or else from the photo URL.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a header object for a test result.
 */
public class TestResultHeader implements IParcelable, ImageSource2 {

    /////////////////////////
    //// Private Members ////
    /////////////////////////
    private String id;
    private String name;
    /**
     * Raw text of the "DAT" element, stored as received; it is separate from resultDate, which is
     * parsed from "ResultDate".
     */
    private String dateString;
    /**
     * Null when no date was parsed; a Parcel carries this as -1.
     */
    private Date resultDate;
    private String orderedBy;
    private String status;
    private boolean isAbnormal;
    /**
     * Read from the "IsResultTimeNull" element; it is not derived from resultDate.
     */
    private boolean isResultTimeNull;
    private boolean read;
    /**
     * Changed only by parseFromXml, the Parcel constructor or the protected setter.
     */
    private boolean hideDetails;
    protected String previewBody;
    protected String previewName;

    /**
     * Created by the default constructor so that parseFromXml can fill it in place when an
     * "Organization" element appears.
     */
    private OrganizationInfo organization;

    protected String previewProviderPhotoUrl;
    /**
     * Read through getSerId, which normalizes it before getImageKey uses it.
     */
    private String previewProviderId;
    private boolean hasPreviewProviderPhotoOnBlob;

    /////////////////////////
    //// Setters ////
    /////////////////////////

    private void setPreviewProviderId(String previewProviderId) {
        this.previewProviderId = previewProviderId;
    }

    private void setHasPreviewProviderPhotoOnBlob(boolean hasPreviewProviderPhotoOnBlob) {
        this.hasPreviewProviderPhotoOnBlob = hasPreviewProviderPhotoOnBlob;
    }

    public void setAbnormal(boolean abnormal) {
        isAbnormal = abnormal;
    }

    public void setResultTimeNull(boolean resultTimeNull) {
        isResultTimeNull = resultTimeNull;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrderedBy(String orderedBy) {
        this.orderedBy = orderedBy;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public void setPreviewBody(String previewBody) {
        this.previewBody = previewBody;
    }

    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /////////////////////////
    //// Getters ////
    /////////////////////////

    public boolean isHideDetails() {
        return hideDetails;
    }

    @Override
    public String getImageUrl() {
        return previewProviderPhotoUrl;
    }

    public String getDateString() {
        return dateString;
    }

    @Override
    public String getSerId() {
        // Returns the id after StringUtil.normalize; getImageKey tests this normalized value, not
        // the raw field.
        return StringUtil.normalize(previewProviderId);
    }

    public String getName() {
        return name;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getImageKey() {
        // A provider id takes priority: a nonblank id gives a provider key that also includes the
        // organization. Only without an id does a nonblank photo URL give a URL-based key.
        if (!StringUtils.isBlank((getSerId()))) {
            return ImageCache.makeProviderKey(getSerId(), getOrganization());
        } else if (!StringUtils.isBlank(getImageUrl())) {
            return ImageCache.makeKey(getImageUrl());
        }
        // Null when there is neither a provider id nor a photo URL.
        return null;
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasPreviewProviderPhotoOnBlob;
    }

    public boolean isResultTimeNull() {
        return isResultTimeNull;
    }

    public String getId() {
        return id;
    }

    public String getOrderedBy() {
        return orderedBy;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public String getStatus() {
        return status;
    }

    /////////////////////////
    //// Constructors ////
    /////////////////////////

    /**
     * Creates a new, empty instance of the <code>TestResultHeader</code> class.
     */
    public TestResultHeader() {
        // The Organization branch of parseFromXml calls parseFromXml on this instance, so this
        // object must exist before parsing.
        organization = new OrganizationInfo();
    }

    /**
     * Creates a new instance of the <code>TestResultHeader</code> class with the given parameters.
     *
     * @param in A <code>Parcel</code> containing the test results info.
     */
    public TestResultHeader(Parcel in) {
        // The five flags are packed into one array; slot order must match the array written in
        // writeToParcel.
        boolean[] bArray = new boolean[5];
        // Strings are read in the same order writeToParcel writes them: id, name, dateString,
        // orderedBy, status.
        id = in.readString();
        name = in.readString();
        dateString = in.readString();
        orderedBy = in.readString();
        status = in.readString();
        in.readBooleanArray(bArray);
        isAbnormal = bArray[0];
        isResultTimeNull = bArray[1];
        read = bArray[2];
        hasPreviewProviderPhotoOnBlob = bArray[3];
        hideDetails = bArray[4];
        // -1 is the marker writeToParcel writes for a missing result date, so resultDate stays
        // null in that case.
        final long time = in.readLong();
        if (time != -1) {
            resultDate = new Date(time);
        }
        // The remaining strings and the organization follow the flags and the date, matching the
        // write order.
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        previewProviderId = in.readString();
        // hideDetails is restored from the flag array above.
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * Decodes the header information for a test result from XML.
     *
     * @param xpp     A pull parser to read the test result info from.
     * @param context The context of the specified XML.
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String context) throws XmlPullParserException, IOException {
        // Moves past the start tag of the context element, so the loop sees only its contents.
        int event = xpp.next();

        // Stops once the parser leaves the element named by context; start tags not listed below
        // are skipped.
        while (XmlUtil.isInsideElement(xpp, event, context)) {
            if (event == XmlPullParser.START_TAG) {
                String localName = XmlUtil.getLocalName(xpp);
                if (localName.equalsIgnoreCase("Name")) {
                    setName(xpp.nextText());
                } else if (localName.equalsIgnoreCase("ObjectID")) {
                    setId(xpp.nextText());
                } else if (localName.equalsIgnoreCase("DAT")) {
                    setDateString(xpp.nextText());
                } else if (localName.equalsIgnoreCase("IsAbnormal")) {
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // text, including empty text, sets the flag to false.
                    setAbnormal(Boolean.valueOf(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("IsResultTimeNull")) {
                    setResultTimeNull(Boolean.valueOf(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("OrderedBy")) {
                    setOrderedBy(xpp.nextText());
                } else if (localName.equalsIgnoreCase("PreviewBody")) {
                    setPreviewBody(xpp.nextText());
                } else if (localName.equalsIgnoreCase("PreviewName")) {
                    setPreviewName(xpp.nextText());
                } else if (localName.equalsIgnoreCase("PreviewProviderPhotoURL")) {
                    setPreviewProviderPhotoUrl(xpp.nextText());
                } else if (localName.equalsIgnoreCase("PreviewProviderID")) {
                    setPreviewProviderId(xpp.nextText());
                } else if(localName.equalsIgnoreCase("HasPreviewProviderPhotoOnBlob")) {
                    setHasPreviewProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("Read")) {
                    setRead(Boolean.valueOf(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("ResultDate")) {
                    // The text goes through DateUtil.parseDate; resultDate takes whatever that
                    // returns.
                    setResultDate(DateUtil.parseDate(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("Status")) {
                    setStatus(xpp.nextText());
                } else if (localName.equalsIgnoreCase("Organization")) {
                    // Fills the existing organization object from its own element, then stores
                    // that same object back.
                    organization.parseFromXml(xpp, "Organization");
                    setOrganization(organization);
                } else if (localName.equalsIgnoreCase("HideDetails")) {
                    setHideDetails(Boolean.valueOf(xpp.nextText()));
                }
            }

            // nextText in a branch above has already moved to the matching end tag, so this step
            // moves on to the next sibling or the closing tag.
            event = xpp.next();
        }
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    /**
     * Writes the test result header information to a parcel.
     *
     * @param dest  The <code>Parcel</code> to write to.
     * @param flags The <code>int</code> representing serialization options passed to the <code>writeToParcel</code> method.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(dateString);
        dest.writeString(orderedBy);
        dest.writeString(status);
        // hideDetails travels in this array alongside the other flags.
        dest.writeBooleanArray(new boolean[]{isAbnormal, isResultTimeNull, read,
                hasPreviewProviderPhotoOnBlob, hideDetails});
        // A null date is written as -1, which the Parcel constructor reads as no date.
        dest.writeLong(resultDate == null ? -1 : resultDate.getTime());
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeString(previewProviderId);
        // The organization goes last and is read last in the Parcel constructor.
        dest.writeParcelable(organization, flags);
    }

    protected void setHideDetails(boolean hideDetails) {
        this.hideDetails = hideDetails;
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled form carries no file descriptors.
        return 0;
    }

    /**
     * Android uses this to rebuild headers from a Parcel through the Parcel constructor and to
     * size arrays of them.
     */
    public static final Parcelable.Creator<TestResultHeader> CREATOR = new Parcelable.Creator<TestResultHeader>() {
        @Override
        public TestResultHeader createFromParcel(Parcel in) {
            return new TestResultHeader(in);
        }

        @Override
        public TestResultHeader[] newArray(int size) {
            return new TestResultHeader[size];
        }
    };

    protected void setPreviewProviderPhotoUrl(String previewProviderPhotoUrl) {
        this.previewProviderPhotoUrl = previewProviderPhotoUrl;
    }
}

/*
 * Holds one comment on a test result, filled either by parseFromXml from a response element or by
 * rebuilding from a Parcel, and exposes the commenting provider's photo to the image loader
 * through the ImageSource2 methods. The organization is never read from XML, so it is only present
 * if setOrganization is called, and getImageKey scopes a provider key to whatever organization is
 * held at that moment. Writing to a Parcel and reading from one share a single fixed field order,
 * so a change on either side must be made on the other as well.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.UrlEncoder;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A result comment whose provider photo is found through ImageSource2. The providerId and
 * hasProviderPhotoOnBlob fields are parceled, so copies rebuilt from a Parcel keep them.
 */
public class TestComment implements IParcelable, ImageSource2
{
    /**
     * Null when the response gave no date; it is parceled as -1 so the reader can restore null
     * instead of a real time.
     */
    private Date date;
    private String providerName;
    private String providerPhotoUrl;
    /**
     * Raw provider ID as received; getSerId returns it normalized, and that normalized form
     * decides which kind of image key is built.
     */
    private String providerId;
    private String text;
    private String viewedBy;
    private Date viewedDate;
    /**
     * Set only through setOrganization, never from XML; it is parceled, so a rebuilt copy keys
     * provider images to the same organization.
     */
    private OrganizationInfo organization;
    private boolean hasProviderPhotoOnBlob;

    public TestComment() {
    }

    public Date getViewedDate() {
        return viewedDate;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getProviderPhotoUrl() {
        return providerPhotoUrl;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getTrimmedText() {
        return text.trim();
    }

    //region IParcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1, the value the Parcel constructor checks for to leave the
        // field null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(providerName);
        dest.writeString(providerPhotoUrl);
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate == null ? -1 : viewedDate.getTime());
        dest.writeParcelable(organization, flags);
        dest.writeString(providerId);
        // The flag travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (hasProviderPhotoOnBlob ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TestComment> CREATOR = new Parcelable.Creator<TestComment>() {
        @Override
        public TestComment createFromParcel(final Parcel source) {
            return new TestComment(source);
        }

        @Override
        public TestComment[] newArray(final int size) {
            return new TestComment[size];
        }
    };

    /**
     * The read order must mirror writeToParcel exactly: date, name, photo URL, text, viewedBy,
     * viewedDate, organization, providerId, hasProviderPhotoOnBlob.
     */
    public TestComment(Parcel in) {
        // The same local is reused for both dates; -1 in either slot leaves that date null.
        long time = in.readLong();
        if (time != -1) {
            this.date = new Date(time);
        }
        this.providerName = in.readString();
        this.providerPhotoUrl = in.readString();
        this.text = in.readString();
        this.viewedBy = in.readString();
        time = in.readLong();
        if (time != -1) {
            this.viewedDate = new Date(time);
        }
        this.organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        this.providerId = in.readString();
        this.hasProviderPhotoOnBlob = in.readByte() != 0;
    }

    //endregion

    //region ImageSource2

    @Override
    public String getImageUrl(){
        return getProviderPhotoUrl();
    }

    @Override
    public String getSerId() {
        return UrlEncoder.normalize(providerId);
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getImageKey() {

        // Stays null when both the provider ID and the photo URL are blank, so callers get no key
        // at all.
        String url = null;

        // The provider ID wins over the URL: when both are present the key comes from
        // makeProviderKey with the organization, and the URL key is used only when the ID is
        // blank.
        if(!StringUtils.isBlank(getSerId())) {

            url = ImageCache.makeProviderKey(getSerId(), getOrganization());

        } else if(!StringUtils.isBlank(getImageUrl())) {

            url = ImageCache.makeKey(getImageUrl());
        }

        return url;

    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasProviderPhotoOnBlob;
    }

    public void setOrganization(OrganizationInfo organizationInfo) {
        organization = organizationInfo;
    }

    //endregion ImageSource2

    //region IXmlSerializable

    @Override
    public void parseFromXml(XmlPullParser xpp, String prefix) throws XmlPullParserException, IOException
    {
        // Starts at the event after the opening tag and runs until isInsideElement reports that
        // the element for prefix has ended; start tags with names not listed below are passed
        // over.
        int eventType = xpp.next();
        while(XmlUtil.isInsideElement(xpp, eventType, prefix))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String org = XmlUtil.getLocalName(xpp);
                // Names match case-insensitively, so "date" and "DATE" both set the date.
                if (org.equalsIgnoreCase("Date")) {
                    this.setDate(DateUtil.parseDate(xpp.nextText()));
                }
                else if (org.equalsIgnoreCase("ProviderName")) {
                    setProviderName(xpp.nextText());
                }
                else if (org.equalsIgnoreCase("ProviderPhotoURL")) {
                    setProviderPhotoUrl(xpp.nextText());
                }
                else if (org.equalsIgnoreCase("ProviderID")){
                    setProviderId(xpp.nextText());
                }
                else if (org.equalsIgnoreCase("HasProviderPhotoOnBlob")){
                    // Boolean.valueOf yields true only for "true" in any letter case; text such as
                    // "1", "yes" or an empty string gives false.
                    setHasProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
                }
                else if (org.equalsIgnoreCase("Text")) {
                    // Comment text arrives URL-encoded and is decoded before it is stored; the
                    // other strings are stored as received.
                    setText(UrlEncoder.decode(xpp.nextText()));
                }
                else if (org.equalsIgnoreCase("ViewedBy")) {
                    setViewedBy(xpp.nextText());
                }
                else if (org.equalsIgnoreCase("ViewedDate")) {
                    setViewedDate(DateUtil.parseDate(xpp.nextText()));
                }
            }

            // After nextText the parser sits on the element's end tag, so this step moves on to
            // the next sibling or to the closing tag.
            eventType = xpp.next();
        }
    }

    //endregion

    public void setViewedDate(Date viewedDate)
    {
        this.viewedDate = viewedDate;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setProviderPhotoUrl(String url)
    {
        this.providerPhotoUrl = url;
    }

    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setViewedBy(String viewedBy) {
        this.viewedBy = viewedBy;
    }

    private void setProviderId(String providerId){
        this.providerId = providerId;
    }

    private void setHasProviderPhotoOnBlob(boolean hasProviderPhotoOnBlob) {
        this.hasProviderPhotoOnBlob = hasProviderPhotoOnBlob;
    }
}

/*
 * Holds one organization's ID, name, logo URL, link type, link status, external flag and last
 * refresh date. It is filled by one of four routes: parseFromXml, copying an IOrganizationInfo,
 * decoding a caret-separated string, or reading a Parcel. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. The logo URL also serves as the image source,
 * giving both the URL and the ImageCache key.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains basic information about an organization: its ID, name, logo URL,
 * link type, link status, last refresh date and whether it is external.
 */
public class OrganizationInfo implements IParcelable, ImageSource {

    @SerializedName("OrganizationID")
    private String organizationId = "";
    @SerializedName("OrganizationName")
    private String organizationName = "";
    @SerializedName("LogoUrl")
    private String logoUrl = "";
    /**
     * getLinkType and writeToParcel treat a null value here as Undefined.
     */
    private PEOrganizationInfo.OrganizationLinkType linkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
    /**
     * writeToParcel writes the Blank value in place of null, and isH2gRestricted compares against
     * this field.
     */
    private CommunityUtil.CommunityLinkStatus linkStatus = CommunityUtil.CommunityLinkStatus.Blank;
    @SerializedName("IsExternal")
    private boolean isExternal;
    /**
     * Null until set; it travels through a Parcel as -1.
     */
    private Date lastRefreshDate;

    public OrganizationInfo(){}

    public Date getLastRefreshDate(){
        return lastRefreshDate;
    }

    public CommunityUtil.CommunityLinkStatus getLinkStatus(){
        return linkStatus;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public PEOrganizationInfo.OrganizationLinkType getLinkType() {
        // Stores the replacement, so the field itself stops being null after the first call.
        if (linkType == null){
            linkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
        }
        return linkType;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getOrganizationName(){
        return organizationName;
    }

    @Override
    public String getImageUrl() {
        return getLogoUrl();
    }

    @Override
    public String getImageKey(){
        return ImageCache.makeKey(getLogoUrl());
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isExternal(){
        return isExternal;
    }

    /**
     * @return true when the organization is an external one whose linked account is inactive, so
     * the user has no access to it through the link
     */
    public boolean isH2gRestricted() {
        // Both conditions are required: an external organization with status Blank gives false.
        return isExternal && linkStatus == CommunityUtil.CommunityLinkStatus.MissingDataDueToInactiveAccount;
    }

    public void setLogoUrl(String logoUrl){
        this.logoUrl = logoUrl;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; null, "1" or "yes" all give
     * false.
     */
    public void setIsExternal(String isExternal){
        this.isExternal = Boolean.valueOf(isExternal);
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        // Steps event by event until XmlUtil.isInsideElement reports the end of parentTag; start
        // tags that no case matches are simply passed over.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentTag)) {
            if (event == XmlPullParser.START_TAG) {
                // All switch keys are lowercase, so tag names are compared only after
                // StringUtil.normalizeTag.
                String element = StringUtil.normalizeTag(XmlUtil.getLocalName(parser));
                switch (element) {
                    case "organizationname":
                        setOrganizationName(parser.nextText());
                        break;
                    case "organizationid":
                        setOrganizationId(parser.nextText());
                        break;
                    case "lastrefreshdate":
                        setLastRefreshDate(DateUtil.parseDate(parser.nextText()));
                        break;
                    case "isexternal":
                        setIsExternal(parser.nextText());
                        break;
                    case "logourl":
                        setLogoUrl(parser.nextText());
                        break;
                    case "organizationlinktype":
                        // Any exception from reading or parsing, such as for the text "abc", falls
                        // back to link type code 0.
                        try {
                            setLinkType(Integer.parseInt(parser.nextText()));
                        }catch (Exception e){
                            setLinkType(0);
                        }
                        break;
                }
            }
            // nextText leaves the parser on the element's end tag, so this advances past it.
            event = parser.next();
        }
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setLinkType(int linkType) {
        // The int code is mapped to an enum constant through getEnum.
        this.linkType = PEOrganizationInfo.OrganizationLinkType.getEnum(linkType);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ID, name, external flag, logo URL, status code, link type code and date
        // millis in that order, and the Parcel constructor reads them back in the same order.
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        // The flag is written as a one-element array, which the Parcel constructor reads back into
        // a length-1 array.
        dest.writeBooleanArray(new boolean[]{isExternal});
        dest.writeString(logoUrl);
        if (linkStatus != null) {
            dest.writeInt(linkStatus.getValue());
        } else {
            dest.writeInt(CommunityUtil.CommunityLinkStatus.Blank.getValue());
        }
        // Uses getLinkType(), the accessor that replaces a null linkType with Undefined.
        dest.writeInt(getLinkType().getValue());
        // -1 marks a null date, so a Date whose time is exactly -1 ms would read back as null.
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setOrganizationName(String name){
        organizationName = name;
    }

    public OrganizationInfo(boolean isExternal){
        this.isExternal = isExternal;
    }

    public OrganizationInfo(IOrganizationInfo organizationInfo) {
        this.organizationId = organizationInfo.getOrganizationID();
        this.organizationName = organizationInfo.getOrganizationName();
        // Converts the int status code to the enum through getEnum.
        this.linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(organizationInfo.getLinkStatus());
        this.logoUrl = organizationInfo.getLogoUrl();
        this.isExternal = organizationInfo.isExternal();
        this.linkType = PEOrganizationInfo.OrganizationLinkType.getEnum(organizationInfo.getOrganizationLinkType());
        this.lastRefreshDate = organizationInfo.getLastRefreshDate();
    }

    public OrganizationInfo(String organizationId, String organizationName, boolean isExternal) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.isExternal = isExternal;
    }

    /**
     * Parses the external link data from the encodedString.
     * @param encodedString caret-separated ID, name, link status and logo URL
     */
    public OrganizationInfo(String encodedString){

        if (encodedString == null) {
            return;
        }

        // A limit of -1 keeps trailing empty fields, so "7^Clinic^2^" splits into four parts with
        // an empty logo URL; any other part count leaves every field at its default.
        String[] strings = encodedString.split("\\^", -1);
        if (strings.length == 4) {
            this.organizationId = strings[0];
            this.organizationName = strings[1];
            // A non-numeric status part makes parseInt throw NumberFormatException, which leaves
            // this constructor uncaught.
            this.linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(Integer.parseInt(strings[2]));
            this.logoUrl = strings[3];
            // A successfully decoded string always marks the organization as external.
            this.isExternal = true;
        }
    }

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {

        @Override
        public OrganizationInfo createFromParcel(Parcel parcel) {
            return new OrganizationInfo(parcel);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    /**
     * Reads the fields in the same order that writeToParcel writes them; a change to either method
     * must be mirrored in the other.
     */
    public OrganizationInfo(Parcel in) {
        boolean[] isExt = new boolean[1];
        this.organizationId = in.readString();
        this.organizationName = in.readString();
        in.readBooleanArray(isExt);
        this.isExternal = isExt[0];
        this.logoUrl = in.readString();
        this.linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(in.readInt());
        // setLinkType maps the code through getEnum, as the XML path does.
        this.setLinkType(in.readInt());
        long dateAsTimeInMillis = in.readLong();
        // The -1 value leaves lastRefreshDate null, undoing the null handling in writeToParcel.
        if( dateAsTimeInMillis != -1)
            this.lastRefreshDate = new Date(dateAsTimeInMillis);
    }
}

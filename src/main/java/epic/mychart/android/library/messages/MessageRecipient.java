/*
 * MessageRecipient models one person or group a message can be addressed to. It can be built three
 * ways: parseFromXml fills it from a server XML element, CREATOR rebuilds it from a Parcel, or a
 * package constructor copies it from a messaging component provider. formatDisplayName assembles a
 * label from the name, PCP flag, template and out-of-contact date. updateDisplayName stores that
 * label so getDisplayName can return it. The image methods pick a serId-based URL first and a
 * photo URL second. hasProviderPhotoOnBlob and displayName are not carried through a Parcel, so a
 * rebuilt copy starts with false and the plain name.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.general.CustomStrings;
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
 * Holds information about a potential recipient of a message
 *
 */

public class MessageRecipient implements IParcelable, ImageSource2 {

    @NonNull
    private String objectId = "";
    private String name;
    private String legalName;
    private OrganizationInfo organization;
    private String displayName;
    private Date outOfContactEndDate;
    private MessageRecipientTemplate template;
    private boolean pcp;
    @Nullable
    private String pcpType = "";
    private String photoUrl;

    private String serId = "";
    private boolean hasProviderPhotoOnBlob;

    public MessageRecipient() {

    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        // The first next() moves past the enclosing start tag. Template is reset to UNKNOWN so an
        // element without a reciptemplate child still has a defined template.
        int event = parser.next();
        template = MessageRecipientTemplate.UNKNOWN;
        while (XmlUtil.isWithinElement(parser, event, namespace)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased before the switch, so matching ignores case. Tags not
                // listed fall through and their content is skipped by the following next() calls.
                String tag = (StringUtil.toLowerCase(XmlUtil.getElementName(parser)));
                switch (tag) {
                    case "pcptype":
                        setPcpType(parser.nextText());
                        break;
                    case "ispcp":
                        // Boolean.valueOf yields true only for the text "true" in any case; any
                        // other text gives false.
                        setPcp(Boolean.valueOf(parser.nextText()));
                        break;
                    case "objectid":
                        setObjectId(parser.nextText());
                        break;
                    case "legalname":
                        setLegalName(parser.nextText());
                        break;
                    case "reciptemplate":
                        setTemplateFromString(parser.nextText());
                        break;
                    case "oocenddate":
                        setOutOfContactEndDate(DateUtil.parseDate(parser.nextText()));
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    // Both tag spellings fill the same field after trimming; if both appear, the
                    // later one wins.
                    case "photourl":
                    case "providerphotourl":
                        photoUrl = parser.nextText().trim();
                        break;
                    case "hasproviderphotoonblob":
                        hasProviderPhotoOnBlob = Boolean.valueOf(parser.nextText());
                        break;
                    case "serid":
                        serId = parser.nextText();
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Until updateDisplayName has run, displayName is null and the bare name is returned.
     */
    public String getDisplayName() {
        if (!StringUtil.isEmpty(displayName)) {
            return displayName;
        }
        return getName();
    }

    private void setOutOfContactEndDate(Date date) {
        outOfContactEndDate = date;
    }

    private void setPcp(boolean pcp) {
        this.pcp = pcp;
    }

    private void setPcpType(String pcpType) {
        this.pcpType = pcpType;
    }

    /**
     * Only the two exact strings are recognised; any other value, including different case, maps
     * to UNKNOWN.
     */
    private void setTemplateFromString(String type) {
        switch (type) {
            case "WPMessageRecipientTemplateOffice":
                template = MessageRecipientTemplate.OFFICE;
                break;
            case "WPMessageRecipientTemplateList":
                template = MessageRecipientTemplate.LIST;
                break;
            default:
                template = MessageRecipientTemplate.UNKNOWN;
                break;
        }
    }

    private Date getOutOfContactEndDate() {
        return outOfContactEndDate;
    }

    private MessageRecipientTemplate getTemplate() {
        return template;
    }

    private boolean isPcp() {
        return pcp;
    }

    private void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    private void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Determine if the calling MessageRecipient is in the recipient list of the param.
     *
     * @param recipient potential recipient list
     * @return - true if the calling recipient is in the List (aka a segment recipient)
     * false otherwise.
     */
    boolean isInRecipientList(MessageRecipient recipient) {
        // The argument's objectId is read as pipe-separated entries of the form "S <id>". For
        // example, "S 12|S 34" checked against an objectId of "34" splits into "S 12" and "S 34".
        // The second entry becomes ["S","34"], which matches and returns true. Entries with more
        // or fewer than two tokens, or with a first token other than s/S, never match.
        String[] segmentsAdvised = recipient.getObjectId().split("\\|");
        String[] segmentIdSplit;

        for (int i = segmentsAdvised.length - 1; i >= 0; i--) {
            segmentIdSplit = segmentsAdvised[i].split("\\s+");
            if (segmentIdSplit.length == 2 && segmentIdSplit[0].equalsIgnoreCase("s") && segmentIdSplit[1].equals(objectId))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setOrganization(OrganizationInfo info) {
        organization = info;
    }


    private enum MessageRecipientTemplate {
        UNKNOWN,
        OFFICE,
        LIST;
    }

    void updateDisplayName(Context context) {
        displayName = formatDisplayName(context);
    }

    /**
     * Each step wraps the result of the step before it: the PCP wrapper comes first, then the
     * office or list template, then the out-of-contact date. Changing this order changes how the
     * wrappers nest.
     */
    String formatDisplayName(Context context) {
        String displayName = getName();
        // The PCP indicator text comes from CustomStrings, so it can differ per configuration.
        if (isPcp()) {
            displayName = String.format(context.getString(R.string.wp_compose_templatepcp), displayName, CustomStrings.getCustomString(context, CustomStrings.StringType.PCP_INDICATOR));
        }
        switch (getTemplate()) {
            case OFFICE:
                displayName = String.format(context.getString(R.string.wp_compose_templateoffice), displayName);
                break;
            case LIST:
                displayName = String.format(context.getString(R.string.wp_compose_templatelist), displayName);
                break;
            default:
                break;
        }
        // The date is formatted in the device's DATE style through DateUtil before being placed
        // into the out-of-contact template.
        if (getOutOfContactEndDate() != null)
            displayName = String.format(context.getString(R.string.wp_compose_ooctemplate), displayName, DateUtil.formatDate(context, getOutOfContactEndDate(), DateUtil.DateFormatType.DATE));

        return displayName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor field by
        // field; adding or reordering a field here requires the same change there.
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(objectId);
        dest.writeInt(pcp ? 1 : 0);
        dest.writeString(pcpType);
        // A null photo URL is written as "", so after a round trip it reads back as an empty
        // string rather than null.
        dest.writeString(photoUrl == null ? "" : photoUrl);
        // -1 stands for no date, so a Date whose epoch time is exactly -1 would come back as null.
        dest.writeLong(outOfContactEndDate == null ? -1 : outOfContactEndDate.getTime());
        // A null template is written as "". On read, valueOf("") throws IllegalArgumentException,
        // the catch turns that into null, and null survives the round trip.
        dest.writeString(template == null ? "" : template.name());
        dest.writeString(serId);
        dest.writeParcelable(organization, flags);
    }

    public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>() {
        @Override
        public MessageRecipient createFromParcel(Parcel source) {
            return new MessageRecipient(source);
        }

        @Override
        public MessageRecipient[] newArray(int size) {
            return new MessageRecipient[size];
        }
    };

    /**
     * hasProviderPhotoOnBlob and displayName are not read here, so they keep their defaults of
     * false and null.
     */
    private MessageRecipient(Parcel in) {
        name = in.readString();
        legalName = in.readString();
        objectId = in.readString();
        pcp = in.readInt() != 0;
        pcpType = in.readString();
        photoUrl = in.readString();
        long date = in.readLong();
        if (date != -1) {
            outOfContactEndDate = new Date(date);
        }
        try {
            template = MessageRecipientTemplate.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            template = null;
        }
        serId = in.readString();
        // OrganizationInfo's class loader is passed so the nested Parcelable can be recreated.
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * legalName is not set by this constructor, and serId keeps its "" default. Images for these
     * recipients therefore come only from the provider's photo URL.
     */
    MessageRecipient(@NonNull IMessagingComponentAPI.IMessageProvider provider) {
        name = provider.getName();
        objectId = provider.getId();
        pcp = provider.isPcp();
        pcpType = provider.getPcpType();
        outOfContactEndDate = provider.getOutOfContactEndDate();
        template = MessageRecipientTemplate.UNKNOWN;
        photoUrl = provider.getPhotoUrl();
    }

    public String getObjectId() {
        return objectId;
    }

    public String getLegalName() {
        return legalName;
    }

    @Nullable
    public String getProviderPhotoUrl() {
        return getPhotoUrl();
    }

    /**
     * The result is never null, so callers can test emptiness without a null check.
     */
    @NonNull
    public String getSerIdOrEmpty() {
        return StringUtil.emptyIfNull(getSerId());
    }

    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Nullable
    @Override
    public String getImageUrl() {
        // serId takes priority. With serId "" and a non-empty photo URL, the photo branch is used.
        // With both empty, the result is null.
        if (!StringUtils.isNullOrEmpty(getSerIdOrEmpty())) {
            return ImageCache.buildSerIdImageUrl(getSerIdOrEmpty(), getOrganization());
        } else if (!StringUtils.isNullOrEmpty(getProviderPhotoUrl())) {
            return ImageCache.buildPhotoImageUrl(getProviderPhotoUrl());
        }
        return null;
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasProviderPhotoOnBlob;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getSerId() {
        return serId;
    }

    @Override
    public String getImageKey() {
        // The image URL doubles as the cache key, so the key is null whenever getImageUrl finds no
        // image.
        return getImageUrl();
    }
}

/*
 * Models one allergy entry that is filled from an XML response, passed between Android components
 * as a Parcel, and able to offer inline education. parseFromXml walks the child elements of the
 * given parent tag and stores each known one, ignoring the rest. getInlineEducationSource builds
 * an education source whose answers depend on whether the first organization info is external,
 * choosing between lookup by id and search by name. The parcel form carries every field except
 * orgInfos, so a copy made from a Parcel starts with an empty organization list.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a single allergy
 */
public class Allergy implements IParcelable {
    private Date date;
    private String name;
    /**
     * Starts as an empty list so the Parcel constructor can read reactions straight into it; field
     * initializers run before that constructor's body.
     */
    private List<String> reactions = new ArrayList<>();
    private List<OrganizationInfo> orgInfos;
    private String id;
    /**
     * Defaults to UNKNOWN so an entry with a missing or blank type element still has a type with
     * an icon.
     */
    private AllergyType type = AllergyType.UNKNOWN;
    private String updateComments;
    private int updateStatus;
    
    public Allergy() {
        orgInfos = new ArrayList<>();
    }

    public IInlineEducationSource getInlineEducationSource() {
        return new IInlineEducationSource() {
            @Override
            public boolean isEducationAvailable() {
                // An external first organization needs a name to search by; otherwise either an id
                // or a name suffices. For example, an internal allergy with an id and no name is
                // available when the provider enables allergy education.
                if (isFirstOrgInfoRestricted() && StringUtils.isBlank(name)) {
                    return false;
                }
                if (!isFirstOrgInfoRestricted() && StringUtils.isBlank(id) && StringUtils.isBlank(name)) {
                    return false;
                }
                return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType());
            }

            @Override
            public String getEducationId() {
                return id;
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                return InlineEducationContextProvider.InlineEducationType.ALLERGIES;
            }

            @Override
            public String getSearchKeyword() {
                // The name is the search text only when the entry can't be looked up by id: an
                // internal allergy with a nonblank id gets an empty keyword, while an external one
                // named "Peanut" gets "Peanut" even if an id is set.
                if (StringUtils.isBlank(name)) {
                    return "";
                }
                if (!isFirstOrgInfoRestricted() && !StringUtils.isBlank(id)) {
                    return "";
                }
                return name;
            }
        };
    }

    public AllergyType getType() {
        return type;
    }

    public List<OrganizationInfo> getOrgInfos() {
        return orgInfos;
    }

    public List<String> getReactions() {
        return reactions;
    }

    /**
     * Only the first entry is checked; an empty list counts as not external.
     */
    public boolean isFirstOrgInfoRestricted() {
        if (getOrgInfos().size() > 0) {
            return getOrgInfos().get(0).isExternal();
        }
        return false;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgInfos(List<OrganizationInfo> infos) {
        orgInfos = infos;
    }

    public void setReactions(List<String> reactions) {
        this.reactions = reactions;
    }

    /**
     * Parse the given XML into this allergy
     * @param parser The XML parser
     * @param parentTag The parent tag for the item
     * @throws XmlPullParserException Thrown if parsing fails
     * @throws IOException Thrown if parsing fails
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        // Advances past the current event, then reads events until isInsideElement reports the end
        // of parentTag.
        int eventType = parser.next();
        while (ResponseParser.isInsideElement(parser, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing the local name makes tag matching case-insensitive, so "OrgInfo" and
                // "orginfo" reach the same case.
                String localName = StringUtils.toLowerOrEmpty(ResponseParser.getLocalName(parser));
                switch (localName) {
                    case "date":
                        Date date = DateUtil.parseDate(parser.nextText());
                        setDate(date);
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "reactions":
                        List<String> reactions = new ArrayList<>();
                        ResponseParser.collectStrings(parser, eventType, reactions, "Reactions");
                        setReactions(reactions);
                        break;
                    case "id":
                        id = parser.nextText();
                        break;
                    case "orginfo":
                        setOrgInfos(ResponseParser.parseCustomObjectListFromParser(parser, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getItems());
                        break;
                    case "type":
                        String typeStr = parser.nextText();
                        if (!StringUtils.isBlank(typeStr)) {
                            // Integer.valueOf throws NumberFormatException on non-numeric text,
                            // which propagates out of parseFromXml; a number with no matching type
                            // becomes UNKNOWN.
                            type = AllergyType.getType(Integer.valueOf(typeStr));
                        }
                        break;
                    case "updatecomments":
                        updateComments = parser.nextText();
                        break;
                    case "updatestatus":
                        String updateStatusStr = parser.nextText();
                        if (!StringUtils.isBlank(updateStatusStr)) {
                            updateStatus = Integer.valueOf(updateStatusStr);
                        }
                        break;
                }
            }
            // Each loop pass advances one event; cases that use nextText leave the parser on the
            // element's end tag, which this call moves past.
            eventType = parser.next();
        }
    }

    /***Parcelable**********************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Allergy> CREATOR = new Parcelable.Creator<Allergy>() {
        @Override
        public Allergy createFromParcel(Parcel source) {
            return new Allergy(source);
        }

        @Override
        public Allergy[] newArray(int size) {
            return new Allergy[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing date is written as -1, and the Parcel constructor maps -1 back to null.
        dest.writeLong(date == null ? -1 : date.getTime());
        // The write order here must match the read order in the Parcel constructor exactly, since
        // Parcel values carry no names.
        dest.writeString(name);
        dest.writeStringList(reactions);
        dest.writeString(id);
        dest.writeInt(type.getValue());
        dest.writeString(updateComments);
        dest.writeInt(updateStatus);
    }

    public Allergy(Parcel source) {
        orgInfos = new ArrayList<>();
        long date = source.readLong();
        if (date != -1) {
            this.date = new Date(date);
        }
        this.name = source.readString();
        source.readStringList(this.reactions);
        this.id = source.readString();
        this.type = AllergyType.getType(source.readInt());
        this.updateComments = source.readString();
        this.updateStatus = source.readInt();
    }
}

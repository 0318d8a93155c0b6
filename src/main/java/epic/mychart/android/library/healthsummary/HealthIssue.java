package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a health issue, containing its name, the date it was noted, and the organizations it came from.
 */
public class HealthIssue implements IParcelable {

    /**
     * The name of the HealthIssue.
     */
    private String name;

    /**
     * The date the health issue was recorded.
     */
    private Date dateNoted = new Date(0);

    /**
     * The unique ID for this HealthIssue object.
     */
    private String id;

    /**
     * List of OrganizationInfo objects for the organizations this health issue came from.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();

    /**
     * The list of codes associated with this Health Issue
     */
    private List<HealthIssueCode> codeList;

    /**
     * The first valid code in the list of codes for this Health Issue.
     */
    private HealthIssueCode primaryCode;

    /**
     * Returns the java.util.Date object of when the health issue was recorded.
     */
    public Date getDateNoted() {
        return dateNoted;
    }

    /**
     * Creates a new {@link IInlineEducationSource} for this Health Issue, so that it can be used for displaying a link
     * to the Inline Education app.
     *
     * @return An {@link IInlineEducationSource} for this Health Issue
     */
    public IInlineEducationSource getInlineEducationSource() {
        // The returned source reads this issue's fields on every call, so later setter calls
        // change its answers.
        return new IInlineEducationSource() {
            @Override
            public boolean isEducationAvailable() {
                // The inline education link is only displayed if the Health Issue:
                // * is an org info diagnosis and has a valid primary code,
                // * is a non org info diagnosis and has a valid id (i.e. we will display keyword),
                // * or has a valid name.

                if (HealthIssue.this.isFromOrgInfo() && getPrimaryCode() == null && StringUtils.isBlank(HealthIssue.this.getName())) {
                    // Org-info issues need either a primary code or a non-blank name to offer
                    // education.
                    return false;
                } else if (!HealthIssue.this.isFromOrgInfo() && StringUtils.isBlank(HealthIssue.this.getId()) && StringUtils.isBlank(HealthIssue.this.getName())) {
                    // Non-org-info issues need either a non-blank id or a non-blank name.
                    return false;
                }
                return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType());
            }

            @Override
            public String getEducationId() {
                return HealthIssue.this.getId();
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                // Org-info issues with a primary code, and non-org-info issues with an id, use
                // DIAGNOSES. Everything else falls back to the keyword search type.
                if (HealthIssue.this.isFromOrgInfo() || StringUtils.isBlank(HealthIssue.this.getId())) {
                    if (HealthIssue.this.isFromOrgInfo() && getPrimaryCode() != null) {
                        return InlineEducationContextProvider.InlineEducationType.DIAGNOSES;
                    }

                    return InlineEducationContextProvider.InlineEducationType.KEYWORD_DIAGNOSES;
                }
                return InlineEducationContextProvider.InlineEducationType.DIAGNOSES;
            }

            @Override
            public String getSearchKeyword() {
                // A blank name always yields an empty term, even when a primary code exists.
                if (StringUtils.isBlank(HealthIssue.this.getName())) {
                    return "";
                }

                if (getPrimaryCode() != null) { // Valid Org info
                    // The term joins name, code and numeric code system with '^', for example
                    // "Asthma^J45^3".
                    return HealthIssue.this.getName() + "^" + getPrimaryCode().getCode() + "^" + getPrimaryCode().getCodeSystem();
                }

                // A non-org-info issue with an id is looked up by that id, so no search term is
                // sent.
                if (!HealthIssue.this.isFromOrgInfo() && !StringUtils.isBlank(HealthIssue.this.getId())) {
                    return "";
                }

                return HealthIssue.this.getName();
            }
        };
    }

    /**
     * Returns the unique ID of the Health Issue.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the list of organization info objects for displaying organization specific information about the health issue.
     */
    public List<OrganizationInfo> getOrganizations() {
        return organizations;
    }

    public boolean isFromOrgInfo() {
        // Only the first organization decides; an empty list counts as not org info.
        return getOrganizations().size() > 0 ? getOrganizations().get(0).isExternal() : false;
    }

    private HealthIssueCode getPrimaryCode() {
        return primaryCode;
    }
    /**
     * Returns the name of the health issue.
     */
    public String getName() {
        return name;
    }

    public void setCodeList(List<HealthIssueCode> codeList) {
        this.codeList = codeList;
    }

    /**
     * Call this only after both the organizations and the code list are set, since it depends on
     * isFromOrgInfo(). The first valid code wins. If no code qualifies, primaryCode keeps its
     * previous value (null on a fresh object).
     */
    public void selectPrimaryCode() {
        if (codeList == null || codeList.size() == 0 ) {
            return;
        }

        if (!isFromOrgInfo()) {
            return;
        }

        for (HealthIssueCode code : codeList) {
            if (code.isValid()) {
                primaryCode = code;
                return;
            }
        }
    }

    public void setDateNoted(Date dateNoted) {
        this.dateNoted = dateNoted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizations(List<OrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        String tag;

        // Tag names are matched lowercased in Locale.US, so the source casing does not matter.
        // Unrecognized start tags are passed over without reading their text.
        while (XmlUtil.shouldContinueParsing(parser, eventType, expectedEndTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = XmlUtil.getElementName(parser).toLowerCase(Locale.US);
                switch (tag) {
                    case "name":
                        setName(parser.nextText());
                        break;
                    // Both "DateNoted" and "Date" elements fill the same field.
                    case "datenoted": case "date":
                        setDateNoted(DateUtil.parseServerDate(parser.nextText()));
                        break;
                    case "id":
                        setId(parser.nextText());
                        break;
                    case "orginfo":
                        setOrganizations(XmlUtil.parseList(parser, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getItems());
                        break;
                    case "codelist":
                        setCodeList(XmlUtil.parseList(parser, "Code", "CodeList", HealthIssueCode.class).getItems());
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // -1 marks a null date. A real date at exactly -1 ms reads back as the epoch default.
        dest.writeLong(dateNoted == null ? -1 : dateNoted.getTime());
    }

    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>() {
        public HealthIssue createFromParcel(Parcel in) {
            return new HealthIssue(in);
        }

        public HealthIssue[] newArray(int size) {
            return new HealthIssue[size];
        }
    };

    /**
     * Only name and dateNoted travel through the Parcel. Id, organizations and codes are left at
     * their defaults, so org-info checks and the primary code are lost after unparceling.
     */
    public HealthIssue(Parcel in) {
        name = in.readString();
        long longDate = in.readLong();
        if (longDate != -1) {
            dateNoted.setTime(longDate);
        }
    }

    public HealthIssue() {
    }
}

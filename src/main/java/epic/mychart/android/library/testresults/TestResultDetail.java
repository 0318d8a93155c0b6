/*
 * Models a full test result on top of the header fields kept by TestResultHeader: impression and
 * narrative text, a result note, lists of comments, components, recipients, transcriptions,
 * addenda, specimens and scans, and a set of boolean flags. parseFromXml fills it from one XML
 * element. It sends each child tag either to a field of its own, to a base-class setter, or to a
 * whole list built by XmlUtil.parseParcelableList. writeToParcel and the Parcel constructor share
 * a strict field order, with the base class first. It also serves the inline-education interface,
 * choosing a lab-result or keyword lookup by whether the result's organization is external.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ParcelableItemList;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A detailed test result.
 */
public class TestResultDetail extends TestResultHeader implements XmlParsable, IInlineEducationSource {

    private String impression;
    private String narrative;
    private ParcelableItemList<TestComment> comments;
    private ParcelableItemList<TestComponent> components;
    private ParcelableItemList<MessageRecipient> recipients;
    private ParcelableItemList<TestTranscription> transcriptions;
    private ParcelableItemList<TestTranscription> htmlTranscriptions;
    private ParcelableItemList<TestResultAddenda> addenda;
    private ParcelableItemList<TestResultAddenda> htmlAddenda;
    private ParcelableItemList<TestSpecimen> specimens;
    private ParcelableItemList<TestScan> scans;
    private String resultNote;
    private boolean hasScans;
    private boolean isEcg;
    private boolean showFlag;
    private boolean hasRtfComponents;
    private String htmlNarrativeImpression;
    private String fdiId;
    private boolean hasEducationSource;
    private boolean shouldUseCustomReport;
    private boolean hasAccessToCommCenter;
    private String encryptedOrderId;
    private String warningMessage;

    /**
     * Every list starts empty rather than null. Any list that the XML never replaces is therefore
     * still an object when writeToParcel calls toBundle on it.
     */
    public TestResultDetail() {
        comments = new ParcelableItemList<>(0);
        components = new ParcelableItemList<>(0);
        recipients = new ParcelableItemList<>(0);
        transcriptions = new ParcelableItemList<>(0);
        htmlTranscriptions = new ParcelableItemList<>(0);
        addenda = new ParcelableItemList<>(0);
        htmlAddenda = new ParcelableItemList<>(0);
        specimens = new ParcelableItemList<>(0);
        scans = new ParcelableItemList<>(0);
    }

    public String getImpression() { return impression; }

    public String getNarrative() { return narrative; }

    /**
     * True only when at least one HTML transcription has non-blank text, so a list that holds only
     * blank entries counts as having none. For example, two transcriptions with texts "" and "  "
     * give false.
     */
    public boolean hasHtmlTranscriptions() {
        if (htmlTranscriptions != null && !htmlTranscriptions.isEmpty()) {
            for (TestTranscription t : htmlTranscriptions.getItems()) {
                if (!StringUtils.isBlank(t.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ItemList<TestTranscription> getHtmlTranscriptions() { return htmlTranscriptions; }

    /**
     * Same rule as for HTML transcriptions, applied to each HTML addendum's display text.
     */
    public boolean hasHtmlAddenda() {
        if (htmlAddenda != null && !htmlAddenda.isEmpty()) {
            for (TestResultAddenda a : htmlAddenda.getItems()) {
                if (!StringUtils.isBlank(a.getDisplayText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getHtmlNarrativeImpression() { return htmlNarrativeImpression; }

    public ItemList<TestResultAddenda> getHtmlAddenda() { return htmlAddenda; }

    public ItemList<TestComment> getComments() { return comments; }

    public ItemList<MessageRecipient> getRecipients() { return recipients; }

    /**
     * Same non-blank rule for the plain addenda, so an addendum whose text is missing does not
     * count.
     */
    public boolean hasAddenda() {
        if (addenda != null && !addenda.isEmpty()) {
            for (TestResultAddenda a : addenda.getItems()) {
                if (!StringUtils.isBlank(a.getDisplayText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ItemList<TestResultAddenda> getAddenda() { return addenda; }

    /**
     * Same non-blank rule for the plain transcriptions.
     */
    public boolean hasTranscriptions() {
        if (transcriptions != null && !transcriptions.isEmpty()) {
            for (TestTranscription t : transcriptions.getItems()) {
                if (!StringUtils.isBlank(t.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ItemList<TestComponent> getComponents() { return components; }

    public String getResultNote() { return resultNote; }

    public ItemList<TestSpecimen> getSpecimens() { return specimens; }

    public String getFdiId() { return fdiId; }

    public ItemList<TestScan> getScans() { return scans; }

    public boolean hasScansFlag() { return hasScans; }

    public boolean isEcgFlag() { return isEcg; }

    public String getEncryptedOrderId() { return encryptedOrderId; }

    public boolean hasAccessToCommCenterFlag() { return hasAccessToCommCenter; }

    public boolean shouldUseCustomReportFlag() { return shouldUseCustomReport; }

    public String getWarningMessage() { return warningMessage; }

    //InlineEducation extension methods
    @Override
    public boolean isEducationAvailable() {
        // Education needs an organization. An external one also needs a result name, which
        // getSearchKeyword supplies as the keyword, and a local one needs a result ID. After that
        // it is available when education is enabled for the type from getEducationType, or, for
        // local organizations only, when the result reported an education source. Example: a local
        // organization, ID "123", education disabled and hasEducationSource true gives true.
        OrganizationInfo orgInfo = this.getOrganization();
        if (null != orgInfo) {
            Boolean isExternal = this.getOrganization().isExternal();
            if (isExternal && StringUtils.isBlank(this.getName())) { // External organization without a name result.
                return false;
            }
            if (!isExternal && StringUtils.isBlank(this.getId())) { // Local organization without an ID result.
                return false;
            }

            return InlineEducationContextProvider.getInstance().isEducationEnabled(this.getEducationType()) ||
                    (!isExternal && hasEducationSource);
        }
        return false;
    }

    @Override
    public String getEducationId() {
        // A missing ID becomes an empty string, so callers never receive null here.
        return this.getId() != null ? this.getId() : "";
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        // Only an external organization selects KEYWORD_LAB_RESULTS. A local organization, or none
        // at all, selects LAB_RESULTS, which matches getSearchKeyword returning a keyword only in
        // the external case.
        if (this.getOrganization() != null && this.getOrganization().isExternal()) {
            return InlineEducationContextProvider.InlineEducationType.KEYWORD_LAB_RESULTS;
        } else {
            return InlineEducationContextProvider.InlineEducationType.LAB_RESULTS;
        }
    }

    @Override
    public String getSearchKeyword() {
        // For external organizations the result name is the keyword; otherwise an empty string is
        // returned and lookup goes by the type and ID.
        if (this.getOrganization() != null && this.getOrganization().isExternal()) {
            return this.getName();
        } else {
            return "";
        }
    }

    @Override
    public void setOrganization(OrganizationInfo organization) {
        // Also hands the organization to each comment held at the time of the call. A comments
        // list assigned afterwards is not touched by this call.
        super.setOrganization(organization);
        if (getComments() != null) {
            for (TestComment comment : getComments().getItems()) {
                comment.setOrganization(organization);
            }
        }
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String callerName) throws XmlPullParserException, IOException {
        // Steps past the caller's start tag so the loop starts at the first child event.
        int eventType = parser.next();

        while (XmlUtil.isInsideElement(parser, eventType, callerName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // The normalized name is matched against lowercase case labels. A start tag with
                // no matching case falls through, and the loop continues with the next event,
                // which may be one of that tag's own children.
                String tagName = StringUtil.normalizeTagName(XmlUtil.getLocalName(parser));

                switch (tagName) {
                    case "transcriptions":
                        // Each list case hands the parser to XmlUtil.parseParcelableList, passing
                        // the item element name and the enclosing element name. The whole list is
                        // then replaced with the returned one.
                        transcriptions = XmlUtil.parseParcelableList(parser, "Transcription", "Transcriptions", TestTranscription.class);
                        break;

                    case "isabnormal":
                        this.setAbnormal(Boolean.parseBoolean(parser.nextText()));
                        break;

                    case "hidedetails":
                        // hideDetails belongs to the base class, so it is set through super rather
                        // than through a field here.
                        super.setHideDetails(Boolean.parseBoolean(parser.nextText()));
                        break;

                    case "comments":
                        comments = XmlUtil.parseParcelableList(parser, "Comment", "Comments", TestComment.class);
                        break;

                    case "components":
                        components = XmlUtil.parseParcelableList(parser, "Component", "Components", TestComponent.class);
                        break;

                    case "impression":
                        impression = StringUtil.unescapeText(parser.nextText());
                        break;

                    case "resultdate":
                        setResultDate(DateUtil.parseDate(parser.nextText()));
                        break;

                    case "narrative":
                        narrative = StringUtil.unescapeText(parser.nextText());
                        break;

                    case "recipients":
                        recipients = XmlUtil.parseParcelableList(parser, "WPMessageRecipient", "Recipients", MessageRecipient.class);
                        break;

                    case "resultnote":
                        resultNote = StringUtil.unescapeText(parser.nextText());
                        break;

                    case "specimens":
                        specimens = XmlUtil.parseParcelableList(parser, "Specimen", "Specimens", TestSpecimen.class);
                        break;

                    case "fdiid":
                        fdiId = parser.nextText();
                        break;

                    case "scans":
                        scans = XmlUtil.parseParcelableList(parser, "Scan", "Scans", TestScan.class);
                        break;

                    case "hasscans":
                        hasScans = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "isecg":
                        isEcg = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "encryptedorderid":
                        encryptedOrderId = parser.nextText();
                        break;

                    case "htmltranscriptions":
                        // HTML transcriptions use the same item element, "Transcription", as the
                        // plain ones and only the enclosing name differs. For this reason both
                        // lists hold TestTranscription.
                        htmlTranscriptions = XmlUtil.parseParcelableList(parser, "Transcription", "HtmlTranscriptions", TestTranscription.class);
                        break;

                    case "hasrtfcomponents":
                        hasRtfComponents = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "showflag":
                        showFlag = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "htmladdenda":
                        // HTML addenda and plain addenda likewise share the item element
                        // "Addendum" and differ only in the enclosing element name.
                        htmlAddenda = XmlUtil.parseParcelableList(parser, "Addendum", "HtmlAddenda", TestResultAddenda.class);
                        break;

                    case "htmlnarrativeimpression":
                        htmlNarrativeImpression = parser.nextText();
                        break;

                    case "addenda":
                        addenda = XmlUtil.parseParcelableList(parser, "Addendum", "Addenda", TestResultAddenda.class);
                        break;

                    case "isresulttimenull":
                        this.setResultTimeNull(Boolean.parseBoolean(parser.nextText()));
                        break;

                    case "organization":
                        // The nested element is parsed in place by OrganizationInfo and then set
                        // through the override above, so comments already parsed receive it as
                        // well.
                        OrganizationInfo organization = new OrganizationInfo();
                        organization.parseFromXml(parser, "Organization");
                        this.setOrganization(organization);
                        break;

                    case "haseducationsource":
                        hasEducationSource = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "shouldusecustomreport":
                        shouldUseCustomReport = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "hasaccesstocommcenter":
                        hasAccessToCommCenter = Boolean.parseBoolean(parser.nextText());
                        break;

                    case "dat":
                        // From here on, the cases fill header fields through base-class setters:
                        // date string, name, status, read state, ID, ordering provider and preview
                        // fields.
                        setDateString(parser.nextText());
                        break;

                    case "name":
                        setName(parser.nextText());
                        break;

                    case "status":
                        setStatus(parser.nextText());
                        break;

                    case "read":
                        setRead(Boolean.parseBoolean(parser.nextText()));
                        break;

                    case "objectid":
                        setId(parser.nextText());
                        break;

                    case "orderedby":
                        setOrderedBy(parser.nextText());
                        break;
                    case "previewbody":
                        setPreviewBody(parser.nextText());
                        break;

                    case "previewname":
                        setPreviewName(parser.nextText());
                        break;

                    case "previewproviderphotourl":
                        setPreviewProviderPhotoUrl(parser.nextText());
                        break;

                    case "warningmessage":
                        warningMessage = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first. The Parcel constructor calls super(in) before anything
        // else, so every following write must line up, one for one, with a read in that
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeBundle(comments.toBundle());
        dest.writeBundle(components.toBundle());
        // The eight flags travel as one array, and each index must match its read in the
        // constructor. hideDetails comes from the base class and sits last, at index 7.
        dest.writeBooleanArray(new boolean[] { hasScans, isEcg, showFlag, hasRtfComponents, hasEducationSource, shouldUseCustomReport, hasAccessToCommCenter, super.isHideDetails() });
        dest.writeString(impression);
        dest.writeString(narrative);
        dest.writeString(htmlNarrativeImpression);
        dest.writeBundle(recipients.toBundle());
        dest.writeString(resultNote);
        dest.writeBundle(transcriptions.toBundle());
        dest.writeBundle(htmlTranscriptions.toBundle());
        dest.writeBundle(addenda.toBundle());
        dest.writeBundle(htmlAddenda.toBundle());
        // The preview fields are inherited from the header but are written here, between the
        // addenda and the specimens. The constructor reads them back at the same position.
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeBundle(specimens.toBundle());
        dest.writeString(fdiId);
        dest.writeBundle(scans.toBundle());
        dest.writeString(encryptedOrderId);
        dest.writeString(warningMessage);
    }

    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>() {
        @Override
        public TestResultDetail createFromParcel(Parcel source) {
            return new TestResultDetail(source);
        }

        @Override
        public TestResultDetail[] newArray(int size) {
            return new TestResultDetail[size];
        }
    };

    public TestResultDetail(Parcel in) {
        // The header fields come first, read by the base class in the order its writeToParcel
        // wrote them; every list is then read from the parcel.
        super(in);
        // Sized to match the eight flags written. Parcel.readBooleanArray throws when the stored
        // length differs from the array it is given.
        boolean[] booleans = new boolean[8];
        // Each bundle is read with this class's class loader so that the parcelable items inside
        // it can be rebuilt.
        comments = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        components = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        in.readBooleanArray(booleans);
        hasScans = booleans[0];
        isEcg = booleans[1];
        showFlag = booleans[2];
        hasRtfComponents = booleans[3];
        hasEducationSource = booleans[4];
        shouldUseCustomReport = booleans[5];
        hasAccessToCommCenter = booleans[6];
        // The last flag returns to the base class through its setter, mirroring the
        // super.isHideDetails() value that was written at index 7.
        super.setHideDetails(booleans[7]);
        impression = in.readString();
        narrative = in.readString();
        htmlNarrativeImpression = in.readString();
        recipients = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        resultNote = in.readString();
        transcriptions = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        htmlTranscriptions = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        addenda = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        htmlAddenda = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        // Preview fields are assigned directly, in the same slot where writeToParcel placed them.
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        specimens = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        fdiId = in.readString();
        scans = new ParcelableItemList<>(in.readBundle(getClass().getClassLoader()));
        encryptedOrderId = in.readString();
        // The last read matches the last write. Adding a field means adding it at the same
        // position in both methods.
        warningMessage = in.readString();
    }
}

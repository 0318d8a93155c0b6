/*
 * Holds one patient record the signed-in user may open: account ID, names, feature sets, admission
 * and emergency-room flags, access status and end date, photo, color index and service areas. An
 * instance is filled by one of four paths: copying an API login model, an authenticate response,
 * parseFromXml over a server XML element, or the Parcel constructor, which must read fields in
 * exactly the order writeToParcel writes them. Equality and hashing depend only on the account ID.
 * The photo is resolved lazily and cached, and the display colors depend on whether the current
 * organization supports the home page feature.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPUser;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A patient whose record the user can access.
 */
public class PatientAccess implements IWPPatient, IPEPatient, IPEPatientIndex, IPEToDoPatient, XmlParsable, Parcelable {

    /**
     * Photo location that takes priority over photoBase64 in resolvePhoto; it is the only photo
     * source written to a parcel.
     */
    private Uri photoUri = null;
    /**
     * Base64 image text, decoded into photoBitmap on demand when no URI is set.
     */
    private String photoBase64 = "";
    /**
     * Starts as an empty list, so hasAllowedServiceAreas and the Parcel constructor, which reads
     * into it, can use it directly.
     */
    private List<String> allowedServiceAreas = new ArrayList<>();

    /**
     * Index of the patient in the list of patients, -1 if not set.
     */
    private int patientIndex = -1;

    /**
     * The bitmap for the photo of the user
     */
    private Bitmap photoBitmap;

    /**
     * The account ID of the patient
     */
    private String accountId;

    /**
     * The disabled features of the access
     */
    private Set<String> disabledFeatures = null;

    /**
     * The enabled features of the access
     */
    private Set<String> enabledFeatures = null;

    /**
     * The home URL for the user
     */
    private String homeUrl;

    /**
     * Whether the user is admitted to the hospital
     */
    private boolean admitted = false;

    /**
     * Whether the user is in the emergency room
     */
    private boolean inED = false;

    /**
     * The name of the user
     */
    private String name;

    /**
     * The legal name of the user
     */
    private String legalName;

    /**
     * Whether the user needs data from their home deployment
     */
    private boolean needsDataFromHomeDeployment = false;

    /**
     * The status of this access
     */
    private AccessStatus status;

    /**
     * The date access ends
     */
    private String tillDate = null;

    /**
     * The access end date
     */
    private Date tillDateValue = null;

    /**
     * Whether the user is a self-proxy
     */
    private boolean selfProxy = false;

    /**
     * Now context ID
     */
    private String nowContextId = null;

    /**
     * Set from the authenticate response's SSO username for cache; within this class it is only
     * carried through the parcel, and it is written as an empty string when null.
     */
    private String extraInfo;

    /**
     * If the patient is enrolled in Care Companion
     */
    private boolean careCompanionEnrolled = false;

    /**
     * Whether the patient access was launched for this context
     */
    private boolean launchedForThisContext = false;

    /**
     * A nickname or given name for the patient
     */
    private String nickname;

    /**
     * Indicates what color index in the colors array that the patient has.
     */
    private int colorIndex;

    /**
     * Creates a PatientAccess object from a {@link com.brivitra.patientengagement.authentication.login.models.PatientAccess}
     * @param apiPatientAccess The api patient access to copy from
     * @param index The index of the patient access in the patients list
     */
    public PatientAccess(com.brivitra.patientengagement.authentication.login.models.PatientAccess apiPatientAccess, int index) {
        // Unlike the authenticate-response path, both feature sets are always created here, empty
        // when the model has no feature information, and then filled by copying.
        accountId = apiPatientAccess.getAccountID();

        disabledFeatures = new HashSet<String>();
        enabledFeatures = new HashSet<String>();
        if (apiPatientAccess.getFeatureInformation() != null) {
            if (apiPatientAccess.getFeatureInformation().getDisabledFeatures() != null) {
                disabledFeatures.addAll(apiPatientAccess.getFeatureInformation().getDisabledFeatures());
            }
            if (apiPatientAccess.getFeatureInformation().getEnabledFeatures() != null) {
                enabledFeatures.addAll(apiPatientAccess.getFeatureInformation().getEnabledFeatures());
            }
        }
        homeUrl = apiPatientAccess.getHomeURL();
        admitted = apiPatientAccess.isAdmitted();
        inED = apiPatientAccess.isInED();
        name = apiPatientAccess.getName();
        legalName = apiPatientAccess.getLegalName();
        needsDataFromHomeDeployment = apiPatientAccess.isNeedsDataFromHomeDeployment();
        // The model's status is lower-cased before lookup; a null status is looked up as an empty
        // string.
        status = AccessStatus.fromValue((apiPatientAccess.getStatus() != null) ? apiPatientAccess.getStatus().toLowerCase() : "");
        tillDate = apiPatientAccess.getTillDate();
        // The ISO end date is parsed so that formatTillDate can format it for display; the raw
        // tillDate string is kept as a fallback.
        tillDateValue = DateUtil.parseDate(apiPatientAccess.getTillDateISO(), DateUtil.DateFormatType.SERVER_DATE);
        patientIndex = index;
        photoBase64 = apiPatientAccess.getPhotoBase64();
        nickname = apiPatientAccess.getDisplayName();
        // When the model has no service areas, the empty list from the field initializer stays.
        if (apiPatientAccess.getAllowedServiceAreas() != null) {
            allowedServiceAreas = Arrays.asList(apiPatientAccess.getAllowedServiceAreas());
        }
        nowContextId = apiPatientAccess.getNowContextID();
        careCompanionEnrolled = apiPatientAccess.isCareCompanionEnrolled();
        colorIndex = apiPatientAccess.getColorIndex();
        selfProxy = apiPatientAccess.isSelfProxy();
        launchedForThisContext = apiPatientAccess.isLaunchedForThisContext();
    }

    /**
     * Creates a PatientAccess object from an authenticate response
     *
     * @param response AuthenticateResponse
     */
    public PatientAccess(AuthenticateResponse response) {
        // A null response leaves every field at its initializer, so the account ID, names, status
        // and both feature sets stay null, and the index stays -1.
        if (response == null) {
            return;
        }

        accountId = response.getAccountId();
        disabledFeatures = response.getDisabledFeatures();
        enabledFeatures = response.getEnabledFeatures();
        homeUrl = response.getHomeUrl();
        admitted = response.isAdmitted();
        inED = response.isInED();
        name = response.getName();
        legalName = response.getLegalName();
        // A patient from an authenticate response is always treated as active, with no end date,
        // at position 0 of the patient list.
        needsDataFromHomeDeployment = false;
        status = AccessStatus.ACTIVE;
        tillDate = null;
        tillDateValue = null;
        patientIndex = 0;
        photoBase64 = response.getPhotoBase64();
        nickname = response.getNickname();
        allowedServiceAreas = response.getAllowedServiceAreas();
        nowContextId = response.getNowContextId();
        extraInfo = response.getSsoUsernameForCache();
        careCompanionEnrolled = response.isCareCompanionEnrolled();
        colorIndex = response.getColorIndex();
    }

    /**
     * Strings start empty and status starts active; the feature sets stay null unless parseFromXml
     * meets their elements.
     */
    public PatientAccess() {
        accountId = "";
        homeUrl = "";
        name = "";
        legalName = "";
        status = AccessStatus.ACTIVE;
        extraInfo = "";
    }

    /**
     * Deletes the preference entry stored under the key SessionUtil builds from this account ID;
     * parseFromXml calls it whenever a non-blank photo arrives.
     */
    private void loadPhotoFromServer() {
        PreferenceStore.removeKey(SessionUtil.buildAccountKey(this.accountId));
    }

    /**
     * Returns the cached bitmap if there is one; otherwise it loads from photoUri, or else decodes
     * photoBase64, and caches the result. With neither source set it returns null, and since null
     * is not a cache hit, the next call tries the sources again.
     */
    private Bitmap resolvePhoto(Context context) {
        if (photoBitmap != null) {
            return photoBitmap;
        }

        if (photoUri != null) {
            photoBitmap = SessionUtil.loadBitmap(context, photoUri);
        } else if (!StringUtil.isNullOrEmpty(photoBase64)) {
            byte[] photoBytes = Base64.decode(photoBase64, Base64.DEFAULT);
            photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        }

        return photoBitmap;
    }

    /**
     * Get Allowed Service Areas
     * @return Allowed service area
     */
    public List<String> getAllowedServiceAreas(){
        return allowedServiceAreas;
    }

    /**
     * Get the Enabled Features
     *
     * @return Enabled features
     */
    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * Get the Home URL
     *
     * @return Home url
     */
    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * Get the legal name
     *
     * @return String
     */
    public String getLegalName() {
        return legalName;
    }

    /**
     * @return Whether the patient has a legal name that differs from the name shown.
     */
    public boolean showsComplexName() {
        // True only when a legal name is present and differs from name, e.g. name "Alex" with
        // legal name "Alexander"; a blank or identical legal name gives false.
        return !StringUtils.isBlank(legalName) && !legalName.equals(name);
    }

    /**
     * Get the formatted till date of the patient access
     *
     * @param context The context
     * @return The formatted till date
     */
    public String getFormattedTillDate(Context context) {
        // Formats the end date with the FULL format type; formatTillDate handles the fallbacks.
        return formatTillDate(context, DateUtil.DateFormatType.FULL);
    }

    /**
     * Compares two PatientAccess objects by observing their accountIds
     */
    @Override
    public boolean equals(Object obj) {
        // Two distinct instances match only when both account IDs are non-null and equal; an
        // instance with a null ID equals only itself.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PatientAccess)) {
            return false;
        }

        PatientAccess other = (PatientAccess) obj;
        if (other.getAccountId() == null || this.getAccountId() == null) {
            return false;
        }
        return (other.getAccountId().equals(this.getAccountId()));
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public List<? extends IPEAlert> getAlerts() {
        return AlertManager.getInstance().getAlertsForPatient(this);
    }

    @Override
    public int getColor(Context context) {
        // With the home page feature, the branding color for colorIndex is used, and 0 counts as
        // no color and falls back to a color the branding configuration picks for this patient.
        // Without the feature, the color is derived from the account ID.
        OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
        if (organizationContext != null && organizationContext.getOrganization() != null
                && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            int pcolor = SessionStore.getServer().getBrandingConfiguration().getPersonColor(context, colorIndex);
            if (pcolor == 0) {
                pcolor = SessionStore.getServer().getBrandingConfiguration().getColorForPerson(context, this);
            }

            return pcolor;
        } else {
            return DensityUtil.getAccountColor(context, this.getAccountId());
        }
    }

    @Override
    public String getFullname() {
        // Prefers name and falls back to legalName when name is blank, so the result can still be
        // null or blank.
        if (!StringUtils.isBlank(this.getName())) {
            return this.getName();
        }
        return this.getLegalName();
    }

    @Override
    public String getIdentifier() {
        return getWPRID();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNickname() {
        // Resolution order is nickname, then name, then legal name; an empty nickname is skipped.
        if (!StringUtil.isNullOrEmpty(nickname)) {
            return nickname;
        }

        return getFullname();
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public Bitmap getPhoto(Context context) {
        // Delegates with the fallback enabled.
        return getPhoto(context, true);
    }

    @Override
    public int getTextColor(Context context) {
        // Mirrors getColor: the branded text color for colorIndex, with 0 triggering the fallback,
        // or, without the home page feature, a darkened version of the account color.
        OrganizationContext  organizationContext = ContextProvider.getInstance().createOrganizationContext();
        if (organizationContext != null && organizationContext.getOrganization() != null
                && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            int textColor = SessionStore.getServer().getBrandingConfiguration().getPersonTextColor(context, colorIndex);
            if (textColor == 0) {
                textColor = SessionStore.getServer().getBrandingConfiguration().getTextColorForPerson(context, this);
            }

            return textColor;
        } else {
            int accountColor = DensityUtil.getAccountColor(context, this.getAccountId());
            return SessionStore.getServer().getBrandingConfiguration().darkenColor(accountColor);
        }
    }

    @Override
    public String getWPRID() {
        return this.accountId;
    }

    @Override
    public String getWebServiceUrl(UrlType type) {
        // Only the Interconnect type resolves to a URL; every other type yields null.
        if (type == UrlType.Interconnect) {
            return MyChartManager.getUrlForWebServices(this);
        }
        return null;
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // The requested point is upper-cased before lookup, so "abc" matches an enabled feature
        // stored as "ABC" but not one stored in lower case.
        return getEnabledFeatures().contains(securityPoint.toUpperCase());
    }

    @Override
    public IWPPatient asPatient() {
        return this;
    }

    @Override
    public IWPUser asUser() {
        // Always returns null, so callers must check the result before using it.
        return null;
    }

    /**
     * Override hashCode so that objects that register as equal have the same hashcodes
     */
    @Override
    public int hashCode() {
        // 31 * 13 is 403, so a null account ID hashes to 403 and any other ID to 403 plus the ID's
        // hash; since equals also uses only the account ID, equal objects share a hash.
        return 31 * 13 + ((getAccountId() == null) ? 0 : getAccountId().hashCode());
    }

    /**
     * @param context    The context
     * @param formatType specifies the date format which was defined in DateUtil
     * @return A User friendly string value of the till date
     */
    public String formatTillDate(Context context, DateUtil.DateFormatType formatType) {
        // The parsed date wins and is formatted with the given type; otherwise the raw server
        // string is returned as it is, and with neither set the result is empty.
        String formattedDate = "";
        if (tillDateValue != null) {
            formattedDate = DateUtil.formatDate(context, tillDateValue, formatType);
        } else if (tillDate != null) {
            formattedDate = tillDate;
        }
        return formattedDate;
    }

    @Override
    public boolean isAdmitted() {
        return admitted;
    }

    @Override
    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    @Override
    public boolean isInED() {
        return inED;
    }

    public AccessStatus getStatus() {
        return status;
    }

    public void clearPhoto() {
        // Drops only the cached bitmap; resolvePhoto rebuilds it from the URI or base64 on the
        // next call.
        this.photoBitmap = null;
    }

    /**
     * @return Whether the patient access is launched or not 
     */
    public boolean isLaunchedForThisContext() {
        return launchedForThisContext;
    }

    /**
     * @return true if allowed service area has elements
     */
    public boolean hasAllowedServiceAreas() {
        boolean served = false;
        if (allowedServiceAreas.size() > 0) {
            served = true;
        }
        return served;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String endingTag) throws
            XmlPullParserException, IOException {

        // Reads events until the parser leaves endingTag, matching the lower-cased local name of
        // each start tag, so element names are case-insensitive and unknown elements are skipped.
        // nextText consumes each element's text and leaves the parser on its end tag before the
        // next call to next.
        int eventType = parser.next();
        PatientAccess pa = this;
        while (XmlUtil.isInsideElement(parser, eventType, endingTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.toLowerCase(XmlUtil.getLocalName(parser))) {
                    case "accountid":
                        pa.accountId = parser.nextText();
                        break;
                    // A repeated feature element replaces the set instead of adding to it.
                    case "disabledfeatures":
                        pa.disabledFeatures = new HashSet<>();
                        eventType = parseFeatureSet(parser, eventType, pa.disabledFeatures, "DisabledFeatures");
                        break;
                    case "enabledfeatures":
                        pa.enabledFeatures = new HashSet<>();
                        eventType = parseFeatureSet(parser, eventType, pa.enabledFeatures, "EnabledFeatures");
                        break;
                    case "homeurl":
                        pa.homeUrl = parser.nextText();
                        break;
                    // Service areas are appended to the existing list, so parsing twice into one
                    // instance repeats them.
                    case "allowedserviceareas":
                        XmlUtil.collectStrings(parser, eventType, pa.allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "isadmitted":
                        // Boolean.valueOf yields true only for "true" in any case; any other text,
                        // including empty text, yields false.
                        pa.admitted = Boolean.valueOf(parser.nextText());
                        break;
                    case "isselfproxy":
                        pa.selfProxy = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isined":
                        pa.inED = Boolean.valueOf(parser.nextText());
                        break;
                    case "name":
                        pa.name = parser.nextText();
                        break;
                    case "legalname":
                        pa.legalName = parser.nextText();
                        break;
                    case "displayname":
                        pa.nickname = StringUtil.normalize(parser.nextText());
                        break;
                    case "photo":
                        pa.photoBase64 = parser.nextText();
                        // pa is this, so the check reads the value just stored.
                        if (!StringUtils.isBlank(photoBase64)) {
                            pa.loadPhotoFromServer();
                        }
                        break;
                    case "needsdatafromhomedeployment":
                        pa.needsDataFromHomeDeployment = Boolean.valueOf(parser.nextText());
                        break;
                    // An empty status, or one that fromValue rejects with an exception, becomes
                    // ACTIVE.
                    case "status":
                        String s = parser.nextText();
                        if (StringUtil.isNullOrEmpty(s)) {
                            pa.status = AccessStatus.ACTIVE;
                            break;
                        }
                        try {
                            pa.status = AccessStatus.fromValue(s);
                        } catch (Exception xcp) {
                            pa.status = AccessStatus.ACTIVE;
                        }
                        break;
                    case "tilldate":
                        pa.tillDate = parser.nextText();
                        break;
                    case "tilldateiso":
                        pa.tillDateValue = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "nowcontextid":
                        pa.nowContextId = parser.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        pa.careCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "colorindex":
                        // Non-numeric text makes Integer.valueOf throw NumberFormatException,
                        // which propagates out of this method.
                        pa.colorIndex = Integer.valueOf(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Collects the feature strings into the given set and returns eventType unchanged; the
     * caller's loop then resumes with parser.next().
     */
    private int parseFeatureSet(XmlPullParser parser, int eventType, Set<String> features, String featureElementName) throws XmlPullParserException, IOException {
        XmlUtil.collectStrings(parser, eventType, features, featureElementName);
        return eventType;
    }

    /**
     * @return boolean weather a patient is self proxy
     */
    public boolean isSelfProxy() {
        return selfProxy;
    }

    /**
     * set the now contextId
     *
     * @param contextId
     */
    @Override
    public void setNowContextId(String contextId) {
        nowContextId = contextId;
    }

    @Override
    public String toString() {
        // Both feature sets must be non-null here, because they are iterated directly.
        StringBuilder outputString = new StringBuilder();

        outputString.append("<AccountID>" + accountId + "</AccountID>\n")
                .append("<HomeURL>" + homeUrl + "</HomeURL>\n")
                .append("<Name>" + name + "</Name>\n")
                .append("<Status>" + status + "</Status>\n")
                .append("<DisabledFeatures>\n");

        for (String feature : disabledFeatures) {
            outputString.append("\t<Feature>" + feature + "</Feature>\n");
        }
        outputString.append("</DisabledFeatures>\n");

        outputString.append("<EnabledFeatures>\n");
        for (String feature : enabledFeatures) {
            outputString.append("\t<Feature>" + feature + "</Feature>\n");
        }
        outputString.append("</EnabledFeatures>");

        return outputString.toString();
    }

    public void setAccountId(String accId) {
        accountId = accId;
    }

    @Override
    public void updateColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    @Override
    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap image) {
        // Clearing the image also clears photoBase64, so resolvePhoto cannot decode the old photo
        // again; photoUri is kept, so a URI that was set still supplies a photo.
        this.photoBitmap = image;
        if (image == null) {
            this.photoBase64 = "";
        }
    }

    /**
     * Same effect as updateNickname.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, field for
        // field; photoBase64 and photoBitmap are not written.
        dest.writeString(this.accountId);
        dest.writeString(this.homeUrl);
        dest.writeString(this.name);
        dest.writeString(this.legalName);
        dest.writeString(this.tillDate);
        // -1 stands for no end date.
        dest.writeLong(this.tillDateValue == null ? -1 : this.tillDateValue.getTime());
        // A null status is written as ACTIVE, so the reader's valueOf always gets a constant name.
        AccessStatus statusNonNull = (this.status == null) ? AccessStatus.ACTIVE : this.status;
        dest.writeString(statusNonNull.name());
        // The feature sets must be non-null; each is written as an array.
        String[] enabledFeaturesStr = new String[this.enabledFeatures.size()];
        this.enabledFeatures.toArray(enabledFeaturesStr);
        dest.writeStringArray(enabledFeaturesStr);
        String[] disabledFeaturesStr = new String[this.disabledFeatures.size()];
        this.disabledFeatures.toArray(disabledFeaturesStr);
        dest.writeStringArray(disabledFeaturesStr);
        dest.writeString(this.nickname);
        dest.writeInt(this.patientIndex);
        dest.writeString(photoUri == null ? "" : photoUri.toString());
        dest.writeStringList(this.allowedServiceAreas);
        // Six flags are packed into one array, and the reader unpacks them by index in this order.
        dest.writeBooleanArray(new boolean[]{this.admitted, this.needsDataFromHomeDeployment, this.selfProxy, this.inED, this.careCompanionEnrolled, this.launchedForThisContext});
        dest.writeString(this.nowContextId);
        // extraInfo is never written as null, so it reads back as an empty string when it was
        // unset.
        dest.writeString(extraInfo == null ? "" : extraInfo);
        dest.writeInt(this.colorIndex);
    }

    protected PatientAccess(Parcel in) {
        this.accountId = in.readString();
        this.homeUrl = in.readString();
        this.name = in.readString();
        this.legalName = in.readString();
        this.tillDate = in.readString();
        // Reverses the -1 that writeToParcel writes for a missing end date.
        long tmpTillDateValue = in.readLong();
        this.tillDateValue = (tmpTillDateValue == -1 ? null : new Date(tmpTillDateValue));
        // writeToParcel writes the constant's name, which valueOf turns back into the enum.
        this.status = AccessStatus.valueOf(in.readString());
        String[] enabledFeaturesStr = in.createStringArray();
        this.enabledFeatures = new HashSet<>(Arrays.asList(enabledFeaturesStr));
        String[] disabledFeaturesStr = in.createStringArray();
        this.disabledFeatures = new HashSet<>(Arrays.asList(disabledFeaturesStr));
        this.nickname = in.readString();
        this.patientIndex = in.readInt();
        String photoUriString = in.readString();
        // An empty string, written when no URI was set, reads back as no URI.
        this.photoUri = (StringUtil.isNullOrEmpty(photoUriString) ?
                null : Uri.parse(photoUriString));
        // Fills the list created by the field initializer.
        in.readStringList(this.allowedServiceAreas);
        // The array length 6 must equal the number of flags writeToParcel packs.
        boolean[] readBooleans = new boolean[6];
        in.readBooleanArray(readBooleans);
        this.admitted = readBooleans[0];
        this.needsDataFromHomeDeployment = readBooleans[1];
        this.selfProxy = readBooleans[2];
        this.inED = readBooleans[3];
        this.careCompanionEnrolled = readBooleans[4];
        this.launchedForThisContext = readBooleans[5];
        this.nowContextId = in.readString();
        this.extraInfo = in.readString();
        this.colorIndex = in.readInt();
    }

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<PatientAccess> CREATOR = new Parcelable.Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel source) {
            return new PatientAccess(source);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };

    /**
     * Sets the photo uri to be used to retrieve the photo.
     * This method will also reset and clear the photoBase64 and the photoBitmap
     *
     * @param uri the uri
     */
    public void setPhotoUri(Uri uri) {
        // Clearing the base64 text and the cached bitmap makes the next resolvePhoto load from the
        // new URI.
        this.photoUri = uri;

        // Setting a new uri will clear these others, they can be reset later if necessary
        this.photoBase64 = "";
        clearPhoto();
    }

    /**
     * Sets the index of the patient access in the list.
     *
     * @param index the index of this patient
     */
    public void setPatientIndex(int index) {
        patientIndex = index;
    }

    @Override
    public Bitmap getPhoto(Context context, boolean useFallbackIfNull) {
        // With the fallback, the resolved photo, which may be null, goes to a placeholder builder
        // together with this patient's color and nickname at 150 dp; without it, the raw photo or
        // null is returned.
        if (useFallbackIfNull) {
            int iconSize = (int) UiUtil.dipToPixels(context, 150f);
            return UiUtil.createPlaceholderBitmap(context, resolvePhoto(context), getColor(context), getNickname(), iconSize);
        } else {
            return resolvePhoto(context);
        }
    }

    @Override
    public String getNickname(Context context, boolean showNickname) {
        // When asked, a message from PatientNameFormatter for this patient is tried first; a blank
        // or absent message falls back to getNickname().
        String nickName = null;
        if (showNickname) {
            nickName = PatientNameFormatter.getRefusalMessage(context, this, true);
        }
        return StringUtils.isBlank(nickName) ? getNickname() : nickName;
    }
}

package epic.mychart.android.library.sharedmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPProvider;
import epic.mychart.android.library.clinical.RoleInfo;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.SchedulableItem;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A healthcare provider.
 */
public class Provider implements IParcelable, SchedulableItem, Comparable<Provider>, IWPProvider,
        ImageSource2, IAppointmentComponentAPI.IAppointmentProvider, IMessagingComponentAPI.IMessageProvider {

    /**
     * Ordering: equal IDs sort as equal, then PCPs come before non-PCPs, then names are compared
     * with a locale-aware collator. Two providers with different IDs but names the collator treats
     * as equal also return 0, so this ordering is not consistent with equals.
     */
    @Override
    public int compareTo(Provider other) {
        // Elements are considered equals if they're literally equal or if they have the same id
        if (equals(other)) {
            return 0;
        }

        // PCP always comes first
        if (_isPcp && !other.isPcp()) {
            return -1;
        }
        else if (other.isPcp() && !_isPcp) {
            return 1;
        }

        // sort by name
        Collator collator = Collator.getInstance(LocaleUtil.getCurrentLocale());
        // Canonical decomposition lets precomposed and combining-mark forms of the same accented
        // letter compare equal.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // SECONDARY strength ignores case but still separates accents. For example, "smith" and
        // "Smith" compare equal, while "Jose" and "José" do not.
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(getName(), other.getName());
    }

    public Provider(boolean isNameFormatted) {
        // Runs the no-argument constructor first so that _sex and _department are not null.
        this();
        _nameFormatted = isNameFormatted;
    }

    /**
     * Creates a provider from the given values.
     * @param objectId An identifier for the provider.
     * @param name The provider's name.
     * @param photoUrl The url where this provider's photo is stored.
     * @param blobPhotoUrl The blob url of this provider's photo. It is preferred over photoUrl if present.
     * @param outOfContactEndDate The out of contact end date string.
     * @param canMessage True if the provider can be messaged.
     * @param nameFormatted True if the name should be formatted.
     * @param hasPhotoOnBlob True if the provider's photo is stored on the blob.
     * @param isPcp True if the provider is the patient's PCP.
     * @param pcpType The PCP type of the provider.
     * @param isExternal True if this provider is from an external organization.
     * @param specialtyName The name of the provider's specialty.
     * @param roleName The name of the provider's role.
     * @param idEncrypted True if the objectId is encrypted.
     */
    public Provider(String objectId, String name, String photoUrl, String blobPhotoUrl, String outOfContactEndDate,
                    boolean canMessage, boolean nameFormatted, boolean hasPhotoOnBlob, boolean isPcp, String pcpType,
                    boolean isExternal, String specialtyName, String roleName, boolean idEncrypted) {
        // Set before anything else because these fields are final and this constructor does not
        // chain to the no-argument one.
        _sex = new Category();
        _department = new Department();
        setObjectId(objectId);
        setName(name);
        setPhotoUrl(photoUrl);
        _blobPhotoUrl = blobPhotoUrl;
        setOutOfContactEndDate(outOfContactEndDate);
        _canMessage = canMessage;
        _nameFormatted = nameFormatted;
        _hasPhotoOnBlob = hasPhotoOnBlob;
        _isPcp = isPcp;
        setPcpType(pcpType);
        OrganizationInfo organization = new OrganizationInfo(isExternal);
        // The list starts empty here; clearing it just makes this constructor's single
        // organization the only entry.
        _organizations.clear();
        _organizations.add(organization);
        Category specialty = new Category();
        specialty.setName(specialtyName);
        Category role = new Category();
        role.setName(roleName);
        RoleInfo roleInfo = new RoleInfo(specialty, role);
        _providerRoles.clear();
        _providerRoles.add(roleInfo);
        setIdEncrypted(idEncrypted);
    }

    /**
     * Constructor that clones another provider object
     * @param other The other provider object
     */
    public Provider(Provider other) {
        _departmentIds.addAll(other._departmentIds);
        _objectId = other._objectId;
        _isPcp = other._isPcp;
        _canDirectSchedule = other._canDirectSchedule;
        _canRequestAppointment = other._canRequestAppointment;
        _canMessage = other._canMessage;
        _name = other._name;
        _photoUrl = other._photoUrl;
        _sex = other._sex;
        _departmentName = other._departmentName;
        _pcpType = other._pcpType;
        _department = other._department;
        _blobPhotoUrl = other._blobPhotoUrl;
        _idEncrypted = other._idEncrypted;
        _nameFormatted = other._nameFormatted;
        _hasPhotoOnBlob = other._hasPhotoOnBlob;
        _organizations.addAll(other._organizations);
        _careTeamStatus = other._careTeamStatus;
        // The map is shared, not copied, so clearing or refilling it through parseOrgMap on either
        // object also changes the other.
        _messageOrgsWithProvIds = other._messageOrgsWithProvIds;
        _directScheduleOrgsWithProvIds = other._directScheduleOrgsWithProvIds;
        _requestAppointmentOrgsWithProvIds = other._requestAppointmentOrgsWithProvIds;
    }

    public Provider() {
        super();

        //initialize sex, used if a previous parcel or xml does not set it
        _sex = new Category();
        //initialize department, used if a previous parcel or xml does not set it
        _department = new Department();
    }

    //region IParcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(_departmentIds);
        dest.writeString(_objectId);
        // The flags travel as one array whose index order is the contract with the parcel
        // constructor: index 0 is _isPcp and index 10 is _idEncrypted.
        dest.writeBooleanArray(new boolean[]{_isPcp, _canDirectSchedule, _canRequestAppointment,
                _canMessage, _canRequestCustomAppointment, _hasNoProviderRecord, _nameFormatted,
                _isNewSchedulingEnabled, _hasPhotoOnBlob, _hasAccessToCommCenter, _idEncrypted});
        dest.writeString(_name);
        dest.writeString(_photoUrl);
        dest.writeParcelable(_sex, flags);
        dest.writeString(_departmentName);
        dest.writeString(_phone);
        dest.writeString(_pcpType);
        dest.writeString(_outOfContactEndDate);
        dest.writeString(_address);
        dest.writeTypedList(_languages);
        dest.writeTypedList(_specialties);
        dest.writeParcelable(_department, flags);
        dest.writeString(_blobPhotoUrl);
        dest.writeList(_providerRoles);
        dest.writeList(_schedulableVisitTypes);
        dest.writeList(_departments);
        dest.writeString(_infoBlurbUrl);
        dest.writeString(_webPageUrl);
        dest.writeList(_organizations);
        // A null status is written as NoStatus so that a byte is always present. After a round
        // trip, a provider that had no status comes back as NoStatus, not null.
        dest.writeByte((byte) (_careTeamStatus == null ? ProviderCareTeamStatus.NoStatus.getValue() : _careTeamStatus.getValue()));
        dest.writeMap(_messageOrgsWithProvIds);
        dest.writeMap(_directScheduleOrgsWithProvIds);
        dest.writeMap(_requestAppointmentOrgsWithProvIds);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Any change to one method
     * must be mirrored in the other, or every later field is read from the wrong offset.
     */
    public Provider(Parcel in) {
        in.readStringList(_departmentIds);
        _objectId = in.readString();
        // Eleven flags are read back in the exact order writeToParcel wrote them. Adding a flag
        // means growing this array and both lists together, or every later index shifts.
        boolean[] b = new boolean[11];
        in.readBooleanArray(b);
        _isPcp = b[0];
        _canDirectSchedule = b[1];
        _canRequestAppointment = b[2];
        _canMessage = b[3];
        _canRequestCustomAppointment = b[4];
        _hasNoProviderRecord = b[5];
        _nameFormatted = b[6];
        _isNewSchedulingEnabled = b[7];
        _hasPhotoOnBlob = b[8];
        _hasAccessToCommCenter = b[9];
        _idEncrypted = b[10];
        _name = in.readString();
        _photoUrl = in.readString();
        // If the parcel held null here, this final field becomes null and the default Category
        // from the no-argument constructor never applies, because this constructor does not chain
        // to it.
        _sex = in.readParcelable(Category.class.getClassLoader());
        _departmentName = in.readString();
        _phone = in.readString();
        _pcpType = in.readString();
        _outOfContactEndDate = in.readString();
        _address = in.readString();
        in.readTypedList(_languages, Category.CREATOR);
        in.readTypedList(_specialties, Category.CREATOR);
        // Same as _sex: the parcel value replaces the default Department, so a null written by
        // writeToParcel is restored as null.
        _department = in.readParcelable(Department.class.getClassLoader());
        _blobPhotoUrl = in.readString();
        in.readList(_providerRoles, RoleInfo.class.getClassLoader());
        in.readList(_schedulableVisitTypes, VisitType.class.getClassLoader());
        in.readList(_departments, Department.class.getClassLoader());
        _infoBlurbUrl = in.readString();
        _webPageUrl = in.readString();
        in.readList(_organizations, OrganizationInfo.class.getClassLoader());
        // fromValue returns null for a byte that matches no status, so _careTeamStatus can be null
        // after reading.
        _careTeamStatus = ProviderCareTeamStatus.fromValue(in.readByte());
        in.readMap(_messageOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(_directScheduleOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
        in.readMap(_requestAppointmentOrgsWithProvIds, OrganizationInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
    //endregion IParcelable

    //region IXmlPullParsable
    @Override
    public void parseFromXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        for (int type = parser.next(); XmlUtil.shouldContinueParsing(parser, type, startTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Tags are matched case-insensitively by lowercasing with Locale.US. This avoids
                // locale-specific case rules, such as the Turkish dotless i, that would break
                // matching on "id" or "ispcp".
                switch(XmlUtil.getTagName(parser).toLowerCase(Locale.US)) {
                    case "objectid":
                    case "id":
                        setObjectId(parser.nextText());
                        break;
                    case "ispcp":
                        setIsPcp(parser.nextText());
                        break;
                    case "candirectschedule":
                        _canDirectSchedule = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canrequestappointment":
                        _canRequestAppointment = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canrequestcustomappointment":
                        _canRequestCustomAppointment = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canmessage":
                        _canMessage = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "phone":
                        setPhone(parser.nextText());
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "photourl":
                        setPhotoUrl(parser.nextText());
                        break;
                    case "sex":
                        // Parses into the Category created by the constructor, so this relies on
                        // _sex being non-null at this point.
                        _sex.parseFromXml(parser, "Sex");
                        break;
                    case "waittimeseconds":
                        // The wait time only gets a parse attempt; no field stores it.
                        parseWaitTime(parser.nextText());
                        break;
                    case "departmentname":
                        setDepartmentName(StringUtil.formatForDisplay(parser.nextText()));
                        break;
                    case "type":
                        // The parsed type is computed and discarded, and an unparseable value is
                        // swallowed, so the type element never changes any field.
                        parseProviderType(parser.nextText());
                        break;
                    case "pcptype":
                        setPcpType(parser.nextText());
                        break;
                    case "departmentids":
                        // Appends into the final ID list, so department IDs from repeated elements
                        // accumulate.
                        XmlUtil.parseStringList(parser, type, _departmentIds, "DepartmentIDs");
                        break;
                    case "oocenddate":
                        setOutOfContactEndDate(parser.nextText());
                        break;
                    case "address":
                        setAddress(parser.nextText());
                        break;
                    case "hasnoproviderrecord":
                        _hasNoProviderRecord = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "languages":
                        // Languages, specialties, departments, roles and visit types are appended,
                        // not replaced, so repeating an element accumulates entries.
                        List<Category> categories = XmlUtil.parseList(parser, "Language", "Languages", Category.class).getItems();
                        _languages.addAll(categories);
                        break;
                    case "specialties":
                        List<Category> specialties = XmlUtil.parseList(parser, "Specialty", "Specialties", Category.class).getItems();
                        _specialties.addAll(specialties);
                        break;
                    case "departments":
                        List<Department> departments = XmlUtil.parseList(parser, "Department", "Departments", Department.class).getItems();
                        _departments.addAll(departments);
                        break;
                    case "department":
                        // Parses into the existing _department object, which the constructors
                        // create so that it is non-null during parsing.
                        _department.parseFromXml(parser, "Department");
                        break;
                    case "providerroles":
                        List<RoleInfo> roles = XmlUtil.parseList(parser, "RoleInfo", "ProviderRoles", RoleInfo.class).getItems();
                        _providerRoles.addAll(roles);
                        break;
                    case "schedulablevisittypes":
                        List<VisitType> visitTypes = XmlUtil.parseList(parser, "VisitType", "SchedulableVisitTypes", VisitType.class).getItems();
                        _schedulableVisitTypes.addAll(visitTypes);
                        break;
                    case "orginfo":
                        // Both "orgInfo" and "Organizations" replace the whole organization list,
                        // so if both appear, whichever comes last wins.
                        List<OrganizationInfo> organizations = XmlUtil.parseList(parser, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getItems();
                        setOrganizations(organizations);
                        break;
                    case "organizations":
                        List<OrganizationInfo> newOrganizations = XmlUtil.parseList(parser, "OrganizationInfo", "Organizations", OrganizationInfo.class).getItems();
                        setOrganizations(newOrganizations);
                        break;
                    case "infoblurburl":
                        _infoBlurbUrl = parser.nextText();
                        break;
                    case "webpageurl":
                        _webPageUrl = parser.nextText();
                        break;
                    case "hasphotoonblob":
                        _hasPhotoOnBlob = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isnewschedulingenabled":
                        _isNewSchedulingEnabled = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "providercareteamstatus":
                        // Enum.valueOf expects a constant name such as "Hidden" and throws
                        // IllegalArgumentException on any other text, including a numeric "1".
                        // That exception escapes parseXml.
                        _careTeamStatus = ProviderCareTeamStatus.valueOf(parser.nextText());
                        break;
                    case "directscheduleorgswithprovids":
                        _directScheduleOrgsWithProvIds = parseOrgMap("DirectScheduleOrgsWithProvIDs", "key", "value", parser, _directScheduleOrgsWithProvIds);
                        break;
                    case "messageorgswithprovids":
                        _messageOrgsWithProvIds = parseOrgMap("MessageOrgsWithProvIDs", "key", "value", parser, _messageOrgsWithProvIds);
                        break;
                    case "requestappointmentorgswithprovids":
                        _requestAppointmentOrgsWithProvIds = parseOrgMap("RequestAppointmentOrgsWithProvIDs", "key", "value", parser, _requestAppointmentOrgsWithProvIds);
                        break;
                    case "hasaccesstocommcenter":
                        _hasAccessToCommCenter = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
        }
    }

    /**
     * Simple helper method to parse a map of orgs with prov ids
     */
    private Map<OrganizationInfo, String> parseOrgMap(String mapNodeName, String orgNodeName, String idNodeName, XmlPullParser parser, Map<OrganizationInfo, String> orgMap) throws XmlPullParserException, IOException {
        // The map passed in is cleared and reused, so a second occurrence of the same element
        // replaces the earlier contents rather than merging with them.
        if (orgMap == null) {
            orgMap = new HashMap<>();
        } else {
            orgMap.clear();
        }

        // Loop through the list of organizations and parse them
        int type = parser.next();
        // A placeholder organization exists before any key is seen, so an id element that comes
        // before its key element is stored under this empty OrganizationInfo.
        OrganizationInfo organization = new OrganizationInfo();
        // Stops at the closing map tag or at the end of the document. A truncated document
        // therefore returns whatever pairs were read so far instead of looping forever.
        while ((type != XmlPullParser.END_TAG || !XmlUtil.getTagName(parser).equalsIgnoreCase(mapNodeName)) && type != XmlPullParser.END_DOCUMENT) {
            // Create a new organization
            if (type == XmlPullParser.START_TAG && XmlUtil.getTagName(parser).equalsIgnoreCase(orgNodeName)) {
                // Parse the organization
                organization = new OrganizationInfo();
                organization.parseFromXml(parser, orgNodeName);
            } else if (type == XmlPullParser.START_TAG && XmlUtil.getTagName(parser).equalsIgnoreCase(idNodeName)) {
                String providerId = parser.nextText();
                // Each id is paired with the most recently parsed key. If two ids follow one key,
                // the later one replaces the earlier one in the map.
                orgMap.put(organization, providerId);
            }

            // Move to the next parser value
            type = parser.next();
        }
        return orgMap;
    }
    //endregion IXmlPullParsable

    /**
    * Returns the relationship name associated with this provider
     * @param context The context to load resources from.
    * @return The relationship name associated with this provider
    */
    public CharSequence getRoleName(Context context) {
        List<RoleInfo> roles = getProviderRoles();
        // For each role, a non-blank role name wins. Otherwise a relationship ID of "1" maps to
        // the localized PCP string. Otherwise a non-blank relationship name is used. An empty
        // string means nothing matched.
        if (roles != null && roles.size() > 0) {
            for (RoleInfo roleRole : roles) {
                if (roleRole.getRole() != null && !StringUtils.isBlank(roleRole.getRole().getName())) {
                    return roleRole.getRole().getName();
                }
                if (roleRole.getRelationship() != null) {
                    // The string constant comes first, so a null relationship ID does not throw.
                    if ("1".equals(roleRole.getRelationship().getId())) {
                        return context.getString(R.string.wp_provider_pcp);
                    }
                    if (!StringUtils.isBlank(roleRole.getRelationship().getName())) {
                        return roleRole.getRelationship().getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the specialty for this provider.
     * @return The specialty for this provider.
     */
    public CharSequence getSpecialtyName() {
        // First check role.
        List<RoleInfo> roles = getProviderRoles();
        if (roles != null && roles.size() > 0) {
            for (RoleInfo role : roles) {
                if (role.getSpecialty() != null && !StringUtils.isBlank(role.getSpecialty().getName())) {
                    return role.getSpecialty().getName();
                }
            }
        }

        // Check the Specialties list under the provider.
        List<Category> specialties = getSpecialties();
        if (specialties != null && specialties.size() > 0) {
            for (Category specialty : specialties) {
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // If still null, check the Department data.
        List<Department> departments = getDepartments();
        if (departments != null && departments.size() > 0) {
            for (Department department : departments) {
                if (department.getSpecialty() != null && !StringUtils.isBlank(department.getSpecialty().getName())) {
                    return department.getSpecialty().getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns null when the provider cannot be directly scheduled, meaning neither the map has
     * entries nor the flag is set.
     */
    public String getDirectScheduleProviderId() {
        if (!hasDirectScheduleOrganizations()) {
            // Don't return an ID if the provider cannot be directly scheduled
            return null;
        }

        // Get the id for one of the organizations, else the provider id
        if (_directScheduleOrgsWithProvIds != null && _directScheduleOrgsWithProvIds.size() > 0) {
            // HashMap iteration order is unspecified, so with several organizations, which ID is
            // returned is not fixed. The organization returned by getDirectScheduleOrganization
            // also comes from the map's first entry, and the two agree only because the map is not
            // modified between the calls.
            return _directScheduleOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        // Reached when _canDirectSchedule is true but no per-organization IDs exist; the
        // provider's own ID is used instead.
        return getId();
    }

    public String getMessageProviderId() {
        if (!hasMessageOrganizations()) {
            return null;
        }

        // Get the id for one of the organizations, else the provider id
        if (_messageOrgsWithProvIds != null && _messageOrgsWithProvIds.size() > 0) {
            return _messageOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        return getId();
    }

    public String getRequestAppointmentProviderId() {
        if (!hasRequestAppointmentOrganizations()) {
            return null;
        }

        // Get the id for one of the organizations, else the provider id
        if (_requestAppointmentOrgsWithProvIds != null && _requestAppointmentOrgsWithProvIds.size() > 0) {
            return _requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getValue();
        }

        return getId();
    }

    /**
     * Direct scheduling takes priority over requesting an appointment. If neither applies, the
     * copy keeps the original ID and organizations.
     */
    public Provider getDirectScheduleProvider() {
        // Works on a copy so the ID and organization list of this provider stay unchanged. The
        // copy constructor copies the map references, though, so the maps themselves are shared.
        Provider newProvider = new Provider(this);
        List<OrganizationInfo> newOrganizationList = new ArrayList<>();

        if (newProvider.hasDirectScheduleOrganizations()) {
            newProvider.setId(newProvider.getDirectScheduleProviderId());
            OrganizationInfo directScheduleOrganizationInfo = newProvider.getDirectScheduleOrganization();
            newOrganizationList.add(directScheduleOrganizationInfo);
            newProvider.setOrganizations(newOrganizationList);
        } else if (newProvider.hasRequestAppointmentOrganizations()){
            newProvider.setId(newProvider.getRequestAppointmentProviderId());
            OrganizationInfo requestAppointmentOrganizationInfo = newProvider.getRequestAppointmentOrganization();
            newOrganizationList.add(requestAppointmentOrganizationInfo);
            newProvider.setOrganizations(newOrganizationList);
        }

        return newProvider;
    }

    public OrganizationInfo getDirectScheduleOrganization() {
        if (!hasDirectScheduleOrganizations()) {
            // A new empty OrganizationInfo signals "not schedulable" instead of null.
            return new OrganizationInfo();
        }

        // Get the id for one of the organizations, else the main one if there are no orgs with ids
        if (_directScheduleOrgsWithProvIds != null && _directScheduleOrgsWithProvIds.size() > 0) {
            return _directScheduleOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        else {
            // Can return null when the organization list is empty, even though the other branches
            // never return null.
            return getOrganization();
        }
    }

    @Override
    public boolean isCancellable() {
        return _canDirectSchedule;
    }

    /**
     * Whether or not the provider has communication access.
     * @return True if has communication access, false otherwise.
     */
    public boolean hasAccessToCommCenter() {
        return _hasAccessToCommCenter;
    }

    @Override
    public String getName() {
        // When _nameFormatted is set, the raw name is formatted on every call. It is not cached.
        return _nameFormatted ? StringUtil.formatForDisplay(_name) : _name;
    }

    private void setName(String name) {
        _name = name;
    }

    @Override
    public String getPcpType() {
        return _pcpType;
    }

    private void setPcpType(String pcpType) {
        _pcpType = pcpType;
    }

    //#region Organizations

    /**
     * Returns true if the direct schedulable orgs is not null and has at least one org in the list,
     * or if the provider can be directly scheduled.
     * @return True if the provider can be directly scheduled.
     */
    public boolean hasDirectScheduleOrganizations() {
        return (_directScheduleOrgsWithProvIds != null && _directScheduleOrgsWithProvIds.size() > 0) || _canDirectSchedule;
    }

    public OrganizationInfo getRequestAppointmentOrganization() {
        if (!hasRequestAppointmentOrganizations()) {
            return new OrganizationInfo();
        }

        // Get the id for one of the organizations, else the main one if there are no orgs with ids
        if (_requestAppointmentOrgsWithProvIds != null && _requestAppointmentOrgsWithProvIds.size() > 0) {
            return _requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        else {
            return getOrganization();
        }
    }

    /**
     * Unlike getDirectScheduleProvider, this always rewrites the copy. When the provider cannot be
     * messaged, the ID becomes null and the organization list holds one empty OrganizationInfo.
     */
    public Provider getMessageProvider() {
        Provider newProvider = new Provider(this);
        newProvider.setId(newProvider.getMessageProviderId());

        List<OrganizationInfo> newOrganizationList = new ArrayList<>();
        OrganizationInfo organizationInfo = newProvider.getMessageOrganization();
        newOrganizationList.add(organizationInfo);
        newProvider.setOrganizations(newOrganizationList);
        return newProvider;
    }

    public OrganizationInfo getMessageOrganization() {
        if (!hasMessageOrganizations()) {
            return new OrganizationInfo();
        }

        // Get the id for one of the organizations, else the main one if there are no orgs with ids
        if (_messageOrgsWithProvIds != null && _messageOrgsWithProvIds.size() > 0) {
            return _messageOrgsWithProvIds.entrySet().iterator().next().getKey();
        }
        else {
            return getOrganization();
        }
    }

    public String getWebPageUrl() {
        return _webPageUrl;
    }

    public boolean isSchedulingEnabled() {
        return _isNewSchedulingEnabled;
    }

    /**
     * @return true if the provider is hidden from the care team
     */
    public boolean isHidden() {
        return _careTeamStatus == ProviderCareTeamStatus.Hidden;
    }

    /**
     * @return true if any of the provider's organizations is outside the user's own
     */
    public boolean hasExternalData() {
        for (OrganizationInfo organization : getOrganizations()) {
            if (organization != null && organization.isExternal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first OrganizationInfo object.
     * @return The first OrganizationInfo object.
     */
    @Override
    public OrganizationInfo getOrganization() {
        // Returns null for an empty list, so callers must check for null.
        if (getOrganizations().size() > 0) {
            return getOrganizations().get(0);
        }
        else return null;
    }

    /**
     * Returns the list of organization objects.
     * @return The list of organization objects.
     */
    public List<OrganizationInfo> getOrganizations() {
        return _organizations;
    }

    /**
     * Sets the list of organization objects to the passed-in list.
     * @param organizations The new list of organization objects that this provider is associated with.
     */
    public void setOrganizations(List<OrganizationInfo> organizations) {
        this._organizations.clear();
        this._organizations.addAll(organizations);
    }

    /**
     * Returns true if the request appointment orgs is not null and has at least one org in the list,
     * or if an appointment can be requested with the provider.
     * @return True if an appointment can be requested with the provider.
     */
    public boolean hasRequestAppointmentOrganizations() {
        return (_requestAppointmentOrgsWithProvIds != null && _requestAppointmentOrgsWithProvIds.size() > 0) || _canRequestAppointment;
    }

    /**
     * Returns true if the message orgs is not null and has at least one org in the list,
     * or if the provider can be messaged.
     * @return True if the provider can be messaged.
     */
    public boolean hasMessageOrganizations() {
        return (_messageOrgsWithProvIds != null && _messageOrgsWithProvIds.size() > 0) || _canMessage;
    }
    //#endregion Organizations

    //#region IWPProvider
    private List<RoleInfo> getProviderRoles() {
        return _providerRoles;
    }

    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        OrganizationInfo organizationInfo;
        if (hasDirectScheduleOrganizations()) {
            organizationInfo = getDirectScheduleOrganization();
        }
        else if (hasRequestAppointmentOrganizations()) {
            organizationInfo = getRequestAppointmentOrganization();
        }
        else {
            organizationInfo = getOrganization();
        }

        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }

        // Organization choice follows the same priority as getDirectScheduleProvider: direct
        // schedule, then request appointment, then the first organization. A null result falls
        // back to an empty OrganizationInfo, so this never passes null into the constructor.
        return new PEOrganizationInfo(organizationInfo.getOrganizationId(), organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(), organizationInfo.getLinkStatus().getValue(), organizationInfo.isExternal());
    }

    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        OrganizationInfo organizationInfo;
        if (hasMessageOrganizations()) {
            organizationInfo = getMessageOrganization();
        }
        else {
            organizationInfo = getOrganization();
        }

        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }

        // The empty fallback above keeps this from dereferencing null when the organization list
        // is empty.
        return new PEOrganizationInfo(organizationInfo.getOrganizationId(), organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(), organizationInfo.getLinkStatus().getValue(), organizationInfo.isExternal());
    }
    //#endregion IWPProvider

    /**
     * Returns the out of contact end date.
     * @return The out of contact end date.
     */
    @Override
    public Date getOutOfContactEndDate() {
        return DateUtil.parseDate(_outOfContactEndDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    private void setOutOfContactEndDate(String outOfContactEndDateString) {
        this._outOfContactEndDate = outOfContactEndDateString;
    }

    public void setAddress(String address) {
        this._address = address;
    }

    /**
     * Returns the list of all departments.
     * @return The list of all departments.
     */
    private List<Department> getDepartments() {
        return _departments;
    }

    /**
     * Returns the primary department for this provider.
     * @return The primary department for this provider.
     */
    public Department getDepartment() {
        return _department;
    }

    private void setDepartmentName(String departmentName) {
        _departmentName = departmentName;
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return _hasPhotoOnBlob;
    }

    /**
     * Provider types
     */
    private enum ProviderType {
        ERROR       (-1),
        UNKNOWN     (0),
        PROVIDER    (1),
        RESOURCE    (2),
        CLASS       (3);

        private int value;

        ProviderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any value outside -1..3 maps to ERROR rather than throwing.
         */
        public static ProviderType valueOf(int value) {
            for (ProviderType providerType : ProviderType.values()) {
                if (providerType.getValue() == value) {
                    return providerType;
                }
            }
            return ERROR;
        }
    }

    private void parseProviderType(String value) {
        try {
            ProviderType.valueOf(Integer.parseInt(value));
        }
        catch (Exception e) {
            ProviderType.valueOf(-1);
        }
    }

    private void parseWaitTime(String value) {
        try {
            Integer.parseInt(value);
        }
        catch (Exception e) {
            // Unparseable wait times are ignored
        }
    }

    @Override
    public boolean equals(Object object) {
        //If the object is compared with itself then return true
        if (object == this) {
            return true;
        }

        //Check if object is an instance of Provider or not "null instanceof [type]" also returns false
        if (!(object instanceof Provider)) {
            return false;
        }

        Provider compareProv = (Provider) object;
        //Compare the data members and return accordingly
        return compareProv.getId().equals(this.getId());
    }

    @Override
    public String getId() {
        return _objectId;
    }

    public void setId(String id) {
        _objectId = id;
    }

    private void setObjectId(String objectId) {
        _objectId = objectId;
    }

    @Override
    public boolean isIdEncrypted() {
        return _idEncrypted;
    }

    private void setIdEncrypted(boolean idEncrypted) {
        _idEncrypted = idEncrypted;
    }

    @Override
    public String getPhotoUrl() {
        //If the blob photo url is not empty, then it is preferred
        return !StringUtil.isNullOrEmpty(_blobPhotoUrl) ? _blobPhotoUrl : _photoUrl;
    }

    private void setPhotoUrl(String url) {
        _photoUrl = url;
    }

    /**
     * Gets the department ids.
     * @return list of department ids
     */
    public ArrayList<String> getDepartmentIds() {
        return _departmentIds;
    }

    @Override
    public String getImageUrl() {
        return getPhotoUrl();
    }

    @Override
    public String getSerId() {
        return getId();
    }

    @Override
    public String getImageKey() {
        return ImageCache.makeProviderKey(getEncryptedId(), getOrganization());
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also compares only the ID.
        return getId().hashCode();
    }

    @Override
    public String getEncryptedId() {
        return StringUtil.encryptId(getId());
    }

    @Override
    public boolean isPcp() {
        return _isPcp;
    }

    private void setIsPcp(String theIsPcp) {
        _isPcp = Boolean.parseBoolean(theIsPcp);
    }

    /**
     * Returns the phone for the provider.
     * @return The phone for the provider.
     */
    public String getPhone() {
        return this._phone;
    }

    /**
     * Sets the phone for the provider.
     * @param phone The phone associated with the provider.
     */
    public void setPhone(String phone) {
        this._phone = phone;
    }

    /**
     * Gets the specialties set for the provider.
     * @return List of specialties
     */
    private ArrayList<Category> getSpecialties() {
        return _specialties;
    }

    public String getDepartmentAddress() {
        // If there is a valid department, then check if there is a valid address to use
        if (_department != null) {
            // A non-blank display address wins, then a non-blank formatted address, then the
            // provider-level _address string.
            if (!StringUtils.isBlank(_department.getDisplayAddress())) {
                return _department.getDisplayAddress();
            }
            else if (_department.getAddress() != null && !StringUtils.isBlank(_department.getAddress().toString())) {
                return _department.getAddress().toString();
            }
        }
        return _address;
    }

    /**
     * Gets the dept name for a provider
     * @return The department name
     */
    public String getDisplayDepartmentName() {
        // Use the department object's name if a valid department name is set
        if (_department != null && !StringUtils.isBlank(_department.getName())) {
            return _department.getName();
        }
        return _departmentName;
    }

    /**
     * Gets whether new scheduling is enabled for the provider.
     * @return True if new scheduling is enabled
     */
    public boolean isNewSchedulingEnabled() {
        return _isNewSchedulingEnabled;
    }

    public boolean isOrganizationActive() {
        if (getOrganization() != null) {
            // The return value is the organization's external flag, so an internal organization
            // counts as inactive here. With no organization the result is false.
            return getOrganization().isExternal();
        }
        return false;
    }

    /**
     * Returns whether the provider's care team status is hidden.
     * @return True if provider care team status is hidden, false otherwise.
     */
    public boolean isCareTeamHidden() {
        // A null status counts as not hidden.
        return this._careTeamStatus == ProviderCareTeamStatus.Hidden;
    }

    /**
     * Provider care team statuses that dictate how a provider is handled in the care team.
     */
    public enum ProviderCareTeamStatus {
        /**
         * The serialized names are the numeric values as strings, so JSON carries "0" or "1"
         * rather than the constant names that the XML parser expects.
         */
        @SerializedName("0")
        NoStatus(0),
        @SerializedName("1")
        Hidden(1);

        private int _value;

        ProviderCareTeamStatus(int value) {
            this._value = value;
        }

        /**
         * Returns null for an unknown value, so callers must handle null.
         */
        public static ProviderCareTeamStatus fromValue(int value) {
            for (ProviderCareTeamStatus status : ProviderCareTeamStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }

        public int getValue() {
            return this._value;
        }
    }

    /**
     * The department ids
     */
    private final ArrayList<String> _departmentIds = new ArrayList<>();

    /**
     * An identifier for the provider
     */
    @SerializedName("ObjectID")
    private String _objectId = "";

    /**
     * If the ID is an encrypted ID, this will be true.
     */
    private boolean _idEncrypted = false;

    /**
     * Whether or not the provider is the patient's PCP
     */
    private boolean _isPcp;

    /**
     * Whether or not the provider can be directly scheduled with
     */
    @SerializedName("CanDirectSchedule")
    private boolean _canDirectSchedule = false;

    /**
     * Whether or not an appointment can be requested with the provider
     */
    @SerializedName("CanRequestAppointment")
    private boolean _canRequestAppointment = false;

    /**
     * True if the provider allows custom appointment requests and false otherwise.
     */
    private boolean _canRequestCustomAppointment = false;

    /**
     * Whether or not the provider can be messaged electronically
     */
    @SerializedName("CanMessage")
    private boolean _canMessage = false;

    /**
     * The languages this provider can communicate with a patient in
     */
    private final ArrayList<Category> _languages = new ArrayList<>(1);

    /**
     * The name of the provider
     */
    @SerializedName("Name")
    private String _name = "";

    /**
     * The url endpoint where the photo of this provider is stored.
     */
    @SerializedName("PhotoURL")
    private String _photoUrl = "";

    /**
     * The sex of the provider
     */
    private final Category _sex;

    /**
     * The specialties this provider is accredited with
     */
    @SerializedName("Specialties")
    private final ArrayList<Category> _specialties = new ArrayList<>(1);

    /**
     * The name of the provider's department
     */
    private String _departmentName = "";

    /**
     * Phone of the provider
     */
    private String _phone = "";

    /**
     * The PCP type of this provider.
     */
    private String _pcpType = "";

    /**
     * The out of contact end date string.
     */
    private String _outOfContactEndDate = "";

    /**
     * The department address of the provider.
     */
    private String _address = "";

    /**
     * The department field that should be used for populating fields on front end
     */
    private final Department _department;

    /**
     * The blob url where the photo of this provider is stored.
     */
    private String _blobPhotoUrl;

    /**
     * Whether or not the name is formatted
     */
    private boolean _nameFormatted = false;

    /**
     * Whether the provider has no provider record.
     */
    private boolean _hasNoProviderRecord = false;

    /**
     * The info about the provider's role.
     */
    @SerializedName("ProviderRoles")
    private List<RoleInfo> _providerRoles = new ArrayList<>();

    /**
     * A list of the visit types for this provider.
     */
    private List<VisitType> _schedulableVisitTypes = new ArrayList<>();

    /**
     * The additional list of departments associated with this provider.
     */
    @SerializedName("Departments")
    private List<Department> _departments = new ArrayList<>();

    /**
     * The url for the info blurb about this provider.
     */
    private String _infoBlurbUrl = "";

    /**
     * The web page url for this provider.
     */
    private String _webPageUrl = "";

    /**
     * The organizations associated with this provider.
     */
    @SerializedName("orgInfo")
    private final List<OrganizationInfo> _organizations = new ArrayList<>();

    /**
     * The organizations where the patient can send messages to, with the provider id for each.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("MessageOrgsWithProvIDs")
    private Map<OrganizationInfo, String> _messageOrgsWithProvIds = new HashMap<>();

    /**
     * The organizations where the patient can directly schedule, with the provider id for each.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("DirectScheduleOrgsWithProvIDs")
    private Map<OrganizationInfo, String> _directScheduleOrgsWithProvIds = new HashMap<>();

    /**
     * The organizations where the patient can request appointments, with the provider id for each.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("RequestAppointmentOrgsWithProvIDs")
    private Map<OrganizationInfo, String> _requestAppointmentOrgsWithProvIds = new HashMap<>();

    /**
     * Whether new scheduling is enabled for the provider.
     */
    @SerializedName("IsNewSchedulingEnabled")
    private boolean _isNewSchedulingEnabled = false;

    /**
     * Whether or not this provider has access to the communication center.
     */
    @SerializedName("HasAccessToCommCenter")
    private boolean _hasAccessToCommCenter;

    /**
     * Whether or not the provider's photo is stored on the blob.
     */
    @SerializedName("HasPhotoOnBlob")
    private boolean _hasPhotoOnBlob;

    /**
     * The providers care team status.
     */
    @SerializedName("ProviderCareTeamStatus")
    private ProviderCareTeamStatus _careTeamStatus;
}

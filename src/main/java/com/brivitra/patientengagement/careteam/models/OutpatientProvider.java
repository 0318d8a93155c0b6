/*
 * Models an outpatient care-team provider read from JSON and serves it to the care-team list, the
 * appointment component and the messaging component through their provider interfaces. Each of
 * direct scheduling, appointment requests and messaging is available through either a map from
 * organization to provider ID or a plain permission flag. The matching getters take the map's
 * first entry, or fall back to the base organization and ID. copyForScheduling and
 * copyForMessaging build shallow copies whose provider ID and organization list are narrowed to
 * the one chosen organization. getSortOptions builds four comparators that share one locale-aware
 * Collator stored on the instance, and the nested Parcelable types let the whole object travel
 * through a Parcel in a fixed field order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OutpatientProvider extends BaseParcelableProvider implements IListableProvider, IAppointmentComponentAPI.IAppointmentProvider, IMessagingComponentAPI.IMessageProvider{
    @SerializedName("ProviderRoles")
    private final RoleInfo[] providerRoles;
    @SerializedName("Specialties")
    private final Specialty[] specialties;
    @SerializedName("Departments")
    private final Department[] departments;

    @SerializedName("CanMessage")
    private final boolean canMessage;
    @SerializedName("CanRequestAppointment")
    private final boolean canRequestAppointment;
    @SerializedName("IsNewSchedulingEnabled")
    private final boolean newSchedulingEnabled;
    @SerializedName("CanDirectSchedule")
    private final boolean directScheduleAllowed;
    @SerializedName("CanViewProviderDetails")
    private final boolean canViewProviderDetails;
    @SerializedName("CanHideProvider")
    private final boolean canHideProvider;
    @SerializedName("ProviderCareTeamStatus")
    private ProviderCareTeamStatus careTeamStatus;
    /**
     * Each map pairs an organization with this provider's ID at that organization, and the Gson
     * adapter builds it from a JSON list. A non-empty map on its own makes the action available,
     * even when the matching Can flag is false.
     */
    @SerializedName("MessageOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo, String> messageOrganizations = new HashMap<>();
    @SerializedName("DirectScheduleOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo, String> directScheduleOrganizations = new HashMap<>();
    @SerializedName("RequestAppointmentOrgsWithProvIDs")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<OrganizationInfo, String> requestAppointmentOrganizations = new HashMap<>();
    @SerializedName("HasAccessToCommCenter")
    private boolean hasCommCenterAccess;

    /**
     * Set by getSortOptions and read by its comparators; transient, so serialization skips it.
     * Each call to getSortOptions replaces it, which also changes the collator used by comparators
     * returned from earlier calls.
     */
    private transient Collator collator;

    /**
     * Shallow copy: the arrays and organization maps are shared with the source rather than
     * cloned, so a change to a map through one object shows in the other. Only the copyFor methods
     * call it, and they then reset the ID and organizations.
     */
    private OutpatientProvider(OutpatientProvider provider) {
        super(provider);
        this.providerRoles = provider.providerRoles;
        this.specialties = provider.specialties;
        this.departments = provider.departments;
        this.canMessage = provider.canMessage;
        this.canRequestAppointment = provider.canRequestAppointment;
        this.newSchedulingEnabled = provider.newSchedulingEnabled;
        this.directScheduleAllowed = provider.directScheduleAllowed;
        this.canViewProviderDetails = provider.canViewProviderDetails;
        this.canHideProvider = provider.canHideProvider;
        this.careTeamStatus = provider.careTeamStatus;
        this.messageOrganizations = provider.messageOrganizations;
        this.directScheduleOrganizations = provider.directScheduleOrganizations;
        this.requestAppointmentOrganizations = provider.requestAppointmentOrganizations;
        this.hasCommCenterAccess = provider.hasCommCenterAccess;
    }

    /**
     * Takes the direct-schedule organization first, then the request-appointment one, then the
     * base organization. The link status passed on is whatever OrganizationInfo reports, which is
     * always 0.
     */
    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        OrganizationInfo organizationInfo;
        if (isDirectScheduleAvailable()) {
            organizationInfo = getDirectScheduleOrganization();
        } else if (isRequestAppointmentAvailable()) {
            organizationInfo = getRequestAppointmentOrganization();
        } else {
            organizationInfo = getOrganization();
        }
        // Replaces a null organization with an empty one, so the constructor below receives blank
        // strings.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(organizationInfo.getOrganizationID(), organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(),
                organizationInfo.getLinkStatus(), organizationInfo.isExternal());
    }

    @Override
    public String getId() {
        return getProviderID();
    }

    /**
     * True as soon as any role has a PCP type whose value is "1"; a null role array, or roles
     * without that value, give false.
     */
    @Override
    public boolean isPcp() {
        if (providerRoles == null) {
            return false;
        }
        for (RoleInfo role : providerRoles) {
            if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the flag, so a provider that can be direct-scheduled only through its
     * organization map reports false here.
     */
    @Override
    public boolean isCancellable() {
        return directScheduleAllowed;
    }

    @Override
    public String getRoleText(Context context) {
        // Roles are checked in array order and the first role that matches any branch wins: value
        // "1" gives the localized PCP label, otherwise a non-blank relationship name, otherwise a
        // non-blank PCP type name. For roles [{relationship "Specialist"}, {pcpType value "1"}]
        // the result is "Specialist", because the first role already matches. If no role matches,
        // the result is "".
        if (providerRoles != null) {
            for (RoleInfo providerRole : providerRoles) {
                if (providerRole.pcpType != null && providerRole.pcpType.value != null && providerRole.pcpType.value.equals("1")) {
                    return context.getResources().getString(R.string.wp_care_team_roles_pcp);
                } else if (providerRole.relationship != null && !StringUtils.isBlank(providerRole.relationship.name)) {
                    return providerRole.relationship.name;
                } else if (providerRole.pcpType != null && !StringUtils.isBlank(providerRole.pcpType.name)) {
                    return providerRole.pcpType.name;
                }
            }
        }

        return "";
    }

    public ProviderCareTeamStatus getCareTeamStatus() {
        return careTeamStatus;
    }

    public String getPrimaryRoleName() {
        // Falls back through three sources and checks only index 0 of each: the first role's
        // specialty name, then the first specialty, then the first department's specialty name. If
        // the first role has no specialty and specialties[0] is "Cardiology", the result is
        // "Cardiology". A blank name at any level moves on to the next source.
        if (providerRoles != null && providerRoles.length > 0 && providerRoles[0].specialty != null && !StringUtils.isBlank(providerRoles[0].specialty.name)) {
            return providerRoles[0].specialty.name;
        } else if (specialties != null && specialties.length > 0 && !StringUtils.isBlank(specialties[0].name)) {
            return specialties[0].name;
        } else if (departments != null && departments.length > 0 && departments[0].specialty != null && !StringUtils.isBlank(departments[0].specialty.name)) {
            return departments[0].specialty.name;
        } else {
            return "";
        }
    }

    public boolean hasCommCenterAccess() {
        return hasCommCenterAccess;
    }

    /**
     * Direct scheduling takes priority over appointment requests, as in getOrganizationInfo. The
     * copy's ID and organization list are narrowed to the single organization chosen; if neither
     * action is available, the copy keeps the source's ID and organizations.
     */
    public OutpatientProvider copyForScheduling() {
        OutpatientProvider newProv = new OutpatientProvider(this);
        if (newProv.isDirectScheduleAvailable()) {
            newProv.setProviderId(newProv.getDirectScheduleProviderId());
            newProv.setOrganizations(new OrganizationInfo[]{newProv.getDirectScheduleOrganization()});
        } else if (newProv.isRequestAppointmentAvailable()) {
            newProv.setProviderId(newProv.getRequestAppointmentProviderId());
            newProv.setOrganizations(new OrganizationInfo[]{newProv.getRequestAppointmentOrganization()});
        }
        return newProv;
    }

    /**
     * Unlike copyForScheduling, this always overwrites. If messaging is unavailable, the copy gets
     * a null provider ID and a single empty OrganizationInfo.
     */
    public OutpatientProvider copyForMessaging() {
        OutpatientProvider newProv = new OutpatientProvider(this);
        newProv.setProviderId(newProv.getMessageProviderId());
        newProv.setOrganizations(new OrganizationInfo[]{newProv.getMessageOrganization()});

        return newProv;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    public boolean isExternalOrganization() {
        return getOrganization().isExternal();
    }

    public boolean isOutpatient() {
        return true;
    }

    /**
     * A null status counts as not hidden.
     */
    public boolean isCareTeamHidden() {
        return careTeamStatus == ProviderCareTeamStatus.Hidden;
    }

    public boolean isNewSchedulingEnabled() {
        return newSchedulingEnabled;
    }

    public void setCareTeamStatus(ProviderCareTeamStatus status) {
        this.careTeamStatus = status;
    }

    /**
     * Returns the first non-null PCP type value of any kind, not only "1", so it can be non-empty
     * while isPcp is false.
     */
    @Override
    public String getPcpType() {
        if (providerRoles == null) {
            return "";
        }
        for (RoleInfo role : providerRoles) {
            if (role.pcpType != null && role.pcpType.value != null) {
                return role.pcpType.value;
            }
        }
        return "";
    }

    @Override
    public String getPhotoUrl() {
        return getImageURL();
    }

    @Override
    public ArrayList<CareTeamProviderList.ProviderSortOption> getSortOptions(final Context context) {
        ArrayList<CareTeamProviderList.ProviderSortOption> options = new ArrayList<>();
        // Creates a fresh Collator for the app locale on each call. Canonical decomposition makes
        // composed and decomposed accented characters compare equal, and secondary strength
        // ignores case but still ranks accents.
        collator = Collator.getInstance(LocaleUtil.getMyChartLocale());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY);

        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_relevance_item,
                context.getResources().getString(R.string.wp_care_team_sorting_relevance_option),
                new Comparator<IListableProvider>() {
                    // Treats every pair as equal, so a stable sort keeps the list in the order it
                    // arrived.
                    @Override
                    public int compare(IListableProvider o1, IListableProvider o2) {
                        return 0;
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider o1, IListableProvider o2) {
                        return collator.compare(o1.getName(), o2.getName());
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider o1, IListableProvider o2) {
                        // Role text comes from each provider's own getRoleText, so providers of
                        // other types are ranked by their own role logic.
                        String o1Role = o1.getRoleText(context);
                        String o2Role = o2.getRoleText(context);

                        // Providers with a role sort before those without one
                        if (!StringUtils.isBlank(o1Role) && StringUtils.isBlank(o2Role)) {
                            return -1;
                        } else if (StringUtils.isBlank(o1Role) && !StringUtils.isBlank(o2Role)) {
                            return 1;
                        }

                        // Providers with the same role, or both without one, are then ordered by
                        // name: two "Specialist" providers named "Ana" and "Ben" put Ana first.
                        int roleNameSortOrder = collator.compare(o1Role, o2Role);
                        if (roleNameSortOrder != 0) {
                            return roleNameSortOrder;
                        }

                        return collator.compare(o1.getName(), o2.getName());
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_specialty_item,
                context.getResources().getString(R.string.wp_care_team_sorting_specialty_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider o1, IListableProvider o2) {
                        // Specialty is read only from OutpatientProvider, so a pair that includes
                        // any other provider type falls back to name order.
                        if (!(o1 instanceof OutpatientProvider) || !(o2 instanceof OutpatientProvider)) {
                            return collator.compare(o1.getName(), o2.getName());
                        }

                        OutpatientProvider p1 = (OutpatientProvider) o1;
                        OutpatientProvider p2 = (OutpatientProvider) o2;
                        String o1Specialty = p1.getPrimaryRoleName();
                        String o2Specialty = p2.getPrimaryRoleName();

                        // Providers with a specialty come before those with a blank one, as in the
                        // role comparator.
                        if (!StringUtils.isBlank(o1Specialty) && StringUtils.isBlank(o2Specialty)) {
                            return -1;
                        } else if (StringUtils.isBlank(o1Specialty) && !StringUtils.isBlank(o2Specialty)) {
                            return 1;
                        }

                        int specialCompare = collator.compare(o1Specialty, o2Specialty);
                        if (specialCompare != 0) {
                            return specialCompare;
                        }

                        return collator.compare(o1.getName(), o2.getName());
                    }
                }
        ));
        return options;
    }

    /**
     * Either a non-empty organization map or the flag is enough. With only the flag, the getters
     * below fall back to the base organization and ID.
     */
    public boolean isDirectScheduleAvailable() {
        return (directScheduleOrganizations != null && directScheduleOrganizations.size() > 0) || directScheduleAllowed;
    }

    public boolean isMessagingAvailable() {
        return (messageOrganizations != null && messageOrganizations.size() > 0) || canMessage;
    }

    public boolean isRequestAppointmentAvailable() {
        return (requestAppointmentOrganizations != null && requestAppointmentOrganizations.size() > 0) || canRequestAppointment;
    }

    public boolean canHideProvider() {
        return canHideProvider;
    }

    public boolean canViewProviderDetails() {
        return canViewProviderDetails;
    }

    /**
     * Returns the key of the first entry in the map's iteration; when there are several
     * organizations, the map's iteration order decides which one. When direct scheduling is
     * unavailable, an empty OrganizationInfo is returned.
     */
    public OrganizationInfo getDirectScheduleOrganization() {
        if(isDirectScheduleAvailable()) {
            if(directScheduleOrganizations != null && directScheduleOrganizations.size() > 0) {
                // The loop returns on its first pass, so it only fetches the first entry.
                for(Map.Entry<OrganizationInfo, String> entry : directScheduleOrganizations.entrySet()) {
                    return entry.getKey();
                }
            } else {
                return getOrganization();
            }
        }
        return new OrganizationInfo();
    }

    /**
     * Reads the first entry just as getDirectScheduleOrganization does, so for an unchanged map
     * the ID and the organization come from the same entry. Returns null when direct scheduling is
     * unavailable.
     */
    public String getDirectScheduleProviderId() {
        if(isDirectScheduleAvailable()) {
            if(directScheduleOrganizations != null && directScheduleOrganizations.size() > 0) {
                for(Map.Entry<OrganizationInfo, String> entry : directScheduleOrganizations.entrySet()) {
                    return entry.getValue();
                }
            } else {
                return getId();
            }
        }
        return null;
    }

    /**
     * Same selection as getDirectScheduleOrganization, over the messaging map and flag.
     */
    public OrganizationInfo getMessageOrganization() {
        if(isMessagingAvailable()) {
            if(messageOrganizations != null && messageOrganizations.size() > 0) {
                for(Map.Entry<OrganizationInfo, String> entry : messageOrganizations.entrySet()) {
                    return entry.getKey();
                }
            } else {
                return getOrganization();
            }
        }
        return new OrganizationInfo();
    }

    /**
     * Same selection as getDirectScheduleProviderId, over the messaging map; null when messaging
     * is unavailable.
     */
    public String getMessageProviderId() {
        if(isMessagingAvailable()) {
            if(messageOrganizations != null && messageOrganizations.size() > 0) {
                for(Map.Entry<OrganizationInfo, String> entry : messageOrganizations.entrySet()) {
                    return entry.getValue();
                }
            } else {
                return getId();
            }
        }
        return null;
    }

    /**
     * Same selection as getDirectScheduleOrganization, over the request-appointment map and flag.
     */
    public OrganizationInfo getRequestAppointmentOrganization() {
        if(isRequestAppointmentAvailable()) {
            if(requestAppointmentOrganizations != null && requestAppointmentOrganizations.size() > 0) {
                for(Map.Entry<OrganizationInfo, String> entry : requestAppointmentOrganizations.entrySet()) {
                    return entry.getKey();
                }
            } else {
                return getOrganization();
            }
        }
        return new OrganizationInfo();
    }

    /**
     * Same selection as getDirectScheduleProviderId, over the request-appointment map; null when
     * requests are unavailable.
     */
    public String getRequestAppointmentProviderId() {
        if(isRequestAppointmentAvailable()) {
            if(requestAppointmentOrganizations != null && requestAppointmentOrganizations.size() > 0) {
                for(Map.Entry<OrganizationInfo, String> entry : requestAppointmentOrganizations.entrySet()) {
                    return entry.getValue();
                }
            } else {
                return getId();
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // After the base fields come three typed arrays, six permission bytes, the status byte,
        // the comm-center byte and then the three maps. The Parcel constructor must read in this
        // same order.
        super.writeToParcel(out, flags);
        out.writeTypedArray(providerRoles, flags);
        out.writeTypedArray(specialties, flags);
        out.writeTypedArray(departments, flags);
        out.writeByte((byte) (canMessage ? 1 : 0));
        out.writeByte((byte) (canRequestAppointment ? 1 : 0));
        out.writeByte((byte) (newSchedulingEnabled ? 1 : 0));
        out.writeByte((byte) (directScheduleAllowed ? 1 : 0));
        out.writeByte((byte) (canViewProviderDetails ? 1 : 0));
        out.writeByte((byte) (canHideProvider ? 1 : 0));
        // A null status is written as NoStatus, so a status byte is always present for the reader.
        ProviderCareTeamStatus status = careTeamStatus != null ? careTeamStatus : ProviderCareTeamStatus.NoStatus;
        // The status value is cast to a byte, so it must lie in -128..127 to come back unchanged.
        out.writeByte((byte) status.getValue());
        out.writeByte((byte) (hasCommCenterAccess ? 1 : 0));
        out.writeMap(messageOrganizations);
        out.writeMap(directScheduleOrganizations);
        out.writeMap(requestAppointmentOrganizations);
    }

    /**
     * Uses the messaging organization when messaging is available and the base organization
     * otherwise; a null result becomes an empty OrganizationInfo before conversion.
     */
    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        OrganizationInfo organizationInfo;

        if(isMessagingAvailable()) {
            organizationInfo = getMessageOrganization();
        } else {
            organizationInfo = getOrganization();
        }
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(organizationInfo.getOrganizationID(), organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(),
                organizationInfo.getLinkStatus(), organizationInfo.isExternal());
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. The field initializers have already
     * created empty HashMaps before this body runs, so readMap adds the entries into those maps.
     */
    private OutpatientProvider(Parcel in) {
        super(in);
        providerRoles = in.createTypedArray(RoleInfo.CREATOR);
        specialties = in.createTypedArray(Specialty.CREATOR);
        departments = in.createTypedArray(Department.CREATOR);
        canMessage = in.readByte() != 0;
        canRequestAppointment = in.readByte() != 0;
        newSchedulingEnabled = in.readByte() != 0;
        directScheduleAllowed = in.readByte() != 0;
        canViewProviderDetails = in.readByte() != 0;
        canHideProvider = in.readByte() != 0;
        careTeamStatus = ProviderCareTeamStatus.fromValue(in.readByte());
        hasCommCenterAccess = in.readByte() != 0;
        in.readMap(messageOrganizations, OrganizationInfo.class.getClassLoader());
        in.readMap(directScheduleOrganizations, OrganizationInfo.class.getClassLoader());
        in.readMap(requestAppointmentOrganizations, OrganizationInfo.class.getClassLoader());

    }

    @Override
    public boolean isIdEncrypted() {
        return false;
    }

    @Override
    public Date getOutOfContactEndDate() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OutpatientProvider> CREATOR = new Parcelable.Creator<OutpatientProvider>(){
        @Override
        public OutpatientProvider createFromParcel(Parcel in) {
            return new OutpatientProvider(in);
        }

        @Override
        public OutpatientProvider[] newArray(int size) {
            return new OutpatientProvider[size];
        }
    };

    /**
     * One entry of the provider's role list. Any of its three parts may be null, which is why the
     * role checks above test each one for null before use.
     */
    private static class RoleInfo implements Parcelable {
        @SerializedName("Relationship")
        private final Relationship relationship;
        @SerializedName("PCPType")
        private final PCPType pcpType;
        @SerializedName("Specialty")
        private final Specialty specialty;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(relationship, flags);
            out.writeParcelable(pcpType, flags);
            out.writeParcelable(specialty, flags);
        }

        public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>(){
            @Override
            public RoleInfo createFromParcel(Parcel in) {
                return new RoleInfo(in);
            }

            @Override
            public RoleInfo[] newArray(int size) {
                return new RoleInfo[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: relationship, PCP type, specialty.
         */
        private RoleInfo(Parcel in) {
            relationship = in.readParcelable(Relationship.class.getClassLoader());
            pcpType = in.readParcelable(PCPType.class.getClassLoader());
            specialty = in.readParcelable(Specialty.class.getClassLoader());
        }

    }

    private static class Specialty extends Category {
        public static final Parcelable.Creator<Specialty> CREATOR = new Parcelable.Creator<Specialty>(){
            @Override
            public Specialty createFromParcel(Parcel in) {
                return new Specialty(in);
            }

            @Override
            public Specialty[] newArray(int size) {
                return new Specialty[size];
            }
        };


        private Specialty(Parcel in) {
            super(in);
        }
    }

    private static class Relationship extends Category {
        public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>(){
            @Override
            public Relationship createFromParcel(Parcel in) {
                return new Relationship(in);
            }

            @Override
            public Relationship[] newArray(int size) {
                return new Relationship[size];
            }
        };


        private Relationship(Parcel in) {
            super(in);
        }
    }

    private static class PCPType extends Category {
        public static final Parcelable.Creator<PCPType> CREATOR = new Parcelable.Creator<PCPType>(){
            @Override
            public PCPType createFromParcel(Parcel in) {
                return new PCPType(in);
            }

            @Override
            public PCPType[] newArray(int size) {
                return new PCPType[size];
            }
        };
        private PCPType(Parcel in) {
            super(in);
        }

    }

    /**
     * Shared value/name pair behind Specialty, Relationship and PCPType; the subclasses only add
     * the CREATOR each type needs for typed reads. The value is written before the name and read
     * back in the same order.
     */
    private static abstract class Category implements Parcelable {
        @SerializedName("Value")
        final String value;
        @SerializedName("Name")
        final String name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(value);
            out.writeString(name);
        }


        private Category(Parcel in) {
            value = in.readString();
            name = in.readString();
        }
    }

    /**
     * Department entry. Only its specialty name is used here, by getPrimaryRoleName as the last
     * fallback.
     */
    private static class Department implements Parcelable {
        @SerializedName("ID")
        private final String departmentId;
        @SerializedName("Name")
        private final String departmentName;
        @SerializedName("Specialty")
        private final Specialty specialty;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(departmentId);
            out.writeString(departmentName);
            out.writeParcelable(specialty, flags);
        }

        public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>(){
            @Override
            public Department createFromParcel(Parcel in) {
                return new Department(in);
            }

            @Override
            public Department[] newArray(int size) {
                return new Department[size];
            }
        };

        private Department(Parcel in) {
            departmentId = in.readString();
            departmentName = in.readString();
            specialty = in.readParcelable(Department.class.getClassLoader());
        }
    }
}

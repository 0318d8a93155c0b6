/*
 * Describes a provider that Gson fills from JSON or that is built directly for one organization,
 * and carries it between Android components as a Parcelable. The label getters walk the role,
 * specialty and department lists in a fixed priority and return the first non-blank name, or an
 * empty string if none is found. Schedulability looks only at the first organization entry.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EscalationProvider implements Parcelable {

    /**
     * Has no SerializedName, so Gson would match a JSON key spelled like the field; neither
     * constructor assigns it.
     */
    private String displayLabel;

    @SerializedName("CanDirectSchedule")
    private boolean canDirectSchedule;

    @SerializedName("CanRequestAppointment")
    private boolean canRequestAppointment;

    @SerializedName("CanMessage")
    private boolean canMessage;

    @SerializedName("Name")
    private String name;

    @SerializedName("ProviderRoles")
    private List<RoleInfo> providerRoles = new ArrayList<>();

    /**
     * Final, so the list object never changes; the parcel constructor and the organization
     * constructor add to it instead of replacing it.
     */
    @SerializedName("orgInfo")
    private final List<OrganizationInfo> organizationInfos = new ArrayList<>();

    @SerializedName("Specialties")
    private ArrayList<Specialty> specialties = new ArrayList<>(1);

    @SerializedName("Departments")
    private List<Department> departments = new ArrayList<>();

    @SerializedName("ObjectID")
    private String objectId;

    @SerializedName("PcpType")
    private String pcpType;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("HasPhotoOnBlob")
    private boolean hasPhotoOnBlob;

    @SerializedName("IsPCP")
    private boolean isPcp;

    @SerializedName("OOCEndDate")
    private String oocEndDate;

    /**
     * Set by the organization constructor and carried as the fourth slot of the parcel's boolean
     * array.
     */
    private boolean enabled;

    public EscalationProvider(Parcel in) {
        // Order here must match writeToParcel: the four flags, name, then the roles, organization,
        // specialty and department lists, then object id, PCP type, photo fields, IsPCP and end date.
        boolean[] boolArray = new boolean[4];
        // The array length must equal the four written by writeToParcel, because readBooleanArray
        // rejects a length mismatch.
        in.readBooleanArray(boolArray);
        this.canDirectSchedule = boolArray[0];
        this.canRequestAppointment = boolArray[1];
        this.canMessage = boolArray[2];
        this.enabled = boolArray[3];
        this.name = in.readString();
        // readList appends into the empty lists created by the field initializers, so each list
        // comes back in the order it was written.
        in.readList(this.providerRoles, RoleInfo.class.getClassLoader());
        in.readList(this.organizationInfos, OrganizationInfo.class.getClassLoader());
        in.readList(this.specialties, Category.class.getClassLoader());
        in.readList(this.departments, Department.class.getClassLoader());
        this.objectId = in.readString();
        this.pcpType = in.readString();
        this.photoUrl = in.readString();
        // Any nonzero byte reads as true, which matches the 1 or 0 written by writeToParcel.
        this.hasPhotoOnBlob = in.readByte() != 0;
        this.isPcp = in.readByte() != 0;
        this.oocEndDate = in.readString();
    }

    /**
     * Builds a minimal provider: the strings are set to empty instead of null and the lists stay
     * empty. Every flag except enabled stays false, and the given organization is wrapped as the
     * only organization entry.
     */
    public EscalationProvider(String objectId, PEOrganizationInfo peOrganizationInfo, boolean enabled) {
        this.objectId = objectId;
        this.pcpType = "";
        this.name = "";
        this.photoUrl = "";
        this.oocEndDate = "";
        this.enabled = enabled;
        organizationInfos.add(new OrganizationInfo(peOrganizationInfo));
    }

    private List<RoleInfo> getRoles() {
        return this.providerRoles;
    }

    private List<Department> getDepartments() {
        return this.departments;
    }

    private ArrayList<Specialty> getSpecialties() {
        return specialties;
    }

    public boolean canMessage() {
        return canMessage;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getOocEndDate() {
        return oocEndDate;
    }

    public List<OrganizationInfo> getOrganizationInfos() {
        return organizationInfos;
    }

    /**
     * Returns the first organization entry, or null when the list is empty.
     */
    public OrganizationInfo getOrganizationInfo() {
        OrganizationInfo orgInfo = null;
        if (getOrganizationInfos().size() > 0) {
            orgInfo = this.getOrganizationInfos().get(0);
        }
        return orgInfo;
    }

    public String getName() {
        return name;
    }

    public String getPcpType() {
        return pcpType;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Tries three sources in order: each role's specialty, then the provider's own specialties,
     * then each department's specialty. The first non-blank name wins, so a blank role specialty
     * with a department specialty named Cardiology yields Cardiology when the specialties list has
     * no usable name.
     */
    public CharSequence getSpecialtyLabel() {
        // Get label from Roles first
        List<RoleInfo> roles = getRoles();
        if (roles != null && roles.size() > 0) {
            for (RoleInfo role : roles) {
                Specialty specialty = role.getSpecialty();
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // Reached only when no role gave a usable name; null entries in this list are skipped.
        List<Specialty> specialties = getSpecialties();
        if (specialties != null && specialties.size() > 0) {
            for (Specialty specialty : specialties) {
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // If nothing has been found, search departments for a label
        List<Department> departments = getDepartments();
        if (departments != null && departments.size() > 0) {
            for (Department department : departments) {
                Specialty specialty = department.getSpecialty();
                if (specialty != null && !StringUtils.isBlank(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        return "";
    }

    /**
     * For each role in turn, a non-blank relationship name is returned first. Otherwise, a PCP
     * type whose value equals the string "1" returns the localized PCP string, and a non-blank PCP
     * type name is returned as it is. Roles with neither move on to the next, and the result is
     * empty when nothing matches.
     */
    public CharSequence getRoleLabel(Context context) {
        CharSequence result = "";
        List<RoleInfo> roles = getRoles();
        if (roles != null && roles.size() > 0) {
            for (RoleInfo role : roles) {
                if (role.getRelationship() != null && !StringUtils.isBlank(role.getRelationship().getName())) {
                    return role.getRelationship().getName();
                } else if (role.getPcpType() != null) {
                    if ("1".equals(role.getPcpType().getValue())) {
                        return context.getString(R.string.wp_todo_change_provider_pcp);
                    } else if (!StringUtils.isBlank(role.getPcpType().getName())) {
                        return role.getPcpType().getName();
                    }
                }
            }
        }
        return result;
    }

    public boolean hasPhotoOnBlob() {
        return hasPhotoOnBlob;
    }

    /**
     * True only when a first organization exists and its getExternal is true; later entries are
     * ignored.
     */
    public boolean isSchedulable() {
        if (getOrganizationInfo() != null) {
            return getOrganizationInfo().getExternal();
        } else {
            return false;
        }
    }

    public boolean isPcpFlag() {
        return isPcp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The display label is not parcelled and comes back unset after a round trip.
        boolean[] boolArray = new boolean[]{
                this.canDirectSchedule,
                this.canRequestAppointment,
                this.canMessage,
                this.enabled
        };
        // The parcel constructor unpacks this array by index, so slot order here is binding.
        dest.writeBooleanArray(boolArray);
        dest.writeString(this.name);
        dest.writeList(providerRoles);
        dest.writeList(organizationInfos);
        dest.writeList(specialties);
        dest.writeList(departments);
        dest.writeString(this.objectId);
        dest.writeString(this.pcpType);
        dest.writeString(this.photoUrl);
        // Each flag is written as a single byte, 1 or 0.
        dest.writeByte((byte) (this.hasPhotoOnBlob ? 1 : 0));
        dest.writeByte((byte) (this.isPcp ? 1 : 0));
        dest.writeString(this.oocEndDate);
    }

    public static final Parcelable.Creator<EscalationProvider> CREATOR = new Parcelable.Creator<EscalationProvider>() {
        @Override
        public EscalationProvider createFromParcel(Parcel in) {
            return new EscalationProvider(in);
        }

        @Override
        public EscalationProvider[] newArray(int size) {
            return new EscalationProvider[size];
        }
    };
}

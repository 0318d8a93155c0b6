/*
 * Adds encounter-scoped care team data to the base provider: display color, roles, admitting and
 * attending flags, membership time frame, start instant, and last time in the room. It turns that
 * data into the strings and color the UI shows, with proxy wording when the signed-in user acts
 * for a patient who has a nickname. Dates read relative to now: today, yesterday, or a date that
 * shows the year only when it is not the current year. Parcel round-trips use sentinel values for
 * null enums and dates, and the copy constructor lets subclasses build from an existing instance.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * EncounterSpecificProviderBase is used to pull contextual information about
 * a care team member.
 */
public class EncounterSpecificProviderBase extends BaseParcelableProvider {

    @SerializedName("BackgroundColor") private final String backgroundColor;
    @SerializedName("Roles") private final String[] roles;
    @SerializedName("IsAdmitting") private final boolean isAdmitting;
    @SerializedName("IsAttending") private final boolean isAttending;
    /**
     * Not final, unlike its neighbours, and may be null when the JSON omits "TimeFrame"; isCurrent
     * treats null as current.
     */
    @SerializedName("TimeFrame") private CareTeamMembershipStatus membershipStatus;
    @SerializedName("StartInstant") private final Date startInstant;
    @SerializedName("LastInRoom") private final Date lastInRoom;

    /**
     * Gson maps the JSON strings "0", "1" and "2" to these constants. The parcel stores ordinal(),
     * so reordering the constants would change what an existing parcel decodes to.
     */
    private enum CareTeamMembershipStatus {
        @SerializedName("0")
        Past,
        @SerializedName("1")
        Current,
        @SerializedName("2")
        Future
    }

    /**
     * In the current year, shows month and day only; otherwise it adds the year. Comparing
     * calendar years means a date from last December shows its year even when it is only days old.
     */
    private String formatDate(Date d) {
        if (isSameYear(d)) {
            return DateUtil.formatDate(d, DateUtil.DateFormatStyle.LONG_MONTH_DATE);
        }
        return DateUtil.formatDate(d, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
    }

    private boolean isSameYear(Date d) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);

        return calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR);
    }

    /**
     * Builds the role line in this order: the attending text, then the roles joined with the
     * organization's primary list separator, or ", " when that separator is blank or no
     * organization is available. For example, with attending set and roles {"Nurse","Surgeon"},
     * the result is the attending text, ", ", then "Nurse, Surgeon". The admitting text is used
     * only when the result would otherwise be blank.
     */
    public String getRoleText(Context context) {
        String rolesString = "";
        if (isAttending) {
            rolesString = context.getResources().getString(R.string.wp_care_team_roles_attending);
        }

        if (roles != null && roles.length > 0) {
            String separator = null;

            if (ContextProvider.getInstance().createOrganizationContext() != null
                    && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
                separator = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.LIST_SEPARATOR_PRIMARY);
            }

            if (StringUtils.isBlank(separator)) {
                separator = ", ";
            }

            // Adds a separator between the attending text and the roles only when the attending
            // text is present, so the result never starts with a separator.
            if (!StringUtils.isBlank(rolesString)) {
                rolesString += separator;
            }

            rolesString += TextUtils.join(separator, roles);
        }

        if (StringUtils.isBlank(rolesString) && isAdmitting) {
            rolesString = context.getResources().getString(R.string.wp_care_team_roles_admitting);
        }

        return rolesString;
    }

    public int getTextColor(Context context) {
        // Non-current providers who were never in the room use the subtle gray. Otherwise the
        // server color is used, given as hex without "#", so "1A2B3C" becomes "#1A2B3C"; black is
        // the fallback.
        if (!isCurrent() && getLastInRoom() == null) {
            return context.getResources().getColor(R.color.wp_SlightlySubtleTextColor);
        } else if (!StringUtils.isBlank(backgroundColor)) {
            return Color.parseColor("#" + backgroundColor);
        } else {
            return context.getResources().getColor(R.color.wp_Black);
        }
    }

    public Date getLastInRoom() {
        return lastInRoom;
    }

    /**
     * Returns null when the provider was never in the room. Otherwise it chooses a today,
     * yesterday or dated template, each with a proxy variant, and always includes the short time.
     */
    public String getLastInRoomText(Context context, PatientContext patientContext) {
        if (lastInRoom == null) {
            return null;
        }

        String proxyName = null;
        boolean isProxy = false;
        if (patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            proxyName = patientContext.getPatient().getNickname();
            // Proxy wording is used only when the patient's nickname is non-blank; a proxy with a
            // blank nickname gets the plain text.
            isProxy = !StringUtils.isBlank(proxyName);
        }

        String timeStringWithoutDate = DateUtil.formatDate(lastInRoom, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);

        if(DateUtils.isToday(lastInRoom.getTime())) {
            if (isProxy) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_today_proxy, proxyName, timeStringWithoutDate);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_today, timeStringWithoutDate);
            }
        } else if (DateUtil.isYesterday(lastInRoom)) {
            if (isProxy) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday_proxy, proxyName, timeStringWithoutDate);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday, timeStringWithoutDate);
            }
        } else {
            String dateString = formatDate(lastInRoom);
            if (isProxy) {
                return context.getString(R.string.wp_care_team_bio_last_in_room_date_proxy,  proxyName, dateString, timeStringWithoutDate);
            } else {
                return context.getString(R.string.wp_care_team_bio_last_in_room_date, dateString, timeStringWithoutDate);
            }
        }
    }

    /**
     * Non-current members, meaning past or future, get the past text. Current members with a start
     * instant get either today's text or the since-date text. A current member with no start
     * instant returns null.
     */
    public String getMembershipText(Context context, PatientContext patientContext) {
        String proxyName = null;
        boolean isProxy = false;
        if (patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            proxyName = patientContext.getPatient().getNickname();
            isProxy = !StringUtils.isBlank(proxyName);
        }

        if (!isCurrent()) {
            if (isProxy) {
                return context.getResources().getString(R.string.wp_care_team_bio_member_past_proxy, proxyName);
            } else {
                return context.getResources().getString(R.string.wp_care_team_bio_member_past);
            }
        } else if (startInstant != null) {
            boolean isToday = DateUtils.isToday(startInstant.getTime());
            if (isToday) {
                if (isProxy) {
                    return context.getResources().getString(R.string.wp_care_team_bio_member_today_proxy, proxyName);
                } else {
                    return context.getResources().getString(R.string.wp_care_team_bio_member_today);
                }
            } else {
                String dateString = formatDate(startInstant);
                if (isProxy) {
                    return context.getResources().getString(R.string.wp_care_team_bio_member_since_proxy, dateString, proxyName);
                } else {
                    return context.getResources().getString(R.string.wp_care_team_bio_member_since, dateString);
                }
            }
        } else {
            return null;
        }
    }

    Date getStartInstant() {
        return startInstant;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(backgroundColor);
        dest.writeStringArray(roles);
        dest.writeByte((byte) (isAdmitting ? 1 : 0));
        dest.writeByte((byte) (isAttending ? 1 : 0));
        // -1 and Long.MIN_VALUE stand for null
        dest.writeInt(membershipStatus == null ? -1 : membershipStatus.ordinal());
        dest.writeLong(startInstant == null ? Long.MIN_VALUE : startInstant.getTime());
        dest.writeLong(lastInRoom == null ? Long.MIN_VALUE : lastInRoom.getTime());
    }

    EncounterSpecificProviderBase(Parcel in) {
        super(in);
        backgroundColor = in.readString();
        roles = in.createStringArray();
        isAdmitting = in.readByte() != 0;
        isAttending = in.readByte() != 0;
        int membershipStatusInt = in.readInt();
        // Any non -1 value is used as an index into values(), so it must be an ordinal that
        // writeToParcel wrote.
        membershipStatus = membershipStatusInt == -1 ? null : CareTeamMembershipStatus.values()[membershipStatusInt];
        long startInstantInLong = in.readLong();
        startInstant = startInstantInLong == Long.MIN_VALUE ? null : new Date(startInstantInLong);
        long lastInRoomInLong = in.readLong();
        lastInRoom = lastInRoomInLong == Long.MIN_VALUE ? null : new Date(lastInRoomInLong);
    }

    /**
     * Copies references only; the roles array and Date objects are shared with other.
     */
    EncounterSpecificProviderBase(EncounterSpecificProviderBase other) {
        super(other);
        backgroundColor = other.backgroundColor;
        roles = other.roles;
        isAdmitting = other.isAdmitting;
        isAttending = other.isAttending;
        membershipStatus = other.membershipStatus;
        startInstant = other.startInstant;
        lastInRoom = other.lastInRoom;
    }


    /**
     * Null membership counts as current, so providers without a time frame show as current in
     * sorting, coloring and membership text.
     */
    public boolean isCurrent() {
        return membershipStatus == null || membershipStatus == CareTeamMembershipStatus.Current;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    public static final Creator<EncounterSpecificProviderBase> CREATOR = new Creator<EncounterSpecificProviderBase>() {
        @Override
        public EncounterSpecificProviderBase createFromParcel(Parcel in) {
            return new EncounterSpecificProviderBase(in);
        }

        @Override
        public EncounterSpecificProviderBase[] newArray(int size) {
            return new EncounterSpecificProviderBase[size];
        }
    };
}

/*
 * Holds one inpatient timeline event as parsed by Gson from the server and supplies the title,
 * day, time, creator, subtitle and icon the timeline shows for it. The display methods prefer the
 * ISO time strings, parsed through DateUtil, and fall back to the Date fields when parsing yields
 * null. The event is also Parcelable so it can be passed in fragment arguments; writeToParcel and
 * the private Parcel constructor must keep their field order in step.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;
import com.brivitra.patientengagement.happeningsoon.utilities.TimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientEvent implements ITimelineEvent, Parcelable {

    // Fields pulled from the server response
    @SerializedName("EventId")
    private String eventId;

    @SerializedName("DisplayName")
    private String displayName;

    @SerializedName("StartInstant")
    private Date startInstant;

    @SerializedName("EndInstant")
    private Date endInstant;

    @SerializedName("StartISOTime")
    private String startIsoTime;

    @SerializedName("EndISOTime")
    private String endIsoTime;

    @SerializedName("Precision")
    private TimePrecision precision;

    @SerializedName("Type")
    private InpatientEventType type;

    @SerializedName("CreatingUserName")
    private String creatingUserName;

    @SerializedName("CreatingUser")
    private String creatingUser;

    /**
     * Switches getCreatorName between the created-by and the last-modified-by wording.
     */
    @SerializedName("IsPtEditedEvent")
    private boolean ptEdited = false;

    /**
     * Returns the title of this event: a medications label for
     * medication administrations, otherwise the display name.
     * @param context Contains resources used to display event title.
     * @return String representing the title of this event.
     */
    @Override
    public String getTitle(Context context) {
        // Medication administrations all share one localized label instead of their own display
        // name.
        if (type == InpatientEventType.MEDICATION_ADMINISTRATION) {
            return context.getString(R.string.wp_happening_soon_medications);
        }
        return getDisplayName();
    }

    /**
     * Used to display the date that this inpatient event occurs.
     * @param context Used to get resources for a calendar-style event date.
     * @return The formatted event date.
     */
    @Override
    public String getDayText(Context context) {
        // fall back to the provided date when no ISO time can be parsed
        Date date = DateUtil.parseIsoDate(startIsoTime);
        if (date == null) date = startInstant;
        return TimeFormatter.formatDay(date, context);
    }

    @Override
    public String getCreatorName(Context context) {
        // Only user events with a recorded creator get a creator line; every other event returns
        // null.
        if (type != InpatientEventType.USER_EVENT || StringUtils.isBlank(creatingUser)) {
            return null;
        }
        // Each lookup in the chain below returns null when the application API, the user context
        // or the signed-in user is absent.
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI == null) {
            return null;
        }

        UserContext userContext = appAPI.getUserContext();
        if (userContext == null) {
            return null;
        }

        IPEPerson user = userContext.getUser();
        if (user == null) {
            return null;
        }
        // When the signed-in user's identifier matches the creator, the wording refers to the
        // current user; otherwise the creator's name is inserted, and with no name there is no
        // line.
        if (StringUtils.areEqual(user.getIdentifier(), creatingUser)) {
            // For example, a patient-edited event created by the current user uses the
            // last-modified-by-current-user string.
            int currUserStringId = ptEdited ? R.string.wp_happening_soon_user_event_last_modified_by_current_user : R.string.wp_happening_soon_user_event_created_by_current_user;
            return context.getString(currUserStringId);
        } else if (!StringUtils.isBlank(creatingUserName)) {
            int otherUserStringId = ptEdited ? R.string.wp_happening_soon_user_event_last_modified_by_other_user : R.string.wp_happening_soon_user_event_created_by_other_user;
            return context.getString(otherUserStringId, creatingUserName);
        } else {
            return null;
        }
    }

    @Override
    public String getTimeText(Context context) {
        // Start and end are resolved separately, each preferring its ISO string over its Date
        // field.
        Date startDate = DateUtil.parseIsoDate(startIsoTime);
        if (startDate == null) {
            startDate = startInstant; // fall back to provided date
        }
        Date endDate = DateUtil.parseIsoDate(endIsoTime);
        if (endDate == null) {
            endDate = endInstant; // fall back to provided date
        }
        // A range is shown only when the end is strictly after the start; for example 9:00 to
        // 10:00 gives a range, while a missing end or an end of 9:00 gives just the start time.
        return (endDate != null && endDate.after(startDate)) ? TimeFormatter.formatTimeRange(startDate, endDate, precision, context) : TimeFormatter.formatTime(startDate, precision, context);
    }

    @Override
    public String getSubtitle(Context context) {
        Date date = DateUtil.parseIsoDate(startIsoTime);
        if (date == null) date = startInstant;
        return TimeFormatter.formatTime(date, precision, context);
    }

    @Override
    public Drawable getIcon(Context context) {
        // Zero stands for no icon; types without a case leave it at zero, so the method returns
        // null for them.
        int iconResourceId=0;
        // A null type, which happens when the server value did not map to a known type, yields no
        // icon.
        if (type == null) {
            return null;
        }
        switch (type) {
            case MEDICATION_ADMINISTRATION:
                iconResourceId = R.drawable.event_medication;
                break;
            case NURSING_TASK:
                iconResourceId = R.drawable.event_nursing;
                break;
            case SURGERY:
                iconResourceId = R.drawable.event_surgery;
                break;
            case APPOINTMENT:
            // Both appointment kinds share the schedule icon.
            case HOV_APPOINTMENT:
                iconResourceId = R.drawable.event_schedule;
                break;
            case USER_EVENT:
                iconResourceId = R.drawable.event_user;
                break;
            default:
                //no icon
                break;
        }
        if (iconResourceId > 0) {
            return ContextCompat.getDrawable(context, iconResourceId);
        } else {
            return null;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * misreads every later field.
     */
    private InpatientEvent(Parcel in) {
        eventId = in.readString();
        displayName = in.readString();
        startInstant = new Date(in.readLong());
        endInstant = new Date(in.readLong());
        // writeToParcel stores 0 in place of a missing end instant, so 0 is turned back into null
        // here.
        if (endInstant.getTime() == 0) {
            endInstant = null;
        }
        // Enums travel as their constant names and are restored with valueOf.
        precision = TimePrecision.valueOf(in.readString());
        type = InpatientEventType.valueOf(in.readString());
        startIsoTime = in.readString();
        endIsoTime = in.readString();
        creatingUser = in.readString();
        creatingUserName = in.readString();
        // The flag was written as the text TRUE or FALSE, so anything but TRUE reads as false.
        ptEdited = "TRUE".equals(in.readString());
    }

    /**
     * Required by Parcelable; Android uses it to rebuild events, such as the one placed in the
     * details fragment's arguments.
     */
    public static final Creator<InpatientEvent> CREATOR = new Creator<InpatientEvent>() {
        public InpatientEvent createFromParcel(Parcel in) {
            return new InpatientEvent(in);
        }

        public InpatientEvent[] newArray(int size) {
            return new InpatientEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(displayName);
        // The start instant, precision and type are dereferenced here, so an event must have all
        // three before it is parcelled.
        dest.writeLong(startInstant.getTime());
        if (endInstant != null) {
            dest.writeLong(endInstant.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(precision.toString());
        dest.writeString(type.toString());
        dest.writeString(startIsoTime);
        dest.writeString(endIsoTime);
        dest.writeString(creatingUser);
        dest.writeString(creatingUserName);
        dest.writeString(ptEdited ? "TRUE" : "FALSE");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getEndInstant() {
        return endInstant;
    }

    public String getEndIsoTime() {
        return endIsoTime;
    }

    public String getEventId() {
        return eventId;
    }

    public Date getStartInstant() {
        return startInstant;
    }

    public String getStartIsoTime() {
        return startIsoTime;
    }

    public InpatientEventType getType() {
        return type;
    }

}

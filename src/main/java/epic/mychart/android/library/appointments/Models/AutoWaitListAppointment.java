package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Models an auto wait-list appointment offer: a contact serial number, a date and time, a visit
 * type, a provider list, an in-home flag and a time zone read from the date text. parseFromXml
 * fills these from the element's children. writeToParcel and the Parcel constructor mirror each
 * other field by field, using sentinels for values that may be absent. The two time zone getters
 * start from the first provider's department time zone, then apply either the in-home flag or the
 * parsed time zone.
 */
public class AutoWaitListAppointment implements IParcelable {

    private String contactSerialNumber;
    private Date dateTime;
    private Category visitType;
    /**
     * This is parsed from the same DateTime text as dateTime. getTimeZoneOrFallback returns it
     * only when the first provider's department has no time zone.
     */
    private TimeZone timeZone;

    private final ArrayList<Provider> providers = new ArrayList<>();
    private boolean inHomeVisit;

    //region Constructors
    public AutoWaitListAppointment() {
        // Empty constructor
    }

    private void setContactSerialNumber(String value) {
        contactSerialNumber = value;
    }

    private void setDateTime(Date value) {
        dateTime = value;
    }
    //endregion

    public String getContactSerialNumber() {
        return contactSerialNumber;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Returns the time zone that should be used when displaying this appointment, according to the
     * provider's department time zone if provider exists. In-home visits use the device's time zone.
     *
     * @return the device's time zone for in-home visits, otherwise the first provider's department
     * time zone, or null if there is no provider or the department has no time zone.
     */
    public TimeZone getDisplayTimeZone() {
        Provider firstProvider = getFirstProvider();
        TimeZone timeZone = firstProvider != null ? firstProvider.getDepartment().getTimeZone() : null;
        // The department time zone gates the result. With no provider, or a department without a
        // time zone, the result is null even for an in-home visit. Only once a department time
        // zone exists does the in-home flag replace it with the device default.
        return timeZone == null ? null : isInHomeVisit() ? TimeZone.getDefault() : timeZone;
    }

    public Provider getFirstProvider() {
        // Providers keep the order of their XML elements, so this is the first Provider element
        // parsed.
        return providers.isEmpty() ? null : providers.get(0);
    }

    public TimeZone getTimeZoneOrFallback() {
        Provider firstProvider = getFirstProvider();
        TimeZone timeZone = firstProvider != null ? firstProvider.getDepartment().getTimeZone() : null;
        // The department time zone wins. Otherwise the result is the time zone parsed from the
        // DateTime text, which is null when neither was set.
        return timeZone == null ? this.timeZone : timeZone;
    }

    public String getVisitTypeName() {
        // visitType must already be set by parsing or by the Parcel; a default-constructed object
        // has no visit type to read a name from.
        return visitType.getName();
    }

    public boolean isInHomeVisit() {
        return inHomeVisit;
    }

    // region IParcelable
    public static final Parcelable.Creator<AutoWaitListAppointment> CREATOR = new Parcelable.Creator<AutoWaitListAppointment>() {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel in) {
            return new AutoWaitListAppointment(in);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public AutoWaitListAppointment(Parcel in) {
        contactSerialNumber = in.readString();
        // A missing date is written as -1, and only positive values rebuild a Date. Any stored
        // time at or before the epoch therefore also comes back as null.
        long date = in.readLong();
        if (date > 0) {
            dateTime = new Date(date);
        }
        // Reads must follow writeToParcel exactly: serial number, date, visit type, providers,
        // time zone id, in-home flag.
        visitType = in.readParcelable(Category.class.getClassLoader());
        in.readTypedList(providers, Provider.CREATOR);

        // An empty string marks "no time zone" in the Parcel, so a null timeZone is restored as
        // null.
        String timeZoneId = in.readString();
        if (!StringUtil.isNullOrEmpty(timeZoneId)) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }

        // The single flag is sent as a one-element boolean array, and the array read back must
        // have that same length.
        boolean[] needsCurfew = new boolean[1];
        in.readBooleanArray(needsCurfew);
        inHomeVisit = needsCurfew[0];
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(contactSerialNumber);
        parcel.writeLong(dateTime == null ? -1 : dateTime.getTime());
        parcel.writeParcelable(visitType, flag);
        parcel.writeTypedList(providers);

        String timeZoneId = timeZone == null ? "" : timeZone.getID();
        parcel.writeString(timeZoneId);

        boolean[] needsCurfew = new boolean[] { inHomeVisit };
        parcel.writeBooleanArray(needsCurfew);
    }
    //endregion

    //region IXmlable
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = StringUtil.normalizeTag(XmlUtil.getLocalName(xpp));
                switch (tagName) {
                    case "csn":
                        setContactSerialNumber(xpp.nextText());
                        break;
                    case "datetime":
                        String strDateTime = xpp.nextText();
                        setDateTime(DateUtil.parseDate(strDateTime, DateUtil.DateFormatType.ISO_8601));
                        timeZone = DateUtil.parseTimeZone(strDateTime);
                        break;
                    case "providers":
                        // Parsed providers are appended to the existing list rather than replacing
                        // it.
                        providers.addAll(XmlUtil.parseCustomObjectListFromParser(xpp, "Provider", "Providers", Provider.class).getItems());
                        break;
                    case "visittype":
                        visitType = new Category();
                        visitType.parseFromXml(xpp, "VisitType");
                        break;
                    case "isinhomevisit":
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text, including empty text, yields false.
                        inHomeVisit = Boolean.valueOf(xpp.nextText());
                        break;
                }
            }

            eventType = xpp.next();
        }
    }
    //endregion
}

/*
 * Collects appointments and paging trackers from an XML response and carries them across a Parcel.
 * parseFromXml appends to the two lists as it meets their elements, and the getters hand out those
 * same lists. getWaitListEntries derives a fresh list from the appointments. Writing and reading
 * the Parcel must keep appointments before trackers.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A list of appointments, with the trackers used to load the next page of past appointments.
 */
public class AppointmentsResponse implements IParcelable {

    /**
     * Final and created empty, so the getters never return null; parsing adds to the existing
     * contents rather than replacing them.
     */
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<IncrementalLoadingTracker> trackers = new ArrayList<>();

    public AppointmentsResponse() {
    }

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<IncrementalLoadingTracker> getTrackers() {
        return trackers;
    }

    /**
     * Builds a new list on each call, in appointment order, skipping appointments that have no
     * wait list entry; with no appointments it returns an empty list.
     */
    public List<WaitListEntry> getWaitListEntries() {
        List<WaitListEntry> waitListEntries = new ArrayList<>();
        for (Appointment appointment : appointments) {
            if (appointment.getWaitListEntry() != null) {
                waitListEntries.add(appointment.getWaitListEntry());
            }
        }
        return waitListEntries;
    }

    ////////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        // The first next() steps past the start tag of elementName, so the loop starts on its
        // children.
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                // Appointments may come either wrapped in an Appointments list or as bare
                // Appointment elements; both forms end up in the same list.
                if (tagName.equalsIgnoreCase("Appointments")) {
                    appointments.addAll(XmlUtil.parseCustomObjectListFromParser(xpp, "Appointment", "Appointments", Appointment.class).getItems());
                } else if (tagName.equalsIgnoreCase("Appointment")) {
                    Appointment appointment = new Appointment();
                    appointment.parseFromXml(xpp, "Appointment");
                    appointments.add(appointment);
                } else if (tagName.equalsIgnoreCase("nextAppointmentMap")) {
                    // Trackers arrive as IncrementalLoadingTracker items inside
                    // nextAppointmentMap; the loop passes over any other tag.
                    trackers.addAll(XmlUtil.parseCustomObjectListFromParser(xpp, "IncrementalLoadingTracker", "nextAppointmentMap", IncrementalLoadingTracker.class).getItems());
                }
            }
            eventType = xpp.next();
        }
    }

    ////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written in this order, and the Parcel constructor reads them back in the same order;
        // changing one without the other misreads the data.
        parcel.writeTypedList(appointments);
        parcel.writeTypedList(trackers);
    }

    public static final Parcelable.Creator<AppointmentsResponse> CREATOR = new Parcelable.Creator<AppointmentsResponse>() {
        @Override
        public AppointmentsResponse createFromParcel(Parcel in) {
            return new AppointmentsResponse(in);
        }

        @Override
        public AppointmentsResponse[] newArray(int size) {
            return new AppointmentsResponse[size];
        }
    };

    public AppointmentsResponse(Parcel in) {
        in.readTypedList(appointments, Appointment.CREATOR);
        in.readTypedList(trackers, IncrementalLoadingTracker.CREATOR);
    }
}

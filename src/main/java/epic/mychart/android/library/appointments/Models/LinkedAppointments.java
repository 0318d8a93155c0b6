package epic.mychart.android.library.appointments.Models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ParcelableItemList;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Carries a set of linked appointments together with the cancellation options that apply to them:
 * whether comments are allowed, whether a cancel reason is required, and lists of cancel reasons
 * and appointments. buildLinkedAppointmentsRequest produces the SOAP request text. parseFromXml
 * reads the matching response element. The Parcel methods store the two flags in one array and
 * each list as a Bundle, always in the same order.
 */
public class LinkedAppointments implements IParcelable {

    private boolean allowComments;
    private ParcelableItemList<CancelReason> cancelReasons;
    private boolean cancelReasonRequired;
    private ParcelableItemList<Appointment> appointments;

    /**
     * The document and the GetLinkedAppointmentsRequest element are opened, then Dat is written.
     * The organization elements are added only when organizationInfo is non-null, and the tags are
     * closed in reverse order before toString returns the text. Example: an external organization
     * adds IsExternal "true" followed by its OrganizationId.
     */
    public static String buildLinkedAppointmentsRequest(String dat, OrganizationInfo organizationInfo) throws IOException {

        SoapRequestBuilder builder = new SoapRequestBuilder(
                CustomAsyncTask.Namespace.MyChart_2018_Service
        );
        builder.writeStartDocument();
        builder.writeStartTag("GetLinkedAppointmentsRequest");
        builder.writeElement("Dat", dat);

        if (organizationInfo != null) {
            builder.writeElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
            builder.writeElement("OrganizationId", organizationInfo.getOrganizationId());
        }

        builder.writeEndTag("GetLinkedAppointmentsRequest");
        builder.writeEndDocument();
        return builder.toString();
    }

    ////////// Getters ///////////
    public boolean isAllowComments() {
        return allowComments;
    }

    /**
     * The ParcelableItemList is returned through its ItemList type. It is null until a
     * CancelReasons tag is parsed or the setter is called.
     */
    public ItemList<CancelReason> getCancelReasons() {
        return cancelReasons;
    }

    public ItemList<Appointment> getAppointments() {
        return appointments;
    }

    public boolean isCancelReasonRequired() {
        return cancelReasonRequired;
    }

    ///////// Setters //////////
    public void setAllowComments(boolean allowComments) {
        this.allowComments = allowComments;
    }

    public void setCancelReasonRequired(boolean cancelReasonRequired) {
        this.cancelReasonRequired = cancelReasonRequired;
    }

    public void setCancelReasons(ParcelableItemList<CancelReason> cancelReasons) {
        this.cancelReasons = cancelReasons;
    }

    public void setAppointments(ParcelableItemList<Appointment> appointments) {
        this.appointments = appointments;
    }


    /////// IXmlable //////

    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                // Tag names match ignoring case. Each list tag goes to XmlUtil.parseParcelableList
                // with the item tag name and the list's own tag name; cancel reason items appear
                // under the item tag "WPObject".
                if (tagName.equalsIgnoreCase("AllowComments"))
                    setAllowComments(Boolean.parseBoolean(xpp.nextText()));
                else if (tagName.equalsIgnoreCase("Appointments"))
                    appointments = XmlUtil.parseParcelableList(xpp, "Appointment", "Appointments", Appointment.class);
                else if (tagName.equalsIgnoreCase("CancelReasonRequired"))
                    setCancelReasonRequired(Boolean.parseBoolean(xpp.nextText()));
                else if (tagName.equalsIgnoreCase("CancelReasons"))
                    cancelReasons = XmlUtil.parseParcelableList(xpp, "WPObject", "CancelReasons", CancelReason.class);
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
    public void writeToParcel(Parcel parcel, int i) {
        // Both flags share one two-element array, which the Parcel constructor reads back in the
        // same order.
        parcel.writeBooleanArray(new boolean[]{allowComments, cancelReasonRequired});
        // Either list may be null and is then written as a null bundle. They are set only when their tags appeared
        // in the XML or through the setters.
        parcel.writeBundle(appointments == null ? null : appointments.toBundle());
        parcel.writeBundle(cancelReasons == null ? null : cancelReasons.toBundle());
    }

    public LinkedAppointments() {
    }

    public LinkedAppointments(Parcel in) {
        // Reads follow writeToParcel: the flags, then the appointments bundle, then the cancel
        // reasons bundle. A null bundle restores a null list.
        boolean[] boos = new boolean[2];
        in.readBooleanArray(boos);

        setAllowComments(boos[0]);
        setCancelReasonRequired(boos[1]);

        Bundle appointmentsBundle = in.readBundle();
        setAppointments(appointmentsBundle == null ? null : new ParcelableItemList<Appointment>(appointmentsBundle));
        Bundle cancelReasonsBundle = in.readBundle();
        setCancelReasons(cancelReasonsBundle == null ? null : new ParcelableItemList<CancelReason>(cancelReasonsBundle));
    }

    public static final Parcelable.Creator<LinkedAppointments> CREATOR = new Parcelable.Creator<LinkedAppointments>() {
        @Override
        public LinkedAppointments createFromParcel(Parcel in) {
            return new LinkedAppointments(in);
        }

        @Override
        public LinkedAppointments[] newArray(int size) {
            return new LinkedAppointments[size];
        }
    };
    ////////////////////////////////
}

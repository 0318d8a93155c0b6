/*
 * Models one wait-list entry: a CSN, optional current and linked appointments, and a list of
 * offers, filled from XML or a Parcel. After either path, every offer holds a back reference to
 * this entry. Ordering and equality both depend on the best offer, meaning the first offer in
 * sorted order that AppointmentDisplayUtils reports as finished.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaitListEntry implements IParcelable, Comparable<WaitListEntry> {

    /**
     * Final and filled in place by parsing and unparceling. The 3 is only an initial capacity, not
     * a limit.
     */
    private final ArrayList<Offer> offers= new ArrayList<>(3);
    private String csn;
    private AutoWaitListAppointment currentAppointment;
    private AutoWaitListAppointment linkedAppointment;

    public WaitListEntry() {
    }

    public String getCsn() {
        return csn;
    }
    public AutoWaitListAppointment getCurrentAppointment() {
        return currentAppointment;
    }
    public AutoWaitListAppointment getLinkedAppointment() { return linkedAppointment;}
    /**
     * Returns the same object as getLinkedAppointment.
     */
    public AutoWaitListAppointment getNewAppointment() { return linkedAppointment;}
    public Offer getOffer() { return getBestOffer();}
    //region Offers related Functions
    /*** Gets the first offer in sorted order that is finished. May return null **/
    public Offer getBestOffer() {
        List<Offer> offerArray = getOffers();
        // getOffers returns the field itself, so this sorts the entry's stored list in place on
        // every call.
        Collections.sort(offerArray);
        for (Offer offer : offerArray) {
            if (AppointmentDisplayUtils.isOfferFinished(offer)) {
                return offer;
            }
        }
        //Returns null if no finished offers are found
        return null;
    }
    public ArrayList<Offer> getOffers() {
        return offers;
    }
    //endregion

    @Override
    public int compareTo(WaitListEntry that) {

        // Each comparison sorts and scans both entries' offer lists.
        Offer thatBestOffer = that.getBestOffer();
        Offer thisBestOffer = getBestOffer();

        // An entry without a finished offer sorts first, and -1 is returned even when the other
        // entry also has none.
        if (thisBestOffer == null){
            return -1;
        } else if (thatBestOffer == null) {
            return 1;
        }
        return thisBestOffer.compareTo(thatBestOffer);
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String startTag)throws XmlPullParserException, IOException {
        for (int type = parser.next(); XmlUtil.isInsideElement(parser, type, startTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String contentName = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                if (contentName.equals("linkedappointment")) {
                    //Leave the linked appointment unset when the element is nil or empty
                    if (!XmlUtil.isNilOrEmpty(parser)) {
                        linkedAppointment = new AutoWaitListAppointment();
                        // "LinkedAppointment" is passed as the end tag that bounds the nested
                        // parse.
                        linkedAppointment.parseFromXml(parser, "LinkedAppointment");
                    }
                } else if (contentName.equals("currentappointment")) {
                    //Leave the current appointment unset when the element is nil or empty
                    if (!XmlUtil.isNilOrEmpty(parser)) {
                        currentAppointment = new AutoWaitListAppointment();
                        currentAppointment.parseFromXml(parser, "CurrentAppointment");
                    }
                } else if (contentName.equals("csn")) {
                    csn = parser.nextText();
                } else if (contentName.equals("offers")) {
                    //Add the Offers to the array after setting parent reference to WaitListEntry
                    for (Offer offer : XmlUtil.parseCustomObjectListFromParser(parser, "Offer", "Offers", Offer.class).getList()) {
                        offer.setWaitListEntry(this);
                        offers.add(offer);
                    }
                }
            }
        }
    }

    public boolean hasNoLinkedAppointment() {
        return (getLinkedAppointment() == null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        // Null appointments are allowed here, because writeParcelable records a null marker that
        // readParcelable turns back into null.
        dest.writeParcelable(currentAppointment, flags);
        dest.writeParcelable(linkedAppointment, flags);
        dest.writeTypedList(offers);
    }

    public WaitListEntry(Parcel in) {
        csn = in.readString();
        // The class loader of AutoWaitListAppointment lets readParcelable find that type's
        // CREATOR.
        currentAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        linkedAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        in.readTypedList(offers, Offer.CREATOR);

        //Bind each offer back to the waitlistentry (this)
        for (Offer offer : offers) {
            // Guards against null slots in the list before setting each offer's back reference.
            if (offer != null) {
                offer.setWaitListEntry(this);
            }
        }
    }

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof WaitListEntry))
            return false;

        // An entry always equals itself. Two different entries are equal only when both have a
        // best finished offer and it is the same object.
        Offer that = ((WaitListEntry) obj).getBestOffer();
        Offer me = this.getBestOffer();
        return that != null && me != null && that == me;
    }

}

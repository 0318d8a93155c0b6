/*
 * Holds one wait-list appointment offer. It is filled either by parseFromXml from a server XML
 * element or by the Parcel constructor, and written back out through writeToParcel. Identity for
 * equals and hashCode rests on the offer id plus the wait list entry id, and that second id comes
 * from an attached WaitListEntry once setWaitListEntry has been called. compareTo orders offers
 * with Active ones first, then by expiration, sent time and appointment time, using compareDates
 * for each date step. Status codes map to OfferStatus through its int values, with Error as the
 * fallback for anything unknown or unreadable.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An offer, to accept an autoscheduled appointment for a wait list request.
 */
public class Offer implements IParcelable, Comparable<Offer> {
    private String id;
    private String waitListEntryId;
    private Date expirationInstantUtc;
    private Date sentInstantUtc;
    /**
     * Starts as Error, and stays so when the XML has no status element or the parcel carried a
     * negative status value.
     */
    private OfferStatus status = OfferStatus.Error;
    private AutoWaitListAppointment offeredAppointment;
    private RespondingMyChartUser respondingMyChartUser;
    private WaitListEntry waitListEntry;

    /**
     * Carried only through the parcel, packed with isAccepted into a two-element boolean array.
     */
    private boolean isPending;
    private boolean isAccepted;

    /**
     * Creates an Offer.
     */
    public Offer() {}

    @Override
    public int compareTo(Offer offer) {
        // Equal offers (same id and wait list entry id) compare as 0 so the ordering agrees with
        // equals; equals on null is false, so a null argument reaches the next check.
        if (this.equals(offer)) {
            return 0;
        }

        // A null offer sorts after this one.
        if (offer == null) {
            return -1;
        }

        OfferStatus thisStatus = this.getStatus();
        OfferStatus offerStatus = offer.getStatus();
        // Active comes before any other status; when both are Active or both are not, the tie
        // falls through to the date checks.
        if (thisStatus == OfferStatus.Active) {
            if (offerStatus != OfferStatus.Active) {
                return -1;
            }
        } else if (offerStatus == OfferStatus.Active) {
            return 1;
        }

        // Earlier expiration first; an offer without an expiration goes after one that has it.
        int expirationCompare = compareDates(getExpirationInstantUtc(), offer.getExpirationInstantUtc(), true);
        if (expirationCompare != 0) {
            return expirationCompare;
        }

        // Descending here, so among ties the most recently sent offer comes first.
        int sentInstantCompare = compareDates(getSentInstantUtc(), offer.getSentInstantUtc(), false);
        if (sentInstantCompare != 0) {
            return sentInstantCompare;
        }

        // Last tie-breaker, with the soonest offered appointment first.
        int dateTimeCompare = compareDates(this.getOfferedAppointment().getDateTime(), offer.getOfferedAppointment().getDateTime(), true);
        if (dateTimeCompare != 0) {
            return dateTimeCompare;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Offer)) {
            return false;
        }

        Offer offer = (Offer) obj;
        // Both ids must match; getWaitListEntryId prefers the attached WaitListEntry's csn over
        // the stored string.
        return this.getId().equals(offer.getId()) && this.getWaitListEntryId().equals(offer.getWaitListEntryId());
    }

    public Date getExpirationInstantUtc() {
        return expirationInstantUtc;
    }

    @Override
    public int hashCode() {
        // Mixes the same two values equals uses, with the usual 17/31 scheme, so equal offers hash
        // alike.
        int result = 17;
        result = 31 * result + getId().hashCode();
        result = 31 * result + getWaitListEntryId().hashCode();
        return result;
    }

    public String getId() {
        return id;
    }

    public AutoWaitListAppointment getOfferedAppointment() {
        return offeredAppointment;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Starts after the opening tag and loops until XmlUtil reports leaving the element named
        // by tag; each matched child consumes its own text or subtree.
        int eventType = parser.next();
        String localName;
        while (XmlUtil.isInsideElement(parser, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercased with a fixed locale so matching ignores the server's casing and does
                // not depend on the device language.
                localName = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                switch (localName) {
                    case "respondingmychartuser":
                        // A nil or empty user element leaves respondingMyChartUser null.
                        if (!XmlUtil.isNilOrEmpty(parser)) {
                            respondingMyChartUser = new RespondingMyChartUser();
                            respondingMyChartUser.parseFromXml(parser, "RespondingMyChartUser");
                        }
                        break;
                    case "id":
                        id = parser.nextText();
                        break;
                    case "sentinstantutc":
                        sentInstantUtc = DateUtil.parseDateWithFormat(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "status":
                        try {
                            // Numeric text maps through OfferStatus.valueOf, so "3" becomes
                            // Expired and "9" becomes Error; non-numeric text throws
                            // NumberFormatException here and also yields Error.
                            this.status = OfferStatus.valueOf(Integer.valueOf(parser.nextText()).intValue());
                        } catch (Exception e) {
                            this.status = OfferStatus.Error;
                        }
                        break;
                    case "expirationinstantutc":
                        expirationInstantUtc = DateUtil.parseDateWithFormat(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "offeredappointment":
                        offeredAppointment = new AutoWaitListAppointment();
                        offeredAppointment.parseFromXml(parser, "OfferedAppointment");
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public RespondingMyChartUser getRespondingMyChartUser() {
        return respondingMyChartUser;
    }

    public Date getSentInstantUtc() {
        return sentInstantUtc;
    }

    public OfferStatus getStatus() {
        return status;
    }

    public String getWaitListEntryId() {
        // Once a WaitListEntry is set its csn wins; an offer rebuilt from a parcel has no entry
        // object and falls back to the stored id.
        if (waitListEntry != null) return waitListEntry.getCsn();
        return waitListEntryId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since the reader takes
        // values back by position.
        dest.writeString(id);

        dest.writeParcelable(offeredAppointment, flags);

        // -1 marks a missing date; the reader only builds a Date from values above zero.
        long tm = -1L;
        if (sentInstantUtc != null) {
            tm = sentInstantUtc.getTime();
        }
        dest.writeLong(tm);

        tm = -1L;
        if (expirationInstantUtc != null) {
            tm = expirationInstantUtc.getTime();
        }
        dest.writeLong(tm);

        // A null status is written as -1; Error's own value is also -1, and in both cases the
        // reader skips it and keeps the default Error.
        int statusValue = -1;
        if (status != null) {
            statusValue = status.getValue();
        }
        dest.writeInt(statusValue);

        dest.writeParcelable(respondingMyChartUser, flags);
        // Only the id string is written, not the WaitListEntry object.
        dest.writeString(waitListEntryId);
        dest.writeBooleanArray(new boolean[]{isPending, isAccepted});
    }

    /**
     * Sets this offer's wait list entry.
     * @param waitListEntry The wait list entry
     */
    public void setWaitListEntry(WaitListEntry waitListEntry) {
        // Copies the csn into waitListEntryId as well, so the id survives parceling, where the
        // entry object is not written.
        this.waitListEntry = waitListEntry;
        this.waitListEntryId = waitListEntry.getCsn();
    }

    /**
     * Compares two dates and returns an int for their relative order.
     * If ascending is true, then a smaller date is consider first,
     * otherwise a larger date is considered first.
     *
     * @param thisDate    The first Date to be compared.
     * @param putherDate     The second Date to be compared against the first.
     * @param ascending   Indicates if the values should be compared in ascending or descending order.
     * @return An integer indicating the relative order of the two Dates.
     */
    private int compareDates(Date thisDate, Date putherDate, boolean ascending) {
        // ascending picks the sign for ordered dates: with ascending true, Jan 1 against Jan 2
        // gives -1 (this first); with false it gives 1.
        int aboveZero = 1;
        int belowZero = -1;

        if (!ascending) {
            aboveZero = -1;
            belowZero = 1;
        }

        // Null handling ignores ascending: a null date always sorts after a non-null one, and two
        // nulls compare as 0.
        if (thisDate == null) {
            if (putherDate != null) {
                return 1;
            }
        } else {
            if (putherDate == null) {
                return -1;
            }
            if (thisDate.before(putherDate)) {
                return belowZero;
            }
            if (thisDate.after(putherDate)) {
                return aboveZero;
            }
        }

        return 0;
    }

    /**
     * Describes the status of an offer.
     */
    public enum OfferStatus {
        /**
         * An error.
         */
        Error(-1),

        /**
         * Active.
         */
        Active(0),

        /**
         * Accepted
         */
        Accepted(1),

        /**
         * Declined.
         */
        Declined(2),

        /**
         * Expired.
         */
        Expired(3),

        /**
         * Unavailable.
         */
        Unavailable(4),

        /**
         * Deleted.
         */
        Deleted(5);

        /**
         * The code that valueOf(int) and writeToParcel use; Error is -1, then Active 0 through
         * Deleted 5.
         */
        private final int value;

        /**
         * Creates an enum value from an int.
         * @param value The value
         */
        OfferStatus(int value) {
            this.value = value;
        }

        /**
         * Returns an int representation of this OfferStatus.
         * @return An int
         */
        public int getValue() {
            return value;
        }

        /**
         * Returns the OfferStatus equivalent to the given value.
         * @param value The int value
         * @return An OfferStatus
         */
        public static OfferStatus valueOf(int value) {
            // Linear search over all values; any code outside -1 to 5 returns Error.
            for (OfferStatus status : OfferStatus.values()) {
                if (status.getValue() == value) return status;
            }
            return Error;
        }
    }

    ///////////////// Implementation of Parcelable /////////////////

    /**
     * Describes the contents of this object, according to the Parcelable interface.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    /**
     * The CREATOR for this Parcelable class.
     */
    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel source) {
            return new Offer(source);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    /**
     * Creates an offer from a Parcel.
     * @param parcel The Parcel
     */
    public Offer(Parcel parcel) {
        // Reads in the same order writeToParcel writes; reordering either side shifts every field
        // after the change.
        id = parcel.readString();

        offeredAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());

        long tm = parcel.readLong();
        // Only positive times restore a Date, so the -1 marker leaves the field null.
        if (tm > 0) sentInstantUtc = new Date(tm);

        tm = parcel.readLong();
        if (tm > 0) expirationInstantUtc = new Date(tm);

        int statusValue = parcel.readInt();
        // Negative values leave status at its default Error.
        if (statusValue >= 0) status = OfferStatus.valueOf(statusValue);

        respondingMyChartUser = parcel.readParcelable(RespondingMyChartUser.class.getClassLoader());
        waitListEntryId = parcel.readString();

        // Sized to two to match the array writeToParcel writes; readBooleanArray needs the lengths
        // to agree.
        boolean[] boolArray = new boolean[2];
        parcel.readBooleanArray(boolArray);

        isPending = boolArray[0];
        isAccepted = boolArray[1];
    }
}

package epic.mychart.android.library.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.SparseStringArray;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class used to store info for an alert, such as its counts or subject.
 *
 */

public class AlertInfo implements IParcelable {
    /**
     * Entries are keyed by the int from AlertInfoKey.getIntValue(), not by ordinal, so negative
     * keys such as APP_FORMATTED_DATE (-10) land in the same map as server keys.
     */
    private final SparseStringArray values;

    /**
     * Creates a new instance of {@link AlertInfo}.
     */
    public AlertInfo() {
        values = new SparseStringArray();
    }

    /**
     * Return the Provider's name
     *
     * @return A {@link String} representing the Provider's name
     */
    public String getProviderName() {
        return getValue(AlertInfoKey.PROVIDER_NAME);
    }

    /**
     * Return an alert's subject
     *
     * @return A {@link String} representing an alert's subject
     */
    public String getSubject() { return getValue(AlertInfoKey.SUBJECT); }

    /**
     * Get a value from the alert info by its key.
     *
     * @param key  The key to look up
     * @return The value linked to the key.
     */
    public String getValue(AlertInfoKey key) {
        // Returns null both for a missing key and when values is null, which the Parcel
        // constructor can produce if the parcel held no array.
        return (values != null) ? values.get(key.getIntValue()) : null;
    }

    /**
     * Return whether or not the AlertInfo is empty.
     */
    public boolean isEmpty() {
        // Unlike getValue, this has no null guard on values.
        return values.size() == 0;
    }

    /**
     * Parses the alert info's key/value entries from the XML parser.
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String ns) throws XmlPullParserException, IOException {
        // The first event is read before the loop so isInsideElement sees the event after the
        // opening tag of this element.
        int eventType = xpp.next();

        int key;
        String value;

        while (XmlUtil.isInsideElement(xpp, eventType, ns)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String localName = StringUtil.toLowerCase(XmlUtil.getLocalName(xpp));
                    // Only keyvalueofintstring children are read; other start tags are passed over
                    // one event at a time by the next() at the end of the loop.
                    if (localName.equals("keyvalueofintstring")) {
                        // Reset per entry so an entry with no key or no value cannot reuse the
                        // previous pair.
                        key = -1;
                        value = "";

                        // Get to the key.
                        do {
                            eventType = xpp.next();
                        } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG
                                && eventType != XmlPullParser.END_DOCUMENT);
                        if (eventType == XmlPullParser.START_TAG) {
                            if (StringUtil.toLowerCase(XmlUtil.getLocalName(xpp)).equals("key")) {
                                // A non-numeric key text throws NumberFormatException, which
                                // parseXml does not catch.
                                key = Integer.valueOf(xpp.nextText());
                            }

                            // We need to keep parsing until we get to value. Just in case it's empty.
                            do {
                                // Steps past the key's end tag and any whitespace to the next
                                // start tag; stops at END_DOCUMENT so a truncated document cannot
                                // loop forever.
                                eventType = xpp.next();
                            } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);

                            // Get to the value.
                            if (eventType == XmlPullParser.START_TAG &&
                                    StringUtil.toLowerCase(XmlUtil.getLocalName(xpp)).equals("value")) {
                                value = StringUtil.normalize(xpp.nextText());
                            }
                        }
                        // Entries with a missing key (still -1) or a blank value are dropped, so
                        // isEmpty and getValue treat them as absent. A repeated key overwrites the
                        // earlier value.
                        if (key > -1 && !StringUtil.isNullOrEmpty(value)) {
                            values.put(key, value);
                        }

                    }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Indicates values that can be requested for an alert.
     */
    public enum AlertInfoKey {
        /**
         * Keys are stored by the number in parentheses, so these numbers must not change or be
         * reused by another constant; declaration order does not matter.
         */
        UNKNOWN(0),

        KEY(1),

        NAME(2),

        DATETIME_ISO(3),

        PROVIDER_NAME(4),

        DESCRIPTION(5),

        VISIT_TYPE(6),

        /**
         * An alert's subject
         */
        SUBJECT(7),

        /**
         * An alert's department
         */
        DEPARTMENT(8),

        DUE_DATETIME_ISO(9),

        OVERRIDE(10),

        QNR_AVAILABLE_DATE_ISO(11),

        IS_DOT_NET(12),

        TELEMEDICINE_CAN_BEGIN(13),

        SMS_ACTIVE(14),

        ALL_EMAIL_ENABLED(15),

        ALL_TEXT_ENABLED(16),

        EMAIL(17),

        PHONE(18),

        NotificationPreferencesCauses(19),

        NUMBER_OF_DAY(100),

        ACCOUNT(101),

        ACCOUNT_NAME(102),

        GUARANTOR_COUNT(103),

        AMOUNT_DUE(104),

        CREDIT_CARD_LAST_FOUR(105),

        CREDIT_CARD_BRAND(106),

        NUMBER_OF_QNR_DUE_SOON(107),

        IS_OVERDUE(200),

        // Video Visit alert's remote organization name
        VIDEO_VISIT_REMOTE_ORGANIZATION_NAME(300),

        // Video Visit alert's remote organization id
        VIDEO_VISIT_REMOTE_ORGANIZATION_ID(301),

        //Precalculated, formatted date fields
        APP_FORMATTED_DATE(-10),

        //Web-Only alert
        APP_WEBONLY_PATIENT_COUNT(-20),
        APP_WEBONLY_PATIENT_NAMES(-21),

        NOW_ENCOUNTER_CSN(400),

        NUMBER_OF_ENCOUNTER_ALERTS(401),

        IS_USER_INITIATED_ARRIVAL_ALLOWED(500);

        private int _value;

        AlertInfoKey(int value) {
            this._value = value;
        }

        int getIntValue(){
            return _value;
        }
    }

    @Override
    public int describeContents() {
        // The single field holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    protected AlertInfo(Parcel in) {
        // Must read exactly what writeToParcel wrote: one parcelable, loaded with the
        // SparseStringArray class loader.
        values = in.readParcelable(SparseStringArray.class.getClassLoader());
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel source) {
            return new AlertInfo(source);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };
}

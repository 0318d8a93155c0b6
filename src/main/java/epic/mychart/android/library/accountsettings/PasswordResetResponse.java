/*
 * Holds the result of a password change: a status code and the server's minimum and maximum
 * password lengths. parseFromXml fills the fields from child elements of the response, and the
 * same three values travel through a Parcel as three ints in a fixed order. PasswordChangeActivity
 * switches on the status to pick its message.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the response from a password change request.
 */
public class PasswordResetResponse implements IParcelable {
    /**
     * Maps int codes to statuses. getEnum returns PasswordStatusUnknown for any code with no
     * match: 10 gives PasswordStatusErrorReusedTooSoon, 42 gives PasswordStatusUnknown.
     */
    enum PasswordStatus {
        PasswordStatusUnknown(0),
        PasswordStatusSuccess(1),
        PasswordStatusErrorIncorrectOld(2),
        PasswordStatusErrorIncorrectLength(3),
        PasswordStatusErrorAlphanumeric(4),
        PasswordStatusErrorCase(5),
        PasswordStatusErrorSpecialCharacters(6),
        PasswordStatusErrorID(7),
        PasswordStatusTooManyAttempts(8),
        PasswordStatusExpired(9),
        PasswordStatusErrorReusedTooSoon(10);

        int mValue;

        PasswordStatus(int value) {
            mValue = value;
        }

        static PasswordStatus getEnum(int value) {
            PasswordStatus[] types = values();
            for ( PasswordStatus type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return PasswordStatusUnknown;
        }

        int getValue() {
            return mValue;
        }
    }

    /**
     * Stays null until a passwordstatus element with non-empty text is parsed.
     */
    private PasswordStatus status;
    private int minPasswordLength;
    private int maxPasswordLength;

    public PasswordResetResponse() { }

    public int getMaxPasswordLength() {
        return maxPasswordLength;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public PasswordStatus getPasswordStatus() {
        return status;
    }


    @Override
    public void parseFromXml(XmlPullParser parser, String deliminator) throws XmlPullParserException, IOException {
        // Starts from the current event without advancing first. The loop runs while
        // XmlUtil.isInsideElement reports the parser still within the deliminator element.
        int event = parser.getEventType();
        while (XmlUtil.isInsideElement(parser, event, deliminator)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing the tag name makes the match case-insensitive, so "PasswordStatus"
                // and "passwordstatus" both match.
                String name = StringUtil.toLowerCase(XmlUtil.getLocalName(parser));
                if (name.equals("passwordstatus")) {
                    String getNext = parser.nextText().trim();
                    // Empty text leaves the field as it was. Text that is not an integer makes
                    // Integer.valueOf throw NumberFormatException, which ends the parse.
                    if (!getNext.isEmpty())
                        status = PasswordStatus.getEnum(Integer.valueOf(getNext));
                } else if (name.equals("minpasswordlength")) {
                    String getNext = parser.nextText().trim();
                    if (!getNext.isEmpty())
                        minPasswordLength = Integer.valueOf(getNext);
                } else if (name.equals("maxpasswordlength")) {
                    String getNext = parser.nextText().trim();
                    if (!getNext.isEmpty())
                        maxPasswordLength = Integer.valueOf(getNext);
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null status is written as PasswordStatusUnknown's code, 0, so after a parcel round
        // trip a missing status comes back as PasswordStatusUnknown.
        dest.writeInt(status != null ? status.getValue() : PasswordStatus.PasswordStatusUnknown.getValue());
        dest.writeInt(minPasswordLength);
        dest.writeInt(maxPasswordLength);
    }

    public static final Parcelable.Creator<PasswordResetResponse> CREATOR = new Parcelable.Creator<PasswordResetResponse>() {
        @Override
        public PasswordResetResponse createFromParcel(Parcel source) {
            return new PasswordResetResponse(source);
        }

        @Override
        public PasswordResetResponse[] newArray(int size) {
            return new PasswordResetResponse[size];
        }
    };

    /**
     * Reads the three ints in exactly the order writeToParcel writes them: status, minimum,
     * maximum.
     */
    public PasswordResetResponse(Parcel in) {
        status = PasswordStatus.getEnum(in.readInt());
        minPasswordLength = in.readInt();
        maxPasswordLength = in.readInt();
    }
}

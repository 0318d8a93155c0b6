/*
 * Holds the five yes/no flags that come back after notification preferences are saved: success,
 * phone validity, email and phone mismatch, and whether contact verification is disabled.
 * parseFromXml fills them from child elements of the response. The same flags travel through a
 * Parcel as one boolean array whose positions match the constructor's reads.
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
 * Communications response for saving notification preferences.
 */
public class SaveNotificationPreferencesResponse implements IParcelable {
    private boolean isPhoneValid;
    private boolean isSuccess;
    private boolean hasMismatchedEmail;
    private boolean hasMismatchedPhone;
    private boolean contactVerificationDisabled;

    public SaveNotificationPreferencesResponse() { }

    public SaveNotificationPreferencesResponse(Parcel in) {
        // Positions 0 to 4 must match the order used in writeToParcel. Adding a flag means
        // changing the size, this read order and the written array together.
        boolean[] data = new boolean[5];
        in.readBooleanArray(data);
        isPhoneValid = data[0];
        isSuccess = data[1];
        hasMismatchedEmail = data[2];
        hasMismatchedPhone = data[3];
        contactVerificationDisabled = data[4];
    }

    public boolean getHasMismatchedEmail() {
        return hasMismatchedEmail;
    }

    public boolean getHasMismatchedPhone() {
        return hasMismatchedPhone;
    }

    public boolean isContactVerificationDisabled() {
        return contactVerificationDisabled;
    }

    public boolean getIsPhoneValid() {
        return isPhoneValid;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String deliminator) throws XmlPullParserException, IOException {
        // Advances once before the loop, so the event the parser is on at entry is skipped and
        // never treated as a field.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, deliminator)) {

            if (event == XmlPullParser.START_TAG) {
                String name = StringUtil.toLowerCase(XmlUtil.getLocalName(parser));
                // The name is already lowercase, so both equals on lowercase literals and
                // equalsIgnoreCase on the mixed-case ones match tags in any case.
                if (name.equals("isphonevalid")) {
                    String valid = parser.nextText().trim();
                    // Boolean.valueOf gives true only for "true" in any letter case. Empty or
                    // other text gives false, so a malformed value reads as false rather than
                    // failing.
                    isPhoneValid = Boolean.valueOf(valid);
                } else if (name.equals("success")) {
                    String success = parser.nextText().trim();
                    isSuccess = Boolean.valueOf(success);
                } else if (name.equalsIgnoreCase("hasMismatchedEmail")) {
                    String mismatched = parser.nextText().trim();
                    hasMismatchedEmail = Boolean.valueOf(mismatched);
                } else if (name.equalsIgnoreCase("hasMismatchedPhone")) {
                    String mismatched = parser.nextText().trim();
                    hasMismatchedPhone = Boolean.valueOf(mismatched);
                } else if (name.equalsIgnoreCase("contactVerificationDisabled")) {
                    String disabled = parser.nextText().trim();
                    contactVerificationDisabled = Boolean.valueOf(disabled);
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
        // writeBooleanArray stores the length and then the values, in the same order that the
        // Parcel constructor reads them back.
        dest.writeBooleanArray(new boolean[] { getIsPhoneValid(), isSuccess(), getHasMismatchedEmail(), getHasMismatchedPhone(), isContactVerificationDisabled()});

    }

    public static final Parcelable.Creator<SaveNotificationPreferencesResponse> CREATOR = new Parcelable.Creator<SaveNotificationPreferencesResponse>() {
        @Override
        public SaveNotificationPreferencesResponse createFromParcel(Parcel in) {
            return new SaveNotificationPreferencesResponse(in);
        }

        @Override
        public SaveNotificationPreferencesResponse[] newArray(int size) {
            return new SaveNotificationPreferencesResponse[size];
        }
    };
}

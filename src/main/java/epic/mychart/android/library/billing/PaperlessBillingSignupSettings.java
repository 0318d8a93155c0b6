/*
 * Captures a patient's paperless billing status, contact details, and which of those details the
 * patient may change; it is parsed from XML and carried between components as a Parcelable.
 * parseFromXml matches child tag names case-insensitively and fills the fields through the
 * setters, skipping unrecognized children. writeToParcel and the Parcel constructor share a fixed
 * order: status name, email, phone, then the three flags.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to support the paperless billing signup settings node.
 */

public class PaperlessBillingSignupSettings implements IParcelable {
    private PaperlessStatus status;
    private String email;
    private String phone;
    private boolean ticklerSignupRequired;
    private boolean emailAllowed;
    private boolean phoneAllowed;

    public PaperlessBillingSignupSettings() { }

    public PaperlessStatus getPaperlessStatus() {
        return status;
    }

    public String getEmailAddress() {
        return email;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public boolean isPatientModifiableEmailAddress() {
        return emailAllowed;
    }

    public boolean isPatientModifiablePhoneNumber() {
        return phoneAllowed;
    }

    /**
     * Returns the flag parsed from the TicklerSignupRequired element.
     */
    public boolean hasNotificationPreferences() {
        return ticklerSignupRequired;
    }

    public void setEmailAllowed(boolean emailAllowed) {
        this.emailAllowed = emailAllowed;
    }

    public void setStatus(PaperlessStatus status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneAllowed(boolean phoneAllowed) {
        this.phoneAllowed = phoneAllowed;
    }

    public void setTicklerSignupRequired(boolean ticklerSignupRequired) {
        this.ticklerSignupRequired = ticklerSignupRequired;
    }

    @Override
    public void parseFromXml(XmlPullParser pp, String tagName) throws XmlPullParserException, IOException {
        int event = pp.next();

        String value;
        while (XmlUtil.isInsideElement(pp, event, tagName))
        {
            if (event == XmlPullParser.START_TAG) {
                // Lowercased with Locale.US so that tag names match regardless of letter case or
                // device language.
                value = XmlUtil.getLocalName(pp).toLowerCase(Locale.US);

                if (value.equals("paperlessstatus")) {
                    // Whatever getEnum returns for the status text, including null, is stored as
                    // is.
                    setStatus(PaperlessStatus.getEnum(pp.nextText()));
                }else if (value.equals("patientemail")) {
                    setEmail(pp.nextText());
                }else if (value.equals("patientphone")) {
                    setPhone(pp.nextText());
                }else if (value.equals("ticklersignuprequired")) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text sets the flag to false.
                    setTicklerSignupRequired(Boolean.valueOf(pp.nextText()));
                }else if (value.equals("isemailallowed")) {
                    setEmailAllowed(Boolean.valueOf(pp.nextText()));
                }else if (value.equals("isphoneallowed")) {
                    setPhoneAllowed(Boolean.valueOf(pp.nextText()));
                }
            }
            event = pp.next();

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null status is written as an empty string, which valueOf rejects on read, turning it
        // back into null.
        dest.writeString(status == null ? "" : status.name());
        dest.writeString(email);
        dest.writeString(phone);

        // This flag order must match the indexes the constructor reads: 0 is tickler signup, 1 is
        // email allowed, 2 is phone allowed.
        dest.writeBooleanArray(new boolean[] {
                ticklerSignupRequired,
                emailAllowed,
                phoneAllowed
        });
    }

    /**
     * Reads in the same order writeToParcel writes; changing either side misaligns every later
     * field.
     */
    public PaperlessBillingSignupSettings(Parcel source) {
        try {
            // Catching IllegalArgumentException covers both the empty string written for a null
            // status and any name that is not a PaperlessStatus constant.
            status = PaperlessStatus.valueOf(source.readString());
        } catch (IllegalArgumentException e) {
            status = null;
        }
        setEmail(source.readString());
        setPhone(source.readString());

        boolean[] b = new boolean[3];
        source.readBooleanArray(b);
        setTicklerSignupRequired(b[0]);
        setEmailAllowed(b[1]);
        setPhoneAllowed(b[2]);

    }

    public static final Parcelable.Creator<PaperlessBillingSignupSettings> CREATOR = new Parcelable.Creator<PaperlessBillingSignupSettings>() {
        @Override
        public PaperlessBillingSignupSettings createFromParcel(Parcel source) {
            return new PaperlessBillingSignupSettings(source);
        }

        @Override
        public PaperlessBillingSignupSettings[] newArray(int size) {
            return new PaperlessBillingSignupSettings[size];
        }
    };
}

package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A HealthIssueCode object is used to store information on a code related to a health issue. Each health issue has a
 * set of potential codes and only some are valid for use with inline education.
 */
public class HealthIssueCode implements IParcelable  {

    /**
     * The ID of the HealthIssueCode.
     */
    private String code;

    /**
     * The code system associated with the health issue, or -1 if it could not be read.
     */
    private int codeSystem;

    /**
     * Boolean flag for whether or not this code has been marked as the primary code for a health issue.
     */
    private boolean primary;

    /**
     * Returns this object's unique ID.
     */
    public String getCode() {
        return code;
    }

    public int getCodeSystem() {
        return codeSystem;
    }

    public boolean isValid() {
        // A code is usable only if it is marked primary, has a non-blank value and has a numeric
        // code system.
        boolean validCodeSystem = (codeSystem != -1);
        return primary && !StringUtils.isBlank(this.code) && validCodeSystem;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Non-numeric text, and null (Integer.valueOf throws NumberFormatException for it), both store
     * -1.
     */
    public void setCodeSystem(String codeSystem) {
        try {
            this.codeSystem = Integer.valueOf(codeSystem);
        }catch (NumberFormatException exception) {
            this.codeSystem = -1;
        }
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        String tag;

        while (XmlUtil.shouldContinueParsing(parser, eventType, expectedEndTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Element names are lowercased and trimmed before matching.
                tag = XmlUtil.getElementName(parser).toLowerCase(Locale.US).trim();
                switch (tag) {
                    case "id":
                        setCode(parser.nextText());
                        break;
                    case "codesystem":
                        setCodeSystem(parser.nextText());
                        break;
                    case "isprimary":
                        try {
                            // Boolean.valueOf yields true only for "true", ignoring case; any
                            // other text, including null, gives false.
                            this.setPrimary(Boolean.valueOf(parser.nextText()));
                        } catch (Exception exception) {
                            // Fall back to not primary if the value cannot be read.
                            this.setPrimary(false);
                        }
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(codeSystem);
        // The single boolean is wrapped in a one-element array; the Parcel constructor must read
        // the fields back in this same order.
        dest.writeBooleanArray(new boolean[]{primary});
    }

    public static final Parcelable.Creator<HealthIssueCode> CREATOR = new Parcelable.Creator<HealthIssueCode>() {
        public HealthIssueCode createFromParcel(Parcel in) {
            return new HealthIssueCode(in);
        }

        public HealthIssueCode[] newArray(int size) {
            return new HealthIssueCode[size];
        }
    };

    public HealthIssueCode(Parcel in) {
        code = in.readString();
        codeSystem = in.readInt();
        boolean[] primaryArray = new boolean[1];
        in.readBooleanArray(primaryArray);
        primary = primaryArray[0];
    }

    public HealthIssueCode() {
    }
}

/*
 * Parses an init-video XML reply into a visit key, a status, a nested error, a can-join flag and a
 * cannot-join reason, and carries them across Android parcels. parseFromXml dispatches each child
 * element by case-insensitive name and hands the error element to VideoError's own parser. The two
 * nested enums map numeric codes from the XML and the parcel back to constants, falling back to
 * their undefined member for unknown or non-numeric input. writeToParcel and the Parcel
 * constructor must handle the five fields in the same order: key, status code, error, flag array,
 * reason code.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsed response from init video web service.
 */
public class InitVideoResponse implements IParcelable
{
    /**
     * Enumerated list of possible values for CannotJoinReason
     */
    public enum TelemedicineCannotJoinReason
    {
        NONE(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        UNDEFINED(-1);

        private int value;

        private TelemedicineCannotJoinReason(int value) { this.value = value; }

        public int getValue()
        {
            return value;
        }

        public static TelemedicineCannotJoinReason getEnum(int value)
        {
            // Linear scan over the constants: value 3 returns CONFERENCE_FULL, while 6 or -5
            // matches nothing and falls through to UNDEFINED.
            TelemedicineCannotJoinReason[] statuses = values();
            for (TelemedicineCannotJoinReason status : statuses)
            {
                if (status.getValue() == value)
                {
                    return status;
                }
            }

            return UNDEFINED;
        }

        public static TelemedicineCannotJoinReason getEnum(String value)
        {
            try
            {
                // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text
                // such as "full", and for text with surrounding spaces such as " 2"; the catch
                // turns each of these into UNDEFINED.
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // Enum value defaults to undefined
                return UNDEFINED;
            }
        }
    }

    /**
     * Enum to provide possible values for Status
     */
    public enum Status
    {
        Undefined(-1),
        Unsuccessful(0),
        Successful(1);
        private int value;

        private Status(int value) { this.value = value; }

        /**
         * Gets the integer value of the status
         *
         * @return The integer value of the status
         */
        public int getValue()
        {
            return value;
        }

        /**
         * Returns a Status instance for the passed in value. Defaults to Undefined.
         *
         * @param value The value to return an Status for
         * @return An Status instance for the passed in value
         */
        public static Status getEnum(int value)
        {
            // Only codes 0 and 1 map to real outcomes; -1 and any other code, such as 2, give
            // Undefined.
            switch (value)
            {
                case 0:
                    return Unsuccessful;
                case 1:
                    return Successful;
                default:
                    return Undefined;
            }
        }

        /**
         * Returns a Status instance for the passed in value. Defaults to Undefined.
         *
         * @param s The string value to return an Status for
         * @return An Status instance for the passed in value
         */
        public static Status getEnum(String s)
        {
            try
            {
                // Same fallback as the reason enum: "1" gives Successful, while null or "yes"
                // throws NumberFormatException and gives Undefined.
                return getEnum(Integer.valueOf(s));
            }
            catch (NumberFormatException e)
            {
                // Enum value defaults to undefined
                return Undefined;
            }
        }
    }

    /**
     * Starts as empty text, so the key is non-null when the reply has no VideoVisitKey element.
     */
    private String videoVisitKey = "";
    public String getVideoVisitKey() { return videoVisitKey; }
    public void setVideoVisitKey( String value ) { videoVisitKey = value; }

    private Status status;
    public void setStatus(Status value) { status = value; }

    /**
     * Created empty by the no-arg constructor and filled in place by parseFromXml; because it is
     * final, the Parcel constructor must assign it exactly once.
     */
    private final VideoError videoError;

    private boolean canJoinVideoVisit = false;
    private void setCanJoinVideoVisit( Boolean value ) { canJoinVideoVisit = value; }

    /**
     * Stays UNDEFINED when the reply has no CannotJoinReason element.
     */
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    private void setCannotJoinReason( TelemedicineCannotJoinReason value ) { cannotJoinReason = value; }

    public InitVideoResponse() { this.videoError = new VideoError(); }

    @Override
    public void parseFromXml(final XmlPullParser pullParser, final String parentTag) throws XmlPullParserException, IOException
    {
        // Steps past parentTag's start tag; the loop then walks its children until isInsideElement
        // reports that the element has ended.
        int eventType = pullParser.next();
        while (XmlUtil.isInsideElement(pullParser, eventType, parentTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtil.getElementName(pullParser);

                if (elementName.equalsIgnoreCase("VideoVisitKey"))
                {
                    setVideoVisitKey(pullParser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Status"))
                {
                    setStatus(Status.getEnum(pullParser.nextText()));
                }
                else if (elementName.equalsIgnoreCase("error"))
                {
                    // Hands the parser to VideoError with the element name as its parent tag, so
                    // it reads the error's children itself before the next() below resumes.
                    videoError.parseFromXml(pullParser, elementName);
                }
                else if (elementName.equalsIgnoreCase("CanJoinVideoVisit"))
                {
                    // Only "true" in any letter case sets the flag; any other text leaves it
                    // false.
                    setCanJoinVideoVisit(Boolean.parseBoolean(pullParser.nextText()));
                }
                else if (elementName.equalsIgnoreCase("CannotJoinReason"))
                {
                    setCannotJoinReason(TelemedicineCannotJoinReason.getEnum(pullParser.nextText()));
                }
            }
            eventType = pullParser.next();
        }
    }

    /* IParcelable Interface */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.videoVisitKey);
        // Stores the enum's int code rather than the constant; the constructor maps it back with
        // Status.getEnum.
        dest.writeInt(this.status.getValue());
        dest.writeParcelable(this.videoError, flags);
        // The flag travels as a one-element array, matching the one-element array read back in the
        // constructor.
        dest.writeBooleanArray(new boolean[] { canJoinVideoVisit });
        dest.writeInt(cannotJoinReason.getValue());
    }

    public static final Parcelable.Creator<InitVideoResponse> CREATOR = new Parcelable.Creator<InitVideoResponse>()
    {
        @Override
        public InitVideoResponse createFromParcel(final Parcel i)
        {
            return new InitVideoResponse(i);
        }

        @Override
        public InitVideoResponse[] newArray(final int i)
        {
            return new InitVideoResponse[i];
        }
    };

    public InitVideoResponse(final Parcel in)
    {
        this.videoVisitKey = in.readString();
        this.status = Status.getEnum(in.readInt());
        // Passes VideoError's class loader so the parcel can locate that class when rebuilding the
        // nested object.
        this.videoError = in.readParcelable(VideoError.class.getClassLoader());

        boolean temp[] = new boolean[1];
        in.readBooleanArray(temp);
        this.canJoinVideoVisit = temp[0];

        // A code that matches no constant becomes UNDEFINED through getEnum's scan.
        this.cannotJoinReason = TelemedicineCannotJoinReason.getEnum(in.readInt());
    }
}

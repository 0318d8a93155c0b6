/*
 * Reads a new paperless status and a result code from an XML response and carries both as a
 * Parcelable. parseFromXml fills the fields from the newstatus and resultcode elements.
 * writeToParcel stores the status by enum name, and the Parcel constructor turns that name back
 * into a PaperlessStatus.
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

/** Represents the response of an "Update Paperless Status" call. */
public class UpdatePaperlessStatusResponse implements IParcelable
{
    private PaperlessStatus paperlessStatus;
    private int resultCode;

    public PaperlessStatus getNewStatus()
    {
        return paperlessStatus;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public void setPaperlessStatus(PaperlessStatus status)
    {
        this.paperlessStatus = status;
    }

    public void setResultCode(int code)
    {
        this.resultCode = code;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespaceToParse) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.shouldContinueParsing(parser, eventType, namespaceToParse))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagText = XmlUtil.getTagName(parser).toLowerCase(Locale.US);
                // Matching ignores case because the tag was lowercased with Locale.US; unknown
                // tags are skipped.
                if (tagText.equals("newstatus"))
                {
                    // Turning the text into a status is left to PaperlessStatus.getEnum.
                    setPaperlessStatus(PaperlessStatus.getEnum(parser.nextText()));
                }
                else if (tagText.equals("resultcode"))
                {
                    try
                    {
                        // A non-numeric code is ignored, leaving the earlier value, 0 if none was
                        // read.
                        setResultCode(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException nfe) {}
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null status is written as an empty string, which the Parcel constructor maps back to
        // null.
        dest.writeString(paperlessStatus == null ? "" : paperlessStatus.name());
        dest.writeInt(resultCode);
    }

    public UpdatePaperlessStatusResponse()
    {
    }

    public UpdatePaperlessStatusResponse(Parcel in)
    {
        try
        {
            // Enum.valueOf throws IllegalArgumentException for any name with no matching constant,
            // including the empty string written for a null status, and the catch turns that into
            // null.
            paperlessStatus = PaperlessStatus.valueOf(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            paperlessStatus = null;
        }

        // Read after the status string, matching the order in writeToParcel.
        resultCode = in.readInt();
    }

    public static final Parcelable.Creator<UpdatePaperlessStatusResponse> CREATOR = new Parcelable.Creator<UpdatePaperlessStatusResponse>()
    {
        @Override
        public UpdatePaperlessStatusResponse createFromParcel(Parcel in)
        {
            return new UpdatePaperlessStatusResponse(in);
        }

        @Override
        public UpdatePaperlessStatusResponse[] newArray(int size)
        {
            return new UpdatePaperlessStatusResponse[size];
        }
    };
}

/*
 * Parses an integer status out of an XML response and carries it as a Parcelable whose parcel
 * holds only that int.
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

public class StatementViewedStatusResponse implements IParcelable
{
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespaceToParse) throws XmlPullParserException, IOException
    {
        String tagText;
        int eventType = parser.next();
        while(XmlUtil.shouldContinueParsing(parser, eventType, namespaceToParse))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Tag names are lowercased with Locale.US, so STATUS and Status match too; other
                // tags are skipped.
                tagText = XmlUtil.getTagName(parser).toLowerCase(Locale.US);
                if(tagText.equals("status"))
                {
                    try
                    {
                        // Non-numeric text is ignored and status keeps its previous value, 0 for a
                        // new object; with several status tags the last numeric one wins.
                        setStatus(Integer.parseInt(parser.nextText()));
                    } catch(NumberFormatException nfe) {}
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
        // The parcel holds only the status int, which the Parcel constructor reads back.
        dest.writeInt(status);
    }

    public StatementViewedStatusResponse() {}

    public StatementViewedStatusResponse(Parcel in) {
        status = in.readInt();
    }

    public static final Parcelable.Creator<StatementViewedStatusResponse> CREATOR = new Parcelable.Creator<StatementViewedStatusResponse>() {
        public StatementViewedStatusResponse createFromParcel(Parcel in)
        {
            return new StatementViewedStatusResponse(in);
        }

        public StatementViewedStatusResponse[] newArray(int size)
        {
            return new StatementViewedStatusResponse[size];
        }
    };
}

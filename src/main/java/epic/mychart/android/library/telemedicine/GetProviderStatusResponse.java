/*
 * Holds one connected-or-not flag read from a provider-status XML reply and carries it across
 * Android parcels. parseFromXml fills the flag from the IsProviderConnected element. writeToParcel
 * packs it into a one-element boolean array, and the Parcel constructor, reached through CREATOR,
 * unpacks that same array, so both sides must keep the one-element layout.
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
 * Parsed response from get provider status Web Service call.
 */
public class GetProviderStatusResponse implements IParcelable
{
    private boolean providerConnected;

    public GetProviderStatusResponse() {}

    public boolean getProviderConnected() { return providerConnected; }

    public void setProviderConnected(boolean isProviderConnected) { providerConnected = isProviderConnected; }

    @Override
    public void parseFromXml(final XmlPullParser pullParser, final String parentTag) throws XmlPullParserException, IOException
    {
        // Steps past the parent start tag first, so the loop sees only events inside parentTag;
        // isInsideElement stops it at the matching end tag.
        int eventType = pullParser.next();
        while (XmlUtil.isInsideElement(pullParser, eventType, parentTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtil.getElementName(pullParser);

                if (elementName.equalsIgnoreCase("IsProviderConnected"))
                {
                    // parseBoolean yields true only for the text "true" in any letter case; "1",
                    // "yes" or empty text leave the flag false.
                    setProviderConnected(Boolean.parseBoolean(pullParser.nextText()));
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
        // The flag travels as an array rather than a single value; the constructor below must read
        // an array of the same length.
        dest.writeBooleanArray(new boolean[] { providerConnected });
    }

    public static final Parcelable.Creator<GetProviderStatusResponse> CREATOR = new Parcelable.Creator<GetProviderStatusResponse>()
    {
        @Override
        public GetProviderStatusResponse createFromParcel(final Parcel i)
        {
            return new GetProviderStatusResponse(i);
        }

        @Override
        public GetProviderStatusResponse[] newArray(final int i)
        {
            return new GetProviderStatusResponse[i];
        }
    };

    public GetProviderStatusResponse(final Parcel in)
    {
        // Length 1 matches the single element written by writeToParcel; readBooleanArray fills
        // this array in place.
        boolean temp[] = new boolean[1];
        in.readBooleanArray(temp);
        providerConnected = temp[0];
    }
}

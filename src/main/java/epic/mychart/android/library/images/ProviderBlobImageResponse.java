/*
 * Holds a provider photo parsed from an XML response, either as Base64 text or as bytes converted
 * from a ProviderPhoto element, and turns it into a BitmapDrawable. ImageLoader2's provider photo
 * callback fills it with parseFromXml, then calls toDrawable and caches the drawable it gets. The
 * object can also travel in a Parcel, with the byte array and the Base64 string written and read
 * back in the same order.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses and stores the provider image returned from MyChart.
 *
 */
public class ProviderBlobImageResponse implements IParcelable {
    private String base64Photo;
    private byte[] imageBytes;

    /**
     * Converts this object's ImageData into a BitmapDrawable.
     * @return The imageData in a BitmapDrawable.
     */
    public BitmapDrawable toDrawable(Context context) {
        byte[] imageData = imageBytes;
        // A non-empty Base64 string wins over imageBytes when both were parsed.
        if (!StringUtil.isNullOrEmpty(base64Photo)) {
            imageData = Base64.decode(base64Photo, Base64.DEFAULT);
        }
        // With no data the bitmap is null, and a drawable is still created around it instead of
        // returning null.
        Bitmap bitmap = imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String ns) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        String localName;

        // Reads events until XmlUtil.isInsideElement returns false for the name passed as ns;
        // start tags other than the two below are skipped.
        while (XmlUtil.isInsideElement(xpp, eventType, ns)) {
            if (eventType == XmlPullParser.START_TAG) {
                localName = XmlUtil.getLocalName(xpp);
                switch (localName) {
                    case "ProviderPhotoBase64":
                        this.base64Photo = xpp.nextText();
                        break;
                    case "ProviderPhoto":
                        this.imageBytes = SessionUtil.toByteArray(xpp.nextText());
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null array is written as length 0 plus an empty array, so it is read back as an empty
        // array rather than null.
        parcel.writeInt(this.imageBytes == null ? 0 : this.imageBytes.length);
        parcel.writeByteArray(this.imageBytes == null ? new byte[0] : this.imageBytes);
        parcel.writeString(this.base64Photo);
    }

    public static final Parcelable.Creator<ProviderBlobImageResponse> CREATOR = new Parcelable.Creator<ProviderBlobImageResponse>() {
        @Override
        public ProviderBlobImageResponse createFromParcel(Parcel in) {
            return new ProviderBlobImageResponse(in);
        }

        @Override
        public ProviderBlobImageResponse[] newArray(int size) {
            return new ProviderBlobImageResponse[size];
        }
    };

    public ProviderBlobImageResponse(Parcel in) {
        // Reads in the order writeToParcel wrote: the length, then the bytes into an array of that
        // size, then the Base64 string.
        this.imageBytes = new byte[in.readInt()];
        in.readByteArray(this.imageBytes);
        this.base64Photo = in.readString();
    }

    public ProviderBlobImageResponse() { }
}

/*
 * Holds the advisory list read from a service response and carries it across a Parcel.
 * parseFromXml walks events until ResponseParser reports the enclosing end tag. When it meets a
 * HealthAdvisories element, it hands that element to ResponseParser, which builds one
 * HealthAdvisory per HealthAdvisory child. The Parcel constructor and writeToParcel both use a
 * typed list with HealthAdvisory.CREATOR, so the two must stay in step.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response containing the list of health advisories returned from the
 * health advisories service.
 */
public class GetHealthAdvisoriesResponse implements IParcelable {
    /**
     * Starts empty and is never reassigned, so getAdvisories returns an empty list rather than
     * null when no HealthAdvisories element was parsed.
     */
    private List<HealthAdvisory> advisories = new ArrayList<>();

    protected List<HealthAdvisory> getAdvisories() {
        return advisories;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        while (ResponseParser.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                if (ResponseParser.getLocalName(parser).equalsIgnoreCase("HealthAdvisories")) {
                    // Replace any previously parsed advisories.
                    advisories.clear();
                    advisories.addAll(ResponseParser.parseCustomObjectListFromParser(parser, "HealthAdvisory", "HealthAdvisories", HealthAdvisory.class).getItems());
                }
            }
            eventType = parser.next();
        }
    }

    //region IParcelable
    public GetHealthAdvisoriesResponse() {
        super();
    }

    public GetHealthAdvisoriesResponse(Parcel in) {
        // The field initializer runs before this body, so readTypedList fills the existing empty
        // list in the order writeToParcel wrote it.
        in.readTypedList(advisories, HealthAdvisory.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeTypedList(advisories);
    }

    public static final Parcelable.Creator<GetHealthAdvisoriesResponse> CREATOR = new Parcelable.Creator<GetHealthAdvisoriesResponse>() {
        @Override
        public GetHealthAdvisoriesResponse createFromParcel(Parcel source) {
            return new GetHealthAdvisoriesResponse(source);
        }

        @Override
        public GetHealthAdvisoriesResponse[] newArray(int size) {
            return new GetHealthAdvisoriesResponse[size];
        }
    };
    //endregion
}

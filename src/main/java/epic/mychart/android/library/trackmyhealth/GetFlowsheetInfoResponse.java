/*
 * Holds the result of a flowsheet-info request. parseFromXml sets a success flag from the status
 * element and fills a Flowsheet from the flowsheet element. The Parcelable members carry both
 * fields, writing and reading them in the same order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetFlowsheetInfoResponse implements IParcelable {
    private Flowsheet flowsheet;
    private boolean success;

    /**
     * Starts with an empty Flowsheet so getFlowsheet is non-null before parsing and the flowsheet
     * element can be parsed into this instance.
     */
    public GetFlowsheetInfoResponse() {
        flowsheet = new Flowsheet();
    }

    Flowsheet getFlowsheet() {
        return flowsheet;
    }

    boolean getSuccess() {
        return success;
    }

    public boolean isSuccess() {
        return success;
    }

    private void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        int event;
        String currentTagName;
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                // Tag names pass through StringUtil.toLowerCase so they can be matched against the
                // lowercase labels below; tags without a matching label are skipped.
                currentTagName = StringUtil.toLowerCase(XmlUtil.getTagName(parser));
                switch (currentTagName) {
                    case "status":
                        // Only status text equal to SUCCESS, ignoring case, sets true; any other
                        // text sets false, and without a status element the flag keeps its default
                        // false.
                        setSuccess("SUCCESS".equalsIgnoreCase(parser.nextText()));
                        break;
                    case "flowsheet":
                        flowsheet.parseFromXml(parser, "Flowsheet");
                        break;
                }
            }
        } while (XmlUtil.shouldContinueParsing(parser, event, tagName));
    }

    public static final Parcelable.Creator<GetFlowsheetInfoResponse> CREATOR = new Parcelable.Creator<GetFlowsheetInfoResponse>() {
        @Override
        public GetFlowsheetInfoResponse createFromParcel(Parcel source) {
            return new GetFlowsheetInfoResponse(source);
        }

        @Override
        public GetFlowsheetInfoResponse[] newArray(int size) {
            return new GetFlowsheetInfoResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is wrapped in a one-element array; the Parcel constructor reads it back into an
        // array of the same length, and fields must be read in the order they are written here.
        dest.writeBooleanArray(new boolean[]{success});
        dest.writeParcelable(flowsheet, flags);
    }

    public GetFlowsheetInfoResponse(Parcel in) {
        boolean successData[] = new boolean[1];
        in.readBooleanArray(successData);
        success = successData[0];
        flowsheet = in.readParcelable(Flowsheet.class.getClassLoader());
    }
}

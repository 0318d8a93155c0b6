/*
 * Holds one page of flowsheet readings from the server. parseFromXml fills the readings list, the
 * raw date and instant string lists, the success and more-data flags and the end instant.
 * getHasMoreData and getNextEndInstant expose the parsed flag and instant. The Parcelable members
 * write and read every field in one fixed order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetReadingsResponse implements IParcelable {
    private final List<String> dates = new ArrayList<>();
    private final List<String> instants = new ArrayList<>();
    /**
     * Final, but its concrete type differs: the default constructor uses an ArrayList and the
     * Parcel constructor a LinkedList. setReadings changes the contents in place rather than
     * replacing the list.
     */
    private final List<FlowsheetReading> readings;
    private boolean hasMoreData;
    private boolean success;
    private Date nextEndInstant;

    List<FlowsheetReading> getReadings() {
        return readings;
    }

    boolean getHasMoreData() {
        return hasMoreData;
    }

    boolean getSuccess() {
        return success;
    }

    Date getNextEndInstant() {
        return nextEndInstant;
    }

    private void setNextEndInstant(Date date) {
        nextEndInstant = date;
    }

    private void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public boolean isSuccess() {
        return success;
    }

    private void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Clears and refills the existing list, so a reference obtained from getReadings before
     * parsing also sees the parsed readings.
     */
    private void setReadings(List<FlowsheetReading> readings) {
        this.readings.clear();
        this.readings.addAll(readings);
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        int event;
        String currentTagName;
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                currentTagName = StringUtil.toLowerCase(XmlUtil.getTagName(parser));
                switch (currentTagName) {
                    case "hasmoredata":
                        // Boolean.valueOf yields true only for the text true, in any case;
                        // anything else, including an empty element, gives false.
                        setHasMoreData(Boolean.valueOf(parser.nextText()));
                        break;
                    case "status":
                        setSuccess("SUCCESS".equalsIgnoreCase(parser.nextText()));
                        break;
                    case "dates":
                        // Dates and instants are collected as raw strings by
                        // XmlUtil.parseStringList, which is given the closing tag name to stop at.
                        XmlUtil.parseStringList(parser, event, dates, "Dates");
                        break;
                    case "instants":
                        XmlUtil.parseStringList(parser, event, instants, "Instants");
                        break;
                    case "readings":
                        // The nested list is parsed as FlowsheetReading items and then copied into
                        // this object's list by setReadings.
                        setReadings(XmlUtil.parseList(parser, "FlowsheetReading", "Readings", FlowsheetReading.class).getItems());
                        break;
                    case "nextendinstant":
                        String endInstant = parser.nextText();
                        // A blank end instant leaves nextEndInstant unchanged, which is null for a
                        // new response, so callers must handle a missing value.
                        if (!StringUtils.isBlank(endInstant)) {
                            setNextEndInstant(DateUtil.parseDate(endInstant));
                        }
                        break;
                }
            }
        } while (XmlUtil.shouldContinueParsing(parser, event, tagName));
    }

    public static final Parcelable.Creator<GetReadingsResponse> CREATOR = new Parcelable.Creator<GetReadingsResponse>() {
        @Override
        public GetReadingsResponse createFromParcel(Parcel source) {
            return new GetReadingsResponse(source);
        }

        @Override
        public GetReadingsResponse[] newArray(int size) {
            return new GetReadingsResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public GetReadingsResponse() {
        readings = new ArrayList<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(dates);
        // Both flags travel in one two-element array; the Parcel constructor unpacks index 0 as
        // success and index 1 as hasMoreData, so these positions must stay in step.
        dest.writeBooleanArray(new boolean[]{success, hasMoreData});
        dest.writeList(instants);
        // Long.MIN_VALUE marks a missing end instant
        dest.writeLong(nextEndInstant != null ? nextEndInstant.getTime() : Long.MIN_VALUE);
        dest.writeList(readings);
    }

    public GetReadingsResponse(Parcel in) {
        // The list must exist before readList runs, because readList adds into the list it is
        // given and the field is final.
        readings = new LinkedList<>();
        in.readList(dates, String.class.getClassLoader());
        boolean booleanData[] = new boolean[2];
        in.readBooleanArray(booleanData);
        success = booleanData[0];
        hasMoreData = booleanData[1];
        in.readList(instants, String.class.getClassLoader());
        long endInstantTime = in.readLong();
        // Reverses the sentinel written in writeToParcel, restoring null when no end instant was
        // set.
        nextEndInstant = endInstantTime != Long.MIN_VALUE ? new Date(endInstantTime) : null;
        in.readList(readings, FlowsheetReading.class.getClassLoader());
    }
}

/*
 * Models one health advisory read from the server's XML, with its topic, name, dates, status code
 * and text, priority and optional update information. parseFromXml fills the fields and then gives
 * a missing priority the largest int, so compareTo, which orders by ascending priority, puts such
 * advisories last. getStatus turns the server status code into a Status on first use and keeps it,
 * while pending update information overrides it. isActionable and the list screen's grouping build
 * on that result. The object also travels in a Parcel, written and read field by field in one
 * fixed order.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthAdvisory implements IParcelable, Comparable<HealthAdvisory>
{

    private String topicId;
    private String name;
    private Date lastDoneDate;
    private Date postponedDate;
    private Date dueDate;
    private String statusCode;
    private String statusText;
    private String dueDateOverride;
    /**
     * Lower values sort first; a 0 left after parsing is replaced by Integer.MAX_VALUE.
     */
    private int priority;

    private HealthAdvisoryUpdateInfo updateInfo;

    /**
     * Derived lazily by getStatus and not written to the Parcel, so it is recomputed after
     * unparceling.
     */
    private Status status;

    /**
     * Enum for advisory statuses. Status codes are defined on the server, so Unknown is used
     * as a default value if the server introduces a new status code that the app isn't aware of.
     */
    public enum Status {
        Unknown, // Fallback value, server may have introduced a new status code.
        Overdue,
        Due,
        DueSoon,
        Postponed,
        NotDue,
        Addressed,
        Completed,
        AgedOut,
        Excluded,
        Pending // Pending update; treated as its own display category.
    }

    @Override
    public int compareTo(HealthAdvisory another) {
        // Plain difference of priorities: priority 2 against 5 gives -3, so the first sorts ahead.
        return priority - another.priority;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getName() {
        return name;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }


    public Date getLastDoneDate() {
        return lastDoneDate;
    }


    public Date getPostponedDate() {
        return postponedDate;
    }

    public HealthAdvisory() {
        super();
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // localName is re-read after every event so the end check and the switch always see the
        // current element. The loop stops at the end tag matching endTag, compared ignoring case,
        // while child names in the switch must match exactly.
        int eventType = parser.next();
        String localName = ResponseParser.getLocalName(parser);
        while (!(eventType == XmlPullParser.END_TAG && localName.equalsIgnoreCase(endTag))) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (localName) {
                    case "TopicId":
                        // nextText reads the element's text and leaves the parser on that
                        // element's end tag, which the next() at the bottom of the loop steps
                        // past.
                        topicId = parser.nextText();
                        break;
                    case "Name":
                        name = parser.nextText();
                        break;
                    case "DueDate":
                        dueDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "LastDoneDate":
                        lastDoneDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "PostponedDate":
                        postponedDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "Status":
                        statusCode = parser.nextText();
                        break;
                    case "StatusText":
                        statusText = parser.nextText();
                        break;
                    case "PriorityKey":
                        try {
                            // A non-numeric value leaves priority at 0, which the step after the
                            // loop turns into the last position.
                            priority = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException e) {
                            // Do nothing. Invalid value will be treated as unspecified.
                        }
                        break;
                    case "DueDateOverride":
                        dueDateOverride = parser.nextText();
                        break;
                    case "UpdateInformation":
                        // The nested parser consumes everything up to the UpdateInformation end
                        // tag, so this loop resumes after it.
                        HealthAdvisoryUpdateInfo updateInfo = new HealthAdvisoryUpdateInfo();
                        updateInfo.parseFromXml(parser, "UpdateInformation");
                        setUpdateInfo(updateInfo);
                        break;
                }
            }
            eventType = parser.next();
            localName = ResponseParser.getLocalName(parser);
        }

        // Processing - Set default priority if there wasn't one specified, so it shows last.
        if (priority == 0) {
            priority = Integer.MAX_VALUE;
        }
    }

    public Status getStatus() {

        // Pending takes precedence over any server status.
        if (updateInfo != null && updateInfo.isPending()) {
            status = Status.Pending;
        }

        // Computed once; later calls return the stored value without reading statusCode again. Any
        // code not listed, for example a new one from the server, maps to Unknown.
        if (status == null) {
            switch (statusCode) {
                case "100_OVERDUE":
                    status = Status.Overdue;
                    break;
                case "200_DUE":
                    status = Status.Due;
                    break;
                case "300_DUESOON":
                    status = Status.DueSoon;
                    break;
                case "400_POSTPONED":
                    status = Status.Postponed;
                    break;
                case "500_NOTDUE":
                    status = Status.NotDue;
                    break;
                case "600_ADDRESSED":
                    status = Status.Addressed;
                    break;
                case "700_SATISFIED":
                    status = Status.Completed;
                    break;
                case "800_AGED_OUT":
                    status = Status.AgedOut;
                    break;
                case "900_EXCLUDED":
                    status = Status.Excluded;
                    break;
                default:
                    status = Status.Unknown;
                    break;
            }
        }
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTopicId() {
        return topicId;
    }

    public HealthAdvisoryUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean isActionable() {
        // Overdue, Due, DueSoon and Postponed count as actionable; Pending, which getStatus
        // returns when an update is pending, does not.
        switch (getStatus()) {
            case Overdue:
            case Due:
            case DueSoon:
            case Postponed:
                return true;
            default:
                return false;
        }
    }

    public void setUpdateInfo(HealthAdvisoryUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    //region IParcelable
    public HealthAdvisory(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later value.
        super();
        topicId = in.readString();
        name = in.readString();
        lastDoneDate = readDate(in);
        postponedDate = readDate(in);
        dueDate = readDate(in);
        statusCode = in.readString();
        statusText = in.readString();
        dueDateOverride = in.readString();
        priority = in.readInt();
        // updateInfo may come back null, matching a null written by writeParcelable.
        updateInfo = in.readParcelable(HealthAdvisoryUpdateInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(topicId);
        out.writeString(name);
        // A missing date is written as -1, which readDate turns back into null.
        out.writeLong(lastDoneDate == null ? -1 : lastDoneDate.getTime());
        out.writeLong(postponedDate == null ? -1 : postponedDate.getTime());
        out.writeLong(dueDate == null ? -1 : dueDate.getTime());
        out.writeString(statusCode);
        out.writeString(statusText);
        out.writeString(dueDateOverride);
        out.writeInt(priority);
        out.writeParcelable(updateInfo, flags);
    }

    private Date readDate(Parcel in) {
        long val = in.readLong();
        if (val != -1) {
            return new Date(val);
        }
        return null;
    }

    public static final Parcelable.Creator<HealthAdvisory> CREATOR = new Parcelable.Creator<HealthAdvisory>() {
        @Override
        public HealthAdvisory createFromParcel(Parcel source) {
            return new HealthAdvisory(source);
        }

        @Override
        public HealthAdvisory[] newArray(int size) {
            return new HealthAdvisory[size];
        }
    };
    //endregion
}

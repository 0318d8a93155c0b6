/*
 * Carries the Google Fit settings read from a server XML response: which flowsheet rows may be
 * synced, the linked devices, the link status, whether external account linking is allowed, which
 * rows are enabled and the maximum number of days to sync. parseFromXml sends each child element
 * to its own parser. Rows and devices go through XmlUtil.parseList, and link status goes to
 * LinkInformation. The object is then passed between components as a Parcelable, so writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleFitInfo implements IParcelable {
    /**
     * Filled only through filterAllowedRows. getAllowedRows hands out this live list, not a copy.
     */
    private final List<AllowedRowInformation> allowedRows = new ArrayList<>();
    private final List<LinkedDevice> devices = new ArrayList<>();
    private LinkInformation linkInformation = new LinkInformation();
    private boolean allowExternalLinking;
    /**
     * Null means no enabled rows. An empty array never survives a parcel round trip, since it is
     * written as a count of 0 and read back as null.
     */
    private int[] enabledRows = null;
    private int maxSyncDays;

    /**
     * Keeps every row other than systolic and diastolic in input order. It then appends systolic
     * and diastolic at the end only if both were present, so one without the other is dropped.
     * With [WEIGHT, SYSTOLIC, HEIGHT] the result is [WEIGHT, HEIGHT]. If several systolic rows
     * appear, only the last one is kept.
     */
    private void filterAllowedRows(List<AllowedRowInformation> rows) {
        allowedRows.clear();

        AllowedRowInformation systolic = null;
        AllowedRowInformation diastolic = null;

        for (AllowedRowInformation row : rows) {
            if (row.getDataType() == FlowsheetDataType.SYSTOLIC) {
                systolic = row;
            } else if (row.getDataType() == FlowsheetDataType.DIASTOLIC) {
                diastolic = row;
            } else {
                allowedRows.add(row);
            }
        }

        if (systolic != null && diastolic != null) {
            allowedRows.add(systolic);
            allowedRows.add(diastolic);
        }
    }

    private void setMaxSyncDays(int days) {
        maxSyncDays = days;
    }

    public List<AllowedRowInformation> getAllowedRows() {
        return allowedRows;
    }

    public int[] getEnabledRows() {
        return enabledRows;
    }

    public LinkInformation getLinkInformation() {
        return linkInformation;
    }

    public List<LinkedDevice> getDevices() {
        return devices;
    }

    /**
     * A stored value of zero or less, including the unset default, reads as 90 days.
     */
    public int getMaxSyncDays() {
        return maxSyncDays <= 0 ? 90 : maxSyncDays;
    }

    public boolean isAllowExternalLinking() {
        return allowExternalLinking;
    }

    public void setEnabledRows(int[] rows) {
        enabledRows = rows;
    }

    /**
     * Clears this object's own list and copies the given elements into it, so later changes to the
     * caller's list do not show here.
     */
    public void setDevices(List<LinkedDevice> linkedDevices) {
        devices.clear();
        devices.addAll(linkedDevices);
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int event;
        String name;

        do {
            event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                name = XmlUtil.getElementName(parser);

                switch (StringUtil.toLowerCase(name)) {
                    case "allowedrows":
                        filterAllowedRows(XmlUtil.parseList(parser, "RowInformation", "AllowedRows", AllowedRowInformation.class).getList());
                        break;
                    case "linkinformation":
                        // Parses into the existing LinkInformation instance instead of replacing
                        // it.
                        linkInformation.parseFromXml(parser, "LinkInformation");
                        break;
                    case "devices":
                        setDevices(XmlUtil.parseList(parser, "Device", "Devices", LinkedDevice.class).getList());
                        break;
                    case "allowexternalaccountlinking":
                        allowExternalLinking = Boolean.parseBoolean(parser.nextText());
                        break;
                    // A non-numeric MaxSyncDays falls back to 90. A numeric value of 0 or less is
                    // stored as is and is mapped to 90 only by getMaxSyncDays.
                    case "maxsyncdays":
                        try {
                            setMaxSyncDays(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException ignored) {
                            setMaxSyncDays(90);
                        }
                        break;
                }
            }
        } while (XmlUtil.shouldContinue(parser, event, tag));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Save all booleans at the top.
        dest.writeBooleanArray(new boolean[] { allowExternalLinking });
        dest.writeTypedList(allowedRows);
        dest.writeTypedList(devices);
        dest.writeParcelable(linkInformation, flags);
        dest.writeInt(maxSyncDays);
        // The count is written before the array so the reader can size the array it hands to
        // readIntArray. A null or empty array writes only 0 and no array.
        if (enabledRows != null && enabledRows.length > 0) {
            dest.writeInt(enabledRows.length);
            dest.writeIntArray(enabledRows);
        } else {
            dest.writeInt(0);
        }
    }

    public GoogleFitInfo(Parcel in) {
        // Must read a one-element array, matching the single boolean written first by
        // writeToParcel.
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);
        allowExternalLinking = bools[0];

        in.readTypedList(allowedRows, AllowedRowInformation.CREATOR);
        in.readTypedList(devices, LinkedDevice.CREATOR);
        linkInformation = in.readParcelable(LinkInformation.class.getClassLoader());

        maxSyncDays = in.readInt();
        int rowCount = in.readInt();
        if (rowCount > 0) {
            enabledRows = new int[rowCount];
            in.readIntArray(enabledRows);
        }
    }

    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>() {
        @Override
        public GoogleFitInfo createFromParcel(Parcel source) {
            return new GoogleFitInfo(source);
        }

        @Override
        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };

    public GoogleFitInfo() {
    }
}

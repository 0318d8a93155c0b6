/*
 * Holds a named group of flowsheet row IDs, filled either from XML or from a Parcel. parseFromXml
 * reads events until the group's ending tag and picks out the name, the ID and the list of row
 * IDs. writeToParcel and the Parcel constructor move the same three fields in the same order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRowGroup implements IParcelable {
    private String id;
    @NonNull
    private final List<String> rowIds = new ArrayList<>();
    private String name;

    @NonNull
    String getId() {
        return id;
    }

    /**
     * Returns -1 when the ID is absent, as List.indexOf does.
     */
    public int indexOfRowId(String rowId) {
        return rowIds.indexOf(rowId);
    }

    @NonNull
    List<String> getRowIds() {
        return rowIds;
    }

    public void removeRowId(int index) {
        // An index at or past the end is ignored instead of throwing.
        if (rowIds.size() <= index) { return; }
        rowIds.remove(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean isUnassigned() {
        // An ID of "-1" marks the unassigned group; id must be set before this call, since a null
        // id would throw.
        return getId().equals("-1");
    }

    void setId(@NonNull String id) {
        this.id = id;
    }

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    public void parseFromXml(@NonNull XmlPullParser xpp, String endingTag) throws XmlPullParserException, IOException {
        boolean cont;

        do {
            String tag;
            int xppType = xpp.next();

            switch (xppType) {
                case XmlPullParser.START_TAG:
                    // Tag names are lowercased before matching, so "RowIDs" and "rowids" reach the
                    // same case; unrecognized tags are skipped.
                    tag = StringUtil.toLowerCase(XmlUtil.getLocalName(xpp));
                    switch (tag) {
                        case "name":
                            setName(xpp.nextText());
                            break;
                        case "id":
                            setId(xpp.nextText());
                            break;
                        case "rowids":
                            XmlUtil.collectStrings(xpp, xppType, rowIds, "RowIDs");
                            break;
                    }
            }
            // Checked after every event, including the start tags just handled, so the loop stops
            // once the parser leaves endingTag.
            cont = XmlUtil.isInsideElement(xpp, xppType, endingTag);
        } while(cont);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order id, name, rowIds must match the reads in the Parcel constructor.
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeStringList(rowIds);
    }

    public FlowsheetRowGroup() { }

    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR
            = new Parcelable.Creator<FlowsheetRowGroup>() {
        public FlowsheetRowGroup createFromParcel(Parcel in) {
            return new FlowsheetRowGroup(in);
        }

        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };

    public FlowsheetRowGroup(@NonNull Parcel in) {
        id = in.readString();
        name = in.readString();
        in.readStringList(rowIds);
    }
}

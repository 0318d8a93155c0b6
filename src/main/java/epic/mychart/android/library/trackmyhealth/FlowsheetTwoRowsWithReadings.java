/*
 * Combines two flowsheet rows, each with its own readings, into one object that is shown as a
 * single entry. The first row and its list live in the inherited state; the second row and its
 * list live in this class's fields. The pairing constructor copies both and then renames the first
 * row with the given title and subtitle. Copying and parceling handle the inherited pair first and
 * the second pair after it, and hasReadings counts readings in either list.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FlowsheetTwoRowsWithReadings extends FlowsheetRowWithReadings {
    @NonNull
    private final FlowsheetRow secondRow;
    @NonNull
    private final List<FlowsheetReading> secondReadings;

    public FlowsheetTwoRowsWithReadings() {
        secondRow = new FlowsheetRow();
        secondReadings = new ArrayList<>();
    }

    public FlowsheetTwoRowsWithReadings(@NonNull FlowsheetRowWithReadings flowsheet1, @NonNull FlowsheetRowWithReadings flowsheet2, @NonNull String title, @NonNull String subtitle) {
        // Copies the first row and its readings list through the superclass copy constructor.
        super(flowsheet1);

        secondRow = new FlowsheetRow(flowsheet2.getRow());
        secondReadings = new ArrayList<>(flowsheet2.getReadings());
        // Overwrites the first row's short and long names. Because getDisplayName returns the long
        // name, the subtitle given here is what the detail screen uses as its title base.
        this.setShortDisplayName(title);
        this.setLongDisplayName(subtitle);
    }

    public FlowsheetTwoRowsWithReadings(@NonNull FlowsheetTwoRowsWithReadings flowsheetTwoRowsWithReadings) {
        super(flowsheetTwoRowsWithReadings);

        secondRow = new FlowsheetRow(flowsheetTwoRowsWithReadings.getSecondRow());
        // A new list holding the same reading objects, so the copy's second list can change
        // independently.
        secondReadings = new ArrayList<>(flowsheetTwoRowsWithReadings.getSecondReadings());
    }

    /**
     * Clears before adding, so it must not be passed this object's own second list.
     */
    private void replaceSecondReadings(@NonNull List<FlowsheetReading> readings) {
        secondReadings.clear();
        secondReadings.addAll(readings);
    }

    void addSecondReading(@NonNull FlowsheetReading reading) {
        getSecondReadings().add(reading);
    }

    void clearSecondReadings() {
        getSecondReadings().clear();
    }

    @Override
    public FlowsheetTwoRowsWithReadings copy() {
        FlowsheetTwoRowsWithReadings flowsheetTwoRowsWithReadings = new FlowsheetTwoRowsWithReadings(this);
        flowsheetTwoRowsWithReadings.replaceReadings(new ArrayList<>(getReadings()));
        flowsheetTwoRowsWithReadings.replaceSecondReadings(new ArrayList<>(getSecondReadings()));
        return flowsheetTwoRowsWithReadings;
    }

    String getSecondRowName() {
        return secondRow.getName();
    }

    String getSecondRowInstructions() {
        return secondRow.getInstructions();
    }

    int getSecondReadingCount() {
        return getSecondReadings().size();
    }

    int getSecondRowDecimals() {
        return secondRow.getDecimals();
    }

    @NonNull
    List<FlowsheetReading> getSecondReadings() {
        return secondReadings;
    }

    @NonNull
    FlowsheetRow getSecondRow() {
        return secondRow;
    }

    String getSecondRowSubtitle() {
        return secondRow.getUnit();
    }

    String getSecondRowId() {
        return secondRow.getId();
    }

    double getSecondRowWarningMaxValue() {
        return secondRow.getWarningMaxValue();
    }

    double getSecondRowWarningMinValue() {
        return secondRow.getWarningMinValue();
    }

    boolean secondRowHasAccumulationPeriodCode3() {
        return secondRow.hasAccumulationPeriodCode3();
    }

    boolean isSecondRowDiastolic() {
        return secondRow.isDiastolic();
    }

    boolean isSecondRowNumeric() {
        return secondRow.isNumeric();
    }

    boolean isSecondRowSystolic() {
        return secondRow.isSystolic();
    }

    boolean secondRowHasMinValue() {
        return secondRow.hasMinValue();
    }

    boolean secondRowHasWarningMinValue() {
        return secondRow.hasWarningMinValue();
    }

    @Override
    public void parseFromXml(@NonNull XmlPullParser xpp, String endingTag) throws XmlPullParserException, IOException {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass writes the first row and its readings; the second row and its readings
        // follow, matching the Parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(secondRow, flags);
        parcel.writeList(secondReadings);
    }

    @SuppressWarnings("nullness")
    public FlowsheetTwoRowsWithReadings(@NonNull Parcel in) {
        super(in);

        // Read after super(in) has consumed the first row and its list.
        secondRow = in.readParcelable(FlowsheetRow.class.getClassLoader());
        secondReadings = new ArrayList<>();
        in.readList(secondReadings, FlowsheetReading.class.getClassLoader());
    }

    @Override
    public boolean hasReadings() {
        // True when either row has readings, so a pair with an empty first row still counts as
        // having data.
        return super.hasReadings() || secondReadings.size() > 0;
    }

    /**
     * Android finds this CREATOR from the class name stored by writeParcelable, so unparcelling
     * yields this two-row type.
     */
    public static final Parcelable.Creator<FlowsheetTwoRowsWithReadings> CREATOR
            = new Parcelable.Creator<FlowsheetTwoRowsWithReadings>() {
        public FlowsheetTwoRowsWithReadings createFromParcel(Parcel in) {
            return new FlowsheetTwoRowsWithReadings(in);
        }

        public FlowsheetTwoRowsWithReadings[] newArray(int size) {
            return new FlowsheetTwoRowsWithReadings[size];
        }
    };
}

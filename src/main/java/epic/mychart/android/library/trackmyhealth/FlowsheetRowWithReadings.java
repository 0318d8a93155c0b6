/*
 * Each constructor builds a new FlowsheetRow from its source and a list of its own, so two
 * instances never share a row object or a readings list, though the reading objects inside may be
 * shared. Readings change in place through addReading, clearReadings and replaceReadings. In a
 * Parcel the row is a nested Parcelable followed by the readings list, and subclasses append their
 * fields after these two.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pairs one flowsheet row with its list of readings; many accessors forward to the row getters of
 * the same names.
 */
public class FlowsheetRowWithReadings implements IParcelable {
    @NonNull
    private final FlowsheetRow row;
    @NonNull
    private final List<FlowsheetReading> readings;

    public FlowsheetRowWithReadings() {
        row = new FlowsheetRow();
        readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(@NonNull FlowsheetRow flowsheetRow) {
        // Builds a new FlowsheetRow from the given one instead of keeping the caller's object.
        row = new FlowsheetRow(flowsheetRow);
        readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(@NonNull FlowsheetRowWithReadings flowsheetRowWithReadings) {
        row = new FlowsheetRow(flowsheetRowWithReadings.getRow());
        // A new list holding the same reading objects, so adding or removing readings on either
        // side leaves the other unchanged.
        readings = new ArrayList<>(flowsheetRowWithReadings.getReadings());
    }

    @SuppressWarnings("nullness")
    public FlowsheetRowWithReadings(@NonNull Parcel in) {
        // Reads the row first and the list second, in the order writeToParcel writes them.
        row = in.readParcelable(FlowsheetRow.class.getClassLoader());

        readings = new ArrayList<>();
        in.readList(readings, FlowsheetReading.class.getClassLoader());
    }

    public String getRowId() {
        return row.getShortDisplayName();
    }

    String getName() {
        return row.getName();
    }

    String getId() {
        return row.getId();
    }

    public int getRowIndex() {
        return row.getDataType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean hasGraphTypeCode2() {
        return row.hasGraphTypeCode2();
    }

    boolean isBasalInsulin() {
        return row.isBasalInsulin();
    }

    boolean isBolusInsulin() {
        return row.isBolusInsulin();
    }

    boolean isCustomList() {
        return row.isCustomList();
    }

    boolean isDiastolic() {
        return row.isDiastolic();
    }

    /**
     * Graph support comes from whether the row is numeric; the detail screen uses it to decide
     * whether to show period tabs.
     */
    boolean isGraphSupported() {
        return row.isNumeric();
    }

    boolean isSystolic() {
        return row.isSystolic();
    }

    boolean hasMinValue() {
        return row.hasMinValue();
    }

    boolean hasWarningMinValue() {
        return row.hasWarningMinValue();
    }

    void setShortDisplayName(String name) {
        row.setShortDisplayName(name);
    }

    protected void setUnit(String unit) {
        row.setUnit(unit);
    }

    void setLongDisplayName(String longName) {
        row.setLongDisplayName(longName);
    }

    public void setRowIndex(int index) {
        row.setDataType(index);
    }

    /**
     * Clears before adding, so the argument must not be this object's own readings list: clearing
     * it first would leave nothing to copy.
     */
    void replaceReadings(@NonNull List<FlowsheetReading> aggregatedReadings) {
        readings.clear();
        readings.addAll(aggregatedReadings);
    }

    void addReading(@NonNull FlowsheetReading reading) {
        // Adds through getReadings, which returns the live list, so the reading joins this row
        // directly.
        getReadings().add(reading);
    }

    void clearReadings() {
        getReadings().clear();
    }

    /**
     * Returns the long display name, which the detail screen uses as the base of its title.
     */
    String getDisplayName() {
        return row.getLongDisplayName();
    }

    int getDecimals() {
        return row.getDecimals();
    }

    GraphView.GraphType getGraphType() {
        return row.getGraphType();
    }

    FlowsheetRowWithReadings copy() {
        // The copy constructor already makes a fresh list. The list built here replaces it with
        // another holding the same readings, so the result's list is independent of this one.
        FlowsheetRowWithReadings flowsheetRowWithReadings = new FlowsheetRowWithReadings(this);

        List<FlowsheetReading> readings = new ArrayList<>(this.getReadings().size());
        readings.addAll(this.getReadings());

        flowsheetRowWithReadings.replaceReadings(readings);
        return flowsheetRowWithReadings;
    }

    @Override
    public void parseFromXml(@NonNull XmlPullParser xpp, String endingTag) throws XmlPullParserException, IOException {
    }

    String getInstructions() {
        return row.getInstructions();
    }

    int getReadingCount() {
        return getReadings().size();
    }

    @NonNull
    List<FlowsheetReading> getReadings() {
        return readings;
    }

    @NonNull
    FlowsheetRow getRow() {
        return row;
    }

    /**
     * The row's unit serves as subtitle; the detail screen appends it to the title when it is not
     * blank.
     */
    String getSubtitle() {
        return row.getUnit();
    }

    double getWarningMaxValue() {
        return row.getWarningMaxValue();
    }

    double getWarningMinValue() {
        return row.getWarningMinValue();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Subclasses call this first and then append their own fields, so this order fixes the
        // start of every subclass's parcel layout.
        parcel.writeParcelable(row,flags);
        parcel.writeList(readings);
    }

    /**
     * Counts only this row's readings; the two-row subclass overrides this to include its second
     * list.
     */
    public boolean hasReadings() {
        return readings.size() > 0;
    }

    boolean hasAccumulationPeriodCode3() {
        return row.hasAccumulationPeriodCode3();
    }

    /**
     * Used by Android when unparcelling this exact class; subclasses supply their own CREATOR so
     * that the concrete type comes back.
     */
    public static final Parcelable.Creator<FlowsheetRowWithReadings> CREATOR
            = new Parcelable.Creator<FlowsheetRowWithReadings>() {
        public FlowsheetRowWithReadings createFromParcel(Parcel in) {
            return new FlowsheetRowWithReadings(in);
        }

        public FlowsheetRowWithReadings[] newArray(int size) {
            return new FlowsheetRowWithReadings[size];
        }
    };
}

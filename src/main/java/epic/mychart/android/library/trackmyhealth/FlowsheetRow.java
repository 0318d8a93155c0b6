/*
 * Describes one flowsheet row: its id, names, unit, decimals, value and data types, allowed and
 * warning limits, custom list options, accumulation periods and graph types. parseFromXml fills
 * these from a pull parser, writeToParcel and the Parcel constructor carry them in one matching
 * order, and the copy constructor takes them from another row's getters. Limits use -1 for not
 * set, tested by the has* methods. getGraphType picks a graph style from the value type, data type
 * and first graph type code.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRow implements IParcelable {

    /**
     * The three lists are final and created once per instance; parsing and setCustomLists fill
     * them in place rather than replacing them, while the copy constructor shares the source row's
     * lists.
     */
    private final List<String> accumulationPeriods;

    private final List<String> graphTypes;

    /**
     * List of Custom Objects.
     */
    private final List<CustomListOption> customLists;

    /**
     * Integer code, read as a FlowsheetDataType by the insulin, blood pressure and blood glucose
     * checks.
     */
    private int dataType;
    private int decimals;

    private String id;
    private String instructions;
    /**
     * Limits use -1 for not set: the has* methods treat any value of 0 or above as present, so a
     * limit of 0 counts, but a negative limit from XML, such as -5, reads as absent.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private String name;

    /**
     * Value meant to be shown to the user. Ex. mmHg
     */
    private String unit;

    /**
     * Decides isNumeric, isString and isCustomList, and whether getGraphType looks past POINT.
     */
    private FlowsheetRowValueType valueType;

    private double warningMaxValue = -1;
    private double warningMinValue = -1;

    /**
     * Display names. When blank, the short name falls back to the id and the long name to the name.
     */
    private String shortDisplayName = "";
    private String longDisplayName = "";

    public FlowsheetRow() {
        accumulationPeriods = new ArrayList<>();
        customLists = new ArrayList<>();
        graphTypes = new ArrayList<>();
    }

    void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Blank text becomes an empty string; otherwise Html.fromHtml turns the markup into plain
     * text, so entities decode and tags drop out.
     */
    private void setInstructions(String instructions) {
        if (!StringUtils.isBlank(instructions)) {
            this.instructions = Html.fromHtml(instructions).toString();
        } else {
            this.instructions = "";
        }
    }

    private void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    private void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setWarningMaxValue(double warningMaxValue) {
        this.warningMaxValue = warningMaxValue;
    }

    private void setWarningMinValue(double warningMinValue) {
        this.warningMinValue = warningMinValue;
    }

    /**
     * The data type checks map the stored integer through FlowsheetDataType.toDataType on each
     * call, so they follow the last setDataType or parsed datatype.
     */
    boolean isBasalInsulin() {
        return (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BASAL);
    }

    boolean isBolusInsulin() {
        return (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BOLUS);
    }

    boolean isCustomList() {
        return (getValueType() == FlowsheetRowValueType.CUSTOM_LIST);
    }

    boolean isDiastolic() {
        return (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.DIASTOLIC);
    }

    boolean isNumeric() {
        return (getValueType() == FlowsheetRowValueType.NUMERIC);
    }

    boolean isString() {
        return (getValueType() == FlowsheetRowValueType.STRING);
    }

    boolean isSystolic() {
        return (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC);
    }

    boolean hasMaxValue() {
        return maxValue >= 0;
    }

    boolean hasMinValue() {
        return minValue >= 0;
    }

    boolean hasWarningMaxValue() {
        return warningMaxValue >= 0;
    }

    boolean hasWarningMinValue() {
        return warningMinValue >= 0;
    }

    void setShortDisplayName(String shortName) {
        this.shortDisplayName = shortName;
    }

    void setLongDisplayName(String longName) {
        this.longDisplayName = longName;
    }


    List<String> getAccumulationPeriods() {
        return accumulationPeriods;
    }

    /**
     * Empties the final list and copies the given items into it, keeping the same list object that
     * getCustomLists hands out.
     */
    void setCustomLists(List<CustomListOption> customList) {
        this.customLists.clear();
        this.customLists.addAll(customList);
    }

    String getShortDisplayName() {
        if (StringUtils.isBlank(shortDisplayName)) {
            return getId();
        }

        return shortDisplayName;
    }

    /**
     * When the long name is blank this returns name, which is still null if no name element was
     * parsed.
     */
    String getLongDisplayName() {
        if (StringUtils.isBlank(longDisplayName)) {
            return getName();
        }

        return longDisplayName;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    List<CustomListOption> getCustomLists() {
        return customLists;
    }

    void setId(String rowId) {
        this.id = rowId;
    }

    int getDataType() {
        return dataType;
    }

    int getDecimals() {
        return decimals;
    }

    /**
     * Non-numeric rows always graph as POINT; numeric BLOOD_GLUCOSE rows always as LINE whatever
     * graphTypes holds; other numeric rows use the first graph type code through
     * GraphView.GraphType.getEnum, or LINE when the list is empty.
     */
    GraphView.GraphType getGraphType() {
        if (!isNumeric()) {
            return GraphView.GraphType.POINT;
        } else if (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.BLOOD_GLUCOSE) {
            return GraphView.GraphType.LINE;
        } else if (graphTypes.size() > 0) {
            return GraphView.GraphType.getEnum(graphTypes.get(0));
        } else {
            return GraphView.GraphType.LINE;
        }
    }

    String getName() {
        return name;
    }

    List<String> getGraphTypes() {
        return graphTypes;
    }

    void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    String getId() {
        return id;
    }

    protected void setUnit(String unit) {
        this.unit = unit;
    }

    String getInstructions() {
        return instructions;
    }

    double getMaxValue() {
        return maxValue;
    }

    double getMinValue() {
        return minValue;
    }

    /**
     * Same loop as FlowsheetReading.parseFromXml: events are read until XmlUtil.isInsideElement
     * reports leaving endTag, and only start tags with a normalized name listed here change the
     * row.
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = StringUtil.normalizeTag(XmlUtil.getLocalName(xpp));
                switch (nodeName) {
                    case "accumulationperiods":
                        // Accumulation periods and graph types are collected by
                        // XmlUtil.collectStrings into the existing final lists, with the container
                        // tag passed as the stop point.
                        XmlUtil.collectStrings(xpp, eventType, accumulationPeriods, "AccumulationPeriods");
                        break;
                    case "customlist":
                        // The helper reads each CustomListOption child until the CustomList close,
                        // and setCustomLists then copies the result into the row's list.
                        this.setCustomLists(XmlUtil.parseCustomObjectListFromParser(xpp, "CustomListOption", "CustomList", CustomListOption.class).getList());
                        break;
                    case "datatype":
                        this.setDataType(FlowsheetUtil.parseIntOrDefault(xpp.nextText()));
                        break;
                    case "decimals":
                        this.setDecimals(FlowsheetUtil.parseIntOrDefault(xpp.nextText()));
                        break;
                    case "graphtypes":
                        XmlUtil.collectStrings(xpp, eventType, this.graphTypes, "GraphTypes");
                        break;
                    case "id":
                        this.setId(xpp.nextText());
                        break;
                    case "instructions":
                        this.setInstructions(xpp.nextText());
                        break;
                    case "maxvalue":
                        // Limits go through parseDoubleOrDefault; when an element is absent, its
                        // field keeps the -1 default.
                        this.setMaxValue(FlowsheetUtil.parseDoubleOrDefault(xpp.nextText()));
                        break;
                    case "minvalue":
                        this.setMinValue(FlowsheetUtil.parseDoubleOrDefault(xpp.nextText()));
                        break;
                    case "name":
                        this.setName(xpp.nextText());
                        break;
                    case "unit":
                        this.setUnit(xpp.nextText());
                        break;
                    case "valuetype":
                        this.setValueType(FlowsheetRowValueType.toRowValueType(FlowsheetUtil.parseIntOrDefault(xpp.nextText())));
                        break;
                    case "warningmaxvalue":
                        this.setWarningMaxValue(FlowsheetUtil.parseDoubleOrDefault(xpp.nextText()));
                        break;
                    case "warningminvalue":
                        this.setWarningMinValue(FlowsheetUtil.parseDoubleOrDefault(xpp.nextText()));
                        break;
                }
            }
        } while (XmlUtil.isInsideElement(xpp, eventType, endTag));
    }

    FlowsheetRowValueType getValueType() {
        return valueType;
    }

    String getUnit() {
        return unit;
    }

    double getWarningMaxValue() {
        return warningMaxValue;
    }

    double getWarningMinValue() {
        return warningMinValue;
    }

    /**
     * Field order must match the Parcel constructor line for line; valueType is written as its
     * integer code and must be set before parceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(accumulationPeriods);
        // writeList writes each CustomListOption, which the Parcel constructor reads back with
        // that class's class loader.
        dest.writeList(customLists);
        dest.writeInt(dataType);
        dest.writeInt(decimals);
        dest.writeStringList(graphTypes);
        dest.writeString(id);
        dest.writeString(instructions);
        dest.writeDouble(maxValue);
        dest.writeDouble(minValue);
        dest.writeString(name);
        dest.writeString(unit);
        dest.writeInt(valueType.getValue());
        dest.writeDouble(warningMaxValue);
        dest.writeDouble(warningMinValue);
        dest.writeString(shortDisplayName);
        dest.writeString(longDisplayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks only at the first accumulation period code; an empty list gives false.
     */
    boolean hasAccumulationPeriodCode3() {
        if (this.accumulationPeriods == null || this.accumulationPeriods.isEmpty()) {
            return false;
        }

        return this.accumulationPeriods.get(0).equals("3");
    }

    /**
     * Checks only the first graph type code; an empty list gives false.
     */
    boolean hasGraphTypeCode2() {
        if (this.getGraphTypes() == null || this.getGraphTypes().size() == 0) {
            return false;
        }

        return this.getGraphTypes().get(0).equals("2");

    }


    /**
     * Takes each field through the getters, so the three lists are the source's own objects, and
     * the display names receive the getter fallbacks: a source with a blank short name and id 12
     * gives this row a short name of 12 that is no longer blank.
     */
    public FlowsheetRow(@NonNull FlowsheetRow otherFlowsheetRow) {
        this.accumulationPeriods = otherFlowsheetRow.getAccumulationPeriods();
        this.customLists = otherFlowsheetRow.getCustomLists();
        this.dataType = otherFlowsheetRow.getDataType();
        this.decimals = otherFlowsheetRow.getDecimals();
        this.graphTypes = otherFlowsheetRow.getGraphTypes();
        this.id = otherFlowsheetRow.getId();
        this.instructions = otherFlowsheetRow.getInstructions();
        this.maxValue = otherFlowsheetRow.getMaxValue();
        this.minValue = otherFlowsheetRow.getMinValue();
        this.name = otherFlowsheetRow.getName();
        this.unit = otherFlowsheetRow.getUnit();
        this.valueType = otherFlowsheetRow.getValueType();
        this.warningMaxValue = otherFlowsheetRow.getWarningMaxValue();
        this.warningMinValue = otherFlowsheetRow.getWarningMinValue();
        this.shortDisplayName = otherFlowsheetRow.getShortDisplayName();
        this.longDisplayName = otherFlowsheetRow.getLongDisplayName();
    }

    /**
     * Creates the final lists first because readStringList and readList fill an existing list,
     * then reads every field in writeToParcel's order.
     */
    public FlowsheetRow(Parcel in) {
        this.accumulationPeriods = new ArrayList<>();
        this.customLists = new ArrayList<>();
        this.graphTypes = new ArrayList<>();
        in.readStringList(this.accumulationPeriods);
        in.readList(this.customLists, CustomListOption.class.getClassLoader());
        this.dataType = in.readInt();
        this.decimals = in.readInt();
        in.readStringList(this.graphTypes);
        this.id = in.readString();
        this.instructions = in.readString();
        this.maxValue = in.readDouble();
        this.minValue = in.readDouble();
        this.name = in.readString();
        this.unit = in.readString();
        // valueType is rebuilt from its integer code through FlowsheetRowValueType.toRowValueType.
        this.valueType = FlowsheetRowValueType.toRowValueType(in.readInt());
        this.warningMaxValue = in.readDouble();
        this.warningMinValue = in.readDouble();
        this.shortDisplayName = in.readString();
        this.longDisplayName = in.readString();
    }

    /**
     * Lets Android rebuild rows, and arrays of them, from parcels through the Parcel constructor.
     */
    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel in) {
            return new FlowsheetRow(in);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };
}

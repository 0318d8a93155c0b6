/*
 * Holds one flowsheet reading: its number, text or custom list value, when it was taken, its
 * source and its flags. It moves that reading between XML, Android parcels and display text.
 * parseFromXml fills fields from a pull parser, writeToParcel and the Parcel constructor carry the
 * same fields in one fixed order, and the copy constructor builds a reading from another's
 * getters. The value type picks what formatValue shows, while the integer data type drives the
 * sign rule in isValueValid and the insulin and blood pressure checks.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class containing all the information associated with
 * a flowsheet reading.
 */
public class FlowsheetReading implements IParcelable {
    /**
     * Text for display; starts empty, is carried through parcels and the copy constructor, and is
     * not read from XML by parseFromXml.
     */
    @Nullable
    private String displayText = "";

    /**
     * Set to an empty CustomListOption by the no-argument constructor, then replaced when the XML
     * has a customlistvalue element; formatValue's list branch reads its value or display name.
     */
    @NonNull
    private CustomListOption customListOption;

    /**
     * When the reading was taken; stays null when the XML has no instanttaken element or only
     * blank text for it.
     */
    private Date instantTaken;

    /**
     * Only meaningful when the value type is NUMERIC; parsed with
     * FlowsheetUtil.parseDoubleOrDefault, so malformed text yields that helper's default.
     */
    private double numericValue;

    private String rowId;

    /**
     * Flag that tells us if a user can edit this reading at this current time.
     */
    private boolean editable;

    /**
     * The original date/time the reading was taken.
     */
    private Date originalInstantTaken;

    /**
     * The external source of the reading
     */
    @NonNull
    private FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;

    private String stringValue;

    public FlowsheetReading(){
        customListOption = new CustomListOption();
    }

    /**
     * Integer code mapped through FlowsheetDataType.toDataType on each use, for the sign rule and
     * the insulin, systolic and diastolic checks.
     */
    private int dataType;

    /**
     * Chooses which of numericValue, stringValue or customListOption formatValue shows;
     * writeToParcel writes its code unconditionally, so it must be set before parceling.
     */
    private FlowsheetRowValueType valueType;

    /**
     * Raw key/value pairs handed to FlowsheetMetadataLocalizer by getLocalizedMetadataValue; null
     * in a new reading until XML supplies a strictmetadata element.
     */
    private Map<String, String> strictMetadata;
    /**
     * Neither isFake nor originalSource is written to parcels or taken by the copy constructor, so
     * both are back at their defaults after either.
     */
    private boolean isFake;
    private String originalSource;

    private int line;

    private boolean abnormal;

    private void setAbnormal(boolean abnormal) {
        this.abnormal = abnormal;
    }

    private void setLine(int line) {
        this.line = line;
    }

    private void setStrictMetadata(Map<String, String> strictMetadata) {
        this.strictMetadata = strictMetadata;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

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

    boolean isEditable() {
        return editable;
    }

    boolean isNumeric() {
        return (getValueType() == FlowsheetRowValueType.NUMERIC);
    }

    boolean isSystolic() {
        return (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC);
    }

    /**
     * Non-numeric readings are always valid; a numeric one must match the sign rule of its data
     * type. For example a POSITIVE_ONLY type rejects 0 while POSITIVE_OR_ZERO accepts it, and any
     * other sign rule accepts every value.
     */
    public boolean isValueValid(){
        if(!isNumeric()){
            return true;
        }
        boolean result = true;
        switch(FlowsheetDataType.toDataType(dataType).getSign()){
            case POSITIVE_ONLY:
                result = this.numericValue > 0;
                break;
            case POSITIVE_OR_ZERO:
                result = this.numericValue >= 0;
                break;
            case NEGATIVE_ONLY:
                result = this.numericValue < 0;
                break;
            case NEGATIVE_OR_ZERO:
                result = this.numericValue <= 0;
                break;
            default:
                break;
        }
        return result;
    }

    void setCustomListOption(@NonNull CustomListOption customListOption) {
        this.customListOption = customListOption;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Sets the external source of the reading
     *
     * @param value the external source of the reading
     */
    public void setExternalSource(@NonNull FlowsheetReadingExternalSource value) {
        externalSource = value;
    }

    /**
     * Always asks formatValue for the short form, so custom lists show their display name and
     * numbers go through SessionUtil.formatNumber rather than the no-grouping variant.
     */
    public String getFormattedValue(@Nullable Context context, int numberOfDecimals) {
        return formatValue(true, numberOfDecimals);
    }

    public void setInstantTaken(Date instantTaken) {
        this.instantTaken = instantTaken;
    }

    @NonNull
    CustomListOption getCustomListOption() {
        return customListOption;
    }

    /**
     * Long form of a custom list value: the option's getValue, used by formatValue when
     * shortListValue is false.
     */
    String getCustomListName() {
        return getCustomListOption().getValue();
    }

    /**
     * Sets the numeric value.
     *
     * @param value Double that numeric value should be set to, if known
     */
    public void setNumericValue(double value) {
        this.numericValue = value;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Short form of a custom list value: the option's getDisplayName, used by formatValue when
     * shortListValue is true.
     */
    String getCustomListId() {
        return getCustomListOption().getDisplayName();
    }

    void setOriginalInstantTaken(Date date) {
        this.originalInstantTaken = date;
    }

    @NonNull
    public FlowsheetReadingExternalSource getExternalSource() {
        return externalSource;
    }

    void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public Date getInstantTaken() {
        return instantTaken;
    }

    public void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    int getLine() {
        return line;
    }

    public double getNumericValue() {
        return numericValue;
    }

    public String getDisplayText() {
        return displayText;
    }

    Date getOriginalInstantTaken() {
        return originalInstantTaken;
    }

    /**
     * Walks the metadata keys and returns the first non-empty text the localizer gives for a
     * key/value pair; which key wins follows the map's iteration order, which a HashMap does not
     * define.
     */
    @Nullable // returns null when no localized value is found
    public String getLocalizedMetadataValue(Context context) {
        if (getStrictMetadata() == null) {
            return null;
        }

        String localizedValue;
        for (String key : getStrictMetadata().keySet()) {
            // Returns the first localized value found.
            localizedValue = FlowsheetMetadataLocalizer.localize(context, key, getStrictMetadata().get(key));
            if (localizedValue != null && localizedValue.length() > 0) {
                return localizedValue;
            }
        }
        return null;
    }

    /**
     * Reads events until XmlUtil.isInsideElement reports the parser has left endTag, acting only
     * on start tags. Names are compared after StringUtil.normalizeTag, hence the lower-case cases;
     * elements with no case are ignored, and fields whose element is absent keep their current
     * values.
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();

            if (eventType == XmlPullParser.START_TAG){

                String nodeName = StringUtil.normalizeTag(XmlUtil.getLocalName(xpp));
                switch (nodeName) {
                    case "numericvalue":
                        this.setNumericValue(FlowsheetUtil.parseDoubleOrDefault(xpp.nextText()));
                        break;
                    case "strictmetadata":
                        // The helper is given the strictmetadata tag name as the point where it
                        // stops reading the map.
                        this.setStrictMetadata(XmlUtil.parseStringMap(xpp, "strictmetadata"));
                        break;
                    case "stringvalue":
                        this.setStringValue(XmlUtil.convertXmlEntities(xpp.nextText(),true));
                        break;
                    case "valuetype":
                        this.setValueType(FlowsheetRowValueType.toRowValueType(FlowsheetUtil.parseIntOrDefault(xpp.nextText())));
                        break;
                    case "customlistvalue":
                        CustomListOption listOption = new CustomListOption();
                        // CustomListOption parses its own child elements up to the CustomListValue
                        // close before this loop resumes.
                        listOption.parseFromXml(xpp, "CustomListValue");
                        this.setCustomListOption(listOption);
                        break;
                    case "instanttaken":
                        String dateString = xpp.nextText();
                        // A blank date leaves instantTaken as it was rather than parsing empty
                        // text.
                        if (!StringUtils.isBlank(dateString)) {
                            setInstantTaken(DateUtil.parseDate(dateString));
                        }
                        break;
                    case "line":
                        setLine(FlowsheetUtil.parseIntOrDefault(xpp.nextText()));
                        break;
                    case "rowid":
                        setRowId(xpp.nextText());
                        break;
                    case "externalsource":
                        String externalSource = xpp.nextText();
                        // Blank or non-integer text keeps the current source, UNKNOWN by default;
                        // only a parsed integer is looked up in FlowsheetReadingExternalSource.
                        if (!StringUtils.isBlank(externalSource)) {
                            try {
                                int externalSourceIndex = Integer.parseInt(externalSource);
                                setExternalSource(FlowsheetReadingExternalSource.getExternalSource(externalSourceIndex));
                            } catch (NumberFormatException nfe) { /* Do nothing */ }
                        }
                        break;
                    case "isabnormal":
                        // Boolean.valueOf yields true only for the text true in any letter case;
                        // anything else, including empty text, sets false.
                        setAbnormal(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "iseditable":
                        setEditable(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "originalinstanttaken":
                        String originalDate = xpp.nextText();
                        if (!StringUtils.isBlank(originalDate)) {
                            setOriginalInstantTaken(DateUtil.parseDate(originalDate));
                        }
                        break;
                    case "datatype":
                        setDataType(FlowsheetUtil.parseIntOrDefault(xpp.nextText()));
                        break;
                }
            }
        } while (XmlUtil.isInsideElement(xpp, eventType, endTag));
    }

    /**
     * NUMERIC formats numericValue with the requested decimals through SessionUtil.formatNumber
     * for the short form and formatNumberNoGrouping otherwise; STRING returns stringValue;
     * CUSTOM_LIST and any other type return the option's display name for the short form or its
     * value for the long form.
     */
    public String formatValue(boolean shortListValue, int numberOfDecimals) {
        switch (getValueType()) {
            case NUMERIC:
                // The default locale is swapped for LocaleUtil.getLocale() during formatting and
                // put back afterwards, so SessionUtil formats in that locale without leaving the
                // default changed for other code.
                Locale prevLocale = Locale.getDefault();
                Locale.setDefault(LocaleUtil.getLocale());
                String numericString = (shortListValue) ? SessionUtil.formatNumber(getNumericValue(), numberOfDecimals) : SessionUtil.formatNumberNoGrouping(getNumericValue(), numberOfDecimals);
                Locale.setDefault(prevLocale);
                return numericString;
            case STRING:
                return getStringValue();
            case CUSTOM_LIST:
            default:
                return (shortListValue) ? getCustomListId() : getCustomListName();
        }
    }

    String getRowId() {
        return rowId;
    }

    @Nullable
    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    @Nullable
    void setIsFake(boolean isFake) {
        this.isFake = isFake;
    }

    public String getOriginalSource() {
        return originalSource;
    }

    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    public Map<String, String> getStrictMetadata() {
        return strictMetadata;
    }

    /**
     * Field order here must match the Parcel constructor exactly, since parcels are read by
     * position; a new field has to go in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(customListOption, flags);
        dest.writeInt(dataType);
        dest.writeInt(externalSource.getValue());
        // instantTaken and originalInstantTaken below both go through DateUtil.toMillis.
        dest.writeLong(DateUtil.toMillis(instantTaken));
        // Both flags travel as one two-element array, which the Parcel constructor reads back into
        // abnormal then editable.
        dest.writeBooleanArray(new boolean[]{abnormal, editable});
        dest.writeInt(line);
        dest.writeDouble(numericValue);
        dest.writeLong(DateUtil.toMillis(originalInstantTaken));
        dest.writeString(rowId);
        dest.writeString(stringValue);
        dest.writeInt(valueType.getValue());
        dest.writeString(displayText);
        dest.writeMap(strictMetadata);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    String getStringValue(){
        return this.stringValue;
    }

    boolean isAbnormal() {
        return abnormal;
    }

    /**
     * Copies field by field through getters; customListOption and strictMetadata end up as the
     * same objects as in the source, so changing them through either reading affects both.
     */
    public FlowsheetReading(@NonNull FlowsheetReading otherFlowsheetReading) {
        this.customListOption = otherFlowsheetReading.getCustomListOption();
        this.dataType = otherFlowsheetReading.getDataType();
        this.externalSource = otherFlowsheetReading.getExternalSource();
        this.instantTaken = otherFlowsheetReading.getInstantTaken();
        this.abnormal = otherFlowsheetReading.isAbnormal();
        this.editable = otherFlowsheetReading.isEditable();
        this.line = otherFlowsheetReading.getLine();
        this.numericValue = otherFlowsheetReading.getNumericValue();
        this.originalInstantTaken = otherFlowsheetReading.getOriginalInstantTaken();
        this.rowId = otherFlowsheetReading.getRowId();
        this.stringValue = otherFlowsheetReading.getStringValue();
        this.valueType = otherFlowsheetReading.getValueType();
        this.displayText = otherFlowsheetReading.getDisplayText();
        this.strictMetadata = otherFlowsheetReading.getStrictMetadata();
    }

    /**
     * Reads fields in the order writeToParcel wrote them; externalSource and valueType are rebuilt
     * from their integer codes.
     */
    public FlowsheetReading(Parcel in) {
        this.customListOption = in.readParcelable(CustomListOption.class.getClassLoader());
        this.dataType = in.readInt();
        this.externalSource = FlowsheetReadingExternalSource.getExternalSource(in.readInt());
        this.instantTaken = DateUtil.fromMillis(in.readLong());
        boolean[] boolValues = new boolean[2];
        in.readBooleanArray(boolValues);
        this.abnormal = boolValues[0];
        this.editable = boolValues[1];
        this.line = in.readInt();
        this.numericValue = in.readDouble();
        this.originalInstantTaken = DateUtil.fromMillis(in.readLong());
        this.rowId = in.readString();
        this.stringValue = in.readString();
        this.valueType = FlowsheetRowValueType.toRowValueType(in.readInt());
        this.displayText = in.readString();
        // A new HashMap is filled by readMap, so strictMetadata is never null after unparceling.
        this.strictMetadata = new HashMap<>();
        in.readMap(strictMetadata, HashMap.class.getClassLoader());
    }

    /**
     * Lets Android rebuild readings, and arrays of them, from parcels through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<FlowsheetReading> CREATOR = new Parcelable.Creator<FlowsheetReading>() {
        @Override
        public FlowsheetReading createFromParcel(Parcel in) {
            return new FlowsheetReading(in);
        }

        @Override
        public FlowsheetReading[] newArray(int size) {
            return new FlowsheetReading[size];
        }
    };
}

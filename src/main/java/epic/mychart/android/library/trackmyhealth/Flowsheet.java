package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.UrlEncoder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The model for a flowsheet, parsed from its XML element.
 */
public class Flowsheet implements IParcelable
{
    /**
    * End date of this flowsheet
    */
    private Date endDate;
    /**
     * Entry mode
     */
    private FlowsheetEntryMode entryMode;
    /**
     * Entry type
     */
    private FlowsheetEntryType entryType;
    /**
     * Id of the episode associated with this flowsheet
     */
    private String episodeId;
    /**
     * Instructions that should be display with this flowsheet
     */
    private String instructions;
    /**
     * Name of the flowsheet
     */
    private String name;
    /**
     * All row groups in this flowsheet
     */
    private final List<FlowsheetRowGroup> rowGroups = new ArrayList<>();
    /**
     * All rows in this flowsheet
     */
    private final List<FlowsheetRow> rows = new ArrayList<>();
    /**
     * Start date of this flowsheet
     */
    private Date startDate;
    /**
     * Status of the flowsheet
     */
    private FlowsheetStatus status;

    /**
     * Rows stored by key
     */
    private Map<String, FlowsheetRow> rowsByKey;

    private List<FlowsheetRowGroup> sortedRowGroups;

    private boolean hasRowPair = false;
    private boolean hasRowPairComputed = false;

    private boolean hasSecondRowPair = false;
    private boolean hasSecondRowPairComputed = false;

    /**
     * Removes duplicate and extra BP rows
     */
    private List<FlowsheetRowGroup> dedupeRowGroups(List<FlowsheetRowGroup> rowGroups) {
        // Each group is rebuilt as a new copy, so the parsed row groups keep all their ids.
        List<FlowsheetRowGroup> rowGroupList = new ArrayList<>();
        // These flags span all groups, so the whole flowsheet keeps at most one systolic and one
        // diastolic id. The earliest group holding one wins, and any later group loses its copy.
        boolean addedSystolic = false;
        boolean addedDiastolic = false;
        FlowsheetRowGroup rowGroupCopy;
        for (FlowsheetRowGroup rowGroup: rowGroups) {
            rowGroupCopy = new FlowsheetRowGroup();
            List<String> rowIds = rowGroup.getRowIds();
            // The scan runs backwards and inserts at index 0, which keeps the original order in
            // the copy. Within a group, the last systolic or diastolic id is the one kept.
            for (int rowIdIndex = rowIds.size() - 1; rowIdIndex >= 0; rowIdIndex--) {
                String rowId = rowIds.get(rowIdIndex);
                // Every row id in a group must have a row in rowsByKey, or the isSystolic call
                // fails.
                FlowsheetRow row = rowsByKey.get(rowId);
                if (row.isSystolic()) {
                    if (!addedSystolic) {
                        rowGroupCopy.getRowIds().add(0, rowId);
                        addedSystolic = true;
                    }
                } else if (row.isDiastolic()) {
                    if (!addedDiastolic) {
                        rowGroupCopy.getRowIds().add(0, rowId);
                        addedDiastolic = true;
                    }
                } else {
                    rowGroupCopy.getRowIds().add(0, rowId);
                }
            }
            // A group left with no ids after deduping is dropped, so the result can hold fewer
            // groups than the input.
            if (rowGroupCopy.getRowIds().size() > 0) {
                rowGroupCopy.setId(rowGroup.getId());
                rowGroupCopy.setName(rowGroup.getName());

                rowGroupList.add(rowGroupCopy);
            }
        }
        return rowGroupList;
    }

    private void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private void setEntryMode(FlowsheetEntryMode entryMode) {
        this.entryMode = entryMode;
    }

    private void setEntryType(FlowsheetEntryType entryType) {
        this.entryType = entryType;
    }

    private void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    private void setInstructions(String instructions) {
        // Line breaks are turned into <br /> before HTML parsing, because fromHtml treats raw CR
        // and LF as plain whitespace and would drop them. The result is plain text.
        if (!StringUtils.isNullOrEmpty(instructions)) {
            instructions = instructions.replace("\r\n", "<br />");
            instructions = instructions.replace("\r", "<br />");
            instructions = instructions.replace("\n", "<br />");

            instructions = Html.fromHtml(instructions).toString();
        } else {
            // Null or empty instructions are stored as an empty string, never null.
            instructions = "";
        }

        this.instructions = instructions;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setRowGroups(List<FlowsheetRowGroup> rowGroups) {
        this.rowGroups.clear();
        this.rowGroups.addAll(rowGroups);
    }

    private void setRows(List<FlowsheetRow> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    private void setStatus(FlowsheetStatus status) {
        this.status = status;
    }

    private void ensureRowsByKey() {
        if (rowsByKey == null) {
            rowsByKey = new HashMap<>();
            for (FlowsheetRow row : getRows()) {
                rowsByKey.put(row.getId(), row);
            }
        }
    }

    /**
     * Returns true if this flowsheet is device synced, meaning it is tied to some external data provider
     */
    boolean isDeviceSynced() {
        return getEntryType() == FlowsheetEntryType.DEVICE_SYNCED;
    }

    /**
     * Scans all rows in the flowsheet for fake metadata rows and removes them from the flowsheet.
     */
    public void removeFakeMetadataRows() {
        ArrayList<Integer> rowsToDeleteIdx = new ArrayList<>();
        ArrayList<String> rowsToDeleteKey = new ArrayList<>();
        int x;

        //Collect fake metadata rows
        for (x = rows.size() - 1; x >= 0; x--) {
            if (rows.get(x) instanceof FlowsheetFakeMetadataRow) {
                rowsToDeleteIdx.add(x);
                rowsToDeleteKey.add(rows.get(x).getId());
            }
        }

        // Clear the row references of each row group
        for (FlowsheetRowGroup rowGroup: rowGroups) {
            ArrayList<Integer>rowGroupDeleteIndexes = new ArrayList<>();
            for (String key : rowsToDeleteKey) {
                int index = rowGroup.indexOfRowId(key);
                if (index >= 0) {
                    rowGroupDeleteIndexes.add(index);
                }
            }

            for (x = rowGroup.getRowIds().size() - 1; x >= 0; x--){
                if (rowGroupDeleteIndexes.contains(x)) {
                    rowGroup.removeRowId(x);
                }
            }
        }

        //Remove rows from global row list
        ensureRowsByKey();
        for (Integer deleteIndex : rowsToDeleteIdx) {
            // The key is read through the index, so the map entry has to go before the list entry.
            rowsByKey.remove(rows.get(deleteIndex).getId()); //Remove from rowsByKey map first while we can still look up the key
            rows.remove((int) deleteIndex);
        }
    }

    /**
     * Adds a fake metadata row after each VO2 max row, and after each blood glucose row when
     * the flowsheet is not in day entry mode, unless such a row already follows it.
     */
    public void addFakeMetadataRows(Context context) {
        ensureRowsByKey();

        List<Integer> rowsStopStartIdx = new ArrayList<>();
        FlowsheetDataType dataType;
        // Indexes are collected from highest to lowest, so inserting after one row does not shift
        // the rows still waiting for their own metadata row.
        for (int x = rows.size() - 1; x >= 0; x--) {
             dataType = FlowsheetDataType.toDataType(rows.get(x).getDataType());

            // Blood glucose gets a metadata row only outside day entry mode. VO2 max always gets
            // one.
            if (((dataType == FlowsheetDataType.BLOOD_GLUCOSE) && !isDayEntryMode()) || (dataType == FlowsheetDataType.VO2_MAX)) {
                // This is true when a row follows index x. A base row at the end of the list
                // always gets a new metadata row.
                boolean isLastRow = (rows.size() > x + 1);
                // A metadata row directly after the base row means one was added already, so
                // calling this again adds no duplicates.
                boolean isStartPresent = isLastRow && (rows.get(x + 1) instanceof FlowsheetFakeMetadataRow);
                if (!isStartPresent) {
                    rowsStopStartIdx.add(x);
                }
            }
        }

        for (Integer index : rowsStopStartIdx) {
            FlowsheetRow baseRow = rows.get(index);
            FlowsheetRow legendRow = null;
            dataType = FlowsheetDataType.toDataType(baseRow.getDataType());

            if (dataType == FlowsheetDataType.BLOOD_GLUCOSE) {
                legendRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.BLOOD_GLUCOSE, baseRow);
            } else if (dataType == FlowsheetDataType.VO2_MAX) {
                legendRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.VO2_MAX, baseRow);
            }

            if (legendRow != null) {
                // The new row sits directly after its base row and is also added to rowsByKey so
                // key lookups find it.
                rows.add(index + 1, legendRow);
                rowsByKey.put(legendRow.getId(), legendRow);
            }
        }
    }

    /**
     * Returns if this flowsheet is active and does not have any device synced aspect
     */
    boolean isActiveNotDeviceSynced() {
        return isActive() && !isDeviceSynced();
    }

    /**
    * Gets the end date of this flowsheet
    */
    Date getEndDate()
    {
        return endDate;
    }

    FlowsheetEntryMode getEntryMode() {
        return entryMode;
    }

    FlowsheetEntryType getEntryType() {
        return entryType;
    }

    String getEpisodeId(){
        return episodeId;
    }

    /**
    * Gets the name of the flowsheet
    */
    String getName()
    {
        return name;
    }

    String getInstructions()
    {
        return instructions;
    }


    /**
     * Returns the row groups to display, with duplicate BP rows removed. When there are two
     * groups and one of them holds only a BP pair, that pair is merged into the other group.
     */
    List<FlowsheetRowGroup> getDisplayRowGroups() {
        if (sortedRowGroups != null) {
            // The cached list is returned as is, so later changes to rows or row groups are not
            // reflected in it.
            return sortedRowGroups;
        }

        ensureRowsByKey();

        // The deduped groups are new objects, so the merge below changes only these copies and
        // leaves this.rowGroups untouched.
        List<FlowsheetRowGroup> rowGroups = dedupeRowGroups(this.rowGroups);
        // The merge is tried only with exactly two groups. Example: a merge-target group [A, B]
        // and a group [Sys, Dia] become one group [Sys, Dia, A, B].
        if (rowGroups.size() == 2) {
            FlowsheetRowGroup glucoseStatsRowGroup = null;
            FlowsheetRowGroup calorieRowGroup = null;
            for (FlowsheetRowGroup rowGroup: rowGroups) {
                if (rowGroup.isUnassigned()) {
                    glucoseStatsRowGroup = rowGroup;
                    continue;
                }

                // If row group does not have exactly two rows, don't attempt grouping
                List<String> rowIds = rowGroup.getRowIds();
                // A non-target group with other than two rows, or with a row that is neither
                // systolic nor diastolic, leaves both groups separate.
                if (rowIds.size() != 2) {
                    sortedRowGroups = rowGroups;
                    return sortedRowGroups;
                }

                for (String rowId : rowIds) {
                    FlowsheetRow row = rowsByKey.get(rowId);
                    if (!row.isSystolic() && !row.isDiastolic()) {
                        sortedRowGroups = rowGroups;
                        return sortedRowGroups;
                    }
                }
                calorieRowGroup = rowGroup;
            }

            if (glucoseStatsRowGroup != null) {
                // The BP pair goes to the front of the merge-target group, ahead of its own rows.
                glucoseStatsRowGroup.getRowIds().addAll(0, calorieRowGroup.getRowIds());

                rowGroups.remove(calorieRowGroup);
            }
        }

        sortedRowGroups = rowGroups;
        return sortedRowGroups;
    }

    /**
     * Returns all rows by key of this flowsheet
     */
    Map<String, FlowsheetRow> getRowsByKey() {
        ensureRowsByKey();
        return rowsByKey;
    }

    /**
     * Returns all rows of this flowsheet
     */
    List<FlowsheetRow> getRows() {
        return rows;
    }

    /**
    * Gets the start date of this flowsheet
    */
    Date getStartDate()
    {
        return startDate;
    }

    /**
     * Parses the flowsheet element and its relevant subelements
     *
     * @param parser - XML parser used to parse
     * @param flowsheetElementName - Name of the enclosing flowsheet element
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String flowsheetElementName) throws XmlPullParserException, IOException {
        // Child elements are read until the parser leaves the flowsheet element. Unknown child
        // elements are skipped.
        while (true) {
            int next = parser.next();
            if (next == XmlPullParser.START_TAG) {
                // Element names are lower-cased first, so the cases below match any letter case.
                String elementName = UrlEncoder.toLowerCase(XmlUtil.getLocalName(parser));

                switch (elementName) {
                    case "name":
                        setName(parser.nextText());
                        break;

                    case "instructions":
                        setInstructions(parser.nextText());
                        break;

                    case "status":
                        setStatus(FlowsheetStatus.toStatus(FlowsheetUtil.parseIntOrDefault(parser.nextText())));
                        break;

                    case "entrytype":
                        setEntryType(FlowsheetEntryType.toEntryType(FlowsheetUtil.parseIntOrDefault(parser.nextText())));
                        break;

                    case "entrymode":
                        setEntryMode(FlowsheetEntryMode.toEntryMode(FlowsheetUtil.parseIntOrDefault(parser.nextText())));
                        break;

                    case "episodeid":
                        setEpisodeId(parser.nextText());
                        break;

                    case "startdate":
                        String startDate = parser.nextText();
                        // An empty or missing date leaves the field as it was, null for a new
                        // flowsheet.
                        if (!StringUtils.isNullOrEmpty(startDate)) {
                            setStartDate(DateUtil.parseDate(startDate, DateUtil.DateFormatType.SERVER_DATE));
                        }
                        break;

                    case "enddate":
                        String endDate = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(endDate)) {
                            setEndDate(DateUtil.parseDate(endDate, DateUtil.DateFormatType.SERVER_DATE));
                        }
                        break;

                    case "rowgroups":
                        // A later element with the same name replaces the earlier list instead of
                        // adding to it.
                        setRowGroups(XmlUtil.parseCustomObjectListFromParser(parser, "FlowsheetRowGroup", "RowGroups", FlowsheetRowGroup.class).getItems());
                        break;

                    case "rows":
                        setRows(XmlUtil.parseCustomObjectListFromParser(parser, "FlowsheetRow", "Rows", FlowsheetRow.class).getItems());
                        break;
                }
            }

            if (!XmlUtil.isInsideElement(parser, next, flowsheetElementName)) {
                break;
            }
        }
    }

    /**
    * Returns the status of this flowsheet
    */
    FlowsheetStatus getStatus()
    {
        return status;
    }

    /**
    * Returns if this flowsheet has a display row group with exactly one systolic and one diastolic row
    */
    boolean hasRowPairInGroup()
    {
        // The result is worked out once and cached, like the display groups it reads.
        if (hasRowPairComputed) {
            return hasRowPair;
        }
        hasRowPairComputed = true;

        ensureRowsByKey();

        List<FlowsheetRowGroup> displayRowGroups = getDisplayRowGroups();
        for (FlowsheetRowGroup rowGroup: displayRowGroups) {
            int systolicCount = 0;
            int diastolicCount = 0;
            for (String rowId : rowGroup.getRowIds()) {
                FlowsheetRow row = getRowsByKey().get(rowId);
                if (row.isSystolic()) {
                    systolicCount++;
                } else if (row.isDiastolic()) {
                    diastolicCount++;
                }
            }

            // Only a group with exactly one of each counts. Other rows in the same group do not
            // matter.
            if (systolicCount == 1 && diastolicCount == 1) {
                hasRowPair = true;
                return true;
            }
        }
        hasRowPair = false;
        return false;
    }

    /**
     * - If there are more than 3 row groups, the layout should have a split
     * - If there are 3 row groups, there should be a split unless both rows with two rows are
     *   a bp and a bolus/basal row
     * - If there are 2 row groups, there should be a split unless both rows with two rows are
     *   a bp row OR a bolus/basal row
     * - If there is only 1 row group, never have a split
     */
    boolean hasSplitLayout() {
        // The checks read the parsed rowGroups, not the deduped display groups.
        if (rowGroups.size() == 1) {
            return false;
        }

        // Zero groups is not caught here. The checks below find no pairs, so the method returns
        // true.
        if (rowGroups.size() > 3) {
            return true;
        }

        ensureRowsByKey();

        boolean bpRowAndBolusBasalPair = false;
        boolean bolusBasalRowAndBolusBasalPair = false;

        for (FlowsheetRowGroup flowsheetRowGroup : rowGroups) {
            // Only groups with exactly two rows can count as a pair.
            if (flowsheetRowGroup.getRowIds().size() != 2) {
                continue;
            }

            boolean isBpPair = false;
            boolean isBolusBasalPair = false;

            boolean hasSystolic = false;
            boolean hasDiastolic = false;
            boolean hasBolus = false;
            boolean hasBasal = false;

            for (String rowId : flowsheetRowGroup.getRowIds()) {
                FlowsheetRow row = getRowsByKey().get(rowId);

                if (row.isSystolic()) {
                    hasSystolic = true;
                }
                if (row.isDiastolic()) {
                    hasDiastolic = true;
                }

                if (row.isBolusInsulin()) {
                    hasBolus = true;
                }
                if (row.isBasalInsulin()) {
                    hasBasal = true;
                }
            }

            if (hasSystolic && hasDiastolic) {
                isBpPair = true;
            }

            if (hasBolus && hasBasal) {
                isBolusBasalPair = true;
            }

            if (isBpPair) {
                bpRowAndBolusBasalPair = true;
            }

            if (isBolusBasalPair) {
                bolusBasalRowAndBolusBasalPair = true;
            }
        }

        // Two groups: a split unless one group is a BP pair or a bolus/basal pair. Three groups: a
        // split unless both kinds of pair are present. Example: three groups with [Sys, Dia] and
        // [Bolus, Basal] give no split.
        return (rowGroups.size() != 2 ||
                !bpRowAndBolusBasalPair && !bolusBasalRowAndBolusBasalPair) &&
                (rowGroups.size() != 3 ||
                        !bpRowAndBolusBasalPair || !bolusBasalRowAndBolusBasalPair);
    }

    /**
     * Returns if this flowsheet has a display row group with exactly one bolus and one basal row
     */
    boolean hasSecondRowPairInGroup() {
        // The result is worked out once and cached, as in hasRowPairInGroup.
        if (hasSecondRowPairComputed) {
            return hasSecondRowPair;
        }
        hasSecondRowPairComputed = true;

        ensureRowsByKey();

        List<FlowsheetRowGroup> displayRowGroups = getDisplayRowGroups();
        for (FlowsheetRowGroup rowGroup: displayRowGroups) {
            int bolus = 0;
            int basal = 0;
            for (String rowId : rowGroup.getRowIds()) {
                FlowsheetRow row = getRowsByKey().get(rowId);
                if (row.isBolusInsulin()) {
                    bolus++;
                } else if (row.isBasalInsulin()) {
                    basal++;
                }
            }

            if (bolus == 1 && basal == 1) {
                hasSecondRowPair = true;
                return true;
            }
        }
        hasSecondRowPair = false;
        return false;
    }

    public static final Parcelable.Creator<Flowsheet> CREATOR = new Parcelable.Creator<Flowsheet>()
    {
        @Override
        public Flowsheet createFromParcel(Parcel in)
        {
            return new Flowsheet(in);
        }

        @Override
        public Flowsheet[] newArray(int size)
        {
            return new Flowsheet[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in Flowsheet(Parcel). entryMode, entryType and
        // status must be non-null here, since their values are read directly.
        out.writeLong(DateUtil.dateToLong(endDate));
        out.writeInt(entryMode.getValue());
        out.writeInt(entryType.getValue());
        out.writeString(episodeId);
        out.writeString(instructions);
        out.writeString(name);
        // The row lists are parcelled, but rowsByKey and the cached layout values are not. A
        // restored flowsheet builds them again when first needed.
        out.writeList(rowGroups);
        out.writeList(rows);
        out.writeLong(DateUtil.dateToLong(startDate));
        out.writeInt(status.getValue());
    }

    boolean isActive() {
        return getStatus() == FlowsheetStatus.ACTIVE;
    }

    boolean isDayEntryMode() {
        return getEntryMode() == FlowsheetEntryMode.DAY;
    }

    public Flowsheet() {
    }

    public Flowsheet(Parcel in)
    {
        // Fields are read in the same order that writeToParcel writes them.
        endDate = DateUtil.longToDate(in.readLong());
        entryMode = FlowsheetEntryMode.toEntryMode(in.readInt());
        entryType = FlowsheetEntryType.toEntryType(in.readInt());
        episodeId = in.readString();
        instructions = in.readString();
        name = in.readString();
        in.readList(rowGroups, FlowsheetRowGroup.class.getClassLoader());
        in.readList(rows, FlowsheetRow.class.getClassLoader());
        startDate = DateUtil.longToDate(in.readLong());
        status = FlowsheetStatus.toStatus(in.readInt());
    }
}

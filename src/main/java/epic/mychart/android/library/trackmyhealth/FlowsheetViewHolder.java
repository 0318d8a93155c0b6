/*
 * Fills one list item with a flowsheet's summary and passes taps on it to a listener. bind shows
 * the name as the title, a subtitle built by buildRowSummary, and the start and end dates when
 * present. buildRowSummary walks the display row groups and joins row names with the primary list
 * separator through appendItem. It collapses a systolic and diastolic pair into one blood pressure
 * label, and a basal and bolus pair into one insulin delivery label. onClick passes the flowsheet
 * stored by the last bind to the listener.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Map;

class FlowsheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View rootView;
    private TextView titleView;
    private TextView subtitleView;
    private View startDateRoot;
    private TextView startDateView;
    private View endDateRoot;
    private TextView endDateView;

    private OnFlowsheetClickListener clickListener;

    private Flowsheet flowsheet;

    /**
     * Read once in the constructor from the item's context and reused for every bind.
     */
    private String separator;

    public FlowsheetViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.wp_flowsheet_root);
        titleView = (TextView)itemView.findViewById(R.id.wp_flowsheet_title);
        subtitleView = (TextView)itemView.findViewById(R.id.wp_flowsheet_subtitle);
        startDateRoot = itemView.findViewById(R.id.wp_flowsheet_start_date_root);
        startDateView = (TextView)itemView.findViewById(R.id.wp_flowsheet_start_date);
        endDateRoot = itemView.findViewById(R.id.wp_flowsheet_end_date_root);
        endDateView = (TextView)itemView.findViewById(R.id.wp_flowsheet_end_date);

        rootView.setOnClickListener(this);

        separator = CustomStrings.getCustomString(itemView.getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
    }

    private void appendItem(StringBuilder s, String text) {
        // No separator goes before the first item: appending A then B gives A, separator, B.
        if(s.length() != 0) {
            s.append(separator);
        }

        s.append(text);
    }

    private String buildRowSummary(Flowsheet flowsheet) {
        StringBuilder summaryBuilder = new StringBuilder();

        Map<String, FlowsheetRow> flowsheetRowIdToFlowsheetRow = flowsheet.getRowsByKey();
        // The pairing rules below apply only when the flowsheet reports the matching pair group.
        // Otherwise systolic, diastolic, basal and bolus rows are listed by name like any other
        // row.
        boolean isBloodPressureFlowsheet = flowsheet.hasRowPairInGroup();
        boolean isInsulinFlowsheet = flowsheet.hasSecondRowPairInGroup();

        for(FlowsheetRowGroup rowGroup : flowsheet.getDisplayRowGroups()) {
            // Pair flags start fresh for each group, so a systolic row in one group and a
            // diastolic row in another produce no label at all.
            boolean hasSeenSystolic = false;
            boolean hasSeenDiastolic = false;
            boolean hasSeenBasal = false;
            boolean hasSeenBolus = false;

            for(String flowsheetRowId : rowGroup.getRowIds()) {
                FlowsheetRow row = flowsheetRowIdToFlowsheetRow.get(flowsheetRowId);

                if(isBloodPressureFlowsheet && (row.isSystolic() || row.isDiastolic())) {
                    if(row.isSystolic()) {
                        hasSeenSystolic = true;
                    } else if(row.isDiastolic()) {
                        hasSeenDiastolic = true;
                    }

                    // Once both halves are seen, the label is added once and the flags reset. For
                    // example, a group with systolic, diastolic and weight rows yields the blood
                    // pressure label, a separator, then the weight row's name.
                    if(hasSeenSystolic && hasSeenDiastolic) {
                        appendItem(summaryBuilder, getContext().getString(R.string.wp_flowsheet_blood_pressure));

                        hasSeenSystolic = false;
                        hasSeenDiastolic = false;
                    }
                } else if(isInsulinFlowsheet && (row.isBasalInsulin() || row.isBolusInsulin())) {
                    if(row.isBasalInsulin()) {
                        hasSeenBasal = true;
                    } else if(row.isBolusInsulin()) {
                        hasSeenBolus = true;
                    }

                    if(hasSeenBasal && hasSeenBolus) {
                        appendItem(summaryBuilder, getContext().getString(R.string.wp_trackmyhealth_insulin_delivery));

                        hasSeenBasal = false;
                        hasSeenBolus = false;
                    }
                } else {
                    appendItem(summaryBuilder, row.getName());
                }
            }
        }

        return summaryBuilder.toString();
    }

    void bind(Flowsheet flowsheet, OnFlowsheetClickListener clickListener) {
        this.flowsheet = flowsheet;
        this.clickListener = clickListener;

        String title = flowsheet.getName();
        String subtitle = buildRowSummary(this.flowsheet);

        titleView.setText(title);
        // An empty summary, such as for a flowsheet with no display rows, hides the subtitle
        // instead of leaving an empty line.
        if(!StringUtils.isNullOrEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
        else {
            subtitleView.setVisibility(View.GONE);
        }

        // Each date row is shown or hidden on every bind because the holder is recycled; dates use
        // DateUtil's LONG format.
        if(flowsheet.getStartDate() != null) {
            String startDate = DateUtil.formatDate(getContext(), flowsheet.getStartDate(), DateUtil.DateFormatType.LONG);
            startDateView.setText(startDate);
            startDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            startDateRoot.setVisibility(View.GONE);
        }

        if(flowsheet.getEndDate() != null) {
            String endDate = DateUtil.formatDate(getContext(), flowsheet.getEndDate(), DateUtil.DateFormatType.LONG);
            endDateView.setText(endDate);
            endDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            endDateRoot.setVisibility(View.GONE);
        }
    }

    public Context getContext() {
        return rootView.getContext();
    }

    @Override
    public void onClick(View view) {
        // With a null listener, taps are ignored.
        if(clickListener != null) {
            clickListener.onFlowsheetSelected(flowsheet);
        }
    }

    interface OnFlowsheetClickListener {
        void onFlowsheetSelected(Flowsheet flowsheet);
    }
}

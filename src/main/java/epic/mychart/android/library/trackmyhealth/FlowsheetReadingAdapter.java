/*
 * Shows a flowsheet's readings in a RecyclerView, with section-header items mixed into the same
 * list. Each position's view type picks between a header view and a reading cell. Clicking a
 * reading cell collects the cached readings from that reading's period and opens
 * AddFlowsheetReadingsActivity for them. The activity is started through the held fragment, so its
 * result goes back to that fragment.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;

import java.util.HashMap;
import java.util.List;

class FlowsheetReadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Fragment fragment;
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings rowWithReadings;
    private List<FlowsheetReading> readings;

    public FlowsheetReadingAdapter(Fragment fragment, Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, List<FlowsheetReading> readings) {
        this.fragment = fragment;
        this.flowsheet = flowsheet;
        this.rowWithReadings = rowWithReadings;
        this.readings = readings;
    }

    @Override
    public int getItemCount() { return readings.size(); }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks section headers and type 1 marks readings. onCreateViewHolder switches on
        // these same codes, so changing one means changing the other.
        return (readings.get(position) instanceof FlowsheetReadingSectionHeader) ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FlowsheetReading reading = readings.get(position);

        if (reading instanceof FlowsheetReadingSectionHeader) {
            ((SectionHeaderViewHolder) holder).setHeaderTextWithGeneralPadding(
                    ((FlowsheetReadingSectionHeader)reading).getSectionTitle(fragment.getContext()),
                    fragment.getContext());
        } else {
            ((FlowsheetReadingViewHolder) holder).bind(flowsheet, rowWithReadings, reading, new FlowsheetReadingViewHolder.OnReadingClickListener() {
                @Override
                public void onReadingSelected(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading) {
                    // A reading counts as editable if it is editable itself, or if it is a
                    // two-value reading whose second value is flagged; the intent is then given
                    // the negation of this result.
                    boolean isEditable = reading.isEditable();
                    if (!isEditable && reading instanceof FlowsheetTwoReadings) {
                        isEditable = ((FlowsheetTwoReadings) reading).isSecondFlagged();
                    }
                    // Collects cached readings from the same day (day-entry mode) or the same
                    // date-time as the clicked reading, keyed by row id.
                    HashMap<String, FlowsheetReading> formerReadingMap = FlowsheetUtil.getReadingsForDate(flowsheet, reading.getInstantTaken());
                    Intent addFlowsheetIntent = AddFlowsheetReadingsActivity.createEditIntent(fragment.getContext(), FlowsheetReadingAdapter.this.flowsheet, reading.getInstantTaken(), formerReadingMap, !isEditable);
                    // Request code 12345 is the same one FlowsheetUtil.startAddReadingActivity
                    // uses, so the fragment's result handling covers both.
                    fragment.startActivityForResult(addFlowsheetIntent, 12345);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1:
                View flowsheetReadingView = layoutInflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_cell, parent, false);
                return new FlowsheetReadingViewHolder(flowsheetReadingView);
            case 2:
                View sectionHeaderView = layoutInflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
                return new SectionHeaderViewHolder(sectionHeaderView);
        }

        // Reached only for view types other than 1 and 2, and getItemViewType never returns one.
        return null;
    }
}

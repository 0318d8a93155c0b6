/*
 * Displays a mixed list of flowsheets and section headers in a RecyclerView. getItemViewType
 * decides each row's kind from its element's class, and onCreateViewHolder and onBindViewHolder
 * rely on that same choice to inflate and cast the matching holder. Tapping a flowsheet row opens
 * its detail activity through openFlowsheetDetail.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;

import java.util.List;

/**
 * Recyclerview adapter that displays a list of flowsheets with optional section headers
 */
class FlowsheetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Held by reference, not copied, so positions index straight into the caller's list; the
     * adapter does not observe later changes to it on its own.
     */
    private List<Flowsheet> flowsheets;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private static final int COMPONENT_TYPE = 1;
    private static final int SECTION_HEADER = 2;

    public FlowsheetListAdapter(List<Flowsheet> flowsheets) {
        this.flowsheets = flowsheets;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View cellView;

        switch (viewType) {
            case SECTION_HEADER: //This is a section header
                cellView = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
                viewHolder = new SectionHeaderViewHolder(cellView);
                break;

            case COMPONENT_TYPE:
                cellView = inflater.inflate(R.layout.wp_tmh_flowsheet_cell, parent, false);
                viewHolder = new FlowsheetViewHolder(cellView);
                break;

            // Unreachable with the current getItemViewType, which only ever returns the two codes
            // above.
            default:
                viewHolder = null;
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Flowsheet flowsheet = flowsheets.get(position);

        // The casts below hold because getItemViewType classifies the same element the same way,
        // so a header position received a SectionHeaderViewHolder and any other position a
        // FlowsheetViewHolder.
        if (flowsheet instanceof FlowsheetSectionHeader) {
            ((SectionHeaderViewHolder)holder).setHeaderText(((FlowsheetSectionHeader)flowsheet).getTitle());
        } else {
            //Set the onclick listener
            ((FlowsheetViewHolder)holder).bind(flowsheet, new FlowsheetViewHolder.OnFlowsheetClickListener() {
                @Override
                public void onFlowsheetSelected(Flowsheet selectedFlowsheet) {
                   // The context is taken from the holder when the click happens rather than when
                   // the row is bound.
                   openFlowsheetDetail(((FlowsheetViewHolder)holder).getContext(), selectedFlowsheet);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return flowsheets.size();
    }

    @Override
    public int getItemViewType(int position) {
        Flowsheet flowsheet = flowsheets.get(position);
        return (flowsheet instanceof FlowsheetSectionHeader) ? SECTION_HEADER : COMPONENT_TYPE;
    }

    /**
     * Open the activity specific to the flowsheet selected.
     */
    private void openFlowsheetDetail(Context context, Flowsheet selectedFlowsheet) {
        // FlowsheetDetailActivity.makeIntent builds the intent that carries the selected
        // flowsheet.
        Intent detailIntent = FlowsheetDetailActivity.makeIntent(context, selectedFlowsheet);
        context.startActivity(detailIntent);
    }

}

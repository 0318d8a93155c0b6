/*
 * Fills one list item with a single flowsheet reading and passes taps on it to a listener. bind
 * stores the flowsheet, row, reading and listener. It then sets the accessibility description, the
 * abnormal icon, the date and time, one value or two values split by a slash, an optional metadata
 * line, and an editable or read-only background colour. onClick later hands those same stored
 * objects to the listener, so bind must run before a click does anything, because the listener is
 * null until then.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

class FlowsheetReadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View rootView;
    private TextView dateView;
    private TextView timeView;

    private TextView readingView;
    private TextView slashView;
    private TextView readingView2;
    private TextView metadataView;

    private View abnormalIconView;

    /**
     * Set by bind and read by onClick. Because the holder is reused for other readings, these
     * always describe the item currently shown.
     */
    private OnReadingClickListener clickListener;

    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings readings;
    private FlowsheetReading reading;

    public FlowsheetReadingViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView.findViewById(R.id.wp_flowsheet_row_detail_root);
        dateView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_date);
        timeView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_time);
        readingView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_reading);
        slashView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_slash);
        readingView2 = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_reading2);
        metadataView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_metadata);
        abnormalIconView = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading_abnormal_icon);

        // Only the root view listens, so a tap anywhere in the item reaches onClick.
        rootView.setOnClickListener(this);
    }

    void bind(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading, OnReadingClickListener clickListener) {
        this.flowsheet = flowsheet;
        this.readings = row;
        this.reading = reading;
        this.clickListener = clickListener;

        // The spoken description includes the metadata only when it is non-empty. Both branches
        // pass the row name, the value formatted with the row's decimals, the date without time or
        // year, and the time.
        if(!StringUtils.isNullOrEmpty(reading.getLocalizedMetadataValue(getContext()))) {
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_metadata_new,
                    row.getName(),
                    reading.getFormattedValue(getContext(), row.getRow().getDecimals()),
                    reading.getLocalizedMetadataValue(getContext()),
                    DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR),
                    DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)
            ));
        } else {
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_new,
                    row.getName(),
                    reading.getFormattedValue(getContext(), row.getRow().getDecimals()),
                    DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR),
                    DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)
            ));
        }

        // For a two-value reading, the whole item counts as abnormal when either value is
        // abnormal. The text colours below are chosen separately for each value.
        boolean hasAbnormalReading = reading.isAbnormal() ||
                (reading instanceof FlowsheetTwoReadings && ((FlowsheetTwoReadings)reading).isSecondAbnormal());

        if(hasAbnormalReading) {
            // This appends to the description set just above, so it must run after that branch.
            // Running it earlier would let the branch overwrite the abnormal notice.
            rootView.setContentDescription(rootView.getContentDescription() + getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_contains_abnormal_data));
            abnormalIconView.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both branches because holders are recycled. Without this, an
            // item would keep the icon from a previous reading.
            abnormalIconView.setVisibility(View.GONE);
        }

        dateView.setText(DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_MONTH));
        timeView.setText(DateUtil.formatDate(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME));
        // The first value's colour depends only on the first value's abnormal flag; FlowsheetUtil
        // turns that flag into a colour.
        readingView.setTextColor(FlowsheetUtil.getTextColor(getContext(), reading.isAbnormal()));
        readingView.setText(reading.formatValue(true, row.getRow().getDecimals()));

        if(reading instanceof FlowsheetTwoReadings) {
            slashView.setVisibility(View.VISIBLE);
            readingView2.setVisibility(View.VISIBLE);
            FlowsheetTwoReadings twoReading = (FlowsheetTwoReadings)reading;
            readingView2.setTextColor(FlowsheetUtil.getTextColor(getContext(), twoReading.isSecondAbnormal()));
            readingView2.setText(twoReading.formatSecondValue(true, row.getRow().getDecimals()));
        } else {
            // Hiding the slash and second value is needed for the same recycling reason, or a
            // single reading could show a leftover second value.
            slashView.setVisibility(View.GONE);
            readingView2.setVisibility(View.GONE);
        }

        String metadata = reading.getLocalizedMetadataValue(getContext());

        // Unlike the description check, only null hides this line. An empty string leaves the view
        // visible with no text.
        if(metadata != null) {
            metadataView.setText(metadata);

            metadataView.setVisibility(View.VISIBLE);
        }
        else {
            metadataView.setVisibility(View.GONE);
        }

        boolean heartRateFromPhdIsAutomaticallyEditableAfterRow4 = false;

        if(!reading.isEditable() && reading instanceof FlowsheetTwoReadings) {
            FlowsheetTwoReadings twoReading = (FlowsheetTwoReadings)reading;

            if(twoReading.isEditable()) {
                heartRateFromPhdIsAutomaticallyEditableAfterRow4 = true;
            }
        }

        // The editable colour is used when the reading itself is editable, or when the two-value
        // check above set the flag.
        rootView.setBackgroundResource(reading.isEditable() || heartRateFromPhdIsAutomaticallyEditableAfterRow4 ?
                R.color.wp_tmh_row_editable :
                R.color.wp_tmh_row_noneditable);
    }

    /**
     * Context comes from the date view, which belongs to the same item as every other view here.
     */
    private Context getContext() {
        return dateView.getContext();
    }

    @Override
    public void onClick(View view) {
        // A tap before bind, or after binding with a null listener, does nothing.
        if(clickListener != null) {
            clickListener.onReadingSelected(flowsheet, readings, reading);
        }
    }

    interface OnReadingClickListener {
        void onReadingSelected(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading);
    }
}

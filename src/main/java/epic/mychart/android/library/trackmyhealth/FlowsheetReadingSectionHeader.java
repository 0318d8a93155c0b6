package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * A pseudo-flowsheet reading that marks a section of flowsheet readings by month. All readings in
 * this section share the same month and year.
 */
class FlowsheetReadingSectionHeader extends FlowsheetReading {
    /**
     * May be null, in which case the section title is empty.
     */
    private final Date headerDate;

    public FlowsheetReadingSectionHeader(Date headerDate) {
        this.headerDate = headerDate;
    }

    /**
     * Generates and returns the title of the section created by this reading section header.
     * @param context The context
     * @return The title of the section formatted for display. The title will either be "This Month"
     *         (if the section is for the current month), or a human-readable date (just the month
     *         and year)
     */
    public String getSectionTitle(Context context) {
        // Titles the current month with a fixed string, and any other month as month and year.
        if (headerDate == null) {
            return "";
        }
        // Compares against the current time on each call, so a cached title can go stale across a
        // month boundary.
        if (DateUtil.isSameMonth(headerDate, new Date())) {
            return context.getString(R.string.wp_flowsheet_row_detail_this_month);
        }
        return DateUtil.formatDate(context, headerDate, DateUtil.DateFormatType.MONTH_YEAR);
    }
}

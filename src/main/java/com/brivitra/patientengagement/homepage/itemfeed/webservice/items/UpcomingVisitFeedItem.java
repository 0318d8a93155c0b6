/*
 * Holds the Csn string and the visit's display details that Gson reads from the feed JSON, and
 * names the layout that shows them.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item for an upcoming visit.
 */
public class UpcomingVisitFeedItem extends FeedItem {

    @SerializedName("Csn")
    private String _csn;

    /**
     * Parsed as a nested VisitDisplayDetails object. It is null when the JSON has no Appointment
     * field.
     */
    @SerializedName("Appointment")
    private VisitDisplayDetails _appointment;

    public String getCsn() {
        return _csn;
    }

    public VisitDisplayDetails getAppointment() {
        return _appointment;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_upcoming_visit;
    }
}

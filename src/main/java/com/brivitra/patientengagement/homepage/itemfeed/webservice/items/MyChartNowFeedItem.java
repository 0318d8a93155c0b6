/*
 * Adds a context id and several ready-made display strings to the common feed item fields, and
 * selects its own cell layout so ContainerViewHolder inflates that cell for it. The strings come
 * already formatted and are returned unchanged; nothing here parses the start or end dates. Gson
 * fills the fields through their SerializedName keys and no setters exist, so values are fixed
 * once read.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item for a hospital stay followed in the MyChart Now component.
 */
public class MyChartNowFeedItem extends FeedItem {

    @SerializedName("NowContextId")
    private String _nowContextId;

    @SerializedName("EncounterReasonDisplayText")
    private String _encounterReasonDisplayText;

    @SerializedName("StartDateDisplayText")
    private String _startDateDisplayText;

    @SerializedName("EndDateDisplayText")
    private String _endDateDisplayText;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("WhatsNewDisplayText")
    private String _whatsNewDisplayText;

    public String getNowContextId() {
        return _nowContextId;
    }

    public String getEncounterReasonDisplayText() {
        return _encounterReasonDisplayText;
    }

    public String getStartDateDisplayText() {
        return _startDateDisplayText;
    }

    public String getEndDateDisplayText() {
        return _endDateDisplayText;
    }

    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getWhatsNewDisplayText() {
        return _whatsNewDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        // Overrides FeedItem's default cell layout.
        return R.layout.wp_hmp_feed_mychart_now;
    }
}

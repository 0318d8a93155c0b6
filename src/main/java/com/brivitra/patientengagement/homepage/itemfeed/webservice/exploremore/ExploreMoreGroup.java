package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The Explore More items the server suggests for one account.
 */
public class ExploreMoreGroup {

    @SerializedName("TitleDisplayText")
    private String titleDisplayText;

    @SerializedName("Items")
    private List<ExploreMoreItem> items;

    public String getTitleDisplayText() {
        return titleDisplayText;
    }

    /**
     * Never returns null: a reply without Items yields a fresh empty list on each call, so
     * additions to that list are lost. A list that is present is returned as it is.
     */
    public List<ExploreMoreItem> getItems() {
        return items != null ? items : new ArrayList<>();
    }
}

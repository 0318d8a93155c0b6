/*
 * Gson maps the reply's ExploreMoreGroupItem member onto exploreMoreGroup, which stays null when
 * that member is absent, so callers should check it before reading items.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.google.gson.annotations.SerializedName;

/**
 * The Explore More items returned for an account.
 */
public class ExploreMoreResponse {

    @SerializedName("ExploreMoreGroupItem")
    private ExploreMoreGroup exploreMoreGroup;

    public ExploreMoreGroup getExploreMoreGroup() {
        return exploreMoreGroup;
    }
}

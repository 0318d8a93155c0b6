/*
 * Gson fills sections from the Sections member; the list is returned as it is, so it is null when
 * the reply has no sections.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The mixed item feed: one section per account.
 */
public class FeedResponse {

    @SerializedName("Sections")
    private List<FeedSection> sections;

    public List<FeedSection> getSections() {
        return sections;
    }
}

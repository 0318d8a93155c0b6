/*
 * Feed entry built in code for a person, carrying that person and a feed total; it uses the person
 * layout and hides the side bar.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

public class PersonFeedItem extends FeedItem {


    IPEPerson person;
    int feedTotal;

    public PersonFeedItem(IPEPerson person, int feedTotal) {
        this.person = person;
        this.feedTotal = feedTotal;
    }

    /**
     * Kept by the code shrinker for reflective no-argument creation; person then stays null and
     * the total 0 until setFeedTotal is called.
     */
    @Keep
    public PersonFeedItem() {
    }

    public int getFeedTotal() {
        return feedTotal;
    }

    public IPEPerson getPerson() {
        return person;
    }

    public void setFeedTotal(int feedTotal) {
        this.feedTotal = feedTotal;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_person;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}

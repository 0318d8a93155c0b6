/*
 * Holds one account's part of the feed: its account ID, feed items, explore-more group, linked
 * accounts and zero-state icon key, filled by Gson through the SerializedName keys. FeedLiveModel
 * sorts sections by account ID and resolves a section's person when an item is removed.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedSection {
    @SerializedName("AccountID")
    private String accountId;
    @SerializedName("ExploreMoreGroupItem")
    private ExploreMoreGroup exploreMoreGroup;
    @SerializedName("FeedItems")
    private List<FeedItem> feedItems;
    @SerializedName("LinkedAccounts")
    private LinkedAccountsResponse linkedAccounts;

    @SerializedName("ZeroStateIconKey")
    private String zeroStateIconKey;

    public FeedSection() {
    }

    public String getAccountId() {
        return accountId;
    }

    public ExploreMoreGroup getExploreMoreGroup() {
        return exploreMoreGroup;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public LinkedAccountsResponse getLinkedAccounts() {
        return linkedAccounts;
    }

    /**
     * A null context gives null. A section with no account ID belongs to the context's user.
     * Otherwise the first person whose identifier matches the account ID, ignoring case, is
     * returned, or null when none matches or the person list is null.
     */
    public IPEPerson getPersonForAccount(UserContext appEpicContext){
        if(appEpicContext == null){
            return null;
        } else if(accountId == null){
            return appEpicContext.getUser();
        } else {
            if(appEpicContext.getPersonList() != null){
                for (IPEPerson person : appEpicContext.getPersonList()){
                    if(person.getIdentifier().equalsIgnoreCase(accountId)){
                        return person;
                    }
                }
            }
        }
        return null;
    }

    public String getZeroStateIconKey() {
        return zeroStateIconKey;
    }

    /**
     * Used for locally built sections such as the error feed, which passes a null account ID; the
     * other fields stay null.
     */
    public FeedSection(String accountId, List<FeedItem> feedItems){
        this.accountId = accountId;
        this.feedItems = feedItems;
    }
}

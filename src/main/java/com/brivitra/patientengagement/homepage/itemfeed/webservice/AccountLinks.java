/*
 * Gson fills linkedAccounts from the reply's LinkedAccounts member. With no setter or constructor,
 * only deserialisation writes it, and it stays null when that member is absent.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a feed item action: the account links as they stand after the action.
 */
public class AccountLinks {

    @SerializedName("LinkedAccounts")
    private LinkedAccountsResponse linkedAccounts;

    public LinkedAccountsResponse getLinkedAccounts() {
        return linkedAccounts;
    }
}

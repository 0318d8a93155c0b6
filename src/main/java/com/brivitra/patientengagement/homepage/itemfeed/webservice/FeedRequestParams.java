/*
 * Gathers the device and app flags that FeedWebServiceProvider.getFeed copies, one by one, into
 * parameters of the mixed item feed request. Every value is set once in the constructor and
 * afterwards only read through the getters.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * Device and app state the server uses to choose which feed items apply.
 */
public class FeedRequestParams {

    @SerializedName("HasPasscode")
    private boolean hasPasscode;

    @SerializedName("HasBiometric")
    private boolean hasBiometric;

    /**
     * The string values are not checked, so null or blank strings pass straight into getFeed's
     * addParameter calls.
     */
    @SerializedName("InstallableMyChartAppName")
    private String installableMyChartAppName;

    @SerializedName("OrganizationID")
    private String organizationId;

    @SerializedName("HamburgerText")
    private String hamburgerText;

    @SerializedName("HasPendingLogin")
    private boolean hasPendingLogin;

    @SerializedName("MessagingRestricted")
    private boolean messagingRestricted;

    @SerializedName("NoAccountsMessage")
    private String noAccountsMessage;

    /**
     * The arguments are positional, with several booleans and strings side by side, so swapping
     * two of the same type still compiles but sends the values under the wrong keys.
     */
    public FeedRequestParams(Context context, boolean hasPasscode, boolean hasBiometric, String installableMyChartAppName,
                             String organizationId, String hamburgerText, boolean hasPendingLogin,
                             boolean messagingRestricted, String noAccountsMessage) {
        this.hasPasscode = hasPasscode;
        this.hasBiometric = hasBiometric;
        this.installableMyChartAppName = installableMyChartAppName;
        this.organizationId = organizationId;
        this.hamburgerText = hamburgerText;
        this.hasPendingLogin = hasPendingLogin;
        this.messagingRestricted = messagingRestricted;
        this.noAccountsMessage = noAccountsMessage;
    }

    public boolean hasPasscode() {
        return hasPasscode;
    }

    public boolean hasBiometric() {
        return hasBiometric;
    }

    public String getInstallableMyChartAppName() {
        return installableMyChartAppName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getHamburgerText() {
        return hamburgerText;
    }

    public boolean hasPendingLogin() {
        return hasPendingLogin;
    }

    public boolean isMessagingRestricted() {
        return messagingRestricted;
    }

    public String getNoAccountsMessage() {
        return noAccountsMessage;
    }
}

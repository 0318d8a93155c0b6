/*
 * Holds a premium billing card read from JSON: account status, amount due, coverage, due date and
 * invoice as ready-to-show strings, plus a watermark flag. The getters return these values
 * unchanged, and the card is drawn with the premium billing layout.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class PremiumBillingFeedItem extends FeedItem {

    @SerializedName("AccountStatusDisplayText")
    private String _accountStatusDisplayText;

    @SerializedName("AmountDueDisplayText")
    private String _amountDueDisplayText;

    @SerializedName("CoverageDisplayText")
    private String _coverageDisplayText;

    @SerializedName("DueDateDisplayText")
    private String _dueDateDisplayText;

    @SerializedName("InvoiceDisplayText")
    private String _invoiceDisplayText;

    /**
     * Defaults to false when the JSON omits it, since a Java boolean field starts false.
     */
    @SerializedName("ShouldShowWatermark")
    private boolean _shouldShowWatermark;

    public String getAccountStatusDisplayText() {
        return _accountStatusDisplayText;
    }

    public String getAmountDueDisplayText() {
        return _amountDueDisplayText;
    }

    public String getCoverageDisplayText() {
        return _coverageDisplayText;
    }

    public String getDueDateDisplayText() {
        return _dueDateDisplayText;
    }

    public String getInvoiceDisplayText() {
        return _invoiceDisplayText;
    }

    public boolean shouldShowWatermark() {
        return _shouldShowWatermark;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_premium_billing;
    }
}

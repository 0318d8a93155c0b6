/*
 * Feed card for a premium bill, showing the account status, amount due and coverage, an optional
 * due date and invoice, and a watermark the item can switch on.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PremiumBillingFeedItem;

public class PremiumBillingFeedCell extends FeedCell {
    private TextView amountText;
    private TextView dueDateText;
    private TextView coverageText;
    private TextView invoiceText;
    private ImageView watermark;

    public PremiumBillingFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PremiumBillingFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only a PremiumBillingFeedItem fills this card; its account status goes into the shared
     * display text in semi-bold.
     */
    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof PremiumBillingFeedItem) {
            PremiumBillingFeedItem billingFeedItem = (PremiumBillingFeedItem) item;
            displayText.setSemiBoldText(billingFeedItem.getAccountStatusDisplayText());
            amountText.setText(billingFeedItem.getAmountDueDisplayText());

            // A blank due date or invoice text hides its view instead of showing an empty row.
            // Each else branch sets VISIBLE again, so a cell bound later to an item that has the
            // value shows it.
            if(StringUtils.isBlank(billingFeedItem.getDueDateDisplayText())) {
                dueDateText.setVisibility(GONE);
            }
            else {
                dueDateText.setVisibility(VISIBLE);
                dueDateText.setText(billingFeedItem.getDueDateDisplayText());
            }

            coverageText.setText(billingFeedItem.getCoverageDisplayText());

            if(StringUtils.isBlank(billingFeedItem.getInvoiceDisplayText())) {
                invoiceText.setVisibility(GONE);
            }
            else {
                invoiceText.setVisibility(VISIBLE);
                invoiceText.setText(billingFeedItem.getInvoiceDisplayText());
            }

            // The watermark follows the item's flag on each bind of a billing item, so its
            // visibility does not carry over from an earlier billing item.
            if (!billingFeedItem.shouldShowWatermark()) {
                watermark.setVisibility(View.GONE);
            } else {
                watermark.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lets the superclass bind its views first, then caches the four texts and the watermark that
     * bindItem uses.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        amountText = findViewById(R.id.wp_premium_amount);
        coverageText = findViewById(R.id.wp_coverage);
        invoiceText = findViewById(R.id.wp_invoice);
        dueDateText = findViewById(R.id.wp_due_date);
        watermark = findViewById(R.id.wp_watermark);
    }
}

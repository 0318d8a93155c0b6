/*
 * Billing alert for a balance due. It takes the amount, account ID and overdue flag from the
 * alert's option values and chooses between the overdue and regular plural messages. Like the
 * autopay alert, it is hidden for proxy users or a zero count, and it is critical and clickable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

/**
 *  Implementation of IWPAlert for pay now alerts
 */
public class BillingBalanceDueAlert extends BaseAlert implements IWPBillingBalanceDueAlert
{
    private String accountId;
    private String amountDue;
    private Boolean isOverdue;

    public BillingBalanceDueAlert(DummyAlert alert)
    {
        super(alert);
        amountDue = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.AMOUNT_DUE);
        accountId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Any non-empty IS_OVERDUE value sets the flag, whatever its text. Only a missing or empty
        // value leaves it false.
        isOverdue = !StringUtil.isEmptyString(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.IS_OVERDUE));
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        return BillingUtils.createAlertIntent(context, this);
    }

    @Override
    public boolean isClickable()
    {
        return true;
    }

    @Override
    public Bitmap getIcon()
    {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getAccountId()
    {
        return accountId;
    }

    @Override
    public String getBalanceDue()
    {
        return amountDue;
    }

    @Override
    public String getDisplayString(Context context)
    {
        int count = getCount();
        // Only an exact count of 1 with a missing account or amount yields blank text. Counts of
        // 0, or of 2 and up, always format; for example, count 2 formats even with an empty
        // amount.
        if (count == 1 && (StringUtil.isEmptyString(getAccountId()) || StringUtil.isEmptyString(getBalanceDue())))
        {
            return "";
        }
        else
        {
            if (getIsOverdue())
            {
                // Format arguments go in the order balance, account ID, count, the same for both
                // plural resources. The count also picks the plural form.
                return StringUtil.getQuantityFormattedString(context, R.plurals.wp_alert_billingbalancedue_overdue, count, getBalanceDue(), getAccountId(), count);
            }
            else {
                return StringUtil.getQuantityFormattedString(context, R.plurals.wp_alert_billingbalancedue, count, getBalanceDue(), getAccountId(), count);
            }
        }
    }

    @Override
    public boolean getIsOverdue()
    {
        return isOverdue;
    }

    @Override
    protected boolean isEnabledForFeature()
    {
        // This returns true for proxy users, which hides the alert from the springboard.
        return SessionStore.isUserProxy();
    }

    @Override
    public boolean isCritical()
    {
        return true;
    }
}

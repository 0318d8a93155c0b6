/*
 * Billing alert for autopay errors. It reads the account ID and guarantor count from the alert's
 * option values at construction. It is always critical and clickable, and it is hidden from the
 * springboard for proxy users or when the count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;

public class BillingAutopayErrorsAlert extends BaseAlert implements IWPBillingAutopayErrorsAlert
{
    private String accountId;
    private Integer guarantorCount;

    public BillingAutopayErrorsAlert(DummyAlert alert)
    {
        super(alert);
        // The account ID may be null or blank; getDisplayString checks for that case.
        accountId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        String guarantorCountValue = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT);
        // Falls back to a single guarantor when the value is missing or not a number.
        try
        {
            guarantorCount = Integer.valueOf(guarantorCountValue);
        }
        catch (NumberFormatException e)
        {
            guarantorCount = 1;
        }
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        // The intent is built from this whole alert rather than from single values.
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
    public String getDisplayString(Context context)
    {
        int count = getCount();
        // Blank text is returned only for a count of 0 or 1 without an account ID. For example,
        // count 3 with a blank ID still formats, choosing the plural form by 3 and passing the ID
        // and 3 as format arguments.
        if (count <= 1 && StringUtils.isBlank(getAccountId()))
        {
            return "";
        }
        else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_billingautopayerror, count, getAccountId(), count);
        }

    }

    @Override
    public Integer getGuarantorCount()
    {
        return guarantorCount;
    }

    @Override
    protected boolean isEnabledForFeature()
    {
        // Proxy users get true here, which hides the alert from the springboard through
        // isHiddenFromSpringboard.
        return SessionStore.isUserProxy();
    }

    @Override
    public boolean isCritical()
    {
        return true;
    }
}

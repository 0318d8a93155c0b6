package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewBillingLettersAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An alert to notify a user that new billing letters have been issued on their account.
 */
public class NewBillingLettersAlert extends BaseAlert implements IWPNewBillingLettersAlert {

    private String accountId;
    private Integer guarantorCount = 1; // GuarantorCount may not be initialized from the server, so set a default. 1 is the default

    public NewBillingLettersAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        accountId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);

        // If guarantor count hasn't been set by the server, set it to 1.
        if (dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT) != null) {
            // Integer.valueOf throws NumberFormatException if the server sends a non-numeric
            // count.
            guarantorCount = Integer.valueOf(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT));
        }
    }

    @Override
    protected boolean isEnabledForFeature() {
        return true;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return null;
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // An empty account id gives an empty message.
        if (!StringUtil.isNullOrEmpty(getAccountId()) && getGuarantorCount() != null) {
            // Only a single guarantor shows the account; otherwise there are multiple guarantors
            if (getGuarantorCount() > 1) {
                return context.getResources().getString(R.string.wp_alert_newbillingletter_multiguarantor, Integer.toString(getGuarantorCount()), Integer.toString(count));
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_newbillingletter, count, getAccountId(), count);
            }

        } else {
            return "";
        }
    }

    @Override
    public Integer getGuarantorCount() {
        return guarantorCount;
    }
}

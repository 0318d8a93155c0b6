package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Implementation of an RxRefillDelivered alert
 */
public class RxRefillsDeliveredAlert extends BaseAlert implements IWPRxRefillsDeliveredAlert
{
    /**
     * Constructs a new instance of RxRefillsDeliveredAlert
     * @param alert The alert that this object is being built from
     */
    public RxRefillsDeliveredAlert(DummyAlert alert)
    {
        super(alert);
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        Intent intent = null;
        // If this alert has only one Rx, go directly to that Rx.
        int rxCount = getCount();
        // With exactly one prescription the user goes straight to its detail screen; zero or many
        // fall through to the refill list.
        if(rxCount == 1)
        {
            intent = MedicationBodyActivity.createIntent(context, null, getPatientIndex());
        }

        // If we don't have an intent for the medications, load the medications and Rx's list.
        return (intent == null ? MedicationsActivity.newRefillIntent(context, this) : intent);
    }

    @Override
    public Bitmap getIcon()
    {
        return (BaseFeatureType.MEDICATIONS_LIST).getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_medications;
    }

    @Override
    public String getDisplayString(Context context)
    {
        int count = getCount();
        if (SessionUtil.isProxyAccess(getPatient()))
        {
            // The nickname and count both fill the plural string, and count also picks the plural
            // form.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered_pt, count, getPatient().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered, count, count);
    }

    @Override
    protected boolean isEnabledForFeature()
    {
        // Hidden from the springboard when only medications are available.
        return SessionStore.isMedicationsOnlyAvailable();
    }

    @Override
    public boolean isClickable()
    {
        return true;
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }
}

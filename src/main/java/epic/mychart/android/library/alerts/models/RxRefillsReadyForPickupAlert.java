package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyForPickupAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Implementation of an RxRefillsReadyForPickup alert
 */
public class RxRefillsReadyForPickupAlert extends BaseAlert implements IWPRxRefillsReadyForPickupAlert
{
    /**
     * Constructs a new instance of RxRefillsReadyForPickupAlert
     *
     * @param alert The alert that this object is being constructed from
     */
    public RxRefillsReadyForPickupAlert(DummyAlert alert)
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

        // If we don't have an intent for the Rx, load the medications and Rx's list.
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
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup_pt, count, getPatient().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup, count, count);
    }

    @Override
    protected boolean isEnabledForFeature()
    {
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

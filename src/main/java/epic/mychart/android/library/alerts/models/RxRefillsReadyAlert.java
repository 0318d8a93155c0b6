package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Implementation of an RxRefillsReady alert
 */
public class RxRefillsReadyAlert extends BaseAlert implements IWPRxRefillsReadyAlert
{
    /**
     * Constructs a new instance of RxRefillsReadyAlert
     *
     * @param alert The alert that this object is being constructed from
     */
    public RxRefillsReadyAlert(DummyAlert alert)
    {
        super(alert);
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        Intent intent = null;
        // If this alert has only one Rx, go directly to that Rx.
        int rxCount = getCount();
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
        if (SessionUtil.isProxyAccess(getPatient()))
        {
            return context.getString(R.string.wp_alert_rxrrefill_pt, getPatient().getNickname());
        }

        return context.getString(R.string.wp_alert_rxrefill);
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

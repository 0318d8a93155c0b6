/*
 * Appointment alert for an expired offer, with no option values of its own. It carries only the
 * base fields, supplies no launch intent, and shows one of two fixed messages depending on proxy
 * access.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

public class FastPassOfferExpiredAlert extends BaseAlert implements IWPFastPassOfferExpiredAlert
{
    /**
     * Constructs a new instance of FastPassOfferExpiredAlert
     *
     * @param alert The alert that this object is being constructed from
     */
    public FastPassOfferExpiredAlert(DummyAlert alert)
    {
        super(alert);
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        // No destination is built, whatever the count or patient.
        return null;
    }

    @Override
    public boolean isClickable()
    {
        return true;
    }

    @Override
    public Bitmap getIcon()
    {
        return (BaseFeatureType.APPOINTMENTS_LIST).getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context)
    {
        // The proxy form adds the patient's nickname; the other message takes no arguments.
        if (SessionUtil.isProxyAccess(getPatient()))
        {
            return context.getString(R.string.wp_alert_expiredwaitlist_pt, getPatient().getNickname());
        }
        else
        {
            return context.getString(R.string.wp_alert_expiredwaitlist);
        }
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }

    @Override
    protected boolean isEnabledForFeature()
    {
        // Always false, so the alert is hidden from the springboard only when its count is zero.
        return false;
    }
}

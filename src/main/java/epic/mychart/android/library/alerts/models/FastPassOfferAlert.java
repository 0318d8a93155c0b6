/*
 * Appointment alert built from an optional visit-type name. Its text varies by whether that name
 * is present and whether the patient is viewed through proxy access. It is neither clickable nor
 * critical, and it is hidden from the springboard only when its count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

public class FastPassOfferAlert extends BaseAlert implements IWPFastPassOfferAlert
{
    private String name;

    public FastPassOfferAlert(DummyAlert alert)
    {
        super(alert);
        // The name may be null or empty; getDisplayString picks a generic message in that case.
        name = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        // Returns null instead of an intent when the appointments screen does not accept this
        // patient index.
        if (!AppointmentsFragment.isPatientIndexAllowed(getPatientIndex())) {
            return null;
        }

        return AppointmentsFragment.makeIntent(context);
    }

    @Override
    public boolean isClickable()
    {
        return false;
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
    public String getAppointmentType()
    {
        return name;
    }

    @Override
    public String getDisplayString(Context context)
    {
        // There are four messages: with or without the visit type, each with a proxy form that
        // adds the patient's nickname as the first format argument.
        if (!StringUtil.isEmptyString(name))
        {
            if (SessionUtil.isProxyAccess(getPatient()))
            {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt_visittype, getPatient().getNickname(), name);
            }
            else
            {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_visittype, name);
            }
        }
        else
        {
            if (SessionUtil.isProxyAccess(getPatient()))
            {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt, getPatient().getNickname());
            }
            else
            {
                return context.getResources().getString(R.string.wp_alert_autowaitlist);
            }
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
        // Always false, so isHiddenFromSpringboard depends on the count alone.
        return false;
    }
}

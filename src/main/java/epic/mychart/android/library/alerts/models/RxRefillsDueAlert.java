/*
 * Medication alert for refills coming due. It reads the days remaining, prescription name and key
 * from the alert's option values, and opens the medications screen in refill mode. Its text comes
 * from one of four customizable strings, filled through named placeholders and chosen by proxy
 * access and by whether exactly one prescription is rolled up. It is hidden from the springboard
 * when medications-only access is on or the count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of an RxRefillsDue alert
 */
public class RxRefillsDueAlert extends BaseAlert implements IWPRxRefillsDueAlert
{
    /**
     * This is null when the alert carries no day count; getDisplayString then returns blank text.
     */
    private Integer numberOfDays;
    private String rxName;
    private String key;

    /**
     * Constructs a new instance of RxRefillsDueAlert
     * @param alert The alert that this object is being built from
     */
    public RxRefillsDueAlert(DummyAlert alert)
    {
        super(alert);
        // When present, the value must be numeric text, because Integer.valueOf throws
        // NumberFormatException on anything else and nothing here catches it.
        numberOfDays = (alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY) != null) ? Integer.valueOf(
                alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY)) : null;
        rxName = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        key = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public Intent getLaunchIntent(Context context)
    {
        // Contextualize to the Rx Refills mode.
        return MedicationsActivity.newRefillIntentWithMode(context, this, "medrefill");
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
        // Blank text is returned when the day count is missing, or when a single prescription has
        // no name. A count of 2 with no name still proceeds, since the multiple forms never use
        // the name.
        if(getNumberOfDays() == null || (count == 1 && StringUtil.isEmptyString(getRxName())))
        {
            return "";
        }

        // Proxy forms add the PatientNickname placeholder. Single forms use PrescriptionName,
        // while multiple forms use NumberOfPrescriptions instead.
        if (SessionUtil.isProxyAccess(getPatient()))
        {
            if (count == 1) {
                Map<String, String> placeholderValues = new HashMap<>();
                placeholderValues.put("PrescriptionName", getRxName());
                placeholderValues.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                placeholderValues.put("PatientNickname", getPatient().getNickname());
                return CustomStrings.getCustomString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PROXY_SINGLE,
                        placeholderValues);
            } else {
                Map<String, String> placeholderValues = new HashMap<>();
                placeholderValues.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                placeholderValues.put("NumberOfPrescriptions", String.valueOf(count));
                placeholderValues.put("PatientNickname", getPatient().getNickname());
                return CustomStrings.getCustomString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PROXY_MULTIPLE,
                        placeholderValues);
            }

        }
        else
        {
            // Any count other than 1, including 0, takes the multiple form. For example, count 3
            // with 5 days fills NumberOfDays with "5" and NumberOfPrescriptions with "3".
            if (count == 1) {
                Map<String, String> placeholderValues = new HashMap<>();
                placeholderValues.put("PrescriptionName", getRxName());
                placeholderValues.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.getCustomString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PATIENT_SINGLE,
                        placeholderValues);
            } else {
                Map<String, String> placeholderValues = new HashMap<>();
                placeholderValues.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                placeholderValues.put("NumberOfPrescriptions", String.valueOf(count));
                return CustomStrings.getCustomString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE,
                        placeholderValues);
            }
        }
    }

    @Override
    public Integer getNumberOfDays()
    {
        return this.numberOfDays;
    }

    @Override
    public String getRxName()
    {
        return this.rxName;
    }

    @Override
    protected boolean isEnabledForFeature()
    {
        // Medications-only availability hides this alert from the springboard.
        return SessionStore.isMedicationsOnlyAvailable();
    }

    /**
     * Returns the KEY option value read at construction.
     */
    public String getKey()
    {
        return key;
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

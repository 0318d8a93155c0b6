/*
 * Shared base for alert models built from a parsed DummyAlert. It copies the patient index, type
 * and count, maps the type onto the patient-engagement alert categories, and decides springboard
 * visibility from the count and the subclass's isEnabledForFeature hook. Subclasses supply the
 * launch intent, icon, clickability and criticality.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

public abstract class BaseAlert implements IWPAlert, IPEAlert
{
    int patientIndex;
    int count;
    AlertType alertType;

    /**
     * With a null alert the fields keep their defaults: patient index 0, count 0 and a null type.
     */
    public BaseAlert(DummyAlert alert)
    {
        if(alert != null)
        {
            this.patientIndex = alert.getPatientIndex();
            this.alertType = alert.getAlertType();
            this.count = alert.getCount();
            alert.getPriority();
        }
    }

    public AlertType getAlertType()
    {
        return alertType;
    }

    @Override
    public PatientAccess getPatient()
    {
        // The patient is looked up from the session on every call, so the result follows whatever
        // the session holds for this index at that moment.
        return SessionStore.getPatientAccess(patientIndex);
    }

    public int getPatientIndex()
    {
        return patientIndex;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public PEAlertType getType()
    {
        // NEW_LABS and NEW_OUTPATIENT_LAB both map to the outpatient lab category. Any type not
        // listed here, such as NONE, becomes unknown.
        switch (getAlertType())
        {
            case TODO_TASKS:
                return PEAlertType.ALERT_TYPE_TASK;
            case TODO_CHANGE_TASKS:
                return PEAlertType.ALERT_TYPE_TASK_CHANGES;
            case HEALTH_REMINDERS:
                return PEAlertType.ALERT_TYPE_HEALTH_REMINDER;
            case NEW_LABS:
            case NEW_OUTPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB;
            case NEW_INPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB;
            default:
                return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
    }

    public boolean isHiddenFromSpringboard()
    {
        // The alert is hidden when the subclass hook says so or when nothing is rolled up. For
        // example, a count of 0 hides the alert even when the hook returns false.
        return isEnabledForFeature() || getCount() == 0;
    }

    protected abstract boolean isEnabledForFeature();

    public abstract Intent getLaunchIntent(Context context);

    public abstract boolean isClickable();

    public abstract Bitmap getIcon();

    public abstract int getIconResId();

    public abstract boolean isCritical();
}

/*
 * Turns a health reminder alert record into a home-screen alert. The constructor copies the
 * reminder name out of the record's alert info, and getDisplayString builds a pluralized message
 * from that name, the alert count and, optionally, the patient nickname. getLaunchIntent picks
 * which screen to open by asking component APIs for access in turn, falling back to the health
 * advisories screen. The alert reports itself as not clickable, not critical and not enabled for a
 * feature.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An alert that notifies a user of upcoming or overdue health reminders.
 */
public class HealthRemindersAlert extends BaseAlert implements IWPHealthRemindersAlert {

    private String healthReminderName;

    public HealthRemindersAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        // May be null or blank; getDisplayString then falls back to the generic messages that
        // carry no reminder name.
        healthReminderName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        PatientContext patientContext = SessionStore.getPatientContext();
        //PC component
        IPreventiveCareComponentAPI pc = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.PreventiveCare, IPreventiveCareComponentAPI.class);
        // The preventive care screen is the first choice, taken only when a session patient
        // context exists, the component is registered and it grants access.
        if (patientContext != null && pc != null && pc.getPreventiveCareAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return BaseFeatureType.PREVENTIVE_CARE.getComponentIntent(context, patientContext);
        } else {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            // The To-do screen is considered only when the home page component is registered and
            // denies home access, and the To-do component then allows badge access; in every other
            // case control falls through to the health advisories screen.
            if (homePageComponentAPI != null && homePageComponentAPI.checkHomeAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
                IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (toDoComponentAPI != null && toDoComponentAPI.getToDoBadgeAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    return BaseFeatureType.TODO.getComponentIntent(context, patientContext);
                }
            }
        }
        // Reached when neither component screen was chosen, for example when preventive care
        // access is denied and the home page component allows home access.
        return HealthAdvisoriesActivity.createIntent(context, this);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.HEALTH_REMINDERS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_healthadvisories;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // A blank or null name uses the generic plural strings instead. The count both picks the
        // plural form and fills the count placeholder, so with 3 reminders the plural for 3 is
        // chosen and 3 is printed.
        if (!StringUtils.isBlank(getHealthReminderName())) {
            // When the patient's name should be shown, the nickname is inserted before the
            // reminder name.
            return SessionUtil.shouldShowPatientName(getPatient()) ? context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt, count, getPatient().getNickname(), getHealthReminderName(), count) :
                    context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory, count, getHealthReminderName(), count);
        }
        return SessionUtil.shouldShowPatientName(getPatient()) ? context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt_2010, count, getPatient().getNickname(), count) :
                context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_2010, count, count);
    }

    @Override
    public String getHealthReminderName() {
        return healthReminderName;
    }

}

/*
 * Represents changes to a patient's To-do tasks as an alert. getLaunchIntent builds a patient
 * context from the session server, user and the patient access at this alert's index, then wraps
 * the To-do component's list fragment in a component activity. getDisplayString reports the change
 * count, which is the alert count, and includes the patient's nickname when it should be shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An alert to notify a user of changes to their To-do tasks.
 */
public class ToDoChangeTaskAlert extends BaseAlert implements IWPToDoChangeTaskAlert{

    public ToDoChangeTaskAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getPatientAccess(getPatientIndex()));
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // Without a registered To-do component there is no screen to open, and null is returned.
        if (toDoComponentAPI != null)
            return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoListFragment(patientContext, context, true));
        else
            return null;
    }

    @Override
    public Bitmap getIcon() {
        // No bitmap is provided; getIconResId supplies the drawable instead.
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_todo_changes;
    }

    @Override
    public String getDisplayString(Context context) {
        // With 2 changes, the plural form for 2 is chosen and 2 fills the count placeholder.
        int count = getTaskChangeCount();
        // The proxy string places the nickname before the count.
        return SessionUtil.shouldShowPatientName(getPatient()) ? context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_proxy, count, getPatient().getNickname(), count) :
                context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_pt, count, count);
    }

    @Override
    public int getTaskChangeCount() {
        return getCount();
    }
}

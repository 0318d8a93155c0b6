/*
 * Represents new incomplete To-do tasks as an alert that opens the To-do feature screen for the
 * alert's patient. The screen is built from the session server, user and the patient access at the
 * alert's index. The message is pluralized by the alert count and names the patient when the
 * session rule says so.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An alert to notify a user that they have new incomplete To-do tasks that need to be completed.
 */
public class ToDoTasksAlert extends BaseAlert implements IWPTodoTasksAlert{


    public ToDoTasksAlert(DummyAlert dummyAlert) {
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
        return BaseFeatureType.TODO.getComponentIntent(context, ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getPatientAccess(getPatientIndex())));
    }

    @Override
    public Bitmap getIcon() {
        // No bitmap is provided; the drawable from getIconResId is used instead.
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_todo;
    }

    @Override
    public String getDisplayString(Context context) {
        // The count both selects the plural form and fills the count placeholder, so 4 tasks give
        // the plural for 4 with 4 printed.
        int count = getCount();
        return SessionUtil.shouldShowPatientName(getPatient()) ? context.getResources().getQuantityString(R.plurals.wp_alert_todo_proxy, count, getPatient().getNickname(), count) :
                context.getResources().getQuantityString(R.plurals.wp_alert_todo_pt, count, count);
    }
}

/*
 * Models a questionnaire reminder alert, and the constructor keeps the encounter CSN from the
 * alert info. getLaunchIntent prefers the encounter questionnaire screen when that value is
 * present and access is allowed. Otherwise it falls back to the patient's general questionnaires
 * component. If the component API is missing or neither path yields an intent, it shows an error
 * dialog and returns null. The display text depends only on the count and on whether the patient
 * name is shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

/**
 * An alert for questionnaire reminders.
 */
public class QuestionnaireRemindersAlert extends BaseAlert implements IWPQuestionnaireRemindersAlert {
    /**
     * When this is null or empty, getLaunchIntent skips straight to the general questionnaires
     * path.
     */
    private final String encounterCsn;

    public QuestionnaireRemindersAlert(DummyAlert alert) {
        super(alert);

        encounterCsn = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NOW_ENCOUNTER_CSN);
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
        Intent launchIntent = null;

        if (api != null) {
            // Try to create an Encounter questionnaire launch intent.
            if (!StringUtil.isNullOrEmpty(encounterCsn)) {
                // The bedside context is looked up by the CSN for the current session's server and
                // user and this alert's patient; a null context or denied access leaves
                // launchIntent null, so the patient-level path runs.
                BedsideContext bedsideContext = ContextProvider.getInstance().createBedsideContextById(SessionStore.getServer(), SessionStore.getUser(), getPatient(), encounterCsn);
                if (bedsideContext != null && api.getEncounterQuestionnaireAccess(bedsideContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    launchIntent = ComponentActivity.createIntent(context, api.getEncounterQuestionnairesFragment(bedsideContext, context, ""));
                }
            }

            // If could not create an Encounter questionnaire intent, create a regular questionnaire intent.
            if (launchIntent == null) {
                // Reached both when there is no CSN and when the encounter path failed, so an
                // encounter alert can still open the general questionnaires.
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), getPatient());
                if (patientContext != null && api.getQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    launchIntent = ComponentActivity.createIntent(context, api.getQuestionnairesFragment(patientContext, context));
                }
            }
        }

        // This also covers a null component API, in which case neither path above was tried.
        if (launchIntent == null) {
            // If no intent so far, show error dialog.
            AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }

        return launchIntent;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    protected boolean isEnabledForFeature() {
        // The result is the inverse of the mobile-optimized web availability that
        // LoginTokenManager reports.
        return !LoginTokenManager.isMobileOptimizedWebAvailable();
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.QUESTIONNAIRES.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_questionnaires;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        if (SessionUtil.shouldShowPatientName(getPatient())) {
            // count selects the plural form and is also the final format argument; unlike the
            // message and lab alerts, no subject, name or date details are included.
            return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire_pt, count, getPatient().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire, count, count);
    }
}

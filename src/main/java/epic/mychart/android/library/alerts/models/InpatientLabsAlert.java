/*
 * Represents new or updated inpatient lab results as an alert. The constructor reads the lab name,
 * a formatted date, the encounter CSN, the encounter alert count and the lab id from the record's
 * alert info. getLaunchIntent uses the count to choose between one result's detail screen and a
 * results list scoped to the encounter or the patient, building its contexts from the session
 * server, user, patient and CSN. It shows a message dialog when no screen is available.
 * getDisplayString needs both the name and the date.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An alert to notify a user that they have new inpatient lab results on the site.
 */
public class InpatientLabsAlert extends BaseAlert implements IWPInpatientLabsAlert {

    private String labId;
    private String labName;
    /**
     * Created with createOrNull, so it can be null; getDisplayString then returns an empty string.
     */
    private AlertFormattedDate labDate;
    /**
     * Identifies the encounter; both launch paths use it to build the bedside context.
     */
    private final String encounterCsn;
    private final int encounterAlertCount;

    public InpatientLabsAlert(Context appContext, DummyAlert dummyAlert) {
        super(dummyAlert);
        labName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        labDate = AlertFormattedDate.createOrNull(appContext, dummyAlert, true);
        encounterCsn = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NOW_ENCOUNTER_CSN);
        // Parsed with 0 passed as the fallback value.
        encounterAlertCount = StringUtil.parseInt(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_ENCOUNTER_ALERTS), 0);

        String key = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if (!StringUtil.isNullOrEmpty(key)) {
            // The key is split on the caret and only the first segment is kept as the lab id, so
            // "LAB1^ENC9" gives "LAB1". The length check matters because split drops trailing
            // empty strings: a key of just "^" yields an empty array, and labId stays null.
            String[] keys = key.split("\\^");
            if (keys.length > 0) {
                this.labId = keys[0];
            }
        }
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
        Intent intent = null;
        // A single alert opens that lab's detail screen directly; this path returns without
        // reaching the null check and dialog below.
        if (getCount() == 1) {
            BedsideContext bedsideContext = ContextProvider.getInstance().createBedsideContextById(SessionStore.getServer(), SessionStore.getUser(), getPatient(), encounterCsn);
            return TestResultDetailActivity.createIntentWithEncounter(context, getPatientIndex(), getLabId(), bedsideContext);
        } else {
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (testResultsComponentAPI != null) {
                // Present the correct fragment depending on menu and patient-level results access.
                BedsideContext bedsideContext = ContextProvider.getInstance()
                        .createBedsideContextById(SessionStore.getServer(), SessionStore.getUser(), getPatient(), encounterCsn);
                PatientContext patientContext = ContextProvider.getInstance()
                        .createPatientContext(SessionStore.getServer(), SessionStore.getUser(), getPatient());
                // Encounter-level menu access is tried first and gives the encounter results list;
                // patient-level results access is the fallback and gives the full results list.
                if (testResultsComponentAPI.getTestResultsMenuAccess(bedsideContext) == ComponentAccessResult.ACCESS_ALLOWED) {

                    intent = ComponentActivity.createIntent(context, testResultsComponentAPI.getEncounterTestResultsFragment(bedsideContext, BaseFeatureType.TEST_RESULTS_LIST.getName(context)));
                } else if (testResultsComponentAPI.getTestResultsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.createIntent(context, testResultsComponentAPI.getTestResultsListFragment(patientContext, BaseFeatureType.TEST_RESULTS_LIST.getName(context)));
                }
            }
        }
        // Reached when the test results component is not registered or neither access check
        // passes; the user sees an unavailable message and the caller receives null.
        if (intent == null) {
            AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }
        return intent;
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_testresults;
    }

    @Override
    public String getDisplayString(Context context) {
        // Inpatient lab results new/updated.
        if ((!StringUtil.isNullOrEmpty(getLabName()) && getLabDate() != null)) {
            int count = getCount();

            // The count selects the plural form and is also passed as the last format argument;
            // the patient nickname is placed first when the name should be shown.
            return SessionUtil.shouldShowPatientName(getPatient()) ? context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs_pt, count, getPatient().getNickname(), getLabName(), getLabDate(), count) :
                    context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs, count, getLabName(), getLabDate(), count);

        }
        return "";
    }

    @Override
    public int getEncounterAlertCount() {
        return encounterAlertCount;
    }

    @Override
    public String getEncounterCSN() {
        return encounterCsn;
    }

    @Override
    public IWPFormattedDate getLabDate() {
        return labDate;
    }

    @Override
    public String getLabId() {
        return labId;
    }

    @Override
    public String getLabName() {
        return labName;
    }
}

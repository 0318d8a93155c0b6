/*
 * Models a lab-results alert. The constructor reads the lab name, builds a formatted date, and
 * takes the lab ID from the first caret-separated segment of the alert key. getLaunchIntent tries
 * the single-result detail screen when the count is one. Next it tries the test-results list
 * component, if that component API exists and grants access. Failing both, it shows an error
 * dialog and returns null. getDisplayString uses the detailed wording only when both a non-blank
 * name and a date are present.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An alert for outpatient labs results.
 */
public class OutpatientLabsAlert extends BaseAlert implements IWPOutpatientLabsAlert {
    /**
     * getDisplayString treats a null date as missing and uses the simpler text.
     */
    private AlertFormattedDate labDate;
    private String labId;
    private String labName;

    public OutpatientLabsAlert(Context context, DummyAlert alert) {
        super(alert);

        labName = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);

        labDate = AlertFormattedDate.createOrNull(context, alert, true);

        String key = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if (!StringUtil.isNullOrEmpty(key)) {
            // The caret is escaped because split takes a regex and a bare ^ is an anchor; a key of
            // 123^456 gives parts {123, 456} and labId 123.
            String[] parts = key.split("\\^");
            // split drops trailing empty strings, so a key made only of carets, such as ^^, yields
            // an empty array and labId stays null.
            if (parts.length > 0) {
                labId = parts[0];
            }
        }
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        Intent launchIntent = null;

        // If there's only one, open right to the detail.
        if (getCount() == 1) {
            // The detail intent needs the patient index and the lab ID; if it comes back null, the
            // list fallback below still runs.
            launchIntent = TestResultDetailActivity.createIntent(context, getPatientIndex(), getLabId());
        }

        if (launchIntent == null) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);

            if (api != null) {
                // The patient context comes from the current session's server and user plus this
                // alert's patient. Access is checked before the fragment is requested, so a null
                // context or denied access leaves launchIntent null.
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), getPatient());
                if (patientContext != null && api.getTestResultsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    launchIntent = ComponentActivity.createIntent(context, api.getTestResultsListFragment(patientContext, BaseFeatureType.TEST_RESULTS_LIST.getName(context)));
                }
            }

            if (launchIntent == null) {
                // If no intent so far, show error dialog
                AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
            }
        }

        return launchIntent;
    }

    @Override
    public boolean isCritical() {
        return false;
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
    public Bitmap getIcon() {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {return R.drawable.branding_springboard_testresults;}

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // If we're missing the date or strings, use the simple string.
        if (StringUtils.isBlank(getLabName()) || getLabDate() == null) {
            if (SessionUtil.shouldShowPatientName(getPatient())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt_2010, count, getPatient().getNickname(), count);
            }

            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_2010, count, count);
        }

        // If we have all of the needed strings, use the better one.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            // The date goes in as the IWPFormattedDate object itself, not through getFormattedDate
            // as in the password alert; count is both the plural selector and the last argument.
            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt, count, getPatient().getNickname(), getLabName(), getLabDate(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_labs, count, getLabName(), getLabDate(), count);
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

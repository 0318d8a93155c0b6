/*
 * Opens the eCheck-in page in a JavaScript web view and can close itself when the page reports the
 * workflow complete. Three factories build the intent: makeIntent writes the common extras,
 * createIntent adds the admission flag, and createGeofenceIntent sets close-on-complete and a
 * patient index with no organization. initFromIntent turns the extras into a title, a parameter
 * list and a session page load. It also stores closeOnComplete for handleWorkflowParam, which
 * checks each workflow URL and finishes with RESULT_OK once the URL carries workflowcomplete=1.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * eCheck-in for an appointment, completed on the web.
 */
public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity {
    private static final String EXTRA_CSN = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#csn";
    private static final String EXTRA_ORGANIZATION_INFO = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#organizationInfo";
    private static final String EXTRA_PARAMETERS = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#parameters";
    private static final String EXTRA_IS_ADMISSION = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#isAdmission";
    private static final String EXTRA_CLOSE_ON_COMPLETE = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#closeOnComplete";
    private static final String EXTRA_IS_EVISIT = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#isEVisit";
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#patientIndex";

    /**
     * Read from the intent in initFromIntent. It is false when the extra is absent, so by default
     * the activity stays open after completion.
     */
    private boolean closeOnComplete;

    /**
     * Passes no extra parameters, so the page gets only the csn; the admission flag only changes
     * the title.
     */
    public static Intent createIntent(Context context, String csn, OrganizationInfo organizationInfo,
                                      boolean isAdmission, boolean closeOnComplete, boolean isEVisit) {
        Intent intent = makeIntent(context, csn, organizationInfo, null, closeOnComplete, isEVisit);
        intent.putExtra(EXTRA_IS_ADMISSION, isAdmission);
        return intent;
    }

    /**
     * The parameters extra is written only when non-null; initFromIntent treats a missing one as
     * an empty list.
     */
    public static Intent makeIntent(Context context, String csn, OrganizationInfo organizationInfo,
                                    ArrayList<Parameter> parameters, boolean closeOnComplete, boolean isEVisit) {
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra(EXTRA_CSN, csn);
        intent.putExtra(EXTRA_ORGANIZATION_INFO, organizationInfo);
        if (parameters != null) {
            intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);
        }
        intent.putExtra(EXTRA_CLOSE_ON_COMPLETE, closeOnComplete);
        intent.putExtra(EXTRA_IS_EVISIT, isEVisit);
        return intent;
    }

    /**
     * No organization info is passed, so initFromIntent uses new OrganizationInfo(false). The
     * activity always closes when the workflow completes.
     */
    public static Intent createGeofenceIntent(Context context, String csn, int patientIndex) {
        Intent intent = makeIntent(context, csn, null, null, true, false);
        intent.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
        return intent;
    }

    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        closeOnComplete = intent.getBooleanExtra(EXTRA_CLOSE_ON_COMPLETE, false);
        // The e-visit flag wins over the admission flag, and with neither set the plain eCheck-in
        // string is the title. Example: isEVisit false and isAdmission true give the inpatient
        // eCheck-in string.
        if (intent.getBooleanExtra(EXTRA_IS_EVISIT, false)) {
            title = BaseFeatureType.EVISIT.getName(this);
        } else if (intent.getBooleanExtra(EXTRA_IS_ADMISSION, false)) {
            title = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        } else {
            title = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN);
        }

        // Caller parameters come first and csn is appended after them, so a list that already
        // holds a csn parameter ends up with two.
        List<Parameter> parameters = new ArrayList<>();
        List<Parameter> extraParameters = intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);
        if (extraParameters != null) {
            parameters.addAll(extraParameters);
        }
        String csn = intent.getStringExtra(EXTRA_CSN);
        if (csn != null) {
            parameters.add(new Parameter("csn", csn));
        }

        OrganizationInfo organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION_INFO);
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo(false);
        }
        loadUrlWithSession("echeckin", parameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
    }

    /**
     * Receives a workflow URL; the base handling runs first, then the query is checked. Example: a
     * URL ending ?workflowcomplete=1 with closeOnComplete true sets RESULT_OK and finishes. A
     * value of 0, a missing parameter or closeOnComplete false leaves the page open.
     */
    @Override
    protected void handleWorkflowParam(String urlString) {
        super.handleWorkflowParam(urlString);
        String workflowComplete = Uri.parse(urlString).getQueryParameter("workflowcomplete");
        if (closeOnComplete && "1".equals(workflowComplete)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void updateTitle() {
        setTitle(title);
    }
}

/*
 * Opens a web page of a past visit inside a JavaScript web view: the visit summary, the visit
 * notes, or a visit found by a reference ID. Each public factory builds a parameter list and a
 * mode name, and makeIntent packs them with the organization and the admission flag into extras.
 * initFromIntent unpacks the extras, stores the title, and loads the mode's URL with the session.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The after visit summary and the clinical notes of a past visit, shown on the web.
 */
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {
    private static final String EXTRA_MODE = "epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity#mode";
    private static final String EXTRA_ORGANIZATION_INFO = "epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity#organizationInfo";
    private static final String EXTRA_PARAMETERS = "epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity#parameters";
    private static final String EXTRA_IS_ADMISSION = "epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity#isAdmission";

    /**
     * Every factory goes through this method, so each intent carries the same four extras that
     * initFromIntent reads back.
     */
    private static Intent makeIntent(Context context, String mode, OrganizationInfo organizationInfo,
                                     ArrayList<Parameter> parameters, boolean isAdmission) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_ORGANIZATION_INFO, organizationInfo);
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);
        intent.putExtra(EXTRA_IS_ADMISSION, isAdmission);
        return intent;
    }

    /**
     * Sends only the reference ID, under mode dxrvisit, and never as an admission, so the plain
     * title is shown.
     */
    public static Intent createDxrVisitsIntent(Context context, String referenceId, OrganizationInfo organizationInfo) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("referenceid", referenceId));
        return makeIntent(context, "dxrvisit", organizationInfo, parameters, false);
    }

    public static Intent createWebViewIntent(Context context, String csn, OrganizationInfo organizationInfo,
                                             boolean isAdmission, boolean isClinicalInformationAvailable,
                                             ArrayList<Parameter> extraParameters) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        // Flags reach the page as 1 or 0; when isClinicalInformationAvailable is true,
        // showclinicalinfo is sent as 1.
        parameters.add(new Parameter("showclinicalinfo", isClinicalInformationAvailable ? "1" : "0"));
        // Extra parameters are appended after csn and showclinicalinfo; a null list adds nothing,
        // and entries that repeat those names are not removed.
        if (extraParameters != null) {
            parameters.addAll(extraParameters);
        }
        return makeIntent(context, "visitsummary", organizationInfo, parameters, isAdmission);
    }

    public static Intent createNotesIntentWithTabs(Context context, String csn, OrganizationInfo organizationInfo,
                                                   boolean showAvsTab, boolean isAdmission) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        parameters.add(new Parameter("showavstab", showAvsTab ? "1" : "0"));
        return makeIntent(context, "visitnotes", organizationInfo, parameters, isAdmission);
    }

    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        // The title is kept in a field that updateTitle passes to setTitle later; with no
        // admission extra, the plain title is used.
        title = getString(intent.getBooleanExtra(EXTRA_IS_ADMISSION, false)
                ? R.string.wp_appointment_avs_title_admission : R.string.wp_appointment_avs_title);

        List<Parameter> parameters = intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);
        OrganizationInfo organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION_INFO);
        // A missing organization is replaced with new OrganizationInfo(false), so that isExternal
        // and getOrganizationId can be read below without a null check.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo(false);
        }
        // The mode chosen by the factory selects the page, and the parameters are passed on as
        // they came from the extras.
        loadUrlWithSession(intent.getStringExtra(EXTRA_MODE), parameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
    }

    @Override
    protected void updateTitle() {
        setTitle(title);
    }
}

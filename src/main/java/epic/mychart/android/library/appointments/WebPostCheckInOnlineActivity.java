/*
 * Opens the post-check-in page in a JavaScript web view under the eCheck-in complete title.
 * createIntent stores the visit identifier and organization as extras. initFromIntent reads them
 * back, builds the parameter list and loads the page with a session, and updateTitle shows the
 * title set there.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps left after eCheck-in, completed on the web.
 */
public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity {
    private static final String EXTRA_CSN = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#csn";
    private static final String EXTRA_ORGANIZATION_INFO = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#organizationInfo";

    public static Intent createIntent(Context context, String csn, OrganizationInfo organizationInfo) {
        Intent intent = new Intent(context, WebPostCheckInOnlineActivity.class);
        intent.putExtra(EXTRA_CSN, csn);
        intent.putExtra(EXTRA_ORGANIZATION_INFO, organizationInfo);
        return intent;
    }

    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        title = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN_COMPLETE);

        List<Parameter> parameters = new ArrayList<>();
        String csn = intent.getStringExtra(EXTRA_CSN);
        // csn is added only when the extra is present; otherwise the page loads with an empty
        // parameter list.
        if (csn != null) {
            parameters.add(new Parameter("csn", csn));
        }

        OrganizationInfo organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION_INFO);
        // Without organization info the load uses new OrganizationInfo(false) instead of failing
        // on null.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo(false);
        }
        // Same load path as the other appointment web activities; only the page name and title
        // differ.
        loadUrlWithSession("postcheckin", parameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
    }

    @Override
    protected void updateTitle() {
        setTitle(title);
    }
}

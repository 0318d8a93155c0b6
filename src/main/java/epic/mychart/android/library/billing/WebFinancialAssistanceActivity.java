package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Collections;

/**
 * A WebViewActivity that contains the MyChart Financial Assistance for the current patient.
 */
public class WebFinancialAssistanceActivity extends JavaScriptWebViewActivity
{
    /**
     * A simple method to get an intent to launch this activity
     *
     * @param context the context for getting the intent
     * @return the intent created, or null if the patient lacks access to billing accounts
     */
    public static Intent createIntent(Context context, int patientIndex)
    {
        if(!SessionStore.hasAnyAccessAt(Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings()), patientIndex))
        {
            return null;
        }
        return new Intent(context, WebFinancialAssistanceActivity.class);
    }

    @Override
    protected void initFragment()
    {
        this.setTitle(this.title);
    }

    @Override
    protected void onCreateFromIntent(Intent intent)
    {
        super.onCreateFromIntent(intent);

        cacheMode = 1;
        this.title = getString(R.string.wp_fa_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Loads the "financialassistance" web page with no extra parameters.
        this.loadMyChartUrl("financialassistance", null, true);

        // refresh notifications for the current patient
        AlertManager.getInstance().refreshPatient(this, SessionStore.getCurrentPatientAccess());
    }

    @Override
    protected void onPause()
    {
        // Refreshes alerts only when the activity is really closing, not on every pause, so any
        // change made in the page shows up after leaving.
        if ( isFinishing() )
        {
            // refresh notifications as the activity ends
            AlertManager.getInstance().refreshPatient(WebFinancialAssistanceActivity.this, SessionStore.getCurrentPatientAccess());
        }

        super.onPause();
    }
}

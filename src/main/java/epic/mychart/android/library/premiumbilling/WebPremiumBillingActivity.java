package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ServiceLocator;

/**
 * Web view activity for the Premium Billing feature.
 */
public class WebPremiumBillingActivity extends JavaScriptWebViewActivity {

    /**
     * Returns a WebPremiumBillingActivity intent if this feature is accessible for the alert's
     * patient and supported by the server. Otherwise, null will be returned.
     */
    public static Intent createIntentIfSupported(Context ctx, BaseAlert alert) {
        int patientIndex = alert.getPatientIndex();
        BaseFeatureType premiumBillingFeature = BaseFeatureType.PREMIUM_BILLING;
        // Access is checked for the patient the alert belongs to, which may not be the current
        // patient.
        boolean hasSecurityAccess = ServiceLocator.hasAnyAccessAt(premiumBillingFeature.getSecurityPointStrings(), patientIndex);

        Intent premiumBillingIntent = null;
        // Both a security point for that patient and server support are needed; otherwise the
        // caller gets null.
        if (hasSecurityAccess && premiumBillingFeature.isServerSupported()) {
            premiumBillingIntent = new Intent(ctx, WebPremiumBillingActivity.class);
        }
        return premiumBillingIntent;
    }

    /**
     * Method to initialize the Activity.  Called within onCreate().
     */
    @Override
    protected void initialize() {
        setTitle(title);
    }

    /**
     * Sets up the activity from the intent it was started with.
     *
     * @param intent The intent that started this activity.
     */
    @Override
    protected void initializeFromIntent(Intent intent) {
        super.initializeFromIntent(intent);

        // Set before the page loads so the base activity's button setup uses it.
        buttonType = 1;

        String pageTitle = BaseFeatureType.PREMIUM_BILLING.getName(this);
        title = pageTitle;

        // Look up the loading container from the activity's layout.
        loadingContainer = findViewById(R.id.Loading_Container);

        if (intent.hasExtra("parameters")) {
            // Forwards any parameters from the caller to the PremiumBilling page; without them the
            // page is loaded with null.
            loadMyChartUrl("PremiumBilling", intent.getParcelableArrayListExtra("parameters"), true);
        } else {
            loadMyChartUrl("PremiumBilling", null, true);
        }
    }

    @Override
    protected void onWebPageFinished(WebView view, String url) {
        // Refresh the alerts for the current patient
        AlertManager.getInstance().refreshPatient(this, ServiceLocator.getCurrentPatientAccess());
        super.onWebPageFinished(view, url);
    }
}

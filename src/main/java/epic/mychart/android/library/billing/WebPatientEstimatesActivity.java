/*
 * Shows the patient estimates web page inside a JavaScript web view activity, using a mode and
 * optional query parameters from the launching intent. processIntent sets the title, button type
 * and parameters, then loads the page. The current patient's alerts are refreshed after loading
 * starts and again each time the activity stops.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * A WebPatientEstimatesActivity is a specialized JavaScriptWebViewActivity that shows
 * the patient estimates web page.
 */
public class WebPatientEstimatesActivity extends JavaScriptWebViewActivity {
    @Override
    protected void initialize() {
        // Applies the title field, which processIntent fills from the feature type's name.
        setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshes the current patient's alerts on every stop, as processIntent also does after
        // loading.
        AlertManager.getInstance().refreshPatient(this, ServiceLocator.getCurrentPatientAccess());
    }

    @Override
    protected void processIntent(Intent intent) {
        super.processIntent(intent);
        buttonType = 1;

        title = BaseFeatureType.PATIENT_ESTIMATES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameterList = null;
        if (intent.hasExtra("queryparameters")) {
            // Each parameter's value is replaced by its encoded form, so values reach
            // loadMyChartUrl already encoded.
            parameterList = intent.getParcelableArrayListExtra("queryparameters");
            // Set the parameter value to encoded.
            for (Parameter param : parameterList) {
                param.setValue(param.getEncodedValue());
            }
        }

        // Defaults to patientestimates; an intent extra under estimate_mode_key replaces it.
        String estimateMode = "patientestimates";
        if (intent.hasExtra("estimate_mode_key")) {
            estimateMode = intent.getStringExtra("estimate_mode_key");
        }
        loadMyChartUrl(estimateMode, parameterList, true);
        AlertManager.getInstance().refreshPatient(this, ServiceLocator.getCurrentPatientAccess());
    }
}

/*
 * Customises a documents web view through the fragment lifecycle hooks. The setters only write
 * contexts into the extras bundle. onFragmentStart, and onFragmentRefresh as a fallback, copy them
 * into fields. shouldOpenInApp reads the patient from the field, so a link arriving before the
 * fields are filled cannot be handled. An encounter context drives three things: loading a
 * tutorial on start, showing it on refresh and dismissing it on detach. On each refresh,
 * attachComponents triggers secondary-login setup and, for encounters, opens Now. Links that carry
 * a dcsid are turned into deep links instead of being loaded.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyDocumentsWebViewFragmentManager extends MyChartWebViewFragmentManager
{
    private static final String KEY_ENCOUNTER_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_PATIENT_CONTEXT";
    private EncounterContext encounterContext;
    private PatientContext patientContext;
    /**
     * Loaded only when an encounter context is present, so it stays null in the patient-only flow.
     */
    private PETutorialUIModel tutorialModel;
    private void attachComponents(MyChartWebViewFragment fragment)
    {
        Context context = fragment.getContext();
        // Reads the encounter straight from the extras rather than the field, so it works even
        // before the field is filled.
        EncounterContext encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        // Without a context neither component can be shown, so nothing happens.
        if (context == null)
        {
            return;
        }
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null)
        {
            // This runs whenever the MyChartRef component exists, for patient and encounter flows
            // alike.
            myChartRefComponentAPI.showSecondaryLoginSetup(context);
        }
        if (encounterContext != null)
        {
            // Now is opened only in the encounter flow.
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null)
            {
                myChartNowComponentAPI.openNowForEncounter(context, encounterContext, "WB_CONSENTS");
            }
        }
    }

    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, Uri uri, boolean hasGesture) {
        final IDeepLinkComponentAPI deepLinkComponentAPI =  ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Depends on the patientContext field that onFragmentStart or onFragmentRefresh fills from
        // the extras.
        final IPEPatient patient = patientContext.getPatient();
        if (deepLinkComponentAPI != null && patient != null) {
            Set<String> keys = uri.getQueryParameterNames();
            String dcsID = uri.getQueryParameter("dcsid");
            String extension = uri.getQueryParameter("docExt");
            // A query of dcsid=42&docExt=TIF yields dcsID=42 and dcsExt=TIF in the map. A URI
            // without a dcsid parameter goes to the base class.
            if (dcsID != null && keys.contains("dcsid")) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("dcsID", dcsID);
                // A blank extension is left out of the map entirely.
                if (!StringUtils.isBlank(extension)) {
                    parameters.put("dcsExt", extension);
                }

                String url;
                IPEOrganization organization = patientContext.getOrganization();
                // TIFF files ("tiff" or "tif", any case) use the TIFF feature only when the
                // organisation holds the required licence. Every other case, TIFFs included, uses
                // the generic attachment link.
                if (("tiff".equalsIgnoreCase(extension) || "tif".equalsIgnoreCase(extension))
                        && organization != null && organization.getHasAcordexLicense()) {
                    url = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, parameters).getUrl();
                } else {
                    url = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT, parameters).getUrl();
                }

                Map<DeepLinkParam, Object> params = new HashMap<>();
                if (patientContext.getPatient() != null) {
                    params.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
                }
                // A remote organisation ID is added only when the web arguments name an external
                // organisation. The WPRID is added whenever a patient exists.
                if (fragment.getWebArgs() != null && fragment.getWebArgs().getOrganizationInfo() != null && fragment.getWebArgs().getOrganizationInfo().isExternal()) {
                    // If the associated organization for this WebArgs object is external, then add it.
                    params.put(DeepLinkParam.RemoteOrgId, fragment.getWebArgs().getOrganizationInfo().getOrganizationID());
                }

                Set<DeepLinkOption> options = new HashSet<>();
                // Asks navigation to switch to the person named by these parameters.
                options.add(DeepLinkOption.SwitchPersonContext);
                deepLinkComponentAPI.navigateToLink(fragment.getContext(), url, params, options);
                // Returning true reports the link as handled in the app after navigating.
                return true;
            }
        }
        // This path covers a missing deep-link component, a missing patient, or a URI without
        // dcsid.
        return super.shouldOpenInApp(fragment, uri, hasGesture);
    }

    @Override
    public boolean shouldKeepSession()
    {
        // Returns false unconditionally, declining to keep the session.
        return false;
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        // Only the bundle is written here. The field is filled later from it, so this must be
        // called before the fragment starts.
        getExtras().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    public void setPatientContext(PatientContext patientContext) {
        getExtras().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment fragment)
    {
        super.onFragmentStart(fragment);
        // The field is overwritten only with a non-null stored context.
        if(getExtras().containsKey(KEY_ENCOUNTER_CONTEXT) &&
                getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
            // The tutorial is tied to the encounter and is shown later, on refresh.
            tutorialModel = PETutorialController.loadFromResource(fragment.getContext(), R.raw.mydocuments_tutorial, encounterContext);
        }
        if(getExtras().containsKey(KEY_PATIENT_CONTEXT) &&
                getExtras().getParcelable(KEY_PATIENT_CONTEXT) != null) {
            patientContext = (PatientContext) getExtras().getParcelable(KEY_PATIENT_CONTEXT);
        }
    }

    @Override
    public void onRefreshFragment(MyChartWebViewFragment fragment)
    {
        super.onRefreshFragment(fragment);
        // Runs on every refresh, so secondary-login setup and the Now opening repeat each time.
        attachComponents(fragment);
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment fragment)
    {
        super.onFragmentDetach(fragment);
        // tutorialModel is passed as is, which is null when no encounter context was stored.
        PETutorialController.dismiss(tutorialModel);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment) {
        super.onFragmentRefresh(fragment);

        Context context = fragment.getContext();

        // Fills the fields if onFragmentStart left them null.
        if(encounterContext == null) {
            encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if(patientContext == null) {
            patientContext = (PatientContext) getExtras().getParcelable(KEY_PATIENT_CONTEXT);
        }

        // The fields are still filled without a context; only the tutorial is skipped.
        if (context == null) {
            return;
        }

        if (encounterContext != null) {
            // Shows the tutorial loaded in onFragmentStart, and only in the encounter flow.
            PETutorialController.show(tutorialModel, fragment);
        }
    }
}

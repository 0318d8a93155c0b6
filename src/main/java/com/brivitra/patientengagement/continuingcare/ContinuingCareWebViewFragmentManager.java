/*
 * Drives the continuing-care web fragment's lifecycle around an encounter stored in the extras
 * bundle. newInstance stores the encounter before the fragment starts. onFragmentStart reads it
 * back and loads a tutorial model, onFragmentRefresh shows that tutorial, and onFragmentDetach
 * dismisses it. onRefreshFragment uses the same encounter to hand off to the MyChartRef and
 * MyChartNow components, which it looks up through ComponentAPIProvider.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

public class ContinuingCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    private static final String KEY_ENCOUNTER_CONTEXT = "ContinuingCareWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    /**
     * Stays null unless onFragmentStart found an encounter in the extras. Refresh and detach still
     * pass it to PETutorialController as it stands.
     */
    private PETutorialUIModel tutorialModel;
    /**
     * Filled from the extras on start, or on the first refresh if start left it null; after that
     * it is reused.
     */
    private EncounterContext encounterContext;

    /**
     * Creates a new instance of ContinuingCareWebViewFragmentManager for the given encounter.
     */
    public static ContinuingCareWebViewFragmentManager newInstance(EncounterContext encounterContext) {
        ContinuingCareWebViewFragmentManager continuingCareWebViewFragmentManager = new ContinuingCareWebViewFragmentManager();
        continuingCareWebViewFragmentManager.setEncounterContext(encounterContext);
        return continuingCareWebViewFragmentManager;
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        // Calling this again replaces the stored encounter. The fields pick it up only on the next
        // start or refresh.
        getExtras().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment webViewFragment) {
        super.onFragmentStart(webViewFragment);
        // Both the key and a non-null value are required, so a stored null skips loading the
        // tutorial and leaves the fields unchanged.
        if (getExtras().containsKey(KEY_ENCOUNTER_CONTEXT) && getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            EncounterContext encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.encounterContext = encounterContext;
            tutorialModel = PETutorialController.loadFromResource(webViewFragment.getContext(), R.raw.continuingcare_tutorial, encounterContext);
        }
    }

    @Override
    public void onRefreshFragment(MyChartWebViewFragment webViewFragment) {
        super.onRefreshFragment(webViewFragment);
        Context context = webViewFragment.getContext();
        EncounterContext encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        // Without a context, such as when the fragment is detached, neither component hand-off
        // runs.
        if (context == null) {
            return;
        }
        // Secondary login setup runs whenever the MyChartRef component is registered, with or
        // without an encounter. MyChartNow opens only when an encounter is present.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.showSecondaryLoginSetup(context);
        }
        if ((encounterContext != null)) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowComponentAPI.openNowForEncounter(context, encounterContext, "WB_CONTINUINGCARE");
            }
        }
    }

    @Override
    public boolean isRefreshAllowed() {
        return false;
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment apiFragment) {
        super.onFragmentDetach(apiFragment);
        // Runs even when no tutorial was loaded, in which case tutorialModel is null.
        PETutorialController.dismiss(tutorialModel);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment apiFragment) {
        super.onFragmentRefresh(apiFragment);
        Context context = apiFragment.getContext();
        if (encounterContext == null) {
            encounterContext = (EncounterContext) getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (context == null) {
            return;
        }
        // Showing needs both a context and an encounter, but the model itself may still be null if
        // start found nothing.
        if (encounterContext != null) {
            PETutorialController.show(tutorialModel, apiFragment);
        }
    }
}

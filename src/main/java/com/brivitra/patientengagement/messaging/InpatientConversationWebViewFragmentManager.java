/*
 * Drives the inpatient Messages web view for one encounter, keeping that encounter in the
 * manager's extras. newInstance stores the encounter there, and onFragmentStart copies it into a
 * field and loads the messages tutorial for it. onFragmentRefresh then shows that tutorial, and
 * onFragmentDetach dismisses it. When the fragment stops, the code offers secondary login setup
 * and then routes back to the Now screen of the encounter read from the extras. Refresh is
 * reported as not allowed.
 */
package com.brivitra.patientengagement.messaging;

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

/**
 * WebViewFragmentManager instance implementation for inpatient interactions with the "Messages" WebView surface area (part of Messaging component)
 */
public class InpatientConversationWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Key under which the encounter is stored in the extras; newInstance writes it, and the start,
     * stop and refresh callbacks read it back.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "InpatientConversationWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    /**
     * Cached copy of the extras value, set in onFragmentStart or lazily in onFragmentRefresh; it
     * stays null when no encounter was stored.
     */
    private EncounterContext encounterContext;
    /**
     * Tutorial loaded in onFragmentStart; it stays null if start found no encounter, and show and
     * dismiss receive it as it is.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * Create a WebViewFragmentManager which will handle webview interactions for inpatient messages surface areas.
     * @param encounterContext EncounterContext for which the WebView shall be displaying encounter-specific data
     * @return InpatientConversationWebViewFragmentManager that will handle native interaction for the web view.
     */
    public static InpatientConversationWebViewFragmentManager newInstance(EncounterContext encounterContext) {
        InpatientConversationWebViewFragmentManager manager = new InpatientConversationWebViewFragmentManager();
        manager.setEncounterContext(encounterContext);
        return manager;
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        getExtras().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment fragment) {
        super.onFragmentStart(fragment);

        // Both checks are needed because the key can be present with a null value, and the
        // tutorial is loaded only for a real encounter.
        if (getExtras().containsKey(KEY_ENCOUNTER_CONTEXT) && getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialModel = PETutorialController.loadFromResource(fragment.getContext(), R.raw.messages_tutorial, encounterContext);
        }
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        super.onFragmentStop(fragment);

        Context context = fragment.getContext();
        // Read from the extras rather than the field, so routing does not depend on
        // onFragmentStart having cached it.
        EncounterContext encounterContextInBundle = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        // Without a context neither the login setup nor the navigation can run, so stop does
        // nothing further.
        if (context == null) {
            return;
        }

        // Either component API may be absent from the provider, so each call is guarded by a null
        // check; the Now screen receives the literal "WB_MESSAGES" as given.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.showSecondaryLoginSetup(context);
        }

        // Route back to the Now screen for the encounter the messages were opened from.
        if (encounterContextInBundle != null) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowComponentAPI.openNowForEncounter(context, encounterContextInBundle, "WB_MESSAGES");
            }
        }
    }

    @Override
    public boolean isRefreshAllowed() {
        // Tells the base class that this inpatient messages surface does not allow refresh.
        return false;
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment fragment) {
        super.onFragmentDetach(fragment);

        // Dismisses the tutorial that onFragmentRefresh may have shown, once the fragment
        // detaches.
        PETutorialController.dismiss(tutorialModel);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment) {
        super.onFragmentRefresh(fragment);

        Context context = fragment.getContext();

        // Refresh can run while the field is still null, so it falls back to the value in the
        // extras.
        if (encounterContext == null) {
            encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if (context == null) {
            return;
        }

        // The tutorial is shown only when an encounter exists; tutorialModel itself comes from
        // onFragmentStart.
        if (encounterContext != null) {
            PETutorialController.show(tutorialModel, fragment);
        }
    }
}

/*
 * Drives the questionnaire web view fragment around an optional encounter. setEncounterContext
 * writes the encounter context into the manager's extras, and it is copied into a field on start
 * or, failing that, on refresh. When an encounter is present it also loads a tutorial model, which
 * refresh shows and detach dismisses. With an encounter, onFragmentRefresh asks the Now component
 * for a title and applies any non-blank result, while onRefreshFragment opens secondary login
 * setup and the Now screen. After finish or close, community deeplink errors are no longer shown.
 */
package com.brivitra.patientengagement.questionnaires;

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
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

/**
 * The implementation of {@link MyChartWebViewFragmentManager} used for MyChart Questionnaires.
 */
public class QuestionnairesWebViewFragmentManager extends MyChartWebViewFragmentManager {

    private final static String KEY_ENCOUNTER_CONTEXT = "QuestionnairesWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    /**
     * Set once finishFragment or closeFragment runs and never cleared; it gates
     * showCommunityDeeplinkError.
     */
    private boolean tutorialShown = false;
    /**
     * Loaded only in onFragmentStart when an encounter context is stored, so it stays null for
     * patient-level questionnaires.
     */
    private PETutorialUIModel tutorialModel;

    private EncounterContext encounterContext;

    /**
     * Sets the encounter context for questionnaires
     *
     * @param encounterContext the encounter context
     */
    public void setEncounterContext(EncounterContext encounterContext) {
        // Only the extras are written here; the field is filled later from them by onFragmentStart
        // or onFragmentRefresh.
        getExtras().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment myChartWebViewFragment) {
        super.onFragmentStart(myChartWebViewFragment);
        // The tutorial needs the fragment's context and the encounter, so it is loaded only when
        // the extras hold a non-null encounter context.
        if (getExtras().containsKey(KEY_ENCOUNTER_CONTEXT) && getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            this.encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialModel = PETutorialController.loadFromResource(myChartWebViewFragment.getContext(),
                    R.raw.questionnaires_tutorial, encounterContext);
        }
    }

    @Override
    public void showCommunityDeeplinkError(MyChartWebViewFragment myChartWebViewFragment) {
        // Suppressed once the fragment has been finished or closed.
        if (!tutorialShown) {
            super.showCommunityDeeplinkError(myChartWebViewFragment);
        }
    }

    @Override
    public void finishFragment(MyChartWebViewFragment myChartWebViewFragment) {
        super.finishFragment(myChartWebViewFragment);
        tutorialShown = true;
    }

    @Override
    public void onRefreshFragment(MyChartWebViewFragment myChartWebViewFragment) {
        super.onRefreshFragment(myChartWebViewFragment);
        Context context = myChartWebViewFragment.getContext();
        // Read straight from the extras rather than the field, so it works even if onFragmentStart
        // has not run.
        EncounterContext encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if (context == null) {
            return;
        }
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Each component is looked up at call time and skipped when the provider returns none.
        if (myChartRefAPI != null) {
            myChartRefAPI.showSecondaryLoginSetup(context);
        }
        if (null != encounterContext) {
            IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowAPI != null) {
                myChartNowAPI.openNowForEncounter(context, encounterContext, "WB_QUESTIONNAIRES");
            }
        }
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment myChartWebViewFragment) {
        super.onFragmentDetach(myChartWebViewFragment);
        PETutorialController.dismiss(tutorialModel);
    }

    @Override
    public void onFragmentRefresh(final MyChartWebViewFragment myChartWebViewFragment) {
        super.onFragmentRefresh(myChartWebViewFragment);
        Context context = myChartWebViewFragment.getContext();
        // Fall back to the extras if the field has not been set.
        if (null == this.encounterContext ) {
            this.encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        // The field is filled before the context check, so a detached fragment still keeps the
        // encounter for a later refresh.
        if (context == null) {
            return;
        }
        if (null != this.encounterContext ) {
            IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowAPI != null) {
                myChartNowAPI.sendNowRequest(context, this.encounterContext, "WB_QUESTIONNAIRES", new OnWebServiceCompleteListener<String>() {
                    @Override
                    public void onWebServiceComplete(String title) {
                        if (!StringUtils.isBlank(title)) {
                            // The Now response is applied only when it is non-blank; otherwise the
                            // existing title stays.
                            myChartWebViewFragment.setTitleAndShow(title);
                        }
                    }
                });
            }
            // The tutorial is shown whether or not the Now component exists, but only for
            // encounter questionnaires.
            PETutorialController.show(tutorialModel, myChartWebViewFragment);
        }
    }

    @Override
    protected void closeFragment(MyChartWebViewFragment myChartWebViewFragment) {
        super.closeFragment(myChartWebViewFragment);
        tutorialShown = true;
    }

    @Override
    public boolean isRefreshAllowed() {
        return false;
    }
}

/*
 * Manages the encounter requests web view fragment and its tutorial. The factory stores the
 * encounter context in the manager's extras. On start that context is copied into a field and used
 * to load the requests tutorial; refresh shows the tutorial and detach dismisses it. Refresh does
 * nothing beyond the superclass when the fragment has no context.
 */
package com.brivitra.patientengagement.requests;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

/**
 * The implementation of {@link MyChartWebViewFragmentManager} used for WP Requests
 */
public class RequestsWebViewFragmentManager extends MyChartWebViewFragmentManager {
    private final static String KEY_ENCOUNTER_CONTEXT = "RequestsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    private PETutorialUIModel tutorialModel;

    private EncounterContext encounterContext;

    /**
     * A manager made with new alone has no encounter in its extras and loads no tutorial unless
     * setEncounterContext is called before start.
     */
    public static RequestsWebViewFragmentManager create(EncounterContext encounterContext) {
        RequestsWebViewFragmentManager fragmentManager = new RequestsWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        return fragmentManager;
    }

    /**
     * Sets the encounter context for requests
     *
     * @param encounterContext the encounter context
     */
    public void setEncounterContext(EncounterContext encounterContext) {
        getExtras().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment myChartWebViewFragment) {
        super.onFragmentStart(myChartWebViewFragment);
        // Both the key and a non-null value are required, so a context stored as null leaves the
        // tutorial model null.
        if (getExtras().containsKey(KEY_ENCOUNTER_CONTEXT) && getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            this.encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialModel = PETutorialController.loadFromResource(myChartWebViewFragment.getContext(),
                    R.raw.requests_tutorial, encounterContext);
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
        // Unlike the questionnaires manager, the context check comes before the extras fallback,
        // so a detached fragment leaves the field unchanged.
        if (myChartWebViewFragment.getContext() == null) {
            return;
        }
        // Fall back to the extras if the field has not been set.
        if (null == this.encounterContext) {
            this.encounterContext = getExtras().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        // This shows the model loaded in onFragmentStart; the field fallback above does not reload
        // it.
        PETutorialController.show(tutorialModel, myChartWebViewFragment);
    }
}

/*
 * Hosts the problem list for an encounter, with a switcher fragment from the MyChartNow component
 * above a content area. When the view is created it asks that component for a switcher, attaches
 * it, and fills the content area for the switcher's current context. Later switches arrive through
 * onContextSwitched, which shows the encounter-specific list for the encounter context and the
 * health summary for any other context. The title given in the arguments is applied on every
 * resume.
 */
package com.brivitra.patientengagement.problemlist.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.problemlist.R;

public class ProblemListParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ACTIVITY_TITLE";

    private EncounterContext encounterContext;
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    private String activityTitle;

    public static ProblemListParentFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        ProblemListParentFragment fragment = new ProblemListParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A parent fragment acting as host wins over the activity; returns null when neither is a
     * host.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }

    /**
     * Sends the title to the host as a message when one exists; otherwise it sets the activity
     * title directly.
     */
    private void updateTitle() {
        if (getComponentHost() != null) {
            getComponentHost().showMessage(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values stay null if the fragment was not built through newInstance.
        if (getArguments() != null) {
            this.encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_problemlist_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, so the title comes back after another screen has changed it.
        this.updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without the MyChartNow component or a switcher, nothing is attached and the content area
        // stays empty.
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if(myChartNowComponentAPI == null) {
            return;
        }
        this.switcher = myChartNowComponentAPI.getNowSwitcher(encounterContext, "WB_PROBLEMS");
        if(this.switcher == null) {
            return;
        }

        this.attachSwitcherFragment();
        // Called directly with the current context so the content area is filled on first display,
        // not only after the user switches.
        this.onContextSwitched(this.switcher.getSwitcherContext());

    }

    private void attachSwitcherFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace, rather than add, keeps a single switcher in the container.
        transaction.replace(R.id.wp_problemlist_parent_fragment_switcher_layout, switcher.getFragment());
        transaction.commit();
    }

    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only the Encounter context gets the encounter-specific list; every other value falls
        // through to the health summary.
        if(context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            EncounterSpecificProblemListFragment encounterSpecificProblemListFragment =
                    EncounterSpecificProblemListFragment.newInstance(encounterContext);
            transaction.replace(R.id.wp_problemlist_parent_fragment_content_layout, encounterSpecificProblemListFragment);
        } else {
            IHealthSummaryBridgingComponentAPI healthSummaryBridgingComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HealthSummaryBridging, IHealthSummaryBridgingComponentAPI.class);
            if(healthSummaryBridgingComponentAPI == null) {
                // Returns before commit, so the transaction is dropped and whatever content was
                // already showing stays in place.
                return;
            }
            Fragment healthSummaryFragment = healthSummaryBridgingComponentAPI.createHealthSummaryFragment(getContext());
            transaction.replace(R.id.wp_problemlist_parent_fragment_content_layout, healthSummaryFragment);
        }
        transaction.commit();

    }
}

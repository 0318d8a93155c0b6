/*
 * Hosts the medications content under a MyChartNow switcher and acts as the component host for
 * whatever child it shows. onViewCreated fetches the switcher for WB_MEDICATIONS, places its
 * fragment in the switcher layout and calls onContextSwitched with the switcher's current context.
 * onContextSwitched fills the content layout with the encounter fragment for the Encounter context
 * and with the bridged general medications fragment otherwise. Host calls from children are mostly
 * forwarded to this fragment's own host, found through the parent fragment and then the activity.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.R;

/**
 * A fragment component hosting {@link EncounterSpecificMedicationsFragment}. It follows the MyChartNow switching pattern.
 * Outside the encounter context, the general medications fragment is shown instead.
 */

public class EncounterSpecificMedicationsParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, IComponentHost, IComponentFragment {
    /**
     * Filled in onCreate from the arguments written by newInstance.
     */
    private EncounterContext encounterContext;
    /**
     * Stays null when the MyChartNow API or its switcher is unavailable, and then no content is
     * ever shown.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    private String activityTitle;

    /**
     * Only called after onViewCreated has checked that switcher is not null.
     */
    private void showSwitcherFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_switcher_layout, switcher.getFragment());
        transaction.commit();
    }

    /**
     * Checks the activity as a fallback, where the child fragment checks its context; a null
     * result makes the forwarding methods below do nothing.
     */
    private IComponentHost getComponentHost() {
        IComponentHost componentHost = null;

        if(getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            componentHost = (IComponentHost) getActivity();
        }

        return componentHost;
    }

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ACTIVITY_TITLE";


    public static EncounterSpecificMedicationsParentFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        EncounterSpecificMedicationsParentFragment parentFragment = new EncounterSpecificMedicationsParentFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        parentFragment.setArguments(args);
        return parentFragment;
    }

    private void updateActivityTitle() {
        // A host shows the title through setComponentTitle; without a host, the activity title is set
        // directly.
        if(getComponentHost() != null) {
            getComponentHost().setComponentTitle(activityTitle);
        } else if(getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    /**
     * Each switch replaces whatever fragment is in the content layout, so only one content child
     * exists at a time.
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if(switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            transaction.replace(R.id.wp_content_layout, EncounterSpecificMedicationsFragment.newInstance(this.encounterContext));
        } else {
            IMedicationsBridgingComponentAPI medBridgingAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);

            // If the bridging API is not registered, the transaction is dropped uncommitted and
            // the current content stays.
            if (medBridgingAPI == null) {
                return;
            } else {
                transaction.replace(R.id.wp_content_layout, medBridgingAPI.createMedicationsFragment());
            }
        }

        transaction.commit();
    }


    @Override
    public boolean handleServiceError(WebServiceFailedException error) {
        // Returns false without a host, so the child falls back to its own error handling.
        if(getComponentHost() != null) {
            return getComponentHost().handleServiceError(error);
        }
        return false;
    }

    @Override
    public void setTitle(int i) {
        // Validate that this fragment is the fragment requesting a setTitle2 call before sending to componentHost
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        // The upward call passes this fragment's id rather than the child's, so the host is asked
        // about this fragment.
        if (fragment != null && fragment.getId() == i) {
            if(getComponentHost() != null) {
                getComponentHost().setTitle(this.getId());
            }
        }
    }

    @Override
    public void setComponentTitle(String title) {
        if(getComponentHost() != null) {
            getComponentHost().setComponentTitle(title);
        }
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        if(getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    /**
     * Loading and message requests from children stop here and are not forwarded.
     */
    @Override
    public void setLoading(boolean loading) {}

    @Override
    public void showMessage(String message) {}

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] views) {
        if(getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navigationType, views);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_encounterspecific_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again after returning from another screen.
        updateActivityTitle();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without the MyChartNow API or a switcher for WB_MEDICATIONS the view stays empty.
        IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (componentAPI == null) {
            return;
        }
        switcher = componentAPI.getNowSwitcher(encounterContext, "WB_MEDICATIONS");
        if(switcher == null) {
            return;
        }
        showSwitcherFragment();
        // The initial content comes from the switcher's current context through the same method
        // that later switches use.
        onContextSwitched(switcher.getSwitcherContext());
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if(getComponentHost() != null) {
            getComponentHost().onFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean handleError(WebServiceFailedException error) {
        if(getComponentHost() != null) {
            return getComponentHost().handleError(error);
        }
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        // Back presses go to the content child only when it is an IComponentFragment; false lets
        // the host handle them.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        if (fragment instanceof IComponentFragment) {
            return ((IComponentFragment) fragment).handleBackPressed();
        }
        return false;
    }

    @Override
    public void refreshComponent() {}
}

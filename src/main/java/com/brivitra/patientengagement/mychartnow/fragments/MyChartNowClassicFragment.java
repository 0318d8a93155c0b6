/*
 * Hosts the classic screen for one patient: it fetches a NowInfo for the patient context, splits
 * the encounter's features into header, activity and widget groups, and places a child fragment
 * for each group in one transaction. It also serves as the component host for those children and
 * passes navigation and error calls up to its parent fragment or activity. After binding it may
 * open a welcome popup; its result, returned with request code 1, can record a dismissal in shared
 * preferences keyed by context and encounter, and welcomeShown is saved across recreation so a
 * popup already showing is not launched again.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;

public class MyChartNowClassicFragment extends Fragment implements IComponentHost {
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowClassicFragment.KEY_PATIENT_CONTEXT";

    /**
     * Null until the fetch completes; bindNowInfo sets it, and the activity header and welcome
     * logic read it.
     */
    private NowInfo nowInfo;
    /**
     * True from launching the popup until its result arrives; saved and restored with the instance
     * state.
     */
    private boolean welcomeShown;

    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowClassicFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_classic_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Restoring the flag keeps a recreated fragment from launching a second popup while one is
        // already showing.
        if (savedInstanceState != null) {
            welcomeShown = savedInstanceState.getBoolean(
                    ".mychartnow.fragments.MyChartNowClassicFragment._isShowingWelcomeMessage");
        }

        // Uses the registered API instance when there is one, else a new one.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (componentAPI == null) {
            componentAPI = new MyChartNowComponentAPI();
        }

        // The fetch runs on each view creation and is asynchronous; success binds the result and
        // failure goes to forwardError.
        componentAPI.fetchNowInfo(getPatientContext(), new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo response) {
                MyChartNowClassicFragment.this.bindNowInfo(response);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsfe) {
                MyChartNowClassicFragment.this.forwardError(wsfe);
            }
        });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(".mychartnow.fragments.MyChartNowClassicFragment._isShowingWelcomeMessage", welcomeShown);
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * replace swaps out a header placed by an earlier bind instead of stacking a second one.
     */
    private void addHeaderFragment(
            FragmentTransaction transaction, NowInfo nowInfo, ArrayList<Feature> buttonPlusFeatures) {

        Fragment headerFragment =
                ClassicNowHeaderFragment.newInstance(getPatientContext(), nowInfo, buttonPlusFeatures);

        transaction.replace(R.id.header_fragment_holder, headerFragment);
    }

    private void addActivityFragment(
            FragmentTransaction transaction, PatientContext patientContext, EncounterContext
            encounterContext, ArrayList<Feature> features) {
        // The header stays null unless nowInfo, its encounter and the context ID are all present,
        // and a null header makes the activities fragment hide its header view.
        CharSequence activityHeader = null;
        // Reads the field, so bindNowInfo stores nowInfo before calling this.
        NowInfo activityInfo = nowInfo;
        if (activityInfo != null) {
            NowEncounter nowEnc = activityInfo.getEncounter();
            if (nowEnc != null) {
                NowContextID nowEncID = nowEnc.getContextID();
                if (nowEncID != null) {
                    activityHeader = nowEncID.getActivityHeader(getContext(), patientContext);
                }
            }
        }

        Fragment activityFragment = MyChartNowActivitiesFragment.newInstance(patientContext, encounterContext, features, activityHeader);
        transaction.replace(R.id.activity_fragment_holder, activityFragment);
    }

    private void addWidgetFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext,
                                   Feature widgetFeature) {
        Fragment widgetFragment = ClassicNowWidgetFragment.newInstance(patientContext, encounterContext, widgetFeature);
        if (widgetFragment != null) {
            // Widgets are added rather than replaced, so bindNowInfo removes the old ones in the
            // same transaction first.
            transaction.add(R.id.widget_fragments, widgetFragment);
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException exception) {
        // Returns false when there is no host to handle the error.
        IComponentHost componentHost = getComponentHost();
        return componentHost != null && componentHost.handleServiceError(exception);
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType type, Pair<View, String>[] transitions) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null) {
            componentHost.navigateWithTransitions(fragment, type, transitions);
        }
    }

    @Override
    public void setTitle(int pageFlags) {
        Fragment fragment = getChildFragmentManager().findFragmentById(pageFlags);
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void setComponentTitle(String title) {
    }

    @Override
    public void setLoading(boolean loading) {
        // Do nothing at the moment
    }

    @Override
    public boolean handleError(WebServiceFailedException exception) {
        IComponentHost componentHost = getComponentHost();
        return componentHost != null && componentHost.handleError(exception);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null) {
            componentHost.navigateTo(fragment, navigationType);
        }
    }

    /**
     * A parent fragment that is a host takes precedence over the activity context; null when
     * neither is one.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }

        return null;
    }

    /**
     * Unlike getComponentHost, only the activity context is checked here.
     */
    private void forwardError(WebServiceFailedException exception) {
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost) getContext()).handleServiceError(exception);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one passed to launchWelcomePopup. Results 1 and 2 record a
        // dismissal, and any result clears welcomeShown so a later bind can show the popup again
        // unless the dismissal was recorded.
        if (requestCode == 1) {
            if (resultCode == 1 || resultCode == 2) {
                dismissWelcome();
            }
            welcomeShown = false;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Writes a flag whose key joins the context ID and encounter identifier, e.g. "A" and "42"
     * give a key ending "welcomeMessageDismissed_A_42"; apply saves it in the background.
     */
    private void dismissWelcome() {
        if (getContext() == null) {
            return;
        }

        // Skip if any part of the model is missing.
        if (nowInfo == null || nowInfo.getEncounter() == null || nowInfo.getEncounter() == null
                || nowInfo.getEncounter().getContextID() == null) {
            return;
        }

        NowContextID contextID = nowInfo.getEncounter().getContextID();
        SharedPreferences.Editor editor = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_"
                + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), true);
        editor.apply();
    }

    /**
     * Expects nowInfo to be non-null, which showWelcomeIfNeeded checks. A missing context, context
     * ID or encounter counts as due; otherwise the welcome is due until the dismissal flag for
     * this context and encounter is set.
     */
    private boolean isWelcomeDue(NowContextID contextID) {
        if (getContext() == null || contextID == null || nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        return !prefs.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_"
                + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), false);
    }

    // Displays the welcome view if it is due and not already showing.
    private void showWelcomeIfNeeded() {
        if (welcomeShown || nowInfo == null ||
                !isWelcomeDue(nowInfo.getContextID())) {
            return;
        }
        // The flag is set before launching, so a rebind before the result arrives does not open a
        // second popup.
        welcomeShown = true;
        MyChartNowWelcomeFragment.launchWelcomePopup(this, getPatientContext(), nowInfo, 1);
    }

    private void bindNowInfo(NowInfo nowInfo) {
        PatientContext patientContext = getPatientContext();
        NowEncounter nowEncounter = nowInfo.getEncounter();
        if (patientContext == null) {
            return;
        }

        // Stored even when the view is gone, so welcome dismissal can still use it.
        this.nowInfo = nowInfo;

        View view = getView();
        if (view == null) {
            return;
        }

        // First, register our nowEncounter with the ContextProvider
        ContextProvider.getInstance().setEncounters(patientContext.getOrganization(), patientContext.getUser(),
                patientContext.getPatient(), Collections.singletonList(nowEncounter));

        // Without a bedside context no child fragments are placed and no welcome is checked.
        BedsideContext bedsideContext = ContextProvider.getInstance().createBedsideContext(
                patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(),
                nowEncounter);
        if (bedsideContext ==  null) {
            return;
        }

        // Check what we actually got and organize it.
        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> buttonPlusFeatures = new ArrayList<>();
        for (Feature feature : nowEncounter.getFeatures()) {
            // Widget is tested before button+, so a feature that is both goes to the widgets.
            if (feature.getActivity().isWidget()) {
                // widgetFeatures are displayed beneath the list as boxes
                widgetFeatures.add(feature);
            } else if (feature.getActivity().isButtonPlus()) {
                // Button+ features are displayed in the header.
                buttonPlusFeatures.add(feature);
            } else {
                // anything else is an "activity".
                activityFeatures.add(feature);
            }
        }

        // Go ahead and add our main views.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        addHeaderFragment(transaction, nowInfo, buttonPlusFeatures);
        addActivityFragment(transaction, patientContext, bedsideContext,activityFeatures);

        // Remove previously added widget fragments
        for (Fragment frag: getChildFragmentManager().getFragments()) {
            if (frag instanceof ClassicNowWidgetFragment) {
                transaction.remove(frag);
            }
        }

        // Add widgets which the user has appropriate security for
        for (Feature feature : widgetFeatures) {
            // Only widgets are filtered by security here; the activities fragment filters its own
            // features.
            if (feature.getActivity().hasSecurityForEncounter(bedsideContext)) {
                addWidgetFragment(transaction, patientContext, bedsideContext, feature);
            }
        }
        // The fetch can complete after state is saved, and a plain commit would then throw
        // IllegalStateException.
        transaction.commitAllowingStateLoss();

        // The footer images come from the NowInfo's context ID.
        ((ImageView) view.findViewById(R.id.footerImageLeft)).setImageResource(nowInfo.getContextID().getFooterImageLeft());
        ((ImageView) view.findViewById(R.id.footerImageRight)).setImageResource(nowInfo.getContextID().getFooterImageRight());

        // Runs last, after nowInfo is stored and the children are placed.
        showWelcomeIfNeeded();
    }
}

/*
 * Hosts one feature screen as an embedded widget: it shows the feature's display name as a header
 * and, on first resume, places the fragment returned by the feature's launch activity into a
 * holder view as a child. Patient context, encounter context and feature travel in the arguments
 * bundle built by newInstance and are re-read on each use. As an IComponentHost for that child, it
 * forwards loading, error and navigation calls to its own host, the parent fragment or else the
 * activity, and drops any that arrive when neither is a host. Messages and component titles from
 * the child are ignored.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;

public class MyChartNowWidgetFragment extends Fragment implements IComponentHost {

    /**
     * These strings key the parcelables that newInstance writes and the private getters read, so
     * the two sides must agree; the arguments bundle is also saved with the fragment's state.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowWidgetFragment.KEY_FEATURE";

    /**
     * Set only after a child commit succeeds, so the same instance never launches a second child,
     * even if the holder is emptied later.
     */
    private boolean launched = false;

    @SuppressWarnings("deprecation")
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent; callers must handle null.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * The parent fragment wins over the activity; the lookup is repeated on every call, so
     * forwarded calls follow whatever host the fragment is attached to at that moment.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        } else {
            return null;
        }
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private Feature getFeature() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE)) {
            return getArguments().getParcelable(KEY_FEATURE);
        }
        return null;
    }

    /**
     * Arguments are stored as parcelables, so each value may be null here; onCreateView and
     * onResume check for null before use.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment fragment = new MyChartNowWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setLoading(boolean loading) {
        // Without a host the call is dropped and no loading state is shown anywhere.
        if (getComponentHost() != null) {
            getComponentHost().setLoading(loading);
        }
    }

    @Override
    public void showMessage(String message) {
        // Messages are not shown by this widget.
    }

    @Override
    public void setComponentTitle(String title) {
        // Titles are not shown by this widget.
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        // Reports the error as unhandled (false) when no host is found, leaving the caller to deal
        // with it.
        return getComponentHost() != null && getComponentHost().handleServiceError(e);
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType type, Pair<View, String>[] transitions) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, type, transitions);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The id is used to find a child fragment in this fragment's own child manager; a matching
        // fragment that is added is removed, and any other id does nothing.
        Fragment fragment = getChildFragmentManager().findFragmentById(titleId);
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType type) {
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, parent, false);
        Feature feature = getFeature();
        // A missing feature yields a null title, which hides the header below.
        String featureTitle = feature == null ? null : feature.getDisplayName(ret.getContext(), getPatientContext());
        TextView featureTitleTextView = ret.findViewById(R.id.wp_mychart_now_widget_header);
        if (!StringUtils.isBlank(featureTitle)) {
            // The branded header color is applied only when patient context, organization and
            // theme are all present; otherwise the layout's default color stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                featureTitleTextView.setTextColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            featureTitleTextView.setText(featureTitle);
            featureTitleTextView.setAllCaps(false);
            featureTitleTextView.setVisibility(View.VISIBLE);
        } else {
            featureTitleTextView.setVisibility(View.GONE);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The holder check stops a second launch when the child manager already holds a child,
        // such as one restored after the view was recreated, because the launched flag starts
        // false on a new instance.
        if (!launched && getChildFragmentManager().findFragmentById(R.id.wp_mychart_now_widget_holder) == null) {
            Feature feature = getFeature();
            if (feature != null) {
                PatientContext patientContext = getPatientContext();
                EncounterContext encounterContext = getEncounterContext();
                Context context = getContext();
                // If any input is missing, or the launch fragment is null, nothing is committed
                // and launched stays false, so the next onResume tries again.
                if (patientContext != null && encounterContext != null && context != null) {
                    Fragment fragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
                    if (fragment != null) {
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.wp_mychart_now_widget_holder, fragment);
                        fragmentTransaction.commit();
                        launched = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean handleError(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().handleError(e);
    }
}

package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

/**
 * Fragment that displays a MyChartNowWidgetFragment for the classic experience
 */
public class ClassicNowWidgetFragment extends Fragment implements IComponentHost{

    /**
     * Keys are private to this class, so they are only set through newInstance.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Set only after a child fragment has been committed, so each instance embeds the feature once
     * rather than on every onResume. The flag is not saved across recreation.
     */
    private boolean fragmentLaunched;

    private @Nullable PatientContext getPatientContext(){
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)){
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Parent fragment first, then the Android context. Returns null when neither implements
     * IComponentHost, and callers then drop the request.
     */
    private @Nullable IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return ((IComponentHost)getParentFragment());
        } else if (getContext() instanceof IComponentHost) {
            return ((IComponentHost)getContext());
        }
        return null;
    }

    private @Nullable EncounterContext getEncounterContext() {
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)){
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private @Nullable Feature getFeature(){
        if(getArguments() != null && getArguments().containsKey(KEY_FEATURE)){
            return getArguments().getParcelable(KEY_FEATURE);
        }

        return null;
    }

    /**
     * Creates a new instance of this fragment
     * @param patientContext        (required) The {@link PatientContext} for the current user.
     * @param encounterContext      (required) The {@link EncounterContext} for the current encounter
     * @param feature               (required) The feature that will eventually be launched
     * @return a new instance of {@link ClassicNowWidgetFragment}
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, Feature feature){
        Fragment fragment = new ClassicNowWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_FEATURE, feature);
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Called from the component host when an error is received
     * @param e The {@link WebServiceFailedException} received
     * @return True if the parent component host handled the error
     */
    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        IComponentHost componentHost = getComponentHost();
        // Returns false when there is no host, so the error counts as unhandled.
        return componentHost != null && componentHost.handleServiceError(e);
    }

    /**
     * Messages are ignored by this fragment.
     * @param message The error message from the session
     */
    @Override
    public void showMessage(String message) {

    }

    @Override
    public void setComponentTitle(String title) {

    }

    /**
     * Called from the component host when the loading state is changed
     * @param loading If the component host is in the loading state or not
     */
    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * Called from the component host when an error is received
     * @param e The {@link WebServiceFailedException} received
     * @return True if the parent component host handled the error
     */
    @Override
    public boolean handleError(WebServiceFailedException e) {
        IComponentHost componentHost = getComponentHost();
        return (componentHost != null && componentHost.handleError(e));
    }

    /**
     * Called when a component needs to navigate with animations
     * @param component The fragment to navigate to
     * @param navigationType (required) The type of navigation being done
     * @param pairs The shared element pairs for the transition
     */
    @Override
    public void navigateWithTransitions(Fragment component, NavigationType navigationType, Pair<View, String>[] pairs) {
        IComponentHost componentHost = getComponentHost();
        // This null check calls getComponentHost again instead of reusing the value fetched above.
        if(getComponentHost() != null){
            componentHost.navigateWithTransitions(component,navigationType, pairs);
        }
    }

    /**
     * Removes the child fragment with the given id if it is added.
     * @param textId The id of the child fragment
     */
    @Override
    public void setTitle(int textId) {
        Fragment titleFragment = getChildFragmentManager().findFragmentById(textId);
        if(titleFragment != null && titleFragment.isAdded()){
            getChildFragmentManager().beginTransaction().remove(titleFragment).commit();
        }
    }

    /**
     * Navigate to {@param fragment} with {@param navigationType}.
     * @param fragment (required) The fragment to launch.
     * @param navigationType (required) The type of navigation being done
     */
    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null) {
            componentHost.navigateTo(fragment, navigationType);
        }
    }

    /**
     * Called when the fragment is ready to have it's view created.
     * @param inflater The inflater for the view.
     * @param container The container that will hold the view
     * @param savedInstanceState <b>Not Used</b> Stored state of the fragment.
     * @return The view generated for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);

        //Set the header
        String text = null;
        Feature feature = getFeature();
        if (feature != null) {
            // The header uses the same display name that onResume passes as the launched
            // fragment's title.
            text = feature.getDisplayName(view.getContext(), getPatientContext());
        }
        TextView textView = view.findViewById(R.id.wp_mychart_now_widget_header);

        // The header is hidden whenever the feature, its name or the patient context yields blank
        // text.
        if(!StringUtils.isBlank(text)) {
            if(getPatientContext() != null && getPatientContext().getOrganization() != null
                    && getPatientContext().getOrganization().getTheme() != null) {
                int headerTextColor = getPatientContext().getOrganization().getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
                textView.setTextColor(headerTextColor);
            }
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The launch is deferred to onResume and guarded so that returning to this fragment does
        // not replace the embedded child again.
        if (!fragmentLaunched && getChildFragmentManager().findFragmentById(R.id.wp_mychart_now_widget_holder) == null) {
            Feature feature = getFeature();
            if (feature != null) {
                PatientContext patientContext = getPatientContext();
                EncounterContext encounterContext = getEncounterContext();
                Context context = getContext();

                if (patientContext != null && encounterContext != null && context != null) {
                    String title = feature.getDisplayName(context, patientContext);
                    // A null launch fragment leaves the flag false, so the next onResume tries the
                    // launch again.
                    Fragment componentFragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, title);

                    if (componentFragment != null) {
                        FragmentTransaction childManager = getChildFragmentManager().beginTransaction();
                        // Replaces whatever is in the holder view; the holder comes from the
                        // layout inflated in onCreateView.
                        childManager.replace(R.id.wp_mychart_now_widget_holder, componentFragment);
                        childManager.commit();
                        fragmentLaunched = true;
                    }
                }
            }
        }
    }
}

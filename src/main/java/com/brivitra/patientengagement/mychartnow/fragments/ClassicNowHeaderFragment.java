/*
 * Builds a header for an encounter from three arguments stored by newInstance: a patient context,
 * a NowInfo and a feature list. onCreateView reads them back, fills in the title, icon, start and
 * end dates, problem labels and button, then starts a background animation that onDestroy
 * releases. The problems button builds an encounter context through ContextProvider and hands the
 * Problems fragment to the nearest IComponentHost, checking the parent fragment first and then the
 * hosting context. Each argument getter returns null when its key is absent, so every consumer
 * checks for null before using it.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * Fragment that displays the header content for MyChart Classic.
 */

public class ClassicNowHeaderFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and the getters below. A fragment created without
     * newInstance has no such keys, so it shows only the bare inflated layout.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO";
    private static final String KEY_FEATURES = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES";

    /**
     * Assigned only in onCreateView when all header inputs are present; it stays null otherwise,
     * which is why onDestroy checks it before releasing.
     */
    private GifView headerAnimation;

    /**
     * Returns null when the fragment has no arguments or the key was never stored.
     */
    private @Nullable PatientContext getPatientContext(){
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)){
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Builds a new bedside context on every call from the singleton ContextProvider. It returns
     * null unless both the patient context and the encounter are present. Both launchProblems and
     * bindProblemLabels call this, so they each get their own instance.
     */
    private @Nullable EncounterContext getEncounterContext() {
        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = getEncounter();
        if (patientContext != null && encounter != null) {
            return ContextProvider.getInstance().createBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), getEncounter());
        }
        return null;
    }

    /**
     * Creates a new instance of this fragment
     * @param patientContext        (required) The {@link PatientContext} for the current user.
     * @param nowInfo               (required) The Encounter information for the current page
     * @param features              (required) The List of Features
     * @return a new instance of {@link ClassicNowHeaderFragment}
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo nowInfo, ArrayList<Feature> features){
        Fragment fragment = new ClassicNowHeaderFragment();
        // None of the inputs is checked here. A null value stored under a key still makes
        // containsKey true, and the matching getter then returns null.
        Bundle args = new Bundle();
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelableArrayList(KEY_FEATURES, features);
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Null when the NowInfo argument is missing; otherwise whatever encounter the NowInfo holds.
     */
    private @Nullable NowEncounter getEncounter(){
        NowInfo nowInfo = getNowInfo();
        if(nowInfo != null){
            return nowInfo.getEncounter();
        }
        return null;
    }

    private @Nullable NowInfo getNowInfo(){
        if(getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)){
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    /**
     * Resolves the Problems display name, builds its launch fragment and starts it as a new
     * workflow. It does nothing if a context is missing, no fragment is built or no host is found.
     */
    private void launchProblems(){
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();

        if(patientContext != null && encounterContext != null && context != null) {
            ArrayList<Feature> features = getFeatures();

            // The default name is kept when the feature list is null or has no Problems entry; the
            // first matching entry wins.
            String featureName = MyChartNowFeatureType.Problems.getDefaultName(context, patientContext);
            if (features != null) {
                for (Feature feature : features) {
                    if (feature.getActivity().equals(MyChartNowFeatureType.Problems)) {
                        featureName = feature.getDisplayName(context, patientContext);
                        break;
                    }
                }
            }

            Fragment launchFragment = MyChartNowFeatureType.Problems.getLaunchFragment(patientContext, encounterContext, context, featureName);

            if (launchFragment != null) {
                // A host parent fragment takes priority, so the hosting context is asked only when
                // the fragment is not nested in a host.
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(launchFragment, NavigationType.NEW_WORKFLOW);
                } else if(getContext() instanceof IComponentHost){
                    ((IComponentHost)getContext()).navigateTo(launchFragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    /**
     * Sets the text for the primary and secondary label. Depending on the size of the types encounter reasons, the text displayed can vary.
     * @param rootView The layout view
     * @param patientContext The Patient Context for the user
     * @param encounter Information about the encounter
     */
    private void bindProblemLabels(View rootView, PatientContext patientContext, NowEncounter encounter) {

        // These three views must exist in the inflated layout. Every branch below sets their
        // visibility.
        final TextView primary = rootView.findViewById(R.id.primaryProblemLabel);
        final TextView secondary = rootView.findViewById(R.id.secondaryProblemLabel);
        final Button problemsButton = rootView.findViewById(R.id.problemButton);

        // Stays false unless the feature list contains a Problems entry and that feature type
        // grants security for this encounter context. For example, a feature list without Problems
        // hides all three views.
        boolean hasSecurityForProblems = false;

        ArrayList<Feature> features = getFeatures();
        EncounterContext encounterContext = getEncounterContext();
        if (features != null && encounterContext != null) {
            for (Feature feature : features) {
                if (feature.getActivity().equals(MyChartNowFeatureType.Problems)) {
                    hasSecurityForProblems = MyChartNowFeatureType.Problems.hasSecurityForEncounter(encounterContext);
                    break;
                }
            }
        }

        String primaryText = "";
        String secondaryText = "";

        ArrayList<EncounterReason> encounterReasons;
        final Context context = getContext();
        String nickname = null;
        // If the patient is null, the nickname stays null and the proxy wording below is never
        // chosen.
        IPEPerson patient = patientContext.getPatient();
        if(patient != null) {
            nickname = patient.getNickname();
        }
        //Get the encounter reasons from the now encounter
        encounterReasons = encounter.getEncounterReasons();


        // Also covers a null or empty reason list. In each case the views are hidden and no click
        // listener is attached.
        if (!hasSecurityForProblems || encounterReasons == null || encounterReasons.isEmpty()) {
            primary.setVisibility(View.GONE);
            secondary.setVisibility(View.GONE);
            problemsButton.setVisibility(View.GONE);
            return;
        }
        problemsButton.setVisibility(View.VISIBLE);

        // The click reads the arguments again through launchProblems, so the launch uses the
        // fragment's current arguments rather than the values captured here.
        problemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProblems();
            }
        });

        String principalReason = null;

        // Only the first reason flagged principal is used.
        for (EncounterReason reason : encounterReasons) {
            if (reason.isPrincipal()) {
                principalReason = reason.getName();
                break;
            }
        }

        // For a proxy with a non-blank nickname, the proxy string is filled with the nickname and
        // the reason. Otherwise the plain one-problem string is used. With no context the text
        // becomes empty, which hides the primary label.
        if (principalReason != null) {
            if(patientContext.isPatientProxy() && !StringUtils.isBlank(nickname)){
                primaryText = context == null ? "" : StringUtils.getFormattedString(context,R.string.wp_now_problem_label_one_problem_name_proxy,nickname, principalReason);
            }
            else {
                primaryText = getString(R.string.wp_now_problem_label_one_problem_name, principalReason);
            }
        } else {
            // With no principal reason, the first reason in the list stands in. The proxy case
            // reuses the same proxy string, while the non-proxy case switches to the non-principal
            // wording.
            if(patientContext.isPatientProxy() && !StringUtils.isBlank(nickname)){
                primaryText = context == null ? "" : StringUtils.getFormattedString(context, R.string.wp_now_problem_label_one_problem_name_proxy, nickname , encounterReasons.get(0).getName());
            }
            else {
                primaryText = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, encounterReasons.get(0).getName());
            }
        }

        // Counts the reasons beyond the one shown in the primary label. For example, three reasons
        // give a quantity of 2, passed both as the plural selector and as the formatted "2". With
        // a single reason the secondary text stays empty and its label is hidden.
        if (encounterReasons.size() > 1) {
            secondaryText = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, (encounterReasons.size() - 1), Integer.toString((encounterReasons.size() - 1)));
        }
        // A blank text hides its label, so an empty secondary text never leaves a gap.
        primary.setVisibility(StringUtils.isBlank(primaryText) ? View.GONE : View.VISIBLE);
        secondary.setVisibility(StringUtils.isBlank(secondaryText) ? View.GONE : View.VISIBLE);

        primary.setText(primaryText);
        secondary.setText(secondaryText);

        // The branded header text color is applied only when both the organization and its theme
        // exist; otherwise the layout's colors remain.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            primary.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));   //Intended text color on header
            problemsButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        // The background color is fixed and does not depend on the theme.
        problemsButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
        problemsButton.setText(R.string.wp_now_problem_button_label);
        // The proxy hint names the patient by nickname and uses the same nickname test as the
        // primary text.
        if(patientContext.isPatientProxy() && !StringUtils.isBlank(nickname)) {
            problemsButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, nickname));
        } else {
            problemsButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
        }




    }

    /**
     * Package-private, unlike the other getters. It returns null when no features were stored.
     */
    ArrayList<Feature> getFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURES)) {
            return getArguments().getParcelableArrayList(KEY_FEATURES);
        }
        return null;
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
        // The view is not attached here because the fragment manager adds the returned root
        // itself.
        View rootView = inflater.inflate(R.layout.wp_mychart_now_classic_header_fragment, container,false);

        NowInfo nowInfo = getNowInfo();
        NowEncounter nowEncounter = getEncounter();
        PatientContext patientContext = getPatientContext();
        Context context = getContext();

        // If any of the four inputs is missing, the plain layout is returned without any content
        // and the animation is never started.
        if(nowInfo != null && nowEncounter != null && patientContext != null && context != null){
            //Set the title
            TextView title = rootView.findViewById(R.id.encounterTitle);
            // Balanced line breaking and hyphenation on TextView exist only from API 23 (M), so
            // older devices skip these calls.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
                title.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
            }
            title.setText(nowEncounter.getShortDescription(context, getPatientContext()));
            ImageView headerImage = rootView.findViewById(R.id.nowHeaderImage);
            // The encounter's icon only decides whether the image is shown; the drawable itself
            // comes from the NowInfo context ID's header icon.
            if(nowEncounter.getIcon() != 0) {
                headerImage.setImageResource(nowInfo.getContextID().getHeaderIcon());
            }else{
                headerImage.setVisibility(View.GONE);
            }

            if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
                // One branded color serves both as the title text color and as the tint for the
                // header image.
                int themeColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
                title.setTextColor(themeColor);
                headerImage.setColorFilter(themeColor);
            }

            //Set up the date icons
            ((ImageView) rootView.findViewById(R.id.startDateImage)).setImageResource(nowInfo.getContextID().getStartDateIcon());
            ((ImageView) rootView.findViewById(R.id.endDateImage)).setImageResource(nowInfo.getContextID().getEndDateIcon());

            //Handle dates
            View startDateContainer = rootView.findViewById(R.id.startDateContainer);
            // A blank date string hides the whole start container. Otherwise the label gets its
            // visible text (false) and a separate accessibility description (true).
            CharSequence startDate = nowEncounter.getStartDateString(getContext());
            if(!StringUtils.isBlank(startDate)){
                TextView startLabel = rootView.findViewById(R.id.startHeaderLabel);
                startLabel.setText(nowInfo.getContextID().getStartDateLabel(context, false));
                startLabel.setContentDescription(nowInfo.getContextID().getStartDateLabel(context, true));

                TextView startDateLabel = rootView.findViewById(R.id.startDateLabel);
                startDateLabel.setText(startDate);

                startDateContainer.setVisibility(View.VISIBLE);
            }else{
                startDateContainer.setVisibility(View.GONE);
            }

            View endDateContainer = rootView.findViewById(R.id.endDateContainer);
            // The end date follows the same rules as the start date: a blank string hides its
            // container.
            CharSequence endDate = nowEncounter.getEndDateString(getContext());
            if(!StringUtils.isBlank(endDate)){
                TextView endLabel = rootView.findViewById(R.id.endHeaderLabel);
                endLabel.setText(nowInfo.getContextID().getEndDateLabel(context, false));
                endLabel.setContentDescription(nowInfo.getContextID().getEndDateLabel(context, true));
                TextView endDateLabel = rootView.findViewById(R.id.endDateLabel);
                endDateLabel.setText(endDate);

                endDateContainer.setVisibility(View.VISIBLE);
            }else{
                endDateContainer.setVisibility(View.GONE);
            }

            // Reached only after the checks above, so the patient context and encounter passed in
            // are never null.
            bindProblemLabels(rootView, patientContext,nowEncounter);

            // The animation resource comes from the encounter's own context ID, not from the
            // NowInfo's. That single resource is preloaded just before it is played.
            int resId = nowEncounter.getContextID().getHeaderBackgroundAnimation();
            headerAnimation = rootView.findViewById(R.id.headerBackgroundAnimation);
            headerAnimation.preloadGifs(new int[]{resId});
            headerAnimation.playGif(resId, -1);
        }
        return rootView;
    }

    /**
     * Called when the fragment is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Releases the animation only if onCreateView got far enough to assign it.
        super.onDestroy();
        if(headerAnimation != null) {
            headerAnimation.release();
        }
    }
}

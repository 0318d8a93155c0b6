/*
 * Builds the header card shown above the NOW feed for one patient encounter. onCreateView inflates
 * the layout and reads the PatientContext from the fragment arguments. It parses the patient's
 * NowContextID and uses it to set the title, spacer colour, date icons, background images and
 * header animation. Encounter data arrives separately through bindNowInfo, which caches NowInfo
 * and the feature list, fills the start and end date rows, and then calls updateProblemLabels to
 * show a problems summary and button. The button launches the Problems feature through an
 * IComponentHost. Two listeners on the activity window's shared-element transitions fade the
 * header in and out; they are added in onCreateView and removed in onDestroy.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * Renders the static Header for the NOW Feed.
 */
public class MyChartNowHeaderFragment extends Fragment {

    //Layout Elements
    private CardView headerCard;
    /**
     * Exposed through getPersonImageView for shared element transitions, and faded by both
     * transition listeners; stays null until onCreateView has run.
     */
    private PersonImageView profileImage;
    private View startDateContainer;
    private TextView startHeaderLabel;
    private TextView startDateLabel;
    private View endDateContainer;
    private TextView endHeaderLabel;
    private TextView endDateLabel;
    private TextView primaryProblemLabel;
    private TextView secondaryProblemLabel;
    private Button problemButton;
    /**
     * Played in onCreateView, hidden and shown by the transition listeners, and released in
     * onDestroy.
     */
    private GifView headerAnimation;

    /**
     * Cached by bindNowInfo so that data delivered before the view exists is applied again at the
     * end of onCreateView; features is also read later by launchProblems.
     */
    private NowInfo nowInfo;
    private ArrayList<Feature> features;
    /**
     * The same listener instances are kept so onDestroy can remove exactly what onCreateView added
     * to the activity window.
     */
    private HeaderEnterTransitionListener enterTransitionListener;
    private HeaderExitTransitionListener exitTransitionListener;

    /**
     * Required new instance for init args
     */
    public static Fragment getInstance(PatientContext patientContext) {
        // The PatientContext goes into the arguments Bundle rather than a field, so it comes back
        // with the arguments when the framework recreates the fragment; getPatientContext reads it
        // back.
        Fragment fragment = new MyChartNowHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundle key written by getInstance and read by getPatientContext.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT";

    /**
     * Returns null when there are no arguments or the key is absent; every caller treats null as
     * nothing to render or bind.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return patientContext;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View retval = inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);
        headerCard = retval.findViewById(R.id.headerCard);
        profileImage = retval.findViewById(R.id.nowHeaderProfileImage);
        startDateContainer = retval.findViewById(R.id.startDateContainer);
        startHeaderLabel = retval.findViewById(R.id.startHeaderLabel);
        startDateLabel = retval.findViewById(R.id.startDateLabel);
        endDateContainer = retval.findViewById(R.id.endDateContainer);
        endHeaderLabel = retval.findViewById(R.id.endHeaderLabel);
        endDateLabel = retval.findViewById(R.id.endDateLabel);
        primaryProblemLabel = retval.findViewById(R.id.primaryProblemLabel);
        secondaryProblemLabel = retval.findViewById(R.id.secondaryProblemLabel);
        problemButton = retval.findViewById(R.id.problemButton);
        headerAnimation = retval.findViewById(R.id.headerBackgroundAnimation);

        PatientContext myChartNowPatientContext = getPatientContext();

        // Without a context or patient nothing can be themed, so the bare layout is returned. The
        // view fields above are already set, but no transition listeners are registered.
        if (getContext() == null || myChartNowPatientContext == null || myChartNowPatientContext.getPatient() == null) {
            return retval;
        }

        // Turns the patient's context id string into a NowContextID; every later theming call
        // depends on it.
        NowContextID nowContextID = NowContextID.getValueFromString(myChartNowPatientContext.getPatient().getNowContextId());

        if (nowContextID == null) { //If the NowContextID is null, we can't render the proper theme, so return view.
            return retval;
        }

        ((TextView) retval.findViewById(R.id.encounterTitle)).setText(nowContextID.getShortDescription(getContext(), getPatientContext()));

        // Uses the same header background colour that is applied to the background placeholder
        // below, so the spacer and header match.
        retval.findViewById(R.id.headerActionBarSpacer).setBackgroundColor(nowContextID.getHeaderBackgroundColor(getContext()));

        if (this.profileImage != null) {
            // Passes an 80 dp size converted to pixels; the int cast drops any fractional pixel.
            this.profileImage.setPerson(myChartNowPatientContext.getPatient(), (int) UiUtil.dipToPixels(getContext(), 80f));
        }

        ((ImageView) retval.findViewById(R.id.startDateImage)).setImageResource(nowContextID.getStartDateIcon());

        ((ImageView) retval.findViewById(R.id.endDateImage)).setImageResource(nowContextID.getEndDateIcon());

        // The single animation resource is preloaded and then played straight away from the same
        // id.
        if (headerAnimation != null) {
            int animationResID = nowContextID.getHeaderBackgroundAnimation();
            headerAnimation.preloadGifs(new int[]{animationResID});
            headerAnimation.playGif(animationResID, -1);
        }

        // Gets both a background colour and a drawable, so the area keeps the header colour where
        // the drawable does not paint.
        ImageView headerBackgroundPlaceholder = retval.findViewById(R.id.headerBackgroundImagePlaceholder);
        headerBackgroundPlaceholder.setBackgroundColor(nowContextID.getHeaderBackgroundColor(getContext()));
        headerBackgroundPlaceholder.setImageDrawable(nowContextID.getItemFeedHeaderBackgroundImage(getContext()));

        ((ImageView) retval.findViewById(R.id.headerStartImagePlaceholder)).setImageResource(nowContextID.getItemFeedStartBackgroundImage());
        ((ImageView) retval.findViewById(R.id.headerEndImagePlaceholder)).setImageResource(nowContextID.getItemFeedEndBackgroundImage());

        // setBreakStrategy and setHyphenationFrequency exist only from API 23 (M), so older
        // devices keep the default line breaking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Balanced line breaks with normal hyphenation for the title
            ((TextView) retval.findViewById(R.id.encounterTitle)).setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            ((TextView) retval.findViewById(R.id.encounterTitle)).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        }

        // The listeners go on the activity window, which outlives this fragment; that is why
        // onDestroy removes them.
        if (getActivity() != null && getActivity().getWindow() != null) {
            enterTransitionListener = new HeaderEnterTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterTransitionListener);
            exitTransitionListener = new HeaderExitTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(exitTransitionListener);
        }
        // If bindNowInfo was called before the views existed, its early return skipped the UI
        // work, so the cached data is bound again now.
        if (nowInfo != null) {
            bindNowInfo(nowInfo, features);
        }

        return retval;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerAnimation != null) {
            headerAnimation.release();
        }

        if (getActivity() != null && getActivity().getWindow() != null) {
            if (enterTransitionListener != null) {
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterTransitionListener);
                enterTransitionListener = null;
            }

            if (exitTransitionListener != null) {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(exitTransitionListener);
                exitTransitionListener = null;
            }
        }
    }

    /**
     * Gets the PersonImageView for reuse in Shared Element Transitions
     * @return The PersonImageView
     */
    PersonImageView getPersonImageView() {
        // Returns null if called before onCreateView.
        return profileImage;
    }

    /**
     * Binds the nowInfo to the UI Elements
     * @param nowInfo The NowInfo to bind
     * @param features The features list
     */
    void bindNowInfo(@NonNull NowInfo nowInfo, @Nullable ArrayList<Feature>features) {
        // Stored before any checks, so a call that returns early below is replayed later by
        // onCreateView.
        this.nowInfo = nowInfo;
        this.features = features;

        // Derived from the nowInfo just stored; null when that NowInfo has no encounter.
        NowEncounter encounter = getNowEncounter();
        PatientContext patient = getPatientContext();
        Context context = getContext();

        //If there's nothing to bind, or all the layout elements aren't setup yet, just return;
        if (this.nowInfo == null || encounter == null || patient == null || context == null ||
                startDateContainer == null || startHeaderLabel == null || startDateLabel == null ||
                endDateContainer == null || endHeaderLabel == null || endDateLabel == null) {
            // Returns silently if any required view is missing, which happens when this runs
            // before onCreateView.
            return;
        }

        // A date row is shown only when its date string is not blank. The header label gets the
        // short text (false) and the content description gets the accessible text (true);
        // otherwise the whole container is GONE.
        CharSequence startDate = encounter.getStartDateString(getContext());
        if (!StringUtils.isBlank(startDate)) {
            startHeaderLabel.setText(nowInfo.getContextID().getStartDateLabel(context, false));
            startHeaderLabel.setContentDescription(nowInfo.getContextID().getStartDateLabel(context, true));
            startDateLabel.setText(startDate);
            startDateContainer.setVisibility(View.VISIBLE);
        } else {
            startDateContainer.setVisibility(View.GONE);
        }

        CharSequence endDate = encounter.getEndDateString(getContext());
        if (!StringUtils.isBlank(endDate)) {
            endHeaderLabel.setText(nowInfo.getContextID().getEndDateLabel(context, false));
            endHeaderLabel.setContentDescription(nowInfo.getContextID().getEndDateLabel(context, true));
            endDateLabel.setText(endDate);
            endDateContainer.setVisibility(View.VISIBLE);
        } else {
            endDateContainer.setVisibility(View.GONE);
        }

        // Called only after all null checks pass, which meets the @NonNull contract on patient and
        // encounter.
        updateProblemLabels(patient, encounter, features);
    }

    /**
     * Builds an EncounterContext from the NowInfo and PatientContext
     *
     * @return An EncounterContext built from the NowInfo and PatientContext, otherwise null
     */
    private EncounterContext buildEncounterContext() {
        // Returns null unless both the patient context and the NowInfo encounter are available;
        // both updateProblemLabels and launchProblems treat null as "problems unavailable".
        PatientContext patientContext = getPatientContext();
        NowEncounter nowEncounter = getNowEncounter();
        if (patientContext != null && nowEncounter != null) {
            return ContextProvider.getInstance().createBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), getNowEncounter());
        }
        return null;
    }

    /**
     * Finds the Encounter associated with this NowInfo.
     * @return The NowEncounter associated with this NowInfo
     */
    @Nullable
    private NowEncounter getNowEncounter() {
        if (this.nowInfo != null) {
            return this.nowInfo.getEncounter();
        }
        return null;
    }

    /**
     * Updates the Problems Labels and Button with the necessary info (Or hides them, if there are no encounter reasons)
     * @param patient The PatientContext to use
     * @param encounter  The NowEncounter to use
     * @param features The list of Features to use for the button text
     */
    private void updateProblemLabels(@NonNull PatientContext patient, @NonNull NowEncounter encounter, @Nullable ArrayList<Feature> features) {
        // The problem views are looked up in onCreateView, so nothing can be updated before then.
        if (this.primaryProblemLabel == null || secondaryProblemLabel == null || problemButton == null) {
            return;
        }

        EncounterContext encounterContext = buildEncounterContext();
        //Check to make sure the problems feature is loaded
        boolean problemsLoaded = false;
        // problemsLoaded becomes true only when the feature list contains a Problems feature and
        // the security check passes for this encounter. A null feature list or null
        // EncounterContext leaves it false, and all problem views are then hidden.
        if (features != null && encounterContext != null) {
            for (Feature feature : features) {
                if (feature.getActivity().equals(MyChartNowFeatureType.Problems) && MyChartNowFeatureType.Problems.hasSecurityForEncounter(encounterContext)) {
                    problemsLoaded = true;
                    break;
                }
            }
        }

        ArrayList<EncounterReason> encounterReasons = encounter.getEncounterReasons();

        // Any of the three conditions hides both labels and the button together, so no partial
        // summary is ever shown.
        if (!problemsLoaded || encounterReasons == null || encounterReasons.isEmpty()) {
            this.primaryProblemLabel.setVisibility(View.GONE);
            this.secondaryProblemLabel.setVisibility(View.GONE);
            this.problemButton.setVisibility(View.GONE);
            return;
        }

        // Shown and given its listener only after the checks pass; the hidden path never attaches
        // a listener.
        this.problemButton.setVisibility(View.VISIBLE);
        this.problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProblems();
            }
        });

        // The nickname is used only in the proxy wording, and only when isPatientProxy is true and
        // the nickname is not blank.
        String proxyName = null;
        if (patient.getPatient() != null) {
            proxyName = patient.getPatient().getNickname();
        }


        // Picks the first reason flagged principal; later principal reasons are ignored.
        EncounterReason principalReason = null;
        for (EncounterReason reason : encounterReasons) {
            if (reason.isPrincipal()) {
                principalReason = reason;
                break;
            }
        }

        String primaryLabelText = "";
        String secondaryLabelText = "";


        // A principal reason with a null name falls through to the first-reason branch. Example:
        // reasons [A, B(principal)] give B in the principal wording; if B's name is null, A is
        // used with the nonprincipal wording. In the proxy case, a null context leaves the text
        // empty and the label hidden.
        if (principalReason != null && principalReason.getName() != null) {
            if (patient.isPatientProxy() && !StringUtils.isBlank(proxyName)) {
                if (getContext() != null) {
                    primaryLabelText = StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, proxyName, principalReason.getName());
                }
            } else {
                primaryLabelText = getString(R.string.wp_now_problem_label_one_problem_name, principalReason.getName());
            }
        } else if (encounterReasons.size() > 0){ //No principal problem - use the first problem
            // Proxy wording is the same whether the reason is principal or not; only the non-proxy
            // wording tells them apart.
            if (patient.isPatientProxy() && !StringUtils.isBlank(proxyName)) {
                if (getContext() != null) {
                    primaryLabelText = StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, proxyName, encounterReasons.get(0).getName());
                }
            } else {
                primaryLabelText = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, encounterReasons.get(0).getName());
            }
        }

        // Counts every reason except one, whichever reason supplied the primary text. Example: 3
        // reasons give quantity 2, formatted as "2"; with a single reason the secondary label
        // stays empty and hidden.
        if (encounterReasons.size() > 1) {
            secondaryLabelText = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, encounterReasons.size() - 1, Integer.toString(encounterReasons.size() - 1));
        }

        // Empty text hides a label instead of leaving a blank line.
        this.primaryProblemLabel.setVisibility(StringUtils.isBlank(primaryLabelText) ? View.GONE : View.VISIBLE);
        this.secondaryProblemLabel.setVisibility(StringUtils.isBlank(secondaryLabelText) ? View.GONE : View.VISIBLE);

        this.primaryProblemLabel.setText(primaryLabelText);
        this.secondaryProblemLabel.setText(secondaryLabelText);

        // Branded colours are applied only when the organization has a theme; otherwise the
        // layout's own text colours remain.
        if (patient.getOrganization() != null && patient.getOrganization().getTheme() != null) {
            IPETheme theme = patient.getOrganization().getTheme();
            this.primaryProblemLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            this.problemButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        this.problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
        this.problemButton.setText(R.string.wp_now_problem_button_label);

        // The hint names the proxy under the same condition as the label wording.
        if (patient.isPatientProxy() && !StringUtils.isBlank(proxyName)) {
            this.problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, proxyName));
        } else {
            this.problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
        }
    }

    /**
     * Launches the Problems Feature if defined
     */
    private void launchProblems() {
        // Rebuilds the EncounterContext at click time and does nothing if the patient, encounter
        // or context has become unavailable.
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = buildEncounterContext();
        Context context = getContext();
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // Starts from the feature type's default name and replaces it with the display name of the
        // first Problems entry in the feature list, if there is one.
        String displayedName = MyChartNowFeatureType.Problems.getDefaultName(context, patientContext);
        if (features != null) {
            for (Feature feature : features) {
                if (feature.getActivity().equals(MyChartNowFeatureType.Problems)) {
                    displayedName = feature.getDisplayName(context, patientContext);
                    break;
                }
            }
        }
        // A parent fragment that is an IComponentHost takes priority over the hosting context. If
        // neither is a host, or no fragment is returned, the click has no effect.
        Fragment problemFragment = MyChartNowFeatureType.Problems.getLaunchFragment(patientContext, encounterContext, context, displayedName);
        if (problemFragment != null) {
            if (getParentFragment() instanceof IComponentHost) {
                ((IComponentHost)getParentFragment()).navigateTo(
                        problemFragment,
                        NavigationType.NEW_WORKFLOW);
            } else if (getContext() instanceof IComponentHost) {
                ((IComponentHost) getContext()).navigateTo(
                        problemFragment, NavigationType.NEW_WORKFLOW);
            }
        }
    }

    /**
     * On enter, the card and profile image start fully transparent and animate to opaque, while
     * the animation stays hidden until onTransitionEnd. Nothing is faded unless all three views
     * exist.
     */
    private class HeaderEnterTransitionListener implements Transition.TransitionListener {
        @Override
        public void onTransitionStart(Transition transition) {
            if (headerCard != null && profileImage != null && headerAnimation != null) {
                headerCard.setAlpha(0);
                headerCard.animate().alpha(1);
                profileImage.setAlpha(0);
                profileImage.animate().alpha(1);
                headerAnimation.setAlpha(0);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            if (headerAnimation != null) {
                headerAnimation.setAlpha(1);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }

    /**
     * On return, the card and profile image animate out and the animation is hidden at once.
     * Nothing restores their alpha afterwards.
     */
    private class HeaderExitTransitionListener implements Transition.TransitionListener {
        @Override
        public void onTransitionStart(Transition transition) {
            if (headerCard != null && profileImage != null && headerAnimation != null) {
                headerCard.animate().alpha(0);
                profileImage.animate().alpha(0);
                headerAnimation.setAlpha(0);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {

        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }
}

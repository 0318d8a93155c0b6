/*
 * A pre-login onboarding page that lists what the infection-control feature covers (tests,
 * vaccines, demographics) and explains unlinking a lost device, then lets the user enable the
 * feature or decline it. newInstance stores the patient context and two navigation flags in the
 * arguments. onCreateView finds the views and calls setupView, which reads those arguments, fills
 * the texts, applies the organization theme and hides the tests row when lab details can't be
 * viewed. The navigation control calls back into onNext, onAction and onBack, which only forward
 * to the page listener, so button presses do nothing until a listener is set or found on a parent
 * OnboardingHostFragment.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class CovidPreloginConfirmationFragment extends Fragment implements IOnboardingNavigationListener {

    private View rootView;

    private LinearLayout testsRow;

    private TextView titleText;

    private TextView testsText;
    private TextView vaccinesText;
    private TextView demographicsText;
    private TextView overviewText;
    private TextView lostDeviceText;

    private PatientContext patientContext;
    private OnboardingNavigationControlView navigationControl;
    private IOnboardingPageFragmentListener pageListener;
    private IComponentHost componentHost;
    /**
     * These defaults last only while the fragment has no arguments; readArguments overwrites both
     * from the bundle.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;

    /**
     * The isFromPrelogin flag is stored under the can-go-back key, so passing false makes
     * onCreateView hide the back button. The three keys must match the ones read in readArguments.
     */
    public static CovidPreloginConfirmationFragment newInstance(PatientContext patientContext, boolean isFromPrelogin, boolean isLast) {
        CovidPreloginConfirmationFragment fragment = new CovidPreloginConfirmationFragment();
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_PatientContext", patientContext);
        args.putBoolean("Onboarding_CanGoBack", isFromPrelogin);
        args.putBoolean("Onboarding_IsLast", isLast);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns without changing anything when the patient context, its organization or the theme is
     * missing, so the layout's own colors stay. Only the root background and the title color are
     * themed. titleText must already be bound, so this can only run after onCreateView has looked
     * up the views.
     */
    protected void applyTheme(View rootView){
        if (patientContext == null || patientContext.getOrganization() == null) {
            return;
        }
        IPETheme theme = patientContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
        rootView.setBackgroundColor(backgroundColor);

        int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        titleText.setTextColor(textColor);
    }

    /**
     * onCreateView shows the action button only when this text is non-blank, so an override that
     * returns a blank string removes the enable path.
     */
    protected String getEnableButtonText(){
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_enable_button);
    }

    /**
     * Runs from setupView each time the view is created. Without arguments the fields keep their
     * defaults or the values read last time.
     */
    public void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable("Onboarding_PatientContext");
            canGoBack = args.getBoolean("Onboarding_CanGoBack");
            isLast = args.getBoolean("Onboarding_IsLast");
        }
    }

    /**
     * Used as the next-button title only when this page is the last one.
     */
    protected String getDeclineButtonText() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_decline_button);
    }

    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    /**
     * On the last page, "next" finishes the flow with false, which is the decline path; on earlier
     * pages it moves to the following page. Without a listener the press is ignored.
     */
    @Override
    public void onNext() {
        if (pageListener != null) {
            if (isLast) {
                pageListener.onFinished(false);
            } else {
                pageListener.next();
            }
        }
    }

    @Override
    public void onPlayVideo() {
        // no-op
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_prelogin_confirmation, container, false);

        testsRow = (LinearLayout) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_tests_row);

        titleText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_title);

        overviewText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_text);
        testsText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_tests);
        vaccinesText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_vaccs);
        demographicsText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_demographics);
        lostDeviceText = (TextView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_lost_text);

        navigationControl = (OnboardingNavigationControlView) rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_control);
        // The parent host is asked for a listener only when none was set through setPageListener,
        // so a listener set explicitly before the view is created takes precedence.
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            setPageListener(((OnboardingHostFragment) getParentFragment()).getOnboardingView());
        }

        // setupView has to run before bind because it is what loads patientContext from the
        // arguments; bound first, the control would get a null context.
        setupView(rootView);
        navigationControl.bind(patientContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());

        // Only the last page relabels the next button with the decline text. The secondary,
        // neutral style below applies on every page.
        if(isLast){
            navigationControl.setNextTitle(getDeclineButtonText());
        }
        navigationControl.setNextButtonStyle(ButtonPriority.SECONDARY, ButtonTone.NEUTRAL);

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        // When shown, the action button leads to onAction, which finishes with true.
        if (!StringUtils.isBlank(getEnableButtonText())) {
            navigationControl.setActionTitle(getEnableButtonText());
            navigationControl.showActionButton();
        }

        return rootView;
    }

    public void setComponentHost(IComponentHost componentHost) {
        this.componentHost = componentHost;
    }

    public void setPageListener(IOnboardingPageFragmentListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * The arguments are read first so that setViewStrings, applyTheme and the lab-details check
     * all see the patient context. The tests row is only ever hidden here, never made visible
     * again.
     */
    public void setupView(View rootView) {
        readArguments();
        setViewStrings();
        applyTheme(rootView);

        if(!InfectionControlUtilities.canViewLabDetails(patientContext)){
            testsRow.setVisibility(View.GONE);
        }
    }

    /**
     * The fixed texts are always set. The lost-device text is built only when an organization
     * context with an organization exists; otherwise it keeps whatever the layout supplies.
     */
    protected void setViewStrings() {
        titleText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_title);

        overviewText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_intro_text);
        testsText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_tests_item);
        vaccinesText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_vaccs_item);
        demographicsText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_demo_item);

        String unlinkStr = getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_mobile_unlink);
        // The organization lookups run only after the null check below.
        OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
        if(null != orgContext && null != orgContext.getOrganization()){
            String covidTitleStr = orgContext.getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);
            String shareMyRecordStr = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SHARE_MY_RECORD);
            CharacterStyle bold = new StyleSpan(Typeface.BOLD);

            // One span object can be attached to a Spannable only once, since setting it again
            // moves it. The unlink text therefore uses the bold span itself, and the other two
            // arguments get distinct objects made with CharacterStyle.wrap.
            CharacterStyle[] unlinkStrStyle = new CharacterStyle[] { bold };

            // Each formatted argument gets its own wrapped instance of the bold span.
            CharacterStyle[] vaccStyle = new CharacterStyle[] {CharacterStyle.wrap(bold) };

            // Wrapping twice gives a third object, separate from both the span itself and the
            // single wrap used for the second argument.
            CharacterStyle[] covidTitleStrStyle = new CharacterStyle[] {
                    CharacterStyle.wrap(CharacterStyle.wrap(bold))
            };

            // The string array and the style array are in the same order: unlink text, activity
            // title, share-record text. So vaccStyle goes with the activity title and
            // covidTitleStrStyle goes with the share-record text.
            CharSequence labelText = UiUtil.formatStyledString(
                    getContext(),
                    new String[] {
                            unlinkStr,
                            covidTitleStr,
                            shareMyRecordStr
                    },
                    R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_text,
                    new CharacterStyle[][] {
                            unlinkStrStyle,
                            vaccStyle,
                            covidTitleStrStyle
                    }
            );
            lostDeviceText.setText(labelText);
        }
        // Asks for a new layout pass, because the changed texts can change the height of their
        // rows.
        rootView.requestLayout();
    }

    /**
     * The enable path finishes the flow with true. Without a listener it does nothing.
     */
    @Override
    public void onAction() {
        if(pageListener != null){
            pageListener.onFinished(true);
        }
    }

    /**
     * Back is forwarded to the listener only; this fragment keeps no back-stack state of its own.
     */
    @Override
    public void onBack() {
        if(pageListener != null){
            pageListener.onBack();
        }
    }



}

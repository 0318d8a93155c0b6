/*
 * Shows the screen where the user picks email or SMS for receiving a two-factor code, and passes
 * that choice on to the next screen. newInstance stores the user context, workflow and two-factor
 * information in the fragment arguments. Later steps read them back through the private getters
 * instead of keeping copies in fields. onCreateView binds the views, fills in text and wires
 * listeners, then hides parts based on the workflow, the user's delivery methods and the consent
 * settings. Clicks go through the host obtained in onAttach, which pushes onboarding or code-entry
 * fragments, while the consent links open through WebUtil.openCustomTab.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.ArrayList;

/**
 * Fragment for letting the user select the method for delivering their 2-Factor authentication code
 */
public class TwoFactorDeliverySelectionFragment extends Fragment {
    /**
     * Set in onAttach only when the attaching context implements IComponentHost; otherwise it
     * stays null, and every method that navigates or shows a message checks for that and does
     * nothing.
     */
    private IComponentHost host;

    /**
     * These view references are filled by findViewById in onCreateView and are null until then.
     */
    private TextView titleTextView;
    private TextView instructionsTextView;
    private CoreButton onboardingButton;
    private TextView promptTextView;
    private CoreButton emailButton;
    private CoreButton smsButton;
    private View smsConsentContainer;
    private TextView smsTextView;
    private CoreButton termsButton;
    private CoreButton privacyButton;

    /**
     * Creates a new instance of {@link TwoFactorDeliverySelectionFragment}.
     * @param userContext The user context this fragment is based on
     * @param twoFactorWorkflow The particular workflow this fragment is for
     * @param twoFactorInformation Information about two factor for the organization
     * @return A new instance of {@link TwoFactorDeliverySelectionFragment}.
     */
    public static TwoFactorDeliverySelectionFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        // Arguments go into a Bundle so the framework can restore them when it recreates the
        // fragment through the empty constructor; the user context is stored as Parcelable and the
        // workflow and information as Serializable, matching how the getters read them back.
        TwoFactorDeliverySelectionFragment fragment = new TwoFactorDeliverySelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_CONTEXT, userContext);
        args.putSerializable(ARG_TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        args.putSerializable(ARG_TWO_FACTOR_INFORMATION, twoFactorInformation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundle keys shared by newInstance and the private getters; if a key differs between the two,
     * the getter falls back to null or UNKNOWN.
     */
    private static final String ARG_USER_CONTEXT = "userContext";
    private static final String ARG_TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";
    private static final String ARG_TWO_FACTOR_INFORMATION = "twoFactorInformation";

    public TwoFactorDeliverySelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_two_factor_delivery_selection_fragment, container, false);

        titleTextView = root.findViewById(R.id.wp_title_text_view);
        instructionsTextView = root.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = root.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = root.findViewById(R.id.wp_prompt_text_view);
        emailButton = root.findViewById(R.id.wp_send_code_email_button);
        smsButton = root.findViewById(R.id.wp_send_code_sms_button);
        smsConsentContainer = root.findViewById(R.id.wp_two_factor_sms_consent_container);
        smsTextView = root.findViewById(R.id.wp_two_factor_sms_text_view);
        termsButton = root.findViewById(R.id.wp_two_factor_sms_terms_and_conditions_button);
        privacyButton = root.findViewById(R.id.wp_two_factor_sms_privacy_policy_button);

        // These three calls run only after every view field is bound, because each of them
        // dereferences those fields.
        setViewStrings();
        setClickListeners();
        applyThemeBackground(root);
        
        // Hide the title and onboarding if this is a post-Login workflow
        if(getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        TwoFactorInformation twoFactorInformation = getTwoFactorInformation();
        // With no two-factor information, the delivery buttons and the consent section keep
        // whatever visibility the layout gives them.
        if(twoFactorInformation == null) {
            return root;
        }

        
        // Show email and/or SMS buttons based on the user's delivery methods
        ArrayList<TwoFactorDeliveryMethod> userDeliveryMethods = twoFactorInformation.getUserDeliveryMethods();
        // Each button is shown only if its method is in the user's list, so a list holding only
        // SMS hides email and shows SMS; a null list leaves both as laid out.
        if(userDeliveryMethods != null) {
            emailButton.setVisibility(userDeliveryMethods.contains(TwoFactorDeliveryMethod.Email) ? View.VISIBLE : View.GONE);
            smsButton.setVisibility(userDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS) ? View.VISIBLE : View.GONE);
        }

        // Show/hide consent links and strings based on the TwoFactorInformation
        TwoFactorInformation.ConsentStrings smsConsentStrings = twoFactorInformation.getConsentStrings();
        // The whole consent block is hidden when there are no consent strings or they say not to
        // show consent. Otherwise each link appears only if its URL is not blank, so an empty
        // terms URL with a set privacy URL shows just the privacy button.
        if(smsConsentStrings == null || !smsConsentStrings.shouldShowConsent()) {
            smsConsentContainer.setVisibility(View.GONE);
        } else {
            boolean hasTermsAndConditionsUrl = !StringUtils.isBlank(smsConsentStrings.getTermsAndConditionsUrl());
            termsButton.setVisibility(hasTermsAndConditionsUrl ? View.VISIBLE : View.GONE);
            boolean hasPrivacyPolicyUrl = !StringUtils.isBlank(smsConsentStrings.getPrivacyPolicyUrl());
            privacyButton.setVisibility(hasPrivacyPolicyUrl ? View.VISIBLE : View.GONE);
        }
    
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Set accessibility focus
        if(getTwoFactorWorkflow().isPostLoginWorkflow()) {
            setAccessibilityFocus(instructionsTextView);
        } else {
            setAccessibilityFocus(titleTextView);
        }
        
    }

    /**
     * Never returns null: a missing argument or a null value falls back to UNKNOWN, so callers can
     * call isPostLoginWorkflow on the result directly.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        if(getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow twoFactorWorkflow = (TwoFactorWorkflow)getArguments().getSerializable(ARG_TWO_FACTOR_WORKFLOW);
            if(twoFactorWorkflow != null) {
                return twoFactorWorkflow;
            }
        }

        // If we don't have a workflow set, it's not a supported two factor workflow
        return TwoFactorWorkflow.UNKNOWN;
    }

    /**
     * Does nothing before the view hierarchy exists; otherwise it queues a focused event for the
     * given view on the root view, to run after a 500 ms delay instead of at once.
     */
    private void setAccessibilityFocus(final View view) {
        if(getView() == null) {
            return;
        }
        
        getView().postDelayed(() -> announceView(view), 500L);
    }

    private static void announceView(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Texts come from resources, except the SMS call-to-action, which comes from the consent
     * strings and keeps its layout text when those are missing. The host, if present, also
     * receives the title as a message.
     */
    private void setViewStrings() {
        titleTextView.setText(R.string.wp_two_factor_delivery_selection_title);

        if(host != null) {
            host.showMessage(getString(R.string.wp_two_factor_delivery_selection_title));
        }

        // OPT_IN and OPT_OUT share the opt-in instructions; every other workflow, UNKNOWN
        // included, gets the login instructions.
        if(getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_opt_in);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_login);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptTextView.setText(R.string.wp_two_factor_delivery_selection_prompt);
        emailButton.setText(getString(R.string.wp_two_factor_send_code_email_button));
        smsButton.setText(getString(R.string.wp_two_factor_send_code_sms_button));
        if(getTwoFactorInformation() != null && getTwoFactorInformation().getConsentStrings() != null) {
            smsTextView.setText(getTwoFactorInformation().getConsentStrings().getCallToAction());
        }

        termsButton.setText(R.string.wp_two_factor_sms_terms_and_conditions_button);
        privacyButton.setText(R.string.wp_two_factor_sms_privacy_policy_button);
    }

    private void setClickListeners() {
        onboardingButton.setOnClickListener(view -> onOnboardingClick(view));
        emailButton.setOnClickListener(view -> onEmailClick(view));
        smsButton.setOnClickListener(view -> onSmsClick(view));
        termsButton.setOnClickListener(view -> onTermsClick(view));
        privacyButton.setOnClickListener(view -> onPrivacyClick(view));
    }

    /**
     * Colours the root with the organization's branded background only for post-login workflows,
     * and only when the user context, organization and theme are all present; pre-login screens
     * keep the layout background.
     */
    private void applyThemeBackground(View parentView){
        if(getUserContext() != null && getUserContext().getOrganization() != null) {
            IPETheme theme = getUserContext().getOrganization().getTheme();
            if (theme == null) {
                return;
            }
            // Only apply theme background color if this is post-login workflow
            if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
                parentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }
    }

    @Nullable
    private UserContext getUserContext() {
        // Returns null when the arguments or the key are absent; the navigation methods pass that
        // value on unchanged to the next fragment.
        if(getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return getArguments().getParcelable(ARG_USER_CONTEXT);
        }

        return null;
    }

    @Nullable
    private TwoFactorInformation getTwoFactorInformation() {
        if(getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_WORKFLOW)) {
            return (TwoFactorInformation)getArguments().getSerializable(ARG_TWO_FACTOR_INFORMATION);
        }

        return null;
    }

    private void onOnboardingClick(View view) {
        openOnboarding();
    }

    private void onEmailClick(View view) {
        openCodeDelivery(TwoFactorDeliveryMethod.Email);
    }

    private void onSmsClick(View view) {
        openCodeDelivery(TwoFactorDeliveryMethod.SMS);
    }

    private void onTermsClick(View view) {
        openTermsAndConditions();
    }

    private void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    /**
     * Pushes onboarding as a drill-down and forwards this screen's user context, workflow and
     * information, so that screen works from the same arguments.
     */
    private void openOnboarding() {
        if(host == null) {
            return;
        }

        TwoFactorOnboardingFragment fragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), getTwoFactorWorkflow(), getTwoFactorInformation());
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * Both delivery buttons end here. The chosen method, together with the stored context,
     * workflow and information, goes to the code-entry fragment as a drill-down. Nothing happens
     * without a host.
     */
    private void openCodeDelivery(TwoFactorDeliveryMethod deliveryMethod) {
        if(host == null) {
            return;
        }

        TwoFactorAuthenticationFragment fragment = TwoFactorAuthenticationFragment.newInstance(getUserContext(), deliveryMethod, getTwoFactorWorkflow(), getTwoFactorInformation());
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    private void openTermsAndConditions() {
        // Returns quietly when the fragment has no context, or when the information or consent
        // strings are missing or the URL is blank; only a non-blank terms URL is opened.
        if(getContext() == null || getTwoFactorInformation() == null || getTwoFactorInformation().getConsentStrings() == null) {
            return;
        }

        String url = getTwoFactorInformation().getConsentStrings().getTermsAndConditionsUrl();
        if(StringUtils.isBlank(url)){
            // Not configured
            return;
        }

        WebUtil.openCustomTab(getContext(), url, null);
    }

    private void openPrivacyPolicy() {
        // Applies the same guards as the terms link, but to the privacy policy URL.
        if(getContext() == null || getTwoFactorInformation() == null || getTwoFactorInformation().getConsentStrings() == null) {
            return;
        }

        String url = getTwoFactorInformation().getConsentStrings().getPrivacyPolicyUrl();
        if(StringUtils.isBlank(url)){
            // not configured
            return;
        }

        WebUtil.openCustomTab(getContext(), url, null);
    }
}

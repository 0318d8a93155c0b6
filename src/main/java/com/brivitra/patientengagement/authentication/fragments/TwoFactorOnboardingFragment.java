/*
 * Shows the three onboarding steps for two-factor sign-in, with wording that depends on which
 * contact methods the user has set up. When no TwoFactorInformation arrives in the arguments,
 * onCreateView asks the web service for it. While waiting it shows a loading container, then swaps
 * back to the content once the load succeeds or fails. A loaded result is written back into the
 * fragment arguments, so a later view creation reads it instead of fetching again. The workflow
 * argument decides whether the header is hidden, which view gets accessibility focus, and whether
 * the branded background is applied.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthenticationWebServiceFactory;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Fragment that displays the user's TwoFactor Onboarding information
 */
public class TwoFactorOnboardingFragment extends Fragment {
    /**
     * Set only when the attaching context implements IComponentHost; it stays null otherwise, and
     * showOnboardingSteps checks for that.
     */
    private IComponentHost componentHost;

    private LinearLayout contentView;
    private LinearLayout loadingContainer;

    private TextView titleTextView;
    private TextView explanationTextView;
    private TextView stepOneBadge;
    private TextView stepOneTextView;
    private TextView stepTwoBadge;
    private TextView stepTwoTextView;
    private TextView stepThreeBadge;
    private TextView stepThreeTextView;

    /**
     * The information is put into the arguments only when it is non-null. Leaving the key absent
     * is what makes onCreateView load it from the server.
     */
    public static TwoFactorOnboardingFragment newInstance(final UserContext userContext, final TwoFactorWorkflow twoFactorWorkflow, final TwoFactorInformation twoFactorInformation) {
        TwoFactorOnboardingFragment fragment = new TwoFactorOnboardingFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        if (twoFactorInformation != null) {
            args.putSerializable("twoFactorInformation", twoFactorInformation);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate view
        View fragmentView = inflater.inflate(R.layout.wp_two_factor_onboarding_fragment, container, false);

        // Get text views
        titleTextView = fragmentView.findViewById(R.id.wp_title_text_view);
        explanationTextView = fragmentView.findViewById(R.id.wp_explanation_text_view);
        stepOneBadge = fragmentView.findViewById(R.id.wp_step_one_badge);
        stepOneTextView = fragmentView.findViewById(R.id.wp_step_one_text_view);
        stepTwoBadge = fragmentView.findViewById(R.id.wp_step_two_badge);
        stepTwoTextView = fragmentView.findViewById(R.id.wp_step_two_text_view);
        stepThreeBadge = fragmentView.findViewById(R.id.wp_step_three_badge);
        stepThreeTextView = fragmentView.findViewById(R.id.wp_step_three_text_view);

        // Get loading views
        contentView = fragmentView.findViewById(R.id.wp_content_view);
        // Both containers must be found before the load or display methods run, because both
        // methods toggle their visibility.
        loadingContainer = fragmentView.findViewById(R.id.Loading_Container);

        // Populate onboarding views
        if (getTwoFactorInformation() == null) {
            // loadTwoFactorInformation can return straight away, or leave the loading view up
            // until a listener fires.
            loadTwoFactorInformation();
        }
        else {
            showOnboardingSteps();
        }

        // Apply theme colors
        applyThemeColors(fragmentView);

        // If this view is being used in the postlogin workflows hide the header
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
        }

        // Return fragment view
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set accessibility focus to title or explanation, depending on current view
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            setAccessibilityFocus(explanationTextView);
        }
        else {
            setAccessibilityFocus(titleTextView);
        }
    }

    /**
     * Loads the TwoFactorInformation from the server and populates the relevant points
     */
    private void loadTwoFactorInformation() {
        // The steps can be shown with generic wording without any data, so every early exit still
        // ends in showOnboardingSteps.
        if (getUserContext() == null) {
            // Display the onboarding steps without loading.
            showOnboardingSteps();
            return;
        }
        IAuthenticationComponentAPI anAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // A missing authentication component, or a user context for which it reports no two-factor
        // opt-in support, skips the request.
        if (anAPI == null || !anAPI.supportsTwoFactorOptIn(getUserContext())) {
            showOnboardingSteps();
            return;
        }

        // The content is hidden only on the path that issues a request; the listeners below
        // restore it.
        contentView.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);

        // The result arrives through the listeners below; both paths end in showOnboardingSteps,
        // so the loading view never stays up. A result that arrives after the fragment has
        // detached is dropped.
        IWebService webService = AuthenticationWebServiceFactory.getInstance().getTwoFactorInformation(getUserContext(), true);
        webService.setCompleteListener(new OnWebServiceCompleteListener<TwoFactorInformation>() {
            @Override
            public void onWebServiceComplete(final TwoFactorInformation twoFactorInformation) {
                if (getContext() == null) {
                    return;
                }
                TwoFactorOnboardingFragment.this.onInformationLoaded(twoFactorInformation);
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(final WebServiceFailedException error) {
                if (getContext() == null) {
                    return;
                }
                TwoFactorOnboardingFragment.this.onInformationFailed(error);
            }
        });
        webService.run();
    }

    /**
     * Callback when the TwoFactorInformation has successfully loaded from the server
     * @param twoFactorInformation The TwoFactorInformation retrieved from the server
     */
    private void onInformationLoaded(final TwoFactorInformation twoFactorInformation) {
        // Saving before showing lets showOnboardingSteps read the fresh value through
        // getTwoFactorInformation.
        saveTwoFactorInformation(twoFactorInformation);
        showOnboardingSteps();
    }

    /**
     * Callback when the TwoFactorInformation failed to load from the server
     * @param error The exception thrown while loading the data
     */
    private void onInformationFailed(final WebServiceFailedException error) {
        // The error is not shown; the steps fall back to generic wording because no information
        // was saved.
        showOnboardingSteps();
    }

    private void showOnboardingSteps() {
        // The loading view is hidden here on every path, including the case where it was never
        // shown.
        loadingContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        // Populate labels
        titleTextView.setText(R.string.wp_two_factor_onboarding_title);

        if (componentHost != null) {
            // The title text is also passed to the host's showMessage; both host activities in
            // this document ignore that call.
            componentHost.showMessage(getString(R.string.wp_two_factor_onboarding_title));
        }

        explanationTextView.setText(R.string.wp_two_factor_onboarding_explanation);
        stepOneBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_one_accessibility_label));
        String stepOne = getString(R.string.wp_two_factor_onboarding_step_one);
        // Step one picks its wording from the configured methods. Email only gives the email
        // variant and phone only gives the phone variant. Both, neither, or no information keeps
        // the generic text. Example: email configured and phone not matches the first branch, so
        // the email variant is shown.
        if (getTwoFactorInformation() != null) {
            if (getTwoFactorInformation().isEmailConfigured() && !getTwoFactorInformation().isPhoneConfigured()) {
                stepOne = getString(R.string.wp_two_factor_onboarding_step_one_email);
            }
            else if (getTwoFactorInformation().isPhoneConfigured() && !getTwoFactorInformation().isEmailConfigured()) {
                stepOne = getString(R.string.wp_two_factor_onboarding_step_one_phone);
            }
        }
        stepOneTextView.setText(stepOne);
        stepTwoBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_two_accessibility_label));
        stepTwoTextView.setText(R.string.wp_two_factor_onboarding_step_two);
        stepThreeBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_three_accessibility_label));
        stepThreeTextView.setText(R.string.wp_two_factor_onboarding_step_three);
    }

    /**
     * Saves the TwoFactorInformation to the Fragment arguments
     * @param twoFactorInformation The information to be saved
     */
    private void saveTwoFactorInformation(final TwoFactorInformation twoFactorInformation) {
        if (getArguments() != null) {
            // Without arguments the result is dropped, and a later view creation would load again.
            getArguments().putSerializable("twoFactorInformation", twoFactorInformation);
        }
    }

    /**
     * Retrieves the TwoFactorInformation argument from the fragment
     * @return The TwoFactorInformation object saved in arguments. Can be null
     */
    private TwoFactorInformation getTwoFactorInformation() {
        // The containsKey check makes a missing entry return null, which onCreateView treats as a
        // reason to load.
        if (getArguments() != null && getArguments().containsKey("twoFactorInformation")) {
            return (TwoFactorInformation)getArguments().getSerializable("twoFactorInformation");
        }
        return null;
    }

    /**
     * Gets the UserContext for this Fragment from the fragment arguments
     * @return The UserContext; null is possible.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return (UserContext)getArguments().getParcelable("userContext");
        }
        return null;
    }

    /**
     * Gets the TwoFactorWorkflow for this Fragment from the fragment arguments
     * @return The TwoFactorWorkflow; UNKNOWN if none is set.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        // UNKNOWN stands in for both a missing key and a null value, so callers such as
        // isPostLoginWorkflow never see null.
        TwoFactorWorkflow twoFactorWorkflow = TwoFactorWorkflow.UNKNOWN;
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            twoFactorWorkflow = (TwoFactorWorkflow)getArguments().getSerializable("twoFactorWorkflow");
            if (twoFactorWorkflow == null) {
                // Falling back to UNKNOWN
                twoFactorWorkflow = TwoFactorWorkflow.UNKNOWN;
            }
        }
        return twoFactorWorkflow;
    }

    private void setAccessibilityFocus(final View viewToFocus) {
        // Before the view exists nothing is posted. The 500 ms delay lets the view finish laying
        // out before the focus event is sent.
        if (getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewToFocus.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    private void applyThemeColors(final View view) {
        // Without a user context, an organization or a theme, the badges keep their layout colors.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        // SRC_IN keeps each badge drawable's shape and alpha but replaces its color with the tint.
        stepOneBadge.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        stepTwoBadge.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        stepThreeBadge.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Only post-login workflows get the branded background; the others keep the layout
        // background.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }
}

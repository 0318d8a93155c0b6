/*
 * Shows the two-factor enrollment screen and routes the user onward from it. newInstance stores
 * the user context and two-factor information in the arguments, and nullable getters read them
 * back on each use. onCreateView binds the views, sets text and listeners, and hides the skip
 * button when the information says opt-in is not allowed. Begin leads to contact verification or
 * to delivery selection. Skip asks for confirmation in a dialog before opening the opt-in
 * confirmation, and onboarding is pushed on top. All navigation goes through the host set in
 * onAttach and is skipped when there is none.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorUtilities;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

/**
 * A fragment to be used for enrolling in two factor authentication.
 */
public class TwoFactorEnrollmentFragment extends Fragment {
    /**
     * Null unless the attaching context implements IComponentHost; without it, the title message,
     * the skip dialog and every navigation are silently skipped.
     */
    private IComponentHost host;

    private TextView titleTextView;
    private TextView instructionsTextView;
    private CoreButton onboardingButton;
    private CoreButton beginButton;
    private CoreButton skipButton;

    /**
     * Creates a new instance of {@link TwoFactorEnrollmentFragment}.
     * @param userContext The user context this fragment is based on
     * @param twoFactorInformation Information about two factor for the organization
     * @return A new instance of {@link TwoFactorEnrollmentFragment}.
     */
    public static TwoFactorEnrollmentFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation) {
        // No workflow argument is stored; this screen always passes TwoFactorWorkflow.ENROLLMENT
        // to the fragments it opens.
        TwoFactorEnrollmentFragment fragment = new TwoFactorEnrollmentFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_CONTEXT, userContext);
        args.putSerializable(ARG_TWO_FACTOR_INFORMATION, twoFactorInformation);

        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_USER_CONTEXT = "userContext";
    private static final String ARG_TWO_FACTOR_INFORMATION = "twoFactorInformation";

    public TwoFactorEnrollmentFragment() {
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
        View root = inflater.inflate(R.layout.wp_two_factor_enrollment_fragment, container, false);

        titleTextView = root.findViewById(R.id.wp_title_text_view);
        instructionsTextView = root.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = root.findViewById(R.id.wp_two_factor_onboarding_button);
        beginButton = root.findViewById(R.id.wp_begin_enrollment_button);
        skipButton = root.findViewById(R.id.wp_skip_enrollment_button);

        setViewStrings();
        setClickListeners();

        // Skip is hidden only when information is present and allowOptIn is false; with no
        // information, the button stays visible.
        if(getTwoFactorInformation() != null && !getTwoFactorInformation().allowOptIn()) {
            skipButton.setVisibility(View.GONE);
        }

        return root;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The title is never hidden on this screen, so accessibility focus always goes to it.
        setAccessibilityFocus(titleTextView);
        
    }

    @Nullable
    private UserContext getUserContext() {
        if(getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return getArguments().getParcelable(ARG_USER_CONTEXT);
        }

        return null;
    }

    @Nullable
    private TwoFactorInformation getTwoFactorInformation() {
        if(getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_INFORMATION)) {
            return (TwoFactorInformation)getArguments().getSerializable(ARG_TWO_FACTOR_INFORMATION);
        }

        return null;
    }

    /**
     * Does nothing before the view exists; otherwise it queues the focused event on the root view
     * to run after a 500 ms delay.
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

    private void setViewStrings() {
        titleTextView.setText(R.string.wp_two_factor_enrollment_title);

        if(host != null) {
            host.showMessage(getString(R.string.wp_two_factor_enrollment_title));
        }

        // The optional wording needs information that allows opt-in; missing information falls
        // through to the required wording.
        if(getTwoFactorInformation() != null && getTwoFactorInformation().allowOptIn()) {
            instructionsTextView.setText(R.string.wp_two_factor_enrollment_instructions_optional);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_enrollment_instructions_required);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        beginButton.setText(getString(R.string.wp_two_factor_enrollment_begin_button));
        skipButton.setText(R.string.wp_two_factor_enrollment_skip_button);
    }

    private void setClickListeners() {
        onboardingButton.setOnClickListener(view -> onOnboardingClick(view));
        beginButton.setOnClickListener(view -> onBeginClick(view));
        skipButton.setOnClickListener(view -> onSkipClick(view));
    }

    private void onOnboardingClick(View view) {
        openOnboarding();
    }

    private void onBeginClick(View view) {
        // TwoFactorUtilities decides from the user context: users whose address change needs
        // verification see the verify-info screen first, and everyone else goes straight to
        // delivery selection.
        if(TwoFactorUtilities.needsAddressChangeVerification(getUserContext())) {
            openVerification();
        } else {
            openDeliverySelection();
        }
    }

    private void onSkipClick(View view) {
        String title = getString(R.string.wp_two_factor_enrollment_warning_title);
        String message = getString(R.string.wp_two_factor_enrollment_warning_message);

        AlertUtil.AlertDialogFragment dialog = AlertUtil.newAlertDialogForOrganization(getContext(), getUserContext(), title, message, true);

        // The positive button is the cancel choice and has no listener, so it takes no action of
        // its own; the negative button confirms the skip and opens the opt-in confirmation.
        dialog.setPositiveButton(getString(R.string.wp_two_factor_enrollment_warning_cancel_button), null); // Cancel button does nothing
        dialog.setNegativeButton(getString(R.string.wp_two_factor_enrollment_warning_confirm_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSkipConfirmation();
            }
        });

        // The dialog is shown only through the host as an ALERT, so without a host the skip click
        // has no visible effect.
        if(host != null) {
            host.navigateTo(dialog, NavigationType.ALERT);
        }
    }

    private void openOnboarding() {
        if(host == null) {
            return;
        }

        TwoFactorOnboardingFragment fragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.ENROLLMENT, getTwoFactorInformation());
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    private void openDeliverySelection() {
        if(host == null || getTwoFactorInformation() == null) {
            return;
        }

        // TwoFactorUtilities picks the next fragment for the enrollment workflow from the
        // information, so which screen appears is not fixed here.
        Fragment fragment = TwoFactorUtilities.createTwoFactorFragment(getUserContext(), TwoFactorWorkflow.ENROLLMENT, getTwoFactorInformation());
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    private void openSkipConfirmation() {
        if(host == null || getTwoFactorInformation() == null) {
            return;
        }

        // Uses REPLACEMENT, unlike the DRILLDOWN used for onboarding, delivery selection and
        // verification. The information must exist, yet only the context and ENROLLMENT are passed
        // on.
        TwoFactorOptInConfirmationFragment fragment = TwoFactorOptInConfirmationFragment.newInstance(getUserContext(), TwoFactorWorkflow.ENROLLMENT);
        host.navigateTo(fragment, NavigationType.REPLACEMENT);
    }

    private void openVerification() {
        if(host == null || getTwoFactorInformation() == null) {
            return;
        }

        TwoFactorVerifyInfoFragment fragment = TwoFactorVerifyInfoFragment.newInstance(getUserContext(), getTwoFactorInformation(), TwoFactorWorkflow.ENROLLMENT);
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }
}

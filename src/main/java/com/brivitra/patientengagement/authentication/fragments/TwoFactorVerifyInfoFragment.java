/*
 * Shows a screen that asks the user to confirm their password and, when address-change
 * verification applies, an email address or phone number, as one step of a two-factor workflow.
 * newInstance stores the user context, the two-factor information and the workflow in the
 * arguments bundle, and the private getters read them back on every call. onCreateView binds the
 * views, sets their text, wires the listeners and hides fields based on the workflow and the
 * configured contacts; a shared text watcher then keeps the continue button enabled only while
 * isValidInput passes. Continue submits the verify service. On success the fragment fetches fresh
 * two-factor information, stores it in the arguments and drills down to the next fragment. On
 * failure it clears the password, recomputes the button, hides the loading overlay and shows a
 * toast or a logout alert.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.AuthenticationWebServiceFactory;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.VerifyTwoFactorContactInfoResponse;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorUtilities;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * View fields are bound in onCreateView and are null before it runs, so every helper that touches
 * them depends on the view having been created.
 */
public class TwoFactorVerifyInfoFragment extends Fragment {
    private TextView titleTextView;
    private TextView instructionsTextView;
    private CoreButton onboardingButton;
    private TextView promptTextView;

    private TextView emailLabelTextView;
    private EditText emailEditText;
    private TextView phoneLabelTextView;
    private EditText phoneEditText;
    private TextView passwordLabelTextView;
    private EditText passwordEditText;
    private CoreButton continueButton;
    private View loadingView;

    /**
     * Set in onAttach only when the hosting context implements IComponentHost and null otherwise,
     * in which case showMessage, the alert and every navigation call are skipped.
     */
    private IComponentHost componentHost;

    /**
     * The keys written here must match the ones the private getters read: the user context is
     * stored as a Parcelable, and the information and workflow as Serializable.
     */
    public static TwoFactorVerifyInfoFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorVerifyInfoFragment twoFactorInfoFragment = new TwoFactorVerifyInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorInformation", twoFactorInformation);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        twoFactorInfoFragment.setArguments(args);
        return twoFactorInfoFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    /**
     * Reads the arguments on each call, so once onInformationLoaded replaces the entry, later
     * calls return the refreshed object; returns null when there are no arguments or no key.
     */
    private TwoFactorInformation getTwoFactorInformation() {
        if (getArguments() != null && getArguments().containsKey("twoFactorInformation")) {
            return (TwoFactorInformation) getArguments().getSerializable("twoFactorInformation");
        }
        return null;
    }

    /**
     * Falls back to UNKNOWN when the arguments, the key or the stored value are missing, so
     * callers can compare the result or call isPostLoginWorkflow without a null check.
     */
    private TwoFactorWorkflow getWorkflow() {
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable("twoFactorWorkflow");
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.UNKNOWN;
    }

    /**
     * Returns null when absent; applyThemeBackground checks for that itself, while other callers
     * pass the value straight on.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return (UserContext) getArguments().getParcelable("userContext");
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the returned view is added to the
        // container once onCreateView returns it.
        View infoView = inflater.inflate(R.layout.wp_two_factor_verify_information_fragment, container, false);
        titleTextView = (TextView) infoView.findViewById(R.id.wp_title_text_view);
        instructionsTextView = (TextView) infoView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = infoView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = (TextView) infoView.findViewById(R.id.wp_prompt_text_view);
        emailLabelTextView = (TextView) infoView.findViewById(R.id.wp_email_text_view);
        emailEditText =(EditText) infoView.findViewById(R.id.wp_email_edit_text);
        phoneLabelTextView = (TextView) infoView.findViewById(R.id.wp_phone_text_view);
        phoneEditText =(EditText) infoView.findViewById(R.id.wp_phone_edit_text);
        passwordLabelTextView = (TextView) infoView.findViewById(R.id.wp_password_text_view);
        passwordEditText = (EditText) infoView.findViewById(R.id.wp_password_edit_text);
        continueButton = infoView.findViewById(R.id.wp_continue_button);
        loadingView = infoView.findViewById(R.id.wp_loading_view);

        // Runs before the watchers are registered, so the pre-filled email and phone set here do
        // not trigger validation; onResume computes the first button state instead.
        setViewStrings();

        setClickListeners();
        addTextWatchers();
        applyThemeBackground(infoView);

        // Hides the contact fields whose channel is not configured. The later checks only hide
        // more fields and never show them again, so the order of these blocks does not change the
        // result.
        if (getTwoFactorInformation() != null) {
            if (!getTwoFactorInformation().isEmailConfigured()) {
                emailLabelTextView.setVisibility(View.GONE);
                emailEditText.setVisibility(View.GONE);
            }
            if (!getTwoFactorInformation().isPhoneConfigured()) {
                phoneLabelTextView.setVisibility(View.GONE);
                phoneEditText.setVisibility(View.GONE);
            }
        }

        // Hide title and onboarding button for post-login workflows
        if (getWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // Hide email and phone if this is OptOut or we don't need address change verification
        if (getWorkflow() == TwoFactorWorkflow.OPT_OUT || !TwoFactorUtilities.needsAddressChangeVerification(getUserContext())) {
            emailLabelTextView.setVisibility(View.GONE);
            emailEditText.setVisibility(View.GONE);
            phoneLabelTextView.setVisibility(View.GONE);
            phoneEditText.setVisibility(View.GONE);
        }

        // Remove password field if this is enrollment
        if (getWorkflow() == TwoFactorWorkflow.ENROLLMENT) {
            passwordLabelTextView.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
        }

        return infoView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView has already returned the view by onStart, so setAccessibilityFocus can post
        // to it and announce the instructions after its delay.
        setAccessibilityFocus(instructionsTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset the password field whenever the fragment resumes.
        clearPasswordField();
        // Recomputes the button from the current field contents. Because the watchers were not
        // active during setViewStrings, this also sets the button's state when the screen first
        // appears.
        updateContinueButtonState();
    }

    /**
     * Initializes the screen strings.
     */
    private void setViewStrings() {
        titleTextView.setText(R.string.wp_two_factor_verify_info_title);

        // The title is also passed to the host when one is attached.
        if (componentHost != null) {
            componentHost.showMessage(getString(R.string.wp_two_factor_verify_info_title));
        }

        if (getWorkflow() == TwoFactorWorkflow.OPT_OUT || !TwoFactorUtilities.needsAddressChangeVerification(getUserContext())) {
            instructionsTextView.setText(R.string.wp_two_factor_verify_info_instructions_password_only);
            promptTextView.setText(R.string.wp_two_factor_verify_info_prompt_password_only);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_verify_info_instructions);
            promptTextView.setText(R.string.wp_two_factor_verify_info_prompt);
        }
        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        emailLabelTextView.setText(R.string.wp_two_factor_email_label);
        // Pre-fills the field with the stored address. The hint repeats that address, so it stays
        // visible if the user clears the field, and falls back to the generic email hint when the
        // stored value is blank.
        String email = getTwoFactorInformation() != null ? getTwoFactorInformation().getEmailAddress() : null;
        emailEditText.setText(email);
        if (StringUtils.isBlank(email)) {
            email = getString(R.string.wp_two_factor_email_hint);
        }
        emailEditText.setHint(email);

        phoneLabelTextView.setText(R.string.wp_two_factor_phone_label);
        // Phone uses the same pre-fill and hint fallback as email.
        String phone = getTwoFactorInformation() != null ? getTwoFactorInformation().getPhoneNumber() : null;
        phoneEditText.setText(phone);
        if (StringUtils.isBlank(phone)) {
            phone = getString(R.string.wp_two_factor_phone_hint);
        }
        phoneEditText.setHint(phone);

        passwordLabelTextView.setText(R.string.wp_two_factor_password_label);
        passwordEditText.setHint(R.string.wp_two_factor_password_hint);

        String buttonText = getString(R.string.wp_two_factor_verify_info_continue_button);
        continueButton.setText(buttonText);
    }

    /**
     * Acts only for post-login workflows: it paints the root view with the organization's branded
     * background color and gives the three inputs white backgrounds. A missing user context,
     * organization or theme leaves the layout's defaults.
     */
    private void applyThemeBackground(View view) {
        if (getUserContext() == null ||
                getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        if (getWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emailEditText.setBackgroundResource(R.color.wp_White);
            phoneEditText.setBackgroundResource(R.color.wp_White);
            passwordEditText.setBackgroundResource(R.color.wp_White);
        }
    }

    /**
     * {@link TextWatcher} that refreshes validation whenever a change happens to one of the fields.
     */
    private final class UpdateValidatingTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            updateContinueButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Assign click listeners for the screen controls.
     */
    private void setClickListeners() {
        // The onboarding button starts enrollment whatever the current workflow is; it is hidden
        // for post-login workflows.
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToEnrollment();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide keyboard
                if (getActivity() != null) {
                    // The keyboard is hidden using the tapped button's window token, so the
                    // loading overlay and any error toast are not covered.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Disabled before the request, so a second tap cannot start another one. The error
                // paths re-enable it through updateContinueButtonState; after success it stays
                // disabled until onResume recomputes it.
                continueButton.setDisabled(true);
                submitContactInfo();
            }
        });

        // Consumes every touch while the loading overlay is visible, so the controls beneath it
        // cannot be used during a request.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Registers listeners for when any of the text fields are changed.
     */
    private void addTextWatchers() {
        TextWatcher validatingTextWatcher = new UpdateValidatingTextChangeListener();
        emailEditText.addTextChangedListener(validatingTextWatcher);
        phoneEditText.addTextChangedListener(validatingTextWatcher);
        passwordEditText.addTextChangedListener(validatingTextWatcher);
    }

    /**
     * Enables the continue button if each input is valid, otherwise disables the continue button.
     */
    private void updateContinueButtonState() {
        // All three fields are read even when hidden; hidden fields keep their pre-filled or empty
        // text, which isValidInput ignores in the workflows that hide them.
        String email = emailEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        boolean isValidInput = isValidInput(email, phone, password);

        continueButton.setDisabled(!isValidInput);
    }

    /**
     * @param email    The user input email value.
     * @param phone    The user input phone value.
     * @param password The user input password value.
     * @return True if all fields are valid, and false otherwise.
     */
    private boolean isValidInput(String email, String phone, String password) {
        // Checks run in order. A blank password fails unless the workflow is enrollment; then
        // opt-out, or no need for address-change verification, passes on the password alone.
        // Example: with OPT_OUT, password "abc" and empty contacts, the method returns true at the
        // second check.
        if (StringUtils.isBlank(password) && getWorkflow() != TwoFactorWorkflow.ENROLLMENT) {
            return false;
        }

        if (getWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            return true;
        }

        if (!TwoFactorUtilities.needsAddressChangeVerification(getUserContext())) {
            return true;
        }

        // Information is required here because the contact rules below depend on which channels
        // are configured.
        if (getTwoFactorInformation() == null) {
            return false;
        }

        // A contact counts as specified if the user typed it or the server already holds one.
        // Example: an empty email field with a stored address still gives emailSpecified true.
        boolean emailSpecified = !StringUtils.isBlank(email) || !StringUtils.isBlank(getTwoFactorInformation().getEmailAddress());
        boolean phoneSpecified = !StringUtils.isBlank(phone) || !StringUtils.isBlank(getTwoFactorInformation().getPhoneNumber());

        // If email and phone are configured, then we need to make sure that either email or phone is specified.
        // If just 1 is configured, then we need to make sure that one is specified.
        if (getTwoFactorInformation().isEmailConfigured() && getTwoFactorInformation().isPhoneConfigured()) {
            return emailSpecified || phoneSpecified;
        } else if (getTwoFactorInformation().isEmailConfigured()) {
            return emailSpecified;
        } else {
            // This branch also covers the case where neither channel is configured, so then only
            // the typed or stored phone decides the result.
            return phoneSpecified;
        }
    }

    /**
     * @param errorResponse The error response from /VerifyTwoFactorContactInfo.
     */
    private void showErrorMessage(VerifyTwoFactorContactInfoResponse errorResponse) {
        // A null response means the request failed or returned nothing: the title is empty and the
        // generic unknown-error text is shown as a long toast. Only a response whose mustLogout
        // returns true gets an alert instead.
        String errorTitle = errorResponse != null ? errorResponse.getTitleForErrorMessage(getContext()) : "";
        String errorMessage = errorResponse != null ? errorResponse.getErrorMessage(getContext(), getWorkflow()) : getString(R.string.wp_two_factor_error_unknown);
        if (errorResponse == null || !errorResponse.mustLogout()) {
            ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        } else {
            // The alert's OK button sets result code 10001 on the activity and finishes it. The
            // alert is shown only through the host, so with no host attached this message never
            // appears.
            AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.newAlertDialogForOrganization(getContext(), getUserContext(), errorTitle, errorMessage, false);
            alertDialogFragment.setOkButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (getActivity() != null) {
                        getActivity().setResult(10001);
                        getActivity().finish();
                    }
                }
            });
            if (componentHost != null) {
                componentHost.navigateTo(alertDialogFragment, NavigationType.ALERT);
            }
        }
    }

    /**
     * Sets the accessibility focus for the TalkBack service after a short delay.
     *
     * @param view The view to set focus to.
     */
    private void setAccessibilityFocus(final View view) {
        // Does nothing when there is no view. Otherwise the posted runnable keeps the target view
        // and sends TYPE_VIEW_FOCUSED to it after 500 milliseconds.
        if (getView() == null) {
            return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);//delay is sent in milliseconds

    }

    /**
     * Needs both a host and the current information. TwoFactorUtilities builds the next fragment
     * from the workflow and the information that onInformationLoaded just stored.
     */
    private void navigateToNextStep() {

        if (componentHost != null && getTwoFactorInformation() != null) {
            Fragment nextFragment = TwoFactorUtilities.createTwoFactorFragment(getUserContext(), getWorkflow(), getTwoFactorInformation());
            componentHost.navigateTo(nextFragment, NavigationType.DRILLDOWN);
        }
    }

    private void navigateToEnrollment() {
        if (componentHost == null) {
            return;
        }
        // Always passes ENROLLMENT along with the current user context and information.
        TwoFactorOnboardingFragment nextFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.ENROLLMENT, getTwoFactorInformation());
        componentHost.navigateTo(nextFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Sends the two factor contact information and password for verification.
     */
    private void submitContactInfo() {
        // When address-change verification is not needed, empty strings are sent for email and
        // phone even if the fields hold pre-filled values. Contacts are trimmed but the password
        // is sent as typed, and the last argument tells the service whether this is enrollment.
        boolean needsAddressChangeVerification = TwoFactorUtilities.needsAddressChangeVerification(getUserContext());
        String emailAddress = needsAddressChangeVerification ? emailEditText.getText().toString().trim() : "";
        String phoneNumber = needsAddressChangeVerification ? phoneEditText.getText().toString().trim() : "";
        String password = passwordEditText.getText().toString();

        IWebService infoWebService = AuthenticationWebServiceFactory.getInstance().createVerifyService(getUserContext(), emailAddress, phoneNumber, password, getWorkflow() == TwoFactorWorkflow.ENROLLMENT);
        // Both listeners are set before run so neither outcome is missed. The overlay shown below
        // is hidden again by the error handlers or by onInformationLoaded.
        infoWebService.setCompleteListener(result -> onVerifyResponse(result));

        infoWebService.setErrorListener(exception -> onVerifyRequestFailed(exception));
        loadingView.setVisibility(View.VISIBLE);
        infoWebService.run();
    }

    /**
     * Handles a result from the
     * {@link #submitContactInfo()} IWebService.
     * <p/>
     * If the contact info was verified we request the two factor information again and continue to the next step.
     * Otherwise, we will display the error message from the WebService response.
     *
     * @param result The parsed {@link VerifyTwoFactorContactInfoResponse} object returned from the WebService.
     */
    private void onVerifyResponse(Object result) {
        // A null result takes the same path as a transport failure, showing the generic error
        // toast.
        VerifyTwoFactorContactInfoResponse verifyResponse = (VerifyTwoFactorContactInfoResponse) result;

        if (verifyResponse == null) {
            handleVerifyError(null);
        } else if (verifyResponse.wasSuccessful()) {
            onVerifySuccess();
        } else {
            handleVerifyError(verifyResponse);
        }
    }

    /**
     * The exception's details are not used; every request failure shows the generic error.
     */
    private void onVerifyRequestFailed(WebServiceFailedException exception) {
        handleVerifyError(null);
    }

    /**
     * Success does not navigate directly: it first fetches the information again so the next step
     * sees the state after verification.
     */
    private void onVerifySuccess() {
        requestTwoFactorInformation();
    }

    /**
     * Clearing the password first makes the recomputed button disabled, except in enrollment,
     * where the password is not required. The overlay is then hidden, the message shown, and a
     * long-press haptic played even if the system haptic setting is off.
     */
    private void handleVerifyError(VerifyTwoFactorContactInfoResponse verifyResponse) {
        clearPasswordField();
        updateContinueButtonState();
        loadingView.setVisibility(View.GONE);
        showErrorMessage(verifyResponse);
        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void clearPasswordField() {
        passwordEditText.setText("");
    }

    /**
     * Gets the two factor information from the server.
     * Calls onInformationReceived upon successful receipt
     */
    private void requestTwoFactorInformation() {
        // The verify request's overlay stays visible through this second request, and each outcome
        // hides it again.
        IWebService infoWebService = AuthenticationWebServiceFactory.getInstance().createInfoService(getUserContext(), true);

        infoWebService.setCompleteListener(result -> onInformationReceived(result));

        infoWebService.setErrorListener(exception -> onInformationRequestFailed(exception));

        loadingView.setVisibility(View.VISIBLE);

        infoWebService.run();
    }

    /**
     * A null result gives only the generic toast, with no haptic feedback and no logout alert,
     * unlike handleVerifyError.
     */
    private void onInformationReceived(Object result) {
        TwoFactorInformation information = (TwoFactorInformation) result;

        if (information == null) {
            onInformationUnavailable();
        } else {
            onInformationLoaded(information);
        }
    }

    private void onInformationLoaded(TwoFactorInformation information) {
        loadingView.setVisibility(View.GONE);
        // Store the value that we received so that we can go forward or go backwards
        if (getArguments() != null) {
            getArguments().putSerializable("twoFactorInformation", information);
        }
        // navigateToNextStep reads the information back from the arguments, so the store above
        // must happen first; with no arguments, the stale information is used.
        navigateToNextStep();
    }

    private void onInformationUnavailable() {
        clearPasswordField();
        updateContinueButtonState();
        loadingView.setVisibility(View.GONE);
        String errorMessage = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * A failed information request reuses the verify error path, so the user sees the generic
     * toast and haptic feedback and must re-enter the password.
     */
    private void onInformationRequestFailed(WebServiceFailedException exception) {
        handleVerifyError(null);
    }
}

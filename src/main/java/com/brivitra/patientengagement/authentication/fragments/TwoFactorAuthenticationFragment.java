/*
 * Drives the screen where a user enters a one-time code sent by SMS or email, during login or
 * inside the enrollment, opt-in and opt-out workflows. Every input comes from the fragment
 * arguments stored by newInstance and is re-read through the private getters each time it is used,
 * while two boolean fields carry pending work across lifecycle calls. On first creation onStart
 * sends a code unless the workflow is LOGIN_WITHOUT_DELIVERY_SELECTION; the user then submits the
 * code, and the web service result picks either a success animation followed by navigation or a
 * failure toast or dialog. Callbacks return early once the fragment has no context.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.AuthenticationWebServiceFactory;
import com.brivitra.patientengagement.authentication.enums.TwoFactorAuthenticationStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.TwoFactorHost;
import com.brivitra.patientengagement.authentication.models.AuthenticateTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.DeliverTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.TrustedDevice;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Relies on the host activity implementing IComponentHost for navigation and messages and
 * TwoFactorHost for finishing the workflow; when either is missing, the steps that need it are
 * skipped.
 */
public class TwoFactorAuthenticationFragment extends Fragment {

    private TextView titleText;
    private GifView gifView;
    private TextView instructionsText;
    private CoreButton onboardingButton;
    private TextView promptText;
    private EditText codeEditText;
    private ViewGroup trustDeviceContainer;
    private SwitchCompat trustDeviceSwitch;
    private TextView trustDeviceText;
    private CoreButton authenticateCodeButton;
    private TextView resendCodeText;
    private CoreButton resendCodeButton;
    private View loadingView;

    private TwoFactorHost workflowListener;
    private IComponentHost componentHost;
    /**
     * Set in onCreate only on first creation and cleared in onStart after the first delivery, so a
     * code is sent once per new fragment and not on every start. The field is not saved, so a
     * recreated fragment stays false and never resends on its own.
     */
    private boolean needsCodeDelivery;
    /**
     * Set by navigateToOnboarding before it checks whether the host is busy, and cleared only once
     * the replacement is accepted; onStart retries while it is still set.
     */
    private boolean pendingReplacement;

    private static final String TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFO = "twoFactorInformation";

    /**
     * Host references are taken from the attaching context only when it implements the matching
     * interface and otherwise stay null, which the navigation and exit methods check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }

        if (context instanceof TwoFactorHost) {
            workflowListener = (TwoFactorHost)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment skips this, leaving needsCodeDelivery false so no new code is sent
        // after a configuration change.
        if (savedInstanceState != null) {return;}

        if (getTwoFactorWorkflow() != TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION) {
            needsCodeDelivery = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_authentication_fragment, container, false);

        titleText = rootView.findViewById(R.id.wp_title_text_view);
        gifView = rootView.findViewById(R.id.wp_gif_view);
        instructionsText = rootView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = rootView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptText = rootView.findViewById(R.id.wp_prompt_text_view);
        codeEditText = rootView.findViewById(R.id.wp_code_edit_text);
        trustDeviceContainer = rootView.findViewById(R.id.wp_trust_device_switch_container);
        trustDeviceSwitch = rootView.findViewById(R.id.wp_trust_device_switch);
        trustDeviceText = rootView.findViewById(R.id.wp_trust_device_text_view);
        authenticateCodeButton = rootView.findViewById(R.id.wp_authenticate_code_button);
        resendCodeText = rootView.findViewById(R.id.wp_resend_code_text_view);
        resendCodeButton = rootView.findViewById(R.id.wp_resend_code_button);
        loadingView = rootView.findViewById(R.id.wp_loading_view);

        setViewStrings();
        setClickListeners();
        addCodeTextWatcher();

        applyBranding(rootView);

        // Starts with an empty field, 24dp text and a disabled authenticate button, the same state
        // the text watcher gives empty input.
        resetCodeEntry();

        // The switch is shown and pre-checked only when the information exists and allows trusting
        // for this workflow; otherwise its container is hidden. submitCode repeats the same check,
        // so a hidden switch never requests trust.
        if (getTwoFactorInformation() != null && getTwoFactorInformation().canTrustDevice(getTwoFactorWorkflow())) {
            trustDeviceSwitch.setChecked(true);
        }
        else {
            trustDeviceContainer.setVisibility(View.GONE);
        }

        // Post-login workflows also get the branded background in applyBranding.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleText.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // All three gifs are loaded up front so showStatusAnimation can switch to the success or
        // failure gif later.
        gifView.preloadGifs(new int[] {
            R.raw.wp_two_factor_icon_initial_state,
            R.raw.wp_two_factor_icon_animated_failure,
            R.raw.wp_two_factor_icon_animated_success
        });

        gifView.playGif(R.raw.wp_two_factor_icon_initial_state, 0);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Completes a replacement that could not run earlier because the host was busy.
        if (pendingReplacement) {navigateToOnboarding();}

        // The first delivery passes false, so a successful send shows no toast; accessibility
        // focus then goes to the instructions rather than the title.
        if (needsCodeDelivery) {
            deliverCode(false);
            needsCodeDelivery = false;
            setAccessibilityFocus(instructionsText);
        }
        else {
            setAccessibilityFocus(titleText);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setClickListeners() {
        onboardingButton.setOnClickListener(this::onOnboardingClick);
        authenticateCodeButton.setOnClickListener(this::onAuthenticateClick);
        resendCodeButton.setOnClickListener(this::onResendClick);

        // While the loading view is visible it swallows every touch; submitCode shows it and both
        // the success and failure paths hide it.
        loadingView.setOnTouchListener(TwoFactorAuthenticationFragment::consumeTouch);
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Consumes all touches; used to disable UI input when showing the loading indicator.
        return true;
    }

    private void addCodeTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Any non-empty text enables the button and enlarges the font from 24dp to 30dp;
                // clearing the field reverses both.
                boolean hasInput = !StringUtils.isNullOrEmpty(s.toString());
                authenticateCodeButton.setDisabled(!hasInput);
                codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hasInput ? 30 : 24);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setViewStrings() {
        titleText.setText(R.string.wp_two_factor_authentication_title);

        if (componentHost != null) {
            componentHost.showMessage(getString(R.string.wp_two_factor_authentication_title));
        }

        SpannableStringBuilder instructions = new SpannableStringBuilder();
        StyleSpan semiboldStyle = new StyleSpan(Typeface.BOLD);

        // Stays empty when there is no information object, which selects the generic SMS or email
        // wording below.
        String contactLocation = "";
        // A delivery method of None matches neither case, leaving the instructions text empty.
        switch (getDeliveryMethod()) {
            case SMS:
                if (getTwoFactorInformation() != null) {
                    contactLocation = getTwoFactorInformation().getPhoneNumberForDisplay(getTwoFactorWorkflow());
                }
                if (!StringUtils.isNullOrEmpty(contactLocation)) {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, contactLocation));
                    // The bold span assumes the formatted string ends with the location followed
                    // by exactly one character. For a 20-character result and an 8-character
                    // location, the span runs from index 11 to 19 and covers the 8 location
                    // characters.
                    instructions.setSpan(semiboldStyle,instructions.length()-contactLocation.length()-1, instructions.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_sms));
                }
                break;
            case Email:
                if (getTwoFactorInformation() != null) {
                    contactLocation = getTwoFactorInformation().getEmailAddressForDisplay(getTwoFactorWorkflow());
                }
                if (!StringUtils.isNullOrEmpty(contactLocation)) {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, contactLocation));
                    instructions.setSpan(semiboldStyle,instructions.length()-contactLocation.length()-1, instructions.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_email));
                }
                break;
        }

        instructionsText.setText(instructions);

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptText.setText(R.string.wp_two_factor_authentication_prompt);
        codeEditText.setHint(R.string.wp_two_factor_code_entry_hint);
        trustDeviceText.setText(R.string.wp_two_factor_trust_device_switch_label);

        String buttonText = getString(R.string.wp_two_factor_authenticate_code_button);

        authenticateCodeButton.setText(buttonText);
        resendCodeText.setText(R.string.wp_two_factor_resend_code_label);
        resendCodeButton.setText(getString(R.string.wp_two_factor_resend_code_button));
    }

    private void applyBranding(View rootView) {
        // Branding is skipped entirely when the user context, its organization or its theme is
        // missing, leaving the layout's default colors.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {return;}

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {return;}

        UiUtil.tintSwitch(trustDeviceSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        // Post-login screens get the branded background, so the code entry's parent gets a white
        // background drawable.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            ((View)codeEditText.getParent()).setBackgroundResource(R.drawable.wp_two_factor_code_entry_background_white);
        }
    }

    private void resetCodeEntry() {
        codeEditText.setText("");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        authenticateCodeButton.setDisabled(true);
    }

    private void submitCode() {
        // Returns before the loading view is shown, so a tap with no user context does nothing
        // visible.
        if (codeEditText.getText() == null || getUserContext() == null || getUserContext().getUser() == null) {return;}

        String codeString = codeEditText.getText().toString().trim();

        // Trust is requested only when the device may be trusted for this workflow and the switch
        // is on.
        boolean trustThisDevice = (getTwoFactorInformation() != null && getTwoFactorInformation().canTrustDevice(getTwoFactorWorkflow())) && trustDeviceSwitch.isChecked();

        UserContext userContext = getUserContext();
        TrustedDevice trustedDevice = new TrustedDevice(userContext.getUser());
        IWebService webService;

        // Opt-in, opt-out and enrollment use the workflow endpoint; its last argument is true for
        // opt-in and opt-out and false for enrollment. All other workflows use the plain
        // authentication call.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT || getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT) {
            webService = AuthenticationWebServiceFactory.getInstance().authenticateTwoFactorCodeForWorkflow(userContext, codeString, trustThisDevice, trustedDevice, getTwoFactorWorkflow() != TwoFactorWorkflow.ENROLLMENT);
        }
        else {
            webService = AuthenticationWebServiceFactory.getInstance().authenticateTwoFactorCode(userContext, codeString, trustThisDevice, trustedDevice);
        }

        webService.setCompleteListener(this::onAuthenticateCodeResponse);
        webService.setErrorListener(this::onAuthenticateCodeError);
        // The loading view is shown before the request runs so input is blocked while it is in
        // flight.
        loadingView.setVisibility(View.VISIBLE);
        webService.run();
    }

    private void deliverCode(final boolean showSuccessToast) {
        if (getUserContext() == null || getUserContext().getUser() == null) {return;}

        UserContext userContext = getUserContext();
        IPEUser user = userContext.getUser();
        String deliveryMethod = getDeliveryMethod().getValue();
        // The user's app ID is sent as the option token on both paths.
        String ftcOptionToken = user.getAppID();
        String deviceToken;
        IWebService webService;

        // Workflow deliveries pass the workflow itself, while login deliveries pass the device
        // token from DeviceUtil.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT || getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT ) {
            webService = AuthenticationWebServiceFactory.getInstance().deliverTwoFactorCodeForWorkflow(userContext, deliveryMethod, ftcOptionToken, showSuccessToast, getTwoFactorWorkflow());
        }
        else {
            deviceToken = DeviceUtil.getDeviceToken(user);
            webService = AuthenticationWebServiceFactory.getInstance().deliverTwoFactorCode(userContext, deliveryMethod, ftcOptionToken, deviceToken, showSuccessToast);
        }

        // The lambda captures showSuccessToast so the response handler knows whether this was a
        // resend.
        webService.setCompleteListener(deliverCodeResponse ->
                onDeliverCodeResponse(showSuccessToast, deliverCodeResponse));
        webService.setErrorListener(this::onDeliverCodeError);
        webService.run();
    }

    /**
     * A null response or any status other than CodeDelivered counts as a failure; a successful
     * send shows the confirmation toast only for a resend.
     */
    private void onDeliverCodeResponse(boolean showToast, Object response) {
        if (getContext() == null) {return;}

        DeliverTwoFactorCodeResponse deliverCodeResponse = (DeliverTwoFactorCodeResponse)response;

        if (deliverCodeResponse == null) {
            showCodeResendFailure();
            return;
        }

        if (deliverCodeResponse.getDeliveryStatus() == TwoFactorDeliveryStatus.CodeDelivered) {
            if (showToast) {
                showCodeResentToast();
            }
        }
        else {
            showCodeResendFailure();
        }
    }

    /**
     * A failed request is handled like an undelivered code, which also re-enables the resend
     * button.
     */
    private void onDeliverCodeError(WebServiceFailedException error) {
        if (getContext() == null) {return;}

        showCodeResendFailure();
    }

    /**
     * A null response is treated as the Unknown status; only Success leads to the success path.
     */
    private void onAuthenticateCodeResponse(Object response) {
        if (getContext() == null) {return;}

        AuthenticateTwoFactorCodeResponse authenticateCodeResponse = (AuthenticateTwoFactorCodeResponse) response;

        if (authenticateCodeResponse == null) {
            showAuthenticationFailure(TwoFactorAuthenticationStatus.Unknown);
            return;
        }

        TwoFactorAuthenticationStatus authenticationStatus = authenticateCodeResponse.getAuthenticationStatus();

        if (authenticationStatus == TwoFactorAuthenticationStatus.Success) {
            showAuthenticationSuccess(authenticationStatus);
        }
        else {
            showAuthenticationFailure(authenticationStatus);
        }
    }

    /**
     * A failed request is reported as the Unknown status, so the user gets that status's generic
     * message.
     */
    private void onAuthenticateCodeError(WebServiceFailedException error) {
        if (getContext() == null) {return;}

        showAuthenticationFailure(TwoFactorAuthenticationStatus.Unknown);
    }

    /**
     * Only AccountDisabled and MustLogout raise a dialog whose OK button exits the workflow; every
     * other status shows a long error toast and leaves the user on the screen to retry.
     */
    private void showStatusError(TwoFactorAuthenticationStatus status) {
        String alertTitle = status.getTitleForErrorMessage(getContext());
        String alertMessage = status.getErrorMessage(getContext(), getTwoFactorWorkflow());

        if (status == TwoFactorAuthenticationStatus.AccountDisabled || status == TwoFactorAuthenticationStatus.MustLogout) {
            AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.newAlertDialogForOrganization(getContext(), getUserContext(), alertTitle, alertMessage, false);
            dialogFragment.setOkButton(getContext(), this::onErrorDialogDismissed);

            // The alert is shown only when the host is not busy. Otherwise the workflow exits
            // at once without showing the dialog.
            if (componentHost != null && !componentHost.isBusy()) {
                componentHost.navigateTo(dialogFragment, NavigationType.ALERT);
            }
            else {
                exitWorkflow();
            }
        }
        else {
            ToastUtil.makeErrorToast(getContext(), alertMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void onErrorDialogDismissed(DialogInterface dialogInterface, int i) {
        exitWorkflow();
    }

    /**
     * Clears the entered code, unblocks input, shows the message, vibrates with a long press even
     * if haptics are globally off, and plays the failure gif with no follow-up action.
     */
    private void showAuthenticationFailure(TwoFactorAuthenticationStatus status) {
        resetCodeEntry();
        loadingView.setVisibility(View.GONE);
        showStatusError(status);

        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        showStatusAnimation(status, null);
    }

    /**
     * Hides the loading view and keyboard, announces success, blocks touches with an overlay, then
     * plays the success gif and navigates once the delay has passed.
     */
    private void showAuthenticationSuccess(final TwoFactorAuthenticationStatus status) {
        loadingView.setVisibility(View.GONE);

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        if (getContext() != null) {
            AccessibilityUtil.announceResource(getContext(), R.string.wp_two_factor_authentication_success_accessibility_announcement);
        }

        // A clickable overlay view keeps touch input from reaching the views behind it.
        if (getView() != null) {
            View overlayView = new View(getContext());
            overlayView.setClickable(true);

            ViewGroup.LayoutParams overlayViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );

            ((ViewGroup)getView()).addView(overlayView, overlayViewParams);
        }

        showStatusAnimation(status, this::navigateAfterSuccess);
    }

    /**
     * Any status other than Success plays the failure gif.
     */
    private void showStatusAnimation(final TwoFactorAuthenticationStatus status, Runnable runAfterAnimation) {
        int gifResource = R.raw.wp_two_factor_icon_animated_failure;

        switch (status) {
            case Success:
                gifResource = R.raw.wp_two_factor_icon_animated_success;
                break;
            default:
                break;
        }

        gifView.playGif(gifResource, 0);

        if (runAfterAnimation != null) {
            // The follow-up runs on the main thread 1330 ms after the gif starts.
            new Handler(Looper.getMainLooper()).postDelayed(runAfterAnimation, 1330);
        }
    }

    /**
     * Opt-in and opt-out continue to the confirmation screen; other workflows report completion to
     * the host with true as the first argument.
     */
    private void navigateAfterSuccess() {
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            navigateToOnboarding();
        }
        else if (workflowListener != null) {
            workflowListener.finishTwoFactorWorkflow(true, false);
        }
    }

    /**
     * Opened from the onboarding button, which post-login workflows hide; it drills down to the
     * onboarding screen with the same context, workflow and information.
     */
    private void navigateToDeliveryMethod() {
        if(componentHost == null) {
            return;
        }
        TwoFactorOnboardingFragment authenticateFragment = TwoFactorOnboardingFragment.newInstance(
                getUserContext(), getTwoFactorWorkflow(), getTwoFactorInformation()
        );

        componentHost.navigateTo(authenticateFragment, NavigationType.DRILLDOWN);
    }

    /**
     * If the host is busy, the confirmation screen is not shown and pendingReplacement stays true
     * so onStart can try again.
     */
    private void navigateToOnboarding() {
        if (componentHost == null) {return;}

        pendingReplacement = true;

        TwoFactorOptInConfirmationFragment onboardingConfirmationFragment = TwoFactorOptInConfirmationFragment.newInstance(getUserContext(), getTwoFactorWorkflow());

        if (!componentHost.isBusy()) {
            componentHost.navigateTo(onboardingConfirmationFragment, NavigationType.REPLACEMENT);
            pendingReplacement = false;
        }
    }

    /**
     * Opt-in and opt-out end the whole activity with result code 10001; other workflows report to
     * the host with false as the first argument.
     */
    private void exitWorkflow() {
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN || getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            if (getActivity() != null) {
                getActivity().setResult(10001);
                getActivity().finish();
            }
        }
        else if (workflowListener != null) {
            workflowListener.finishTwoFactorWorkflow(false, false);
        }
    }

    private void onOnboardingClick(View view) {navigateToDeliveryMethod();}

    private void onAuthenticateClick(View view) {submitCode();}

    /**
     * The button stays disabled until the delivery ends, when the confirmation toast or the
     * failure handler enables it again.
     */
    private void onResendClick(View view) {
        resendCodeButton.setDisabled(true);
        deliverCode(true);
    }

    /**
     * Uses the same location choice as the instructions; with a delivery method of None the toast
     * text stays empty.
     */
    private void showCodeResentToast() {
        String text = "";

        switch (getDeliveryMethod()) {
            case SMS:
                String contactLocation = "";
                if (getTwoFactorInformation() != null) {
                    contactLocation = getTwoFactorInformation().getPhoneNumberForDisplay(getTwoFactorWorkflow());
                }
                if (!StringUtils.isNullOrEmpty(contactLocation)) {
                    text = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, contactLocation);
                }
                else {
                    text = getString(R.string.wp_two_factor_resend_code_confirmation_sms);
                }
                break;
            case Email:
                contactLocation = "";
                if (getTwoFactorInformation() != null) {
                    contactLocation = getTwoFactorInformation().getEmailAddressForDisplay(getTwoFactorWorkflow());
                }
                if (!StringUtils.isNullOrEmpty(contactLocation)) {
                    text = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, contactLocation);
                }
                else {
                    text = getString(R.string.wp_two_factor_resend_code_confirmation_email);
                }
                break;
        }

        ToastUtil.makeSuccessToast(getContext(), text, Toast.LENGTH_LONG).show();
        resendCodeButton.setDisabled(false);
    }

    /**
     * Focus moves to the resend button and the button is always re-enabled, but the error toast
     * appears only when the organization has a non-empty brand name.
     */
    private void showCodeResendFailure() {
        setAccessibilityFocus(resendCodeButton);
        if (getUserContext() != null && getUserContext().getOrganization() != null && !StringUtils.isNullOrEmpty(getUserContext().getOrganization().getMyChartBrandName())) {
            String errorMessage = getString(R.string.wp_two_factor_error_send_code_failure);
            ToastUtil.makeErrorToast(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
        resendCodeButton.setDisabled(false);
    }

    /**
     * The event is posted on the root view 500 ms later and is skipped when the view does not
     * exist.
     */
    private void setAccessibilityFocus(final View view) {
        if (getView() == null) {return;}

        getView().postDelayed(() -> sendAccessibilityEvent(view), 500);
    }

    private static void sendAccessibilityEvent(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Returns null when there are no arguments or no user context entry, so callers check it
     * before use.
     */
    private UserContext getUserContext() {
        UserContext result = null;

        if (getArguments() != null && getArguments().containsKey("userContext")) {
            result = getArguments().getParcelable("userContext");
        }

        return result;
    }

    /**
     * Falls back to None when the entry is missing or null.
     */
    private TwoFactorDeliveryMethod getDeliveryMethod() {
        TwoFactorDeliveryMethod method = TwoFactorDeliveryMethod.None;

        if (getArguments() != null && getArguments().containsKey("deliveryMethod")) {
            TwoFactorDeliveryMethod storedMethod = (TwoFactorDeliveryMethod)getArguments().getSerializable("deliveryMethod");
            if (storedMethod != null) {
                method = storedMethod;
            }
        }
        return method;
    }

    /**
     * Returns null when there are no arguments or no workflow entry; every caller that
     * dereferences the result checks it for null first.
     */
    private TwoFactorInformation getTwoFactorInformation() {
        TwoFactorInformation result = null;

        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW)) {
            result = (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFO);
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN and never returns null, so callers compare it and call
     * isPostLoginWorkflow without a null check.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        TwoFactorWorkflow twoFactorWorkflow = TwoFactorWorkflow.UNKNOWN;

        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow storedWorkflow = (TwoFactorWorkflow)getArguments().getSerializable(TWO_FACTOR_WORKFLOW);
            if (storedWorkflow != null) {
                twoFactorWorkflow = storedWorkflow;
            }
        }
        return twoFactorWorkflow;

    }

    /**
     * The keys stored here must match the ones the getters read, because every input is looked up
     * from these arguments.
     */
    public static TwoFactorAuthenticationFragment newInstance(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        TwoFactorAuthenticationFragment fragment = new TwoFactorAuthenticationFragment();

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putParcelable("userContext", userContext);
        fragmentArgs.putSerializable("deliveryMethod", deliveryMethod);
        fragmentArgs.putSerializable(TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        fragmentArgs.putSerializable(TWO_FACTOR_INFO, twoFactorInformation);

        fragment.setArguments(fragmentArgs);

        return fragment;
    }
}

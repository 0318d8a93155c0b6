/*
 * Runs a screen where a patient either enrolls in paperless billing or cancels it. loadData
 * fetches the signup settings, and its callback stores them, works out alreadySignedUp and calls
 * showContent. showContent wires the listeners and shows either the enrollment form or a cancel
 * confirmation, depending on which fields the server lets the patient edit. Every form edit
 * re-runs isFormValid(false) to update the signup button, and a press validates again with alerts
 * shown. submitPaperlessSignup then sends an UpdatePaperlessStatusRequest built by
 * fillSignupRequest; on success it returns a result, refreshes alerts, broadcasts a refresh, shows
 * a toast and finishes. The settings and alreadySignedUp fields drive every step, so
 * setupListeners and the validation only behave correctly after loadData's callback has set them.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.EmailValidator;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Activity for allowing a user to signup for paperless billing
 */
public class PaperlessSignupActivity extends TitledMyChartActivity {
    /**
     * The billing accounts list feature's security point strings, wrapped read-only; newIntent
     * requires access to at least one of them for the alert's patient.
     */
    private static final Set<String> securityPoints = Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());


    //region UI + Related Members
    private PaperlessBillingSignupSettings settings;
    /**
     * Inflated into the screen root by initialize and hidden as the first step of showContent.
     */
    private View loadingContainer;
    private EditText emailField;
    private EditText phoneField;
    private LinearLayout emailNotifyLayout;
    private LinearLayout textNotifyLayout;
    private CheckBox emailNotifyCheckBox;
    private CheckBox textNotifyCheckBox;
    private View termsLayout;
    private TextView termsTextView;
    private CheckBox termsCheckBox;
    private CustomButton signupButton;
    //endregion

    //region Other Members
    private boolean settingsLoaded;
    /**
     * True only when the loaded settings report SignedUp; it switches the listeners, the request
     * body and the button into cancel mode. It stays false when settings are null.
     */
    private boolean alreadySignedUp;
    /**
     * Set only when the enrollment form is shown with loaded settings; isContentLoaded returns it,
     * so it stays false in cancel mode and when settings are null.
     */
    private boolean initialized;
    //endregion

    /**
     * Sets up UI Listeners
     */
    private void setupListeners() {

        // In enrollment mode every control gets a listener. In cancel mode only the button does,
        // and it submits without any validation.
        if (!alreadySignedUp) {

            // Tapping the whole row flips the checkbox, which fires the checked-change listener
            // below, so row taps and direct taps go through the same validation.
            emailNotifyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    emailNotifyCheckBox.setChecked(!emailNotifyCheckBox.isChecked());
                }
            });

            textNotifyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    textNotifyCheckBox.setChecked(!textNotifyCheckBox.isChecked());
                }
            });

            emailNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With settings loaded, any change re-validates silently. Without them the box
                    // is forced off; that re-enters this listener once, and the second
                    // setChecked(false) changes nothing, so it does not loop.
                    if (settings != null) {
                        setSignupEnabled(isFormValid(false));
                    } else {
                        emailNotifyCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }
                }
            });

            textNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same rule as the email checkbox: a text-notification change is accepted only
                    // once settings exist.
                    if (settings != null) {
                        setSignupEnabled(isFormValid(false));
                    } else {
                        textNotifyCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }
                }
            });

            termsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The terms row toggles its checkbox just as the notification rows do.
                    termsCheckBox.setChecked(!termsCheckBox.isChecked());
                }
            });

            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking or unchecking the terms box re-validates silently, so the button
                    // state follows the box immediately.
                    if (settings != null) {
                        setSignupEnabled(isFormValid(false));
                    } else {
                        termsCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }
                }
            });

            signupButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A press runs full validation with alerts shown. Only a true result submits
                    // here; otherwise the button is marked disabled again. The terms dialog opened
                    // inside isFormValid can still submit on its own.
                    if (isFormValid(true))
                        submitPaperlessSignup();
                    else
                        setSignupEnabled(false);
                }
            });

            // Phone and email listeners are attached only when the server lets the patient edit
            // that field, because the field stays hidden otherwise. Neither is attached when
            // settings did not load.
            if (settings != null && settings.isPatientModifiablePhoneNumber()) {
                phoneField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The inline error is cleared once the field holds any text; emptying the
                        // field leaves an existing error in place.
                        if (s.length() > 0) {
                            phoneField.setError(null);
                        }
                    }
                });

                phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // Phone validity is rechecked silently when focus leaves the field.
                            setSignupEnabled(isFormValid(false));
                        }
                    }

                });
            }

            if (settings != null && settings.isPatientModifiableEmailAddress()) {
                emailField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() > 0) {
                            emailField.setError(null);
                        }
                    }
                });

                emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Leaving a non-empty email field runs validateEmail with required=false,
                        // which marks a malformed address with an inline error. An empty field
                        // skips that check, so moving on without typing raises no error, but the
                        // button state is still refreshed.
                        if (!hasFocus && emailField.getText().length() > 0) {
                            validateEmail(false, false);
                            setSignupEnabled(isFormValid(false));
                        } else if (!hasFocus) {
                            setSignupEnabled(isFormValid(false));
                        }
                    }

                });

                // Realtime updates for email/phone
                emailField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Re-validates on every keystroke so the button tracks the email as it is
                        // typed.
                        setSignupEnabled(isFormValid(false));
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                // This watcher is attached inside the email branch, so the per-keystroke phone
                // check exists only when both email and phone are editable.
                phoneField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        setSignupEnabled(isFormValid(false));
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
            }
        }
        else {
            // Cancel mode: the press goes straight to submitPaperlessSignup, and fillSignupRequest
            // then sends only the cancel status.
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitPaperlessSignup();
                }
            });
        }
    }

    /**
     * Fills a signup request with the entered form data
     * @param requestBuilder the request to add data to
     * @throws IOException
     */
    private void fillSignupRequest(SoapRequestBuilder requestBuilder) throws IOException {

        // NewStatus "1" is sent when enrolling, together with contacts and notification flags; "2"
        // is sent when already signed up, with no other elements.
        if (!alreadySignedUp) {

            // A field the patient may not edit sends an empty string, not the value prefilled from
            // settings.
            String emailString = "";
            if (settings != null && settings.isPatientModifiableEmailAddress()) {
                emailString = emailField.getText().toString();
            }
            String phoneString = "";
            if (settings != null && settings.isPatientModifiablePhoneNumber()) {
                phoneString = phoneField.getText().toString();
            }

            // Determine notification preferences
            boolean emailNotificationEnabled = false;
            boolean smsNotificationEnabled = false;
            // With notification preferences and both fields editable, the two checkboxes decide.
            // With only one field editable, that channel is turned on regardless of any checkbox.
            // Example: only the email is editable, so emailNotificationEnabled becomes true and
            // smsNotificationEnabled stays false.
            if (settings != null && settings.hasNotificationPreferences()) {
                if (settings.isPatientModifiableEmailAddress() && settings.isPatientModifiablePhoneNumber()) {
                    emailNotificationEnabled = emailNotifyCheckBox.isChecked();
                    smsNotificationEnabled = textNotifyCheckBox.isChecked();
                } else if (!settings.isPatientModifiableEmailAddress() && !settings.isPatientModifiablePhoneNumber()) {
                    // Neither email nor phone is modifiable - no notification is enabled.
                } else if (settings.isPatientModifiableEmailAddress()) {
                    emailNotificationEnabled = true;
                } else {
                    // Case for settings.isPatientModifiablePhoneNumber().
                    smsNotificationEnabled = true;
                }
            } else if (settings != null && settings.isPatientModifiableEmailAddress() && settings.isPatientModifiablePhoneNumber()) {
                // Without preferences but with both fields editable, the checkboxes still decide.
                emailNotificationEnabled = emailNotifyCheckBox.isChecked();
                smsNotificationEnabled = textNotifyCheckBox.isChecked();
            } else if (emailString.length() > 0) {
                emailNotificationEnabled = true;
            } else if (phoneString.length() > 0){
                smsNotificationEnabled = true;
            }

            // Elements are written in this order inside the request tag. The booleans go out as
            // the strings "true" or "false".
            requestBuilder.addElement("NewStatus", "1");
            requestBuilder.addElement("PatientEmail", emailString);
            requestBuilder.addElement("PatientPhone", phoneString);
            requestBuilder.addElement("SignUpForEmailTickler", Boolean.toString(emailNotificationEnabled));
            requestBuilder.addElement("SignUpForSmsTickler", Boolean.toString(smsNotificationEnabled));
        }
        else {
            requestBuilder.addElement("NewStatus", "2");
        }
    }

    /**
     * Displays a toast reflecting the current status
     * @param newStatus the updated status to display
     */
    private void showStatusToast(PaperlessStatus newStatus) {
        // Statuses other than SignedUp and Declined show no toast.
        if (newStatus == PaperlessStatus.SignedUp) {
            Toast.makeText(PaperlessSignupActivity.this,  getString(R.string.wp_billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
        }
        else if (newStatus == PaperlessStatus.Declined) {
            Toast.makeText(PaperlessSignupActivity.this,  getString(R.string.wp_billing_paperlesssignupcancelmessage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Enables or disables the "Signup" button
     * @param enabled whether or not to enable it
     */
    private void setSignupEnabled(boolean enabled) {
        // Uses the button's pseudo-enabled state rather than setEnabled, so the click listener set
        // in setupListeners stays attached.
        signupButton.setPseudoEnabled(enabled);
    }

    /**
     * Creates a new Intent to initialize this Activity
     * @param context The starting Context
     * @param paramObj An Object with data for starting this Activity
     * @return The new Intent
     */
    public static Intent newIntent(Context context, BaseAlert paramObj) {

        // Make sure we have access
        if (!SessionStore.hasAnyAccessAt(securityPoints, paramObj.getPatientIndex())) {
            // Returns null when the patient for the alert lacks access, so callers must handle a
            // null Intent. The alert is used only for its patient index; nothing from it goes into
            // the Intent.
            return null;
        }

        return new Intent(context, PaperlessSignupActivity.class);
    }

    /**
     * Submits the paperless signup request with the entered data
     */
    private void submitPaperlessSignup() {
        try
        {
            // Build the request string
            SoapRequestBuilder requestBuilder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2012_Service);
            // fillSignupRequest must run between the opening and closing
            // UpdatePaperlessStatusRequest tags so that its elements nest inside the request.
            requestBuilder.startDocument();
            requestBuilder.startTag("UpdatePaperlessStatusRequest");
            fillSignupRequest(requestBuilder);
            requestBuilder.endTag("UpdatePaperlessStatusRequest");
            requestBuilder.endDocument();

            BillingRequests.updatePaperlessStatus(requestBuilder.toString(), new BillingRequests.PaperlessStatusCallback()
            {
                @Override
                public void onStatusUpdated(UpdatePaperlessStatusResponse response)
                {
                    // Result codes 2 and 3 show an alert and keep the screen open so the patient
                    // can fix their contacts. Any other code is treated as success. Example: code
                    // 3 shows the no-contacts-on-file alert and nothing else happens.
                    if (response.getResultCode() == 2) { //Invalid Phone Error
                        showAlert(R.string.wp_paperlessbilling_alert_invalidphonenumber);
                    } else if (response.getResultCode() == 3) { // No Email or SMS on File
                        showAlert(R.string.wp_paperlessbilling_alert_nocontacts_onfile);
                    } else {
                        Intent result = new Intent();
                        result.putExtra("PaperlessUpdateSuccess", true);
                        // The caller receives result code 100 with a success flag and the ID of
                        // the new status taken from the response.
                        result.putExtra("PaperlessStatus", response.getNewStatus().getID());
                        setResult(100, result);

                        // Patient alerts are refreshed and a local refresh broadcast is sent
                        // before the toast and finish, so other screens can pick up the new
                        // status.
                        AlertManager.getInstance().refreshPatient(PaperlessSignupActivity.this, SessionStore.getCurrentPatientAccess());
                        Intent i = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                        LocalBroadcastManager.getInstance(PaperlessSignupActivity.this).sendBroadcast(i);

                        showStatusToast(response.getNewStatus());

                        PaperlessSignupActivity.this.finish();
                    }
                }

                @Override
                public void onError(ServiceError error)
                {
                    // Server-side failures pass true as the second argument; the local exception
                    // path below passes false.
                    handleServiceError(error, true);
                }
            });
        }
        catch (Exception ex)
        {
            // Any exception while building or dispatching the request, such as the IOException
            // that fillSignupRequest declares, is wrapped in a ServiceError.
            ServiceError error = new ServiceError();
            error.setException(ex);
            handleServiceError(error, false);
        }
    }

    /**
     * Validates the entered email and returns whether or not it is valid
     * @param required whether or not an email is required
     * @param showError whether or not to display an error if the email is invalid
     * @return whether or not the email is valid
     */
    private boolean validateEmail(boolean required, boolean showError) {

        // Three outcomes. A malformed address such as "abc" gets an inline error and returns
        // false, whatever showError says. An empty value returns false when required, with an
        // alert only if showError is set. An empty value that is not required returns true.
        String emailAddress = emailField.getText().toString();

        if (emailAddress.length() > 0) {
            if (!EmailValidator.isValidEmail(emailAddress)) {
                emailField.setError(getString(R.string.wp_paperlessbilling_alert_invalidemail));
                return false;
            }
        }
        else if (required) {
            if (showError) {
                showAlert(R.string.wp_paperlessbilling_alert_invalidemail);
            }
            return false;
        }

        return true;
    }

    /**
     * Determines whether or not the current form values are valid
     * @param showErrors whether or not errors should be shown if the form is invalid
     * @return whether or not the form is valid
     */
    private boolean isFormValid(boolean showErrors) {

        // Settings that never loaded, or loaded as null, always make the form invalid.
        if (settings == null) {
            return false;
        }

        // Without notification preferences, only the terms + conditions matter
        if (!settings.hasNotificationPreferences()) {
            // Without notification preferences, the email and phone are not checked at all. No
            // dialog is shown here even when showErrors is true.
            return termsCheckBox.isChecked();
        }

        // Are email and/or phone modifiable?
        if (settings.isPatientModifiableEmailAddress() && settings.isPatientModifiablePhoneNumber()) {

            // Step 1: See if we have an email or phone at all
            int emailLength = emailField.getText().length();
            int phoneLength = phoneField.getText().length();
            // Both fields empty: the form is invalid, with the no-email-or-phone alert when
            // showErrors is set.
            if (emailLength <= 0 && phoneLength <= 0) {
                if (showErrors) {
                    showAlert(R.string.wp_paperlessbilling_alert_noemailorphone);
                }
                return false;
            }

            // Step 2: see if we have *any* notification preference checked
            boolean emailNotificationChecked = emailNotifyCheckBox.isChecked();
            boolean textNotificationChecked = textNotifyCheckBox.isChecked();
            // At least one channel must be checked, or the notification-preference alert is shown
            // when showErrors is set.
            if (!emailNotificationChecked && !textNotificationChecked) {
                if (showErrors) {
                    showAlert(R.string.wp_paperlessbilling_notificationpreference);
                }
                return false;
            }

            // Step 3: Email check
            if (emailNotificationChecked || emailLength > 0) {
                // The email is validated whenever its notification is checked or any email text
                // exists. Example: email empty, phone filled, only text checked, so this step is
                // skipped and step 4 passes.
                if (!validateEmail(true, showErrors)) {
                    return false;
                }
            }

            // Step 4: Phone check
            if (textNotificationChecked && phoneLength <= 0) {
                // A checked text notification with no phone fails silently; no alert is raised
                // here even when showErrors is true.
                return false;
            }
        }
        else if (settings.isPatientModifiableEmailAddress()) {
            // No need to check the phone
            if (!validateEmail(true, showErrors)) {
                // With only the email editable, an email is required. With only the phone
                // editable, no contact check happens and only the terms decide.
                return false;
            }
        }

        // Finally, make sure the user accepted the terms + conditions
        if (!termsCheckBox.isChecked() && !showErrors) {
            // In silent mode an unchecked terms box simply fails the form.
            return false;
        }

        // With errors shown, an unchecked terms box opens a confirmation dialog whose positive
        // button submits directly. The method still returns false, so the button handler does not
        // submit a second time.
        if (!termsCheckBox.isChecked()) {
            if (showErrors) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getString(R.string.wp_paperlessbilling_signup_button));
                dialogBuilder.setMessage(getString(R.string.wp_paperlessbilling_signupterms));
                // The dialog cannot be dismissed by tapping outside it or pressing back; the
                // patient must choose one of the two buttons.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getString(R.string.wp_paperlessbilling_signupbuttontitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPaperlessSignup();
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.wp_paperlessbilling_cancelbuttontitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
            }
            return false;
        }

        // Past all the checks - the form must be valid
        return true;
    }

    //region TitledMyChartActivity
    @Override
    protected void initialize() {

        // Loading view
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup)findViewById(R.id.PaperlessSignUp_Root)).findViewById(R.id.Loading_Container);

        // The loading view inflated just above is attached to the screen root and stays visible
        // until showContent hides it.
        setTitle(getString(R.string.wp_paperlessbilling_title));

        // Terms + Conditions
        termsLayout = findViewById(R.id.PaperlessBilling_Terms);

        // Get views
        emailField = (EditText)findViewById(R.id.PaperlessSignup_Email);
        phoneField = (EditText)findViewById(R.id.PaperlessSignup_PhoneNumber);
        emailNotifyLayout = (LinearLayout)findViewById(R.id.PaperlessBilling_EmailNotifyLayout);
        emailNotifyCheckBox = (CheckBox)findViewById(R.id.PaperlessSignup_EmailNotify);
        textNotifyLayout = (LinearLayout)findViewById(R.id.PaperlessBilling_TextNotifyLayout);
        textNotifyCheckBox = (CheckBox)findViewById(R.id.PaperlessSignup_TextNotify);
        termsCheckBox = (CheckBox)findViewById(R.id.PaperlessBilling_TermsAndConditions);
        termsTextView = (TextView)findViewById(R.id.PaperlessBilling_TermsAndConditionsText);
        signupButton = (CustomButton)findViewById(R.id.PaperlessSignup_SignupButton);

        // With no current theme, the layout's own background and checkbox tints are kept.
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            findViewById(R.id.PaperlessSignUp_Root).setBackgroundColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            int tintColor = currentTheme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            UiUtil.tintCheckBox(emailNotifyCheckBox, tintColor);
            UiUtil.tintCheckBox(textNotifyCheckBox, tintColor);
            UiUtil.tintCheckBox(termsCheckBox, tintColor);
        }
    }

    /**
     * No state survives recreation: nothing is retained, saved or restored, and
     * handleRetainedState reports false.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }
    @Override
    protected void restoreState(Bundle savedState) {}
    @Override
    protected void saveState(Bundle paramObj) {}
    @Override
    protected boolean handleRetainedState(Object paramObj) {
        return false;
    }

    @Override
    protected void showContent() {

        // The loading view is hidden first, and setupListeners runs before the fields are filled,
        // so the setText calls below fire the watchers attached there.
        loadingContainer.setVisibility(View.GONE);

        // Configure UI + Listeners
        setupListeners();
        // Clear any color filter on the button background
        signupButton.getBackground().clearColorFilter();

        // Three cases: settings loaded and not signed up shows the form; already signed up shows
        // the cancel confirmation. With null settings neither branch runs, yet the terms row and
        // button are still shown at the end.
        if (settings != null && !alreadySignedUp) {

            if (settings.isPatientModifiableEmailAddress()) {
                findViewById(R.id.PaperlessSignup_EmailSection).setVisibility(View.VISIBLE);
                // The email section is revealed and prefilled with the address from settings.
                emailField.setText(settings.getEmailAddress());
            }

            if (settings.isPatientModifiablePhoneNumber()) {
                findViewById(R.id.PaperlessSignup_PhoneSection).setVisibility(View.VISIBLE);
                SpannableStringBuilder sb = new SpannableStringBuilder(settings.getPhoneNumber());
                phoneField.setText(ColorUtil2.toPlainString(sb));
                // The phone input type brings up a phone keypad for the prefilled number.
                phoneField.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            }

            // Show notification preferences
            if (settings.isPatientModifiableEmailAddress() && settings.isPatientModifiablePhoneNumber()) {
                // The notification checkboxes are shown only when both fields are editable, the
                // same case in which isFormValid and fillSignupRequest read them.
                emailNotifyLayout.setVisibility(View.VISIBLE);
                textNotifyLayout.setVisibility(View.VISIBLE);
            }

            // Set before the final validation so the initial button state is computed with the
            // form fully shown.
            initialized = true;

            // The initial button state is computed silently, so the patient sees no alerts when
            // the screen opens.
            setSignupEnabled(isFormValid(false));
        }
        else if (alreadySignedUp) {
            // Change text in the confirm + signup button for cancelling
            termsTextView.setText(R.string.wp_paperlessbilling_confirmcancelmessage);
            // In cancel mode the terms checkbox is hidden and its row is reused for the cancel
            // confirmation text. The button is enabled unconditionally because cancelling needs no
            // input.
            termsCheckBox.setVisibility(View.GONE);
            signupButton.applyStyle(this, CustomButton.ButtonStyle.NEGATIVE);
            signupButton.setText(R.string.wp_paperlessbilling_cancel_button);

            setSignupEnabled(true);
        }

        // The terms row and the button are revealed in every case, including when settings are
        // null.
        termsLayout.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId(){ return R.layout.wp_bil_paperless_signup; }

    @Override
    protected void loadData() {

        // Request settings
        BillingRequests.fetchPaperlessSettings(new BillingRequests.PaperlessSettingsCallback()
        {
            @Override
            public void onSettingsLoaded(PaperlessBillingSignupSettings loadedSettings)
            {
                // A null result is stored as is, which leaves alreadySignedUp false and sends
                // showContent down neither of its main branches.
                settings = loadedSettings;
                if (settings != null) {
                    alreadySignedUp = settings.getPaperlessStatus() == PaperlessStatus.SignedUp;
                }

                // Marked loaded even when the settings are null, so hasData reports true.
                // showContent is then called directly from this callback.
                settingsLoaded = true;
                showContent();
            }

            @Override
            public void onError(ServiceError error)
            {
                // On failure the settings stay unset and settingsLoaded stays false, so hasData
                // keeps reporting false.
                handleServiceError(error, true);
            }
        });
    }

    @Override
    protected boolean isContentLoaded()
    {
        return initialized;
    }

    @Override
    protected boolean hasData()
    {
        return settingsLoaded;
    }
    //endregion

    @Override
    protected void showUnavailable() {
    }
}

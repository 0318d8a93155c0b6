/*
 * Runs the screen where a user sets a new password when the old one has expired, or resets it by
 * also giving the old one. The submit button and the keyboard action both run local checks and
 * then call PasswordResetHelper. The helper answers through the callback methods here, which hide
 * the loading view and either show an error dialog or, on success, check tokens and finish. How
 * the screen finishes depends on passwordChangeType: a broadcast plus a result, or a plain finish.
 * The resultSent flag is shared with onDestroy so that a failure result is sent only when the
 * screen closes without one.
 */
package epic.mychart.android.library.accountsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StreamUtil;

/**
 * Handles changing or resetting user passwords.
 */
public class PasswordChangeActivity extends MyChartActivity implements PasswordResetHelper.SetPasswordCallback, PasswordResetHelper.ResetPasswordCallback {
    // The user's password change type.
    private PasswordChangeType passwordChangeType;
    /**
     * Set once a result has been sent or a reset has completed, so that onDestroy does not send a cancelling result
     * after the workflow has already finished.
     */
    private boolean resultSent;
    /**
     * Shown just before a PasswordResetHelper call and hidden again by each of the four callback
     * methods.
     */
    private View loadingView;
    private NestedScrollView rootView;
    /**
     * Hidden for both expiry types, because only the reset request sends the old password.
     */
    private LinearLayout oldPasswordSection;
    private TextView subtitleView;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private CoreButton submitButton;

    /**
     * Builds the launch intent. The change type travels as a serializable extra under
     * "PASSWORDCHANGETYPE", the same key that onCreate reads and putPasswordChangeType writes.
     */
    public static Intent createIntent(Context context, PasswordChangeType passwordChangeType) {
        Intent retVal = new Intent(context, PasswordChangeActivity.class);
        retVal.putExtra("PASSWORDCHANGETYPE", passwordChangeType);
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the password change type.
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra this stays null, and initialize then switches on whatever was read
            // here.
            passwordChangeType = (PasswordChangeType) intent.getSerializableExtra("PASSWORDCHANGETYPE");
        }

        setContentView(R.layout.wp_act_password_change_activity);
        // Set up the action bar (if there is one)
        if (!MyChartManager.shouldHideToolBar()) {
            setupActionBarViews();
        }
    }

    @Override
    protected void initialize() {
        // Grab the views.
        loadingView = findViewById(R.id.password_loading);
        rootView = findViewById(R.id.wp_password_change_root_view);
        oldPasswordSection = findViewById(R.id.wp_old_password_section);
        subtitleView = findViewById(R.id.wp_password_change_password_subtitle);

        // Section headers
        TextView oldPassHeader = findViewById(R.id.wp_old_password_header);
        TextView newPassHeader = findViewById(R.id.wp_new_password_header);
        TextView confirmPassHeader = findViewById(R.id.wp_confirm_password_header);

        oldPasswordEdit = findViewById(R.id.wp_old_password_edittext);
        newPasswordEdit = findViewById(R.id.wp_new_password_edittext);
        confirmPasswordEdit = findViewById(R.id.wp_confirm_password_edittext);

        submitButton = findViewById(R.id.wp_password_change_submit_button);
        // Set root view background
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Set the title according to the password change type.
        switch (passwordChangeType) {
            case PasswordReset:
                setTitle(CustomStrings.getString(this, CustomStrings.StringType.PASSWORD_RESET_TITLE));
                break;
            case PasswordExpiry:
            case PasswordExpiryRef:
                setTitle(CustomStrings.getString(this, CustomStrings.StringType.EXPIRED_PASSWORD_TITLE));
                oldPasswordSection.setVisibility(View.GONE);
                break;
            default:
                // If unknown password change type, fall back to default.
                break;
        }

        // Set custom toolbar logo
        PatientAccess access = new PatientAccess(ServiceLocator.getUser());
        setToolbarImage(access, ServiceLocator.getUser());

        // Initialize the password change requirements section.
        subtitleView.setText(CustomStrings.getString(this, CustomStrings.StringType.PASSWORD_REQUIREMENTS));

        // Init the submit button.
        confirmPasswordEdit.setImeActionLabel(getString(R.string.wp_settings_password_change_submit_button), KeyEvent.KEYCODE_ENTER);
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean retVal;
                // A null key event always leads to submitPasswordChange. Returning true marks the
                // editor action as handled. This path does not run the button's blank-confirmation
                // check, so for the expiry and reset types blanks are caught in validateInputs
                // instead.
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.KEYCODE_ENTER) {
                    retVal = false;
                } else {
                    submitPasswordChange();
                    retVal = true;
                }

                return retVal;
            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Keep the confirmation password edit text from getting stuck as a red-highlighted field.
                confirmPasswordEdit.setBackgroundColor(ColorUtil2.getColor(PasswordChangeActivity.this, R.color.wp_White));
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A blank confirmation gets its own toast here and never reaches validateInputs.
                if (!StringUtils.isBlank(confirmPasswordEdit.getText())) {
                    submitPasswordChange();
                } else {
                    Toast.makeText(PasswordChangeActivity.this, getString(R.string.wp_verifypassword_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Start the idle timer
        IdleTimeoutManager.startTimer();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skips the refresh when the activity is already closing, for example after finish() has
        // been called during creation.
        if (!isFinishing()) {
            refreshContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checks for the existing logout item so that a repeat call does not add it twice. The
        // item is added only when the branding flag enables it.
        if (menu.findItem(R.id.myc_postloginmenu_logout) == null) {
            if (getResources().getBoolean(R.bool.Branding_Enable_Logout_Button)) {
                // Create the Logout button.
                getMenuInflater().inflate(R.menu.wp_post_login, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // In case the user hits the back button without finishing the password change, send a cancellation intent.
        if (!resultSent && isFinishing()) {
            finishWorkflow(false, AuthenticationService.LoginResult.Failed);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the Logout button
        if (item.getItemId() == R.id.myc_postloginmenu_logout) {
            // Logging out does not consume the event, which still goes to the superclass.
            logout();
        }

        // Pass along the rest of the event.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onError(ServiceError error) {
        // The service-call failure and onServiceError below do the same work: hide the spinner and
        // hand the error to showCallResult.
        loadingView.setVisibility(View.GONE);
        showCallResult(error, true);
    }

    @Override
    public void onServiceError(ServiceError error) {
        loadingView.setVisibility(View.GONE);
        showCallResult(error, true);
    }

    @Override
    public void onPasswordReset(PasswordResetResponse response) {
        // The reset and set-password callbacks both go to showResponseDialog, so the status
        // handling is the same for every change type.
        loadingView.setVisibility(View.GONE);
        showResponseDialog(response);
    }

    @Override
    public void onPasswordSet(PasswordResetResponse response) {
        loadingView.setVisibility(View.GONE);
        showResponseDialog(response);
    }

    @Override
    protected boolean hasData() {
        // Along with the empty hooks below, this makes the activity report no loaded data and keep
        // nothing through saveState, restoreState or a retained object.
        return false;
    }

    @Override
    protected boolean hasCustomActionBar() {
        return true;
    }

    @Override
    protected void saveState(Bundle state) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void restoreState(Bundle state) {

    }

    @Override
    protected boolean handleRetainedState(Object savedState) {
        return false;
    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void showUnavailable() {

    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    private void submitPasswordChange() {
        if (validateInputs()) {
            // Both expiry types send only the new password, and reset sends the old and the new
            // ones. For Unknown neither branch runs, so no request is made and the loading view
            // stays hidden.
            if (passwordChangeType == PasswordChangeType.PasswordExpiry || passwordChangeType == PasswordChangeType.PasswordExpiryRef) {
                loadingView.setVisibility(View.VISIBLE);
                PasswordResetHelper.setNewPassword(newPasswordEdit.getText().toString(), this);
            } else if (passwordChangeType == PasswordChangeType.PasswordReset) {
                loadingView.setVisibility(View.VISIBLE);
                PasswordResetHelper.resetPassword(oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(), this);
            }
        }
    }

    /**
     * Checks run in this order: the new passwords must match (for every type), then no field may
     * be blank, then, for reset only, old and new must differ. For example, new "abc" and confirm
     * "abd" fail the first check, which shows a toast, tints the confirmation field and returns
     * false. For Unknown only the match check applies.
     */
    private boolean validateInputs() {
        // Validate password and confirm password are the same.
        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
            // Password and confirm password are not the same.
            Toast.makeText(this, getString(R.string.wp_settings_password_confirm_not_same), Toast.LENGTH_SHORT).show();
            IPETheme theme = ContextProvider.getCurrentTheme();
            if (theme != null) {
                confirmPasswordEdit.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
            }
            return false;
        }

        // Additional verification depending on the password change type
        if (passwordChangeType == PasswordChangeType.PasswordExpiry || passwordChangeType == PasswordChangeType.PasswordExpiryRef) {
            // Once the match check has passed, both fields hold the same text, so a blank new
            // password is always caught here.
            if (StringUtils.isBlank(newPasswordEdit.getText().toString()) ||
                    StringUtils.isBlank(confirmPasswordEdit.getText().toString())) {
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_blank), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (passwordChangeType == PasswordChangeType.PasswordReset) {
            if (StringUtils.isBlank(oldPasswordEdit.getText().toString()) ||
                    StringUtils.isBlank(newPasswordEdit.getText().toString()) ||
                    StringUtils.isBlank(confirmPasswordEdit.getText().toString())) {
                // At least one field is blank.
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_blank), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Compares the raw text exactly, so "Pass1" and "pass1" count as different passwords.
            if (oldPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
                // Old and new passwords are the same.
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_same), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    private void showResponseDialog(PasswordResetResponse response) {
        String msg;
        // Success never shows the dialog: it returns early once the token check starts, and either
        // outcome of that check ends in finishWithMessage.
        switch (response.getPasswordStatus()) {
            case PasswordStatusSuccess:
                PasswordResetHelper.CovidTokenCallback tokenCallback = new PasswordResetHelper.CovidTokenCallback() {
                    @Override
                    public void onSuccess() {
                        finishWithMessage(getString(R.string.wp_settings_password_change_success_message));
                    }

                    @Override
                    public void onFailure() {
                        finishWithMessage(getString(R.string.wp_password_update_issue_updating_auth_tokens));
                    }
                };
                // Reads the new password again from its field, so that field must still hold the
                // submitted text when the response comes back.
                PasswordResetHelper.checkCovidStatus(this,
                        ServiceLocator.getPatientUsername(),
                        newPasswordEdit.getText().toString(),
                        tokenCallback);
                return;
            case PasswordStatusErrorIncorrectOld:
                msg = getString(R.string.wp_settings_password_error_incorrect_old);
                break;
            case PasswordStatusErrorIncorrectLength:
                // The server's limits go into the message as strings. A response with min 8 and
                // max 20 passes "8" and "20" as the format arguments.
                msg = getString(R.string.wp_settings_password_error_length, String.valueOf(response.getMinPasswordLength()), String.valueOf(response.getMaxPasswordLength()));
                break;
            case PasswordStatusErrorAlphanumeric:
                msg = getString(R.string.wp_settings_password_error_alphanumeric);
                break;
            case PasswordStatusErrorCase:
                msg = getString(R.string.wp_settings_password_error_upperandlowercase);
                break;
            case PasswordStatusErrorSpecialCharacters:
                msg = getString(R.string.wp_settings_password_error_special_character);
                break;
            case PasswordStatusErrorID:
                msg = getString(R.string.wp_settings_password_error_id);
                break;
            case PasswordStatusTooManyAttempts:
                msg = getString(R.string.wp_settings_password_error_too_many_attempts);
                break;
            case PasswordStatusExpired:
                msg = getString(R.string.wp_settings_password_expired);
                break;
            case PasswordStatusErrorReusedTooSoon:
                msg = getString(R.string.wp_settings_password_reused_too_soon);
                break;
            // PasswordStatusUnknown, and any status without its own case, gets the generic error
            // text.
            default:
                msg = getString(R.string.wp_settings_password_error_unknown);
                break;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // With outside touches disabled, the dialog closes through the OK button or back, and both
        // run the dismiss listener below.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(getString(R.string.wp_settings_password_error_title));
        // A null listener means OK only closes the dialog, which still triggers onDismiss.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_generic_ok), (DialogInterface.OnClickListener) null);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Too many attempts logs the user out, but only after the dialog has been closed.
                if (response.getPasswordStatus() == PasswordResetResponse.PasswordStatus.PasswordStatusTooManyAttempts) {
                    logout();
                }
            }
        });
        alertDialog.setMessage(msg);
        alertDialog.show();
    }

    /**
     * Both expiry types end through finishWorkflow, which broadcasts and sets a result.
     * PasswordExpiry first reloads patient accesses, which happens asynchronously. Reset and
     * Unknown only refresh patient alerts and finish with no broadcast and no result. They still
     * set resultSent so that onDestroy does not report a cancellation.
     */
    private void finishWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // Finish the activity according to the type of password change.
        if (passwordChangeType == PasswordChangeType.PasswordExpiry) {
            reauthenticate();
        } else if (passwordChangeType == PasswordChangeType.PasswordExpiryRef) {
            finishWorkflow(true, null);
        } else {
            AlertManager.getInstance().refreshAllPatients(this);
            resultSent = true;
            finish();
        }
    }

    /**
     * Finishes the password change workflow with a result of success or failure.
     *
     * @param success Whether the workflow is successful.
     * @param result  The login result used to build the result intent on failure.
     */
    private void finishWorkflow(boolean success, AuthenticationService.LoginResult result) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A success gets a new empty intent, and a failure gets AuthenticationService's result
        // intent for the given login result. Both then carry the same action and completion flag.
        Intent intent = success ? new Intent() : AuthenticationService.createResultIntent(result);
        intent.setAction("passwordChangeFinished");
        intent.putExtra("passwordChangeWorkflowComplete", success);

        // Send a broadcast, notifying observing activities that the workflow has ended.
        localBroadcastManager.sendBroadcast(intent);

        dismissProgressDialog();

        // Send a result back.
        if (success) {
            // Success uses the custom code 10000 rather than RESULT_OK, so callers must test for
            // that value.
            setResult(10000, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }

        // Set before finish() so that the onDestroy check sees the workflow as done and does not
        // send a second, failing result.
        resultSent = true;
        finish();
    }

    /**
     * Reloads the patient accesses and finishes the workflow with the outcome.
     */
    public void reauthenticate() {
        // Both outcomes end in finishWorkflow. A failure passes on the LoginResult it was given,
        // so the result intent carries that specific reason.
        AuthenticationService.loadPatientAccesses(new AuthenticationService.PatientAccessCallback() {
            @Override
            public void onSucceeded() {
                finishWorkflow(true, null);
            }

            @Override
            public void onLoginFailed(AuthenticationService.LoginResult result) {
                // Applies the locale to the resources again before the failure result is built.
                LocaleUtil.updateLocale(getResources());
                finishWorkflow(false, result);
            }
        });
    }

    private void logout() {
        StreamUtil.logout(this, false, false);
    }

    /**
     * Writes the change type under the same key that createIntent uses and onCreate reads, for
     * callers that build their own intent.
     */
    public static void putPasswordChangeType(Intent intent, PasswordChangeType passwordChangeType) {
        intent.putExtra("PASSWORDCHANGETYPE", passwordChangeType);
    }

    /**
     * Each type carries a fixed int code. getEnum looks through values() one by one and returns
     * Unknown for any code with no match: getEnum(2) gives PasswordReset, getEnum(7) gives
     * Unknown.
     */
    public enum PasswordChangeType {
        Unknown(0),
        PasswordExpiry(1),
        PasswordReset(2),
        PasswordExpiryRef(3);

        private final int _value;

        PasswordChangeType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static PasswordChangeType getEnum(int value) {
            PasswordChangeType[] types = values();
            for ( PasswordChangeType type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }
    }
}

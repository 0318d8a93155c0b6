/*
 * Asks the signed-in patient to enter their password again, checks it by authenticating with the
 * session username, and returns it to the caller on success. While the check runs, a loading view
 * replaces the input. A failure restores the input and shows an alert chosen by the login result
 * and by whether password change is enabled. The third failure shows a dialog that closes the
 * activity. The title comes from the extra set by createIntent and falls back to a default string.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Prompts the user for their password and verifies it.
 */
public class VerifyPasswordActivity extends TitledMyChartActivity {
    private LinearLayout passwordContent;
    private EditText passwordInput;
    private TextView promptText;
    private RelativeLayout rootLayout;
    private View loadingContainer;

    private String title;
    private String userName;
    /**
     * Counts failed checks for this instance only; saveState and restoreState do nothing, so a
     * recreated activity starts again at zero.
     */
    private int failedAttempts = 0;


    /**
     * Creates and returns an intent with the specified extras for this Activity.
     */
    public static Intent createIntent(Context context, String title) {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra(".device.VerifyPasswordActivity#title", title);
        return intent;
    }

    /** Attempts to verify the password for the given username. */
    private void verifyPassword(final String username, final String password) {

        AuthenticationService.authenticate(username, password, new AuthenticationService.AuthenticateCallback() {
            @Override
            public void onSucceeded() {
                // Password is verified, so return it to the caller.
                Intent intent = AccountSettingsActivity.createPasswordIntent(password);
                // The caller receives the verified password in the intent built by
                // createPasswordIntent.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onLoginFailed(AuthenticationService.LoginResult helper) {
                failedAttempts+=1;

                // The count rises by one per failure, so the third failure shows the exit dialog;
                // the loading view stays visible because the early return skips restoring the
                // input.
                if(failedAttempts==3){
                    showTooManyAttemptsDialog();
                    return;
                }

                // Login failed, that means the password is not verified.
                loadingContainer.setVisibility(View.GONE);
                passwordContent.setVisibility(View.VISIBLE);
                // Clears the rejected password so the user can type a new one.
                passwordInput.setText("");

                if (helper == AuthenticationService.LoginResult.PasswordExpired) {
                    // Password is expired
                    if (DeviceSettingsHelper.isPasswordChangeEnabled()) {
                        // If we support password change, let the user know they can change it
                        showAlert(R.string.wp_verifypassword_expired_change, R.string.wp_verifypassword_dialogtitle, false);
                    } else {
                        // Otherwise ask the user to log in again
                        showAlert(R.string.wp_verifypassword_expired_relogin, R.string.wp_verifypassword_dialogtitle, false);
                    }
                } else {
                    //The password is not expired, just tell the user the password is wrong.
                    showAlert(R.string.wp_verifypassword_dialogmessage, R.string.wp_verifypassword_dialogtitle, false);
                }
            }
        });
    }

    private void showTooManyAttemptsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_verifypassword_dialogtitle)
                .setMessage(getString(R.string.wp_settings_password_error_too_many_attempts))
                .setPositiveButton(R.string.wp_generic_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both tapping OK and cancelling the dialog leave the activity.
                                exitActivity();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        exitActivity();
                    }
                });
        builder.create().show();
    }

    // --------------------------- Overridden from TitledMyChartActivity ----------------------------
    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_verify_password;
    }

    @Override
    protected void initialize() {
        // A null title means the caller passed no title extra.
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(R.string.wp_verifypassword_title);
        }

        //loading screen
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup)findViewById(R.id.verify_root)).findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        rootLayout = (RelativeLayout) findViewById(R.id.verify_root);
        passwordContent = (LinearLayout) findViewById(R.id.verify_password_content);
        promptText = (TextView) findViewById(R.id.verify_prompt);
        passwordInput = (EditText) findViewById(R.id.verify_password);

        // The hint is filled in with the username taken from SessionStore in onCreate.
        passwordInput.setHint(String.format(getString(R.string.wp_verifypassword_hint), userName));
        passwordInput.setFilters(new InputFilter[]{new CharacterSetInputFilter(this)});
        promptText.setText(R.string.wp_verifypassword_prompt);

        // Set to verify immediately if you click ENTER.
        passwordInput.setImeActionLabel(getString(R.string.wp_settings_password_change_submit_button), KeyEvent.KEYCODE_ENTER);
        // Every editor action, not only Enter, starts verification, and returning true consumes
        // the event.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                tryVerify(v);
                return true;
            }
        });
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            rootLayout.setBackgroundColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra(".device.VerifyPasswordActivity#title");
        userName = SessionStore.getPatientUsername();
    }

    @Override
    protected Object getRetainedState() {
        // The activity has no data to load or retain, so the data hooks below report nothing and
        // do nothing.
        return null;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean handleRetainedState(Object item) {
        return false;
    }

    @Override
    protected void restoreState(Bundle bundle) {

    }

    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void loadData() {

    }

    // Login with the provided password
    public void tryVerify(View view) {
        String password = passwordInput.getText().toString();

        // An empty password is never sent; a toast asks for input instead.
        if (password.length() != 0) {
            //loading Dialog
            loadingContainer.setVisibility(View.VISIBLE);
            // Hiding the input while the request is pending keeps the editor from starting another
            // check.
            passwordContent.setVisibility(View.GONE);
            verifyPassword(userName, password);
        } else {
            // Password is blank, so tell the user to input the password.
            Toast.makeText(this, getString(R.string.wp_verifypassword_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void showUnavailable() {
    }
}

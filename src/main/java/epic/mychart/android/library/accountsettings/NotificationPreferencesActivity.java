/*
 * An activity screen where the patient edits the email address and phone number used for
 * notifications and saves them. onCreate picks the starting values, preferring a "queryparameters"
 * list of Parameter objects and falling back to plain email and phone extras; initialize binds the
 * views, applies the theme background, sets accessibility descriptions, prefills the fields and
 * wires the save button. Saving checks the email locally, then hands both trimmed values to
 * DeviceSettingsHelper.savePreferencesReview. Its callbacks either show an alert and re-enable the
 * button, or refresh alerts and finish with a result, possibly after asking the user to verify
 * their contact details. onBackPressed compares the field text with the starting values to decide
 * whether to warn about unsaved changes.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.ContactInfoAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.EmailValidator;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class NotificationPreferencesActivity extends TitledMyChartActivity {

    /**
     * These keys carry the starting values in and the saved values back out in the result intent;
     * onCreate also matches query parameter names against the same words, ignoring case.
     */
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_PHONE = "phone";

    //Our views
    private EditText emailEditText;
    private EditText phoneEditText;
    private Button saveButton;

    /**
     * Starting values set in onCreate; initialize uses them to prefill the fields, and
     * onBackPressed uses them as the baseline for detecting edits. A null value means the screen
     * opened with nothing for that field.
     */
    private String email;
    private String phone;


    /**
     * Blank values are left out, so getStringExtra later returns null for them and the field shows
     * its hint rather than blank text.
     */
    public static Intent createIntentForContact(Context context, ContactInfoAlert contact) {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        if(!StringUtils.isBlank(contact.getEmail())) {
            intent.putExtra(EXTRA_EMAIL, contact.getEmail());
        }
        if(!StringUtils.isBlank(contact.getPhoneNumber())) {
            intent.putExtra(EXTRA_PHONE, contact.getPhoneNumber());
        }
        return intent;
    }


    /**
     * Unlike createIntentForContact, both extras are put even when null or blank.
     */
    public static Intent createIntent(Context context, String email, String phone) {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PHONE, phone);
        return intent;
    }

    /** {@inheritdoc} */
    @Override
    public void showContent() { }

    /** {@inheritdoc} */
    public void navigateBack() {
        // Calls the superclass directly, so this path skips the unsaved-changes check in this
        // class's onBackPressed.
        super.onBackPressed();
    }

    /** {@inheritdoc} */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    /** {@inheritdoc} */
    @Override
    protected boolean handleRetainedState(Object customState) {
        return false;
    }

    /** {@inheritdoc} */
    @Override
    protected void saveState(Bundle bundle) {

    }

    /** {@inheritdoc} */
    @Override
    protected void restoreState(Bundle inState) {

    }

    /** {@inheritdoc} */
    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    /** {@inheritdoc} */
    protected boolean usesDefaultTheme() {
        return true;
    }

    /** {@inheritdoc} */
    @Override
    protected void initialize() {

        setTitle(getString(R.string.wp_notification_preferences_title));

        //set view background color
        View root = findViewById(R.id.wp_notification_update_root);
        emailEditText = (EditText) findViewById(R.id.wp_email_edittext);
        phoneEditText = (EditText) findViewById(R.id.wp_phone_edittext);
        saveButton = (Button) findViewById(R.id.wp_notification_savebutton);

        //get current theme
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // Without a current theme or a root view, the layout's own background is kept.
        if (root != null && currentTheme != null) {
            int backgroundColor = currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
            root.setBackgroundColor(backgroundColor);
        }

        /* BEGIN Accessibility Description Node Info */
        final TextView emailHeader = (TextView)findViewById(R.id.wp_email_header);
        // The description is rebuilt each time node info is initialized, so it reads the field's
        // current text. For example, header "Email" with an empty field gives "Email", a newline,
        // then the empty-field accessibility string.
        emailHeader.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String userEmailValue = emailEditText.getText().toString();
                userEmailValue = StringUtils.isBlank(userEmailValue) ? getString(R.string.wp_account_settings_empty_field_accessibility_text) : userEmailValue;
                String description = emailHeader.getText() + "\n" + userEmailValue;
                info.setContentDescription(description);
            }
        });

        final TextView phoneHeader = (TextView)findViewById(R.id.wp_phone_header);
        // Same approach as the email header, applied to the phone field.
        phoneHeader.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String userPhoneValue = phoneEditText.getText().toString();
                userPhoneValue = StringUtils.isBlank(userPhoneValue) ? getString(R.string.wp_account_settings_empty_field_accessibility_text) : userPhoneValue;
                String description = phoneHeader.getText() + "\n" + userPhoneValue;
                info.setContentDescription(description);
            }
        });
        /* END Accessibility Description Node Info */

        if (StringUtil.isNullOrEmpty(email)) {
            // A null or empty starting value shows a hint, not text, so the field's text stays
            // empty and onBackPressed treats it as unchanged until the user types.
            emailEditText.setHint(R.string.wp_notificationpreferences_email);
        } else {
            emailEditText.setText(email);
        }
        if (StringUtil.isNullOrEmpty(phone)) {
            phoneEditText.setHint(R.string.wp_notificationpreferences_phone);
        } else {
            phoneEditText.setText(phone);
        }

        // The button stays disabled while a save is in progress. Every error path re-enables it,
        // and the success paths finish the activity.
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                //Ensure our save button is disabled
                saveButton.setEnabled(false);

                //Ensure the text in our email view is trimmed
                final String newEmail = StringUtil.trim(emailEditText.getText().toString());

                //Check to see if our newEmail is not empty and whether or not it is not valid
                //If it is not valid, inform our user and return
                if (!StringUtil.isNullOrEmpty(newEmail) && !EmailValidator.isValidEmail(newEmail)) {
                    // An empty email is allowed through and sent as-is; only non-empty text goes
                    // to EmailValidator. The phone number is not checked here, and its validity
                    // comes back through onReviewFailed.
                    AlertDialogs.showMessageAlert(NotificationPreferencesActivity.this,
                            getString(R.string.wp_generic_alert_title),
                            getString(R.string.wp_notificationpreferences_alert_validemail));
                    //reenable the save button
                    saveButton.setEnabled(true);
                    return;
                }

                final String newPhone = StringUtil.trim(phoneEditText.getText().toString());
                // The callback decides the outcome: onError for a service failure, onReviewFailed
                // when the server rejects a value, and onReviewSucceeded when the values are
                // accepted.
                DeviceSettingsHelper.savePreferencesReview(newEmail, newPhone, new DeviceSettingsHelper.ReviewCallback() {
                    @Override
                    public void onError(ServiceError error) {
                        // Let the user know something happened
                        AlertDialogs.showAlert(NotificationPreferencesActivity.this,
                                getString(R.string.wp_notificationpreferences_failed_to_save));
                        //reenable the save button
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void onReviewFailed(boolean isEmailFailure) {
                        // An email rejection shows only the generic save-failed alert, while a
                        // phone rejection shows a titled message asking for a valid phone number.
                        if (isEmailFailure) {
                            AlertDialogs.showAlert(NotificationPreferencesActivity.this,
                                    getString(R.string.wp_notificationpreferences_failed_to_save));
                        } else {
                            AlertDialogs.showMessageAlert(NotificationPreferencesActivity.this,
                                    getString(R.string.wp_generic_alert_title),
                                    getString(R.string.wp_notificationpreferences_alert_validphone));
                        }
                        //reenable the save button
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void onReviewSucceeded(final boolean emailNeedsVerify,
                                                  final boolean mobileNeedsVerify,
                                                  boolean contactVerificationDone) {

                        // Refresh all alerts
                        AlertManager.getInstance().refreshPatient(NotificationPreferencesActivity.this,
                                SessionStore.getPatientAccess(0));

                        // Set result intent
                        final Intent resultIntent = new Intent();

                        // If contact verification is enabled, check to see if we should show the activation dialogs
                        if (BaseFeatureType.CONTACT_VERIFICATION.isServerSupported() && !contactVerificationDone) {
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NotificationPreferencesActivity.this);
                            String message = null;

                            // Both flags give the combined message and the
                            // launch_contact_verification extra, and a single flag gives its own
                            // message and extra. When neither flag is set, message stays null and
                            // the else branch below returns the saved values instead.
                            if (emailNeedsVerify && mobileNeedsVerify) {
                                message = getString(R.string.wp_contact_verification_popup_both);
                                resultIntent.putExtra("launch_contact_verification", true);
                            } else if (emailNeedsVerify) {
                                message = getString(R.string.wp_contact_verification_popup_email);
                                resultIntent.putExtra("launch_email_verification", true);
                            } else if (mobileNeedsVerify) {
                                message = getString(R.string.wp_contact_verification_popup_mobile);
                                resultIntent.putExtra("launch_mobile_verification", true);
                            }

                            if (!StringUtil.isNullOrEmpty(message)) {
                                dialogBuilder.setMessage(message)
                                        .setPositiveButton(getString(R.string.wp_contact_verification_verify_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The user wants to verify. Simply return OK
                                                dialog.dismiss();
                                                // The returned value is not used. The result intent
                                                // carries only the launch flag chosen above, not the
                                                // saved email and phone.
                                                WebSessionManager.getPatientContext();
                                                setResult(RESULT_OK, resultIntent);
                                                finish();
                                            }
                                        }).setNegativeButton(getString(R.string.wp_contact_verification_later_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The user wants to defer verification
                                        dialog.dismiss();
                                        // finish is called without setResult, so the caller
                                        // receives the activity's default result rather than
                                        // RESULT_OK.
                                        finish();
                                    }
                                })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            // Cancelling closes only the dialog: the activity
                                            // stays open and no result is set.
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Nothing to do on cancel.
                                            }
                                        });

                                dialogBuilder.create().show();
                            } else {
                                // There was no message, so just process as below.
                                resultIntent.putExtra(EXTRA_EMAIL, newEmail);
                                resultIntent.putExtra(EXTRA_PHONE, newPhone);

                                // Successful save. Caller will need what was saved and this will help them figure that out.
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        } else {
                            // Contact verification not enabled. Simply return.
                            resultIntent.putExtra(EXTRA_EMAIL, newEmail);
                            resultIntent.putExtra(EXTRA_PHONE, newPhone);

                            // Successful save. Caller will need what was saved and this will help them figure that out.
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /** {@inheritdoc} */
    @Override
    protected void loadData() {
    }

    /** {@inheritdoc} */
    protected boolean isDataLoadingEnabled() {
        // No data load runs for this screen; all content comes from the starting values read in
        // onCreate.
        return false;
    }

    /** {@inheritdoc} */
    public void clickSaveButton() {
        // Runs the same listener as a tap, including email validation and disabling the button.
        saveButton.callOnClick();
    }

    /** {@inheritdoc} */
    @Override
    public void onBackPressed() {
        // The raw text is compared without trimming, so added spaces count as a change.
        String emailVal = emailEditText.getText().toString();
        String phoneVal = phoneEditText.getText().toString();
        boolean emailIsUnchanged = true;
        boolean phoneIsUnchanged = true;

        // With a starting value, any difference in text counts as a change. With no starting
        // value, only non-empty text does. For example, email null with field "" is unchanged, and
        // email null with field "a" is changed.
        if (email != null) {
            emailIsUnchanged = StringUtil.areEqual(email, emailVal);
        }
        else if (!emailVal.isEmpty()){
            emailIsUnchanged = false;
        }
        if (phone != null) {
            phoneIsUnchanged = StringUtil.areEqual(phone, phoneVal);
        }
        else if (!phoneVal.isEmpty()){
            phoneIsUnchanged = false;
        }

        // Leaves at once only when both fields are unchanged; otherwise the unsaved-changes alert
        // is shown with the given message, title and button texts.
        if (phoneIsUnchanged && emailIsUnchanged){
            super.onBackPressed();
        }
        else{
            showUnsavedChangesAlert(R.string.wp_personalize_unsaved_updates_message,
                    R.string.wp_activity_preferences_alert_title_unsaved_changes,
                    R.string.wp_personalize_unsaved_updates_save_button,
                    R.string.wp_personalize_unsaved_updates_discard_button);
        }
    }

    /** {@inheritdoc} */
    @Override
    protected boolean hasData() {
        return false;
    }

    /** {@inheritdoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_notification_preferences_update;
    }

    /** {@inheritdoc} */
    @Override
    protected void showUnavailable() {
    }

    /** {@inheritdoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent fromIntent = getIntent();

        if(fromIntent != null) {
            // Query parameters take precedence over plain extras. If several parameters share a
            // name, the last one wins.
            ArrayList<Parameter> parameters = fromIntent.getParcelableArrayListExtra("queryparameters");

            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    if ("email".equalsIgnoreCase(parameter.getName())) {
                        email = parameter.getValue();
                    }
                    if ("phone".equalsIgnoreCase(parameter.getName())) {
                        phone = parameter.getValue();
                    }
                }
            }

            // The plain extra is used only when no parameter gave a non-empty value, so an empty
            // parameter value still lets the extra fill in.
            if (StringUtil.isNullOrEmpty(email)) {
                email = fromIntent.getStringExtra(EXTRA_EMAIL);
            }
            if (StringUtil.isNullOrEmpty(phone)) {
                phone = fromIntent.getStringExtra(EXTRA_PHONE);
            }
        }
    }
}

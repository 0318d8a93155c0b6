/*
 * Interprets the server's reply to a check of the two-factor contact details and password. Gson
 * maps the numeric Status string to VerifyStatus. The methods answer whether the check succeeded,
 * whether the user must be logged out, and which localized message to show, preferring the
 * server's own text.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that verifies the two-factor contact information and password.
 */
public class VerifyTwoFactorContactInfoResponse {

    /**
     * Each constant is read from the numeric string in its SerializedName; a missing status leaves
     * the field null.
     */
    public enum VerifyStatus {
        @SerializedName("0") Unknown,
        @SerializedName("1") Success,
        @SerializedName("2") InvalidPassword,
        @SerializedName("3") InvalidEmail,
        @SerializedName("4") InvalidPhone,
        @SerializedName("5") AccountDisabled,
        @SerializedName("6") MustLogout
    }

    @SerializedName("Status")
    private VerifyStatus _status;

    @SerializedName("ErrorMessage")
    private String _errorMessage;

    public boolean wasSuccessful() {
        return _status == VerifyStatus.Success;
    }

    public boolean mustLogout() {
        // A disabled account also forces logout, so both statuses return true here.
        return _status == VerifyStatus.MustLogout || _status == VerifyStatus.AccountDisabled;
    }

    public String getTitleForErrorMessage(Context context) {
        return context.getString(R.string.wp_generic_error);
    }

    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        // Any non-blank server message wins over the local strings; a message made only of spaces
        // falls through to the status.
        if (_errorMessage != null && !_errorMessage.trim().isEmpty()) {
            return _errorMessage;
        }
        if (_status == null) {
            return context.getString(R.string.wp_two_factor_error_unknown);
        }
        switch (_status) {
            case InvalidPassword:
                return context.getString(R.string.wp_two_factor_error_invalid_password);
            case InvalidEmail:
                return context.getString(R.string.wp_two_factor_error_invalid_email);
            case InvalidPhone:
                return context.getString(R.string.wp_two_factor_error_invalid_phone);
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled);
            case MustLogout:
                // Post-login workflows get their own logout wording; a null workflow gets the
                // other text.
                return context.getString(workflow != null && workflow.isPostLoginWorkflow()
                        ? R.string.wp_two_factor_error_must_logout_postlogin
                        : R.string.wp_two_factor_error_must_logout);
            default:
                return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }
}

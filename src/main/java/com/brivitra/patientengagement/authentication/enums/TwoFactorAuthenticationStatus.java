/*
 * Maps the server's numeric result of a code check to constants and picks the localized error text
 * for each result.
 */
package com.brivitra.patientengagement.authentication.enums;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.google.gson.annotations.SerializedName;

/**
 * Result of submitting a two-factor code.
 */
public enum TwoFactorAuthenticationStatus {
    /**
     * Gson reads the status by its quoted number, so "3" becomes CodeExpired. Each SerializedName
     * matches the int kept in _value.
     */
    @SerializedName("0") Unknown(0),
    @SerializedName("1") Success(1),
    @SerializedName("2") InvalidCode(2),
    @SerializedName("3") CodeExpired(3),
    @SerializedName("4") AccountDisabled(4),
    @SerializedName("5") MustLogout(5);

    private final int _value;

    TwoFactorAuthenticationStatus(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Every status, Success included, gets the same generic title.
     */
    public String getTitleForErrorMessage(Context context) {
        return context.getString(R.string.wp_generic_error);
    }

    /**
     * Unknown and Success both fall through to the default case and get the unknown-error text.
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        switch (this) {
            case InvalidCode:
                return context.getString(R.string.wp_two_factor_error_invalid_code);
            case CodeExpired:
                return context.getString(R.string.wp_two_factor_error_code_expired);
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled);
            case MustLogout:
                // The post-login text is chosen only for OPT_IN and OPT_OUT. A null workflow, or
                // any other workflow, gets the login text.
                return context.getString(workflow != null && workflow.isPostLoginWorkflow()
                        ? R.string.wp_two_factor_error_must_logout_postlogin
                        : R.string.wp_two_factor_error_must_logout);
            default:
                return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }
}

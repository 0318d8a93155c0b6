/*
 * Maps numeric SAML login result codes, 0 to 26, to messages for the user. Constants without a
 * body use the default generic message. The others override getErrorMessage with a specific string
 * resource, and some of those insert the identity system name when one is given. toSamlError turns
 * a received int into a constant, and getErrorMessageWithCode appends the code to the message.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

//region Enum: SamlError
public enum SamlError {
    /**
     * Success has no message, so getErrorMessageWithCode also returns an empty string for it.
     */
    SUCCESS(0) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return "";
        }
    },
    /**
     * Constants with no body, like this one, fall back to the generic default message.
     */
    PENDING(1),
    /**
     * Names the identity system when samlOrganizationName is not blank and uses the generic
     * wording otherwise. INVALID_CREDENTIAL and UNKNOWN_ERROR use the same pair of strings.
     */
    INVALID_CONFIGURATION(2) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            if (StringUtils.isBlank(samlOrganizationName)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_default_identity_system,samlOrganizationName);
        }
    },
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            if (StringUtils.isBlank(samlOrganizationName)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_default_identity_system,samlOrganizationName);
        }
    },
    SESSION_EXPIRED(5) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_session_expire);
        }
    },
    /**
     * Follows the same blank-name rule as above, but with its own pair of strings.
     */
    REPLAY_ATTACK(6) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            if (StringUtils.isBlank(samlOrganizationName)) {
                return context.getString(R.string.wp_login_saml_error_replay_attack_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_replay_attack_identity_system,samlOrganizationName);
        }
    },
    UNKNOWN_ERROR(7) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            if (StringUtils.isBlank(samlOrganizationName)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_default_identity_system, samlOrganizationName);
        }
    },
    /**
     * Shares its string with NO_MYCHART_ACCOUNT, so the two differ only in the code that is shown.
     */
    NO_PATIENT_ACCOUNT(8) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_no_account);
        }
    },
    NO_MYCHART_ACCOUNT(9) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    DB_IN_SRO(13) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_readonly);
        }
    },
    LOGIN_FAILURE(14) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_login_failure);
        }
    },
    PASSWORD_EXPIRED(15),
    LOGIN_INACTIVE(16) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_login_inactive);
        }
    },
    LOGIN_DELETED(17) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_alert_login_deleted_error);
        }
    },
    LOGIN_EXPIRED(18) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_alert_login_expired_error);
        }
    },
    UNAUTHORIZED_WEB_SITE(19) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_unauthorized_website);
        }
    },
    NON_HOME_ACCESS(20) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_non_home_access);
        }
    },
    REHOME_OR_MERGE_IN_PROGRESS(21) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_rehome_or_merge_in_progress);
        }
    },
    REMOTELY_AUTHORIZED(22),
    REMOTE_AUTHORIZATION_FAILED(23) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_error_remote_authorization_failed);
        }
    },
    PROXY_ACCOUNT_ONLY(24) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_alert_proxy_account_only_error);
        }
    },
    MAXIMUM_ATTEMPTS_EXCEEDED(25) {
        @Override
        public String getErrorMessage(Context context, String samlOrganizationName) {
            return context.getString(R.string.wp_login_saml_alert_maximum_attampts_exceeded_error);
        }
    },
    SAME_DEPLOYMENT_PROXY_LOGIN(26);

    /**
     * The numeric code. toSamlError returns the first constant that matches, so each value must be
     * distinct.
     */
    private final int value;

    SamlError(final int value) {
        this.value = value;
    }

    /**
     * Default used by every constant that does not override it, including PENDING,
     * CONFIGURATION_ABSENT and SAME_DEPLOYMENT_PROXY_LOGIN.
     */
    public String getErrorMessage(Context context, String samlOrganizationName) {
        return context.getString(R.string.wp_login_saml_error_default);
    }

    /**
     * Formats the message and the code with the wp_login_saml_error_code pattern; SESSION_EXPIRED,
     * for example, gives its session-expire text together with 5. A blank message, which SUCCESS
     * always returns, short-circuits to an empty string with no code.
     */
    public String getErrorMessageWithCode(Context context, String samlOrganizationName) {
        String errorMessage = getErrorMessage(context, samlOrganizationName);
        if (StringUtils.isBlank(errorMessage)) {
            return "";
        }

        return String.format(context.getString(R.string.wp_login_saml_error_code), errorMessage, value);
    }

    /**
     * Searches all constants in order. Any code not listed, such as 99 or -1, maps to
     * UNKNOWN_ERROR (7) rather than null.
     */
    public static SamlError toSamlError(int value) {
        for (SamlError error : values()) {
            if (error.getValue() == value) {
                return error;
            }
        }

        return UNKNOWN_ERROR;
    }

    public int getValue() {
        return value;
    }
}
//endregion

/*
 * Translates the login layer's LoginResult outcomes into a public result type and gives each
 * outcome user-facing text. getLoginResult picks the constant for a LoginResult, and the caller
 * then asks that constant for its message through getErrorMessage, passing a Context for resource
 * lookup. The constants from SUCCESS through SECONDARY_LOGIN_PASSWORD_CHANGE hand the message back
 * to the matching LoginResult. Most of the rest build their text from string resources, some
 * filling in the login ID and password labels from MyChartManager.
 */
package epic.mychart.android.library.api.enums;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.utilities.DeviceUtil2;

/**
 * Every constant must override getErrorMessage, since it is abstract. A new constant therefore
 * needs its own body, and usually a case in getLoginResult as well.
 */
public enum WPAPILoginResult {
    /**
     * Even SUCCESS carries a message, taken from LoginResult.Success, so getErrorMessage can be
     * called on any result without a special case.
     */
    SUCCESS {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.Success.getErrorMessage(context);
        }
    },
    FAILED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.Failed.getErrorMessage(context);
        }
    },
    USER_CANCELED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.UserCanceled.getErrorMessage(context);
        }
    },
    PASSWORD_EXPIRED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.PasswordExpired.getErrorMessage(context);
        }
    },
    /**
     * The name differs from its source: ACCOUNT_INACTIVE reads LoginResult.LoginInactive, and the
     * two constants below likewise read LoginDeleted and LoginExpired.
     */
    ACCOUNT_INACTIVE {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.LoginInactive.getErrorMessage(context);
        }
    },
    ACCOUNT_DELETED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.LoginDeleted.getErrorMessage(context);
        }
    },
    ACCOUNT_EXPIRED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.LoginExpired.getErrorMessage(context);
        }
    },
    MAX_ATTEMPTS_EXCEEDED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.MaxAttemptsExceeded.getErrorMessage(context);
        }
    },
    APP_VERSION_TOO_LOW {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.AppVersionTooLow.getErrorMessage(context);
        }
    },
    PROXY_ONLY {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.ProxyOnly.getErrorMessage(context);
        }
    },
    /**
     * SERVER_ERROR uses LoginServerError's text. getLoginResult also returns it for any
     * LoginResult that is not named in its switch.
     */
    SERVER_ERROR {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.LoginServerError.getErrorMessage(context);
        }
    },
    READ_ONLY_SERVER {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.ReadOnlyServer.getErrorMessage(context);
        }
    },
    NO_PATIENT_ACCESS {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.NoPatientAccess.getErrorMessage(context);
        }
    },
    SECURITY_EXCEPTION {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.SecurityException.getErrorMessage(context);
        }
    },
    PATIENTS_LOAD_FAILED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.PatientsLoadFailed.getErrorMessage(context);
        }
    },
    TERMS_CONDITIONS_DECLINED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.TermsConditionsDeclined.getErrorMessage(context);
        }
    },
    TERMS_CONDITIONS_LOAD_FAILED {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.TermsConditionsLoadFailed.getErrorMessage(context);
        }
    },
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
        }
    },
    SECONDARY_LOGIN_PASSWORD_CHANGE {
        @Override
        public String getErrorMessage(Context context) {
            return LoginResult.SecondaryLoginPasswordChanged.getErrorMessage(context);
        }
    },
    /**
     * The remaining count comes from the attempt counter stored under the passcode attempts key,
     * not from the caller. The message therefore reflects whatever DeviceUtil2 holds at the moment
     * it is built.
     */
    SECONDARY_LOGIN_WRONG_PASSCODE {
        @Override
        public String getErrorMessage(Context context) {
            // 5 attempts are allowed in total
            int attemptsRemaining = 5 - DeviceUtil2.getAttemptCount(CustomStrings.getPasscodeAttemptsKey());
            // Example: a stored count of 4 gives 5 - 4 = 1, which takes the single-try message. A
            // count of 2 gives 3, and the attempts-remaining message is built with "3" filled in.
            if (attemptsRemaining == 1) {
                return context.getString(R.string.wp_login_alert_passcode_wrong_can_try);
            } else {
                // Any other remainder, including 0 once the count reaches 5, is turned into a
                // string and formatted into the attempts-remaining message as-is.
                return context.getString(R.string.wp_login_wrongpasscode_attempts_remaining, String.valueOf(attemptsRemaining));
            }
        }
    },
    /**
     * This constant ignores the attempt counter and always returns the same fixed resource string.
     */
    SECONDARY_LOGIN_PASSCODE_NOT_SET {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_passcode_wrong_no_try);
        }
    },
    /**
     * Returns an empty string instead of a resource, so this result has no wording of its own to
     * display.
     */
    SECONDARY_LOGIN_BIOMETRIC_FAILED {
        @Override
        public String getErrorMessage(Context context) {
            return "";
        }
    },
    SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_disabled_error);
        }
    },
    /**
     * Unlike PASSWORD_EXPIRED, this text is built here rather than taken from LoginResult. It
     * fills in the login ID label and then the password label from MyChartManager, in that order.
     */
    SECONDARY_LOGIN_PASSWORD_EXPIRED {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                    MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
        }
    },
    MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
        }
    },
    /**
     * Only the password label is filled in here, while INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD
     * below passes both labels.
     */
    MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword,
                    MyChartManager.getLoginPasswordLabel());
        }
    },
    INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_wrong_password_cannotresetpassword,
                    MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
        }
    },
    /**
     * SERVER_OVERLOAD is reached only from LoginResult.ServerOverload, and its text is a fixed
     * resource with no arguments.
     */
    SERVER_OVERLOAD {
        @Override
        public String getErrorMessage(Context context) {
            return context.getString(R.string.wp_login_alert_server_overload);
        }
    };

    /**
     * Maps one LoginResult to its public constant. A null argument throws NullPointerException at
     * the switch, as Java does whenever it switches on a null enum.
     */
    static public WPAPILoginResult getLoginResult(LoginResult loginResult) {
        switch (loginResult) {
            case Success:
                return WPAPILoginResult.SUCCESS;
            case UserCanceled:
                return WPAPILoginResult.USER_CANCELED;
            case PasswordExpired:
                return WPAPILoginResult.PASSWORD_EXPIRED;
            case LoginExpired:
                return WPAPILoginResult.ACCOUNT_EXPIRED;
            case LoginInactive:
                return WPAPILoginResult.ACCOUNT_INACTIVE;
            case LoginDeleted:
                return WPAPILoginResult.ACCOUNT_DELETED;
            case MaxAttemptsExceeded:
                return WPAPILoginResult.MAX_ATTEMPTS_EXCEEDED;
            case AppVersionTooLow:
                return WPAPILoginResult.APP_VERSION_TOO_LOW;
            case NoPatientAccess:
                return WPAPILoginResult.NO_PATIENT_ACCESS;
            case ReadOnlyServer:
                return WPAPILoginResult.READ_ONLY_SERVER;
            case ProxyOnly:
                return WPAPILoginResult.PROXY_ONLY;
            case Failed:
                return WPAPILoginResult.FAILED;
            case TermsConditionsLoadFailed:
                return WPAPILoginResult.TERMS_CONDITIONS_LOAD_FAILED;
            case TermsConditionsDeclined:
                return WPAPILoginResult.TERMS_CONDITIONS_DECLINED;
            case PatientsLoadFailed:
                return WPAPILoginResult.PATIENTS_LOAD_FAILED;
            case SecondaryLoginPasswordExpired:
                return WPAPILoginResult.SECONDARY_LOGIN_PASSWORD_EXPIRED;
            case SecondaryLoginPasswordChanged:
                return WPAPILoginResult.SECONDARY_LOGIN_PASSWORD_CHANGE;
            case SecondaryLoginIncorrectPasscode:
                return WPAPILoginResult.SECONDARY_LOGIN_WRONG_PASSCODE;
            case SecondaryLoginIncorrectPasscodeDisabled:
                return WPAPILoginResult.SECONDARY_LOGIN_PASSCODE_NOT_SET;
            // SecondaryLoginDeviceNotFound and SecondaryLoginDeviceInActive fall through to the
            // same return as SecondaryLoginInvalidAuthToken. All three become
            // SECONDARY_LOGIN_INVALID_AUTH_TOKEN, so callers cannot tell them apart.
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginDeviceNotFound:
            case SecondaryLoginDeviceInActive:
                return WPAPILoginResult.SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
            // The two biometric cases stay separate: a failed match yields the empty message,
            // while the disabled case yields the disabled-error resource.
            case SecondaryLoginIncorrectBiometric:
                return WPAPILoginResult.SECONDARY_LOGIN_BIOMETRIC_FAILED;
            case SecondaryLoginIncorrectBiometricDisabled:
                return WPAPILoginResult.SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE;
            case SecurityException:
                return WPAPILoginResult.SECURITY_EXCEPTION;
            case MaxAttemptsExceededCanResetPassword:
                return WPAPILoginResult.MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD;
            case MaxAttemptsExceededCannotResetPassword:
                return WPAPILoginResult.MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD;
            case IncorrectPasswordCannotResetPassword:
                return WPAPILoginResult.INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD;
            case ServerOverload:
                return WPAPILoginResult.SERVER_OVERLOAD;
            case LoginServerError:
                return WPAPILoginResult.SERVER_ERROR;
            // LibraryExpired has no constant of its own and is reported as USER_CANCELED, which
            // shares LoginResult.UserCanceled's text.
            case LibraryExpired:
                return WPAPILoginResult.USER_CANCELED;
            // Any LoginResult value not listed above falls back to SERVER_ERROR instead of
            // throwing.
            default:
                return WPAPILoginResult.SERVER_ERROR;
        }
    }

    /**
     * Resolves the constant's user-facing text. The Context is used only for string resource
     * lookup, either here or inside LoginResult.getErrorMessage.
     */
    public abstract String getErrorMessage(Context context);
}

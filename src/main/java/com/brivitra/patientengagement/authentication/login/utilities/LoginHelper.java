package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helper class for logic related to performing logins.
 */
public class LoginHelper {

    /**
     * Guard for the single in-flight login. performLogin sets it after the pre-check, handleError
     * clears it on any error, and completeFullLogin clears it after LOGIN_SUCCESS. It stays true
     * while a step waits on an activity or web call, so every new login request is dropped until
     * that step resolves.
     */
    private static boolean _alreadyLoggingIn = false;

    /**
     * Each waiting step keeps its pending receiver here so that a later wait for the same step can
     * unregister the stale one first. The receiver also clears its own field when it fires, but
     * only if the field still holds it.
     */
    private static BroadcastReceiver _mychartRefBroadcastReceiver;
    private static BroadcastReceiver _termsConditionsBroadcastReceiver;
    private static BroadcastReceiver _twoFactorBroadcastReceiver;
    private static BroadcastReceiver _passwordExpiredBroadcastReceiver;

    /**
     * Deep link taken from the async-tasks broadcast and attached to the LOGIN_SUCCESS event,
     * after the SwitchPersonContext option has been added to it.
     */
    private static IDeepLink _launchDeepLink;

    /**
     * Extra keys for the LOGIN_EVENT_NOTIFY intent. sendLoginEvent and handleError write them, and
     * the public getters near the end read them back with the same constants, so both sides must
     * change together.
     */
    private static final String LOGIN_IS_TOKEN_KEY = "LoginHelper.IsTokenLogin";
    private static final String LOGIN_ORG_ID_KEY = "LoginHelper.OrgId";
    private static final String LOGIN_EVENT_CODE_KEY = "LoginHelper.LoginEventCode";
    private static final String LOGIN_DEEP_LINK_KEY = "LoginHelper.DeepLink";
    private static final String LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue";
    private static final String LOGIN_RESULT_CODE_KEY = "LoginHelper.LoginResultCode";

    /**
     * Preference key for the identifier of the last organization that finished a login.
     * saveLastLoginOrg writes it and getLastLoginOrg reads it, both in the LOGIN_LAST_ORG_PREFS
     * file.
     */
    private static final String LOGIN_LAST_ORG_KEY = "LastLoginOrgId";

    /**
     * Action of every login event broadcast. Receivers register for this string on
     * LocalBroadcastManager to get START_LOGIN, LOGIN_ERROR and LOGIN_SUCCESS.
     */
    public static String LOGIN_EVENT_NOTIFY = "LoginHelper.LoginEventNotify";

    private static final String LOGIN_LAST_ORG_PREFS = "LoginHelper_Prefs";

    /**
     * Set of possible codes describing why the login task generated an error.
     */
    public enum LoginResultCode {
        /**
         * Each code carries the int that travels in the LOGIN_ERROR broadcast and one way to build
         * its message. That is either a string resource id or an IErrorMessageHandle that formats
         * text from the OrganizationLogin. UNKNOWN, SUCCESS and EXPIRED_TEST_LIBRARY pass 0 as the
         * resource, so getErrorMessage returns null for them.
         */
        UNKNOWN(-1, 0),
        SUCCESS(1, 0),
        EXPIRED_TEST_LIBRARY(2, 0),
        WEBSERVICE_ERROR(3, R.string.wp_login_failed_general),
        GENERIC_ERROR(4, R.string.wp_login_failed_general),
        MAX_ATTEMPTS_EXCEEDED(5, R.string.wp_login_failed_maximum_attampts_exceeded_error),
        /**
         * The message is formatted with the organization's own username and password labels, taken
         * from OrganizationLogin for the given Context.
         */
        MAX_PASSWORD_RESET_TRIES_REACHED(6, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(
                        R.string.wp_login_failed_wrong_password_cannotresetpassword,
                        orgLogin.getUsernameText(c), orgLogin.getPasswordText(c));
            }
        }),
        READ_ONLY_SERVER(7, R.string.wp_login_failed_readonly),
        /**
         * The message names the phonebook entry, so orgLogin must have a phonebook entry when this
         * code is shown.
         */
        PASSWORD_EXPIRED(8, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_failed_password_expired,
                        orgLogin.getPhonebookEntry().getName());
            }
        }),
        NO_PATIENT_ACCESS(9, R.string.wp_login_failed_no_access),
        TERMS_AND_CONDITION_FAILED(10, R.string.wp_login_failed_termsconditions),
        TWO_FACTOR_FAILED(11, R.string.wp_login_failed_general),
        PASSWORD_EXPIRED_FAILED(12, R.string.wp_login_failed_general),
        USERNAME_PASSWORD_FAILED(13, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(
                    R.string.wp_login_failed_username_password,
                    orgLogin.getUsernameText(c), orgLogin.getPasswordText(c));
            }
        }),
        LOGIN_INACTIVE(14, R.string.wp_login_failed_login_inactive),
        LOGIN_DELETED(15, R.string.wp_login_failed_login_deleted_error),
        LOGIN_EXPIRED(16, R.string.wp_login_failed_login_expired_error),
        LOGIN_SERVER_ERROR(17, R.string.wp_generic_failed_servererror),
        PROXY_ONLY(18, R.string.wp_login_failed_proxy_account_only_error),
        /**
         * NETWORK_NOT_AVAILABLE and this code are the only handles that override getErrorTitle.
         * Every other handle returns the interface default of null for the title.
         */
        APP_VERSION_TOO_LOW(19, new IErrorMessageHandle() {
            @Override public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_failed_customer_min_version_error, orgLogin.getPhonebookEntry().getMyChartBrandName());
            }

            @Override public String getErrorTitle(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_failed_phonebook_min_version_title);
            }
        }),
        /**
         * The wording depends on the attempt type that the perform*Login entry point stored on
         * orgLogin. performDeviceTokenLogin stores Biometric when autoLogin is true and Passcode
         * otherwise; every other type falls back to the general failure string.
         */
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN(20, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                switch(orgLogin.getLastAttemptType()) {
                    case Biometric:
                        return c.getResources().getString(R.string.wp_login_failed_biometric_error);
                    case Passcode:
                        return c.getResources().getString(R.string.wp_login_failed_passcode_login_error);
                    case UsernamePassword:
                    case OAuthToken:
                    case Token:
                    default:
                        return c.getResources().getString(R.string.wp_login_failed_general);
                }
            }
        }),
        SECONDARY_LOGIN_PASSWORD_CHANGED(21, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                switch(orgLogin.getLastAttemptType()) {
                    case Biometric:
                        return c.getResources().getString(R.string.wp_login_failed_password_changed_biometric, orgLogin.getUsernameText(c), orgLogin.getPasswordText(c));
                    case Passcode:
                        return c.getResources().getString(R.string.wp_login_failed_password_changed_passcode, orgLogin.getUsernameText(c), orgLogin.getPasswordText(c));
                    case UsernamePassword:
                    case OAuthToken:
                    case Token:
                    default:
                        return c.getResources().getString(R.string.wp_login_failed_general);
                }
            }
        }),
        /**
         * This code and the next are picked by handleAuthResponse from the host's answer about the
         * reset-password workflow. Both format only the password label.
         */
        MAX_PASSWORD_EXCEEDED_CAN_RESET(22, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_max_attempts_exceeded_can_reset_password, orgLogin.getPasswordText(c));
            }
        }),
        MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(23, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_max_attempts_exceeded_cannot_reset_password, orgLogin.getPasswordText(c));
            }
        }),

        NETWORK_NOT_AVAILABLE(24, new IErrorMessageHandle() {
            @Override public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_no_network);
            }

            @Override public String getErrorTitle(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_no_network_title);
            }
        }),
        /**
         * The null handle goes through the (int, handle) constructor, which also sets the resource
         * to 0. Both getErrorMessage and getErrorTitle therefore return null for a user cancel.
         */
        USER_CANCELED(25, null),

        /**
         * 7007 lies outside the 1..25 run, but fromInt scans every constant, so it still
         * round-trips through the broadcast.
         */
        MUST_USE_PASSWORD(7007, new IErrorMessageHandle() {
            public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
                return c.getResources().getString(R.string.wp_login_failed_secondary_login_password_expired, orgLogin.getUsernameText(c), orgLogin.getPasswordText(c));
            }
        });

        /**
         * Handles implement only the message; the title comes from the default method, which
         * returns null unless it is overridden.
         */
        private interface IErrorMessageHandle {
            String getErrorMessage(Context c, OrganizationLogin orgLogin);
            default String getErrorTitle(Context c, OrganizationLogin orgLogin) {return null;}
        }

        /**
         * _value is the int written into broadcasts; _errorHandle and the resource ids are
         * exclusive, as the constructors keep one of them empty.
         */
        private final int _value;
        private final IErrorMessageHandle _errorHandle;

        private final int _errorMessage;
        private final int _errorTitle;

        LoginResultCode(int i, IErrorMessageHandle errorHandle) {
            this._value = i;
            this._errorHandle = errorHandle;
            this._errorMessage = 0; // Error messages that have a handle should not have a static resource defined.
            this._errorTitle = 0;
        }

        LoginResultCode(int i, int errorMessage) {
            this._value = i;
            this._errorHandle = null; // Error messages that also have a static resource defined should not have an IErrorMessageHandle
            this._errorMessage = errorMessage;
            this._errorTitle = 0;
        }

        /**
         * Sets both a message and a title resource, so getErrorTitle returns the title string
         * instead of an empty one.
         */
        LoginResultCode(int i, int errorMessage, int errorTitle) {
            this._value = i;
            this._errorHandle = null; // Error messages that also have a static resource defined should not have an IErrorMessageHandle
            this._errorMessage = errorMessage;
            this._errorTitle = errorTitle;
        }

        /**
         * Gives the int form used by handleError when it writes the result-code extra, and by
         * getResultCode for its default.
         */
        static int getCodeValue(LoginResultCode code) {
            return code._value;
        }

        /**
         * Linear scan over all constants. An int that matches none, for example 99 or a
         * missing-extra default of -1, returns UNKNOWN.
         */
        public static LoginResultCode fromInt(int value) {
            for (LoginResultCode code : LoginResultCode.values()) {
                if (code._value == value) {
                    return code;
                }
            }

            return UNKNOWN;
        }

        /**
         * Maps a server login status to a code without looking at any other response flag. The
         * remote, redirect and pointer statuses all collapse to LOGIN_SERVER_ERROR; the four
         * secondary-login device and token failures collapse to
         * SECONDARY_LOGIN_INVALID_AUTH_TOKEN; any status not listed becomes GENERIC_ERROR.
         */
        public static LoginResultCode getCodeForStatus(AuthenticateResponse.LoginStatus status) {
            switch(status) {
                case Success:
                    return SUCCESS;
                case Failed:
                    return USERNAME_PASSWORD_FAILED;
                case PasswordExpired:
                    return PASSWORD_EXPIRED;
                case LoginInactive:
                    return LOGIN_INACTIVE;
                case LoginDeleted:
                    return LOGIN_DELETED;
                case LoginExpired:
                    return LOGIN_EXPIRED;
                case UnauthorizedWebsite:
                case NonHomeAccess:
                case ReHomeOrMergeInProgress:
                case RemotelyAuthorized:
                case RemoteAuthorizationFailed:
                case RemoteProxyLogin:
                case RemoteProxySelfLogin:
                case PointerMisMatch:
                case RedirectToHome:
                case LoginServerError:
                    return LOGIN_SERVER_ERROR;
                case ProxyOnly:
                    return PROXY_ONLY;
                case MaxAttemptsExceeded:
                    return MAX_ATTEMPTS_EXCEEDED;
                case AppVersionTooLow:
                    return APP_VERSION_TOO_LOW;
                case SecondaryLoginUnknownError:
                case SecondaryLoginInvalidAuthToken:
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginDeviceNotFound:
                    return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                case SecondaryLoginPasswordChanged:
                    return SECONDARY_LOGIN_PASSWORD_CHANGED;
                default:
                    return GENERIC_ERROR;
            }
        }

        /**
         * A handle takes precedence over a resource, and with neither the result is null. For
         * example WEBSERVICE_ERROR gives the general failure string, and USER_CANCELED gives null.
         */
        public String getErrorMessage(Context c, OrganizationLogin orgLogin) {
            if (_errorHandle != null) {
                return _errorHandle.getErrorMessage(c, orgLogin);
            }

            if (_errorMessage == 0) {
                return null;
            }

            return c.getResources().getString(_errorMessage);
        }

        /**
         * The two empty cases differ: a code with no handle and no title resource returns "",
         * while a handle without a title override returns null. For example GENERIC_ERROR gives ""
         * and MAX_PASSWORD_RESET_TRIES_REACHED gives null, so callers must treat both as no title.
         */
        public String getErrorTitle(Context c, OrganizationLogin orgLogin) {
            if (_errorHandle != null) {
                return _errorHandle.getErrorTitle(c, orgLogin);
            }

            if (_errorTitle == 0) {
                return "";
            }

            return c.getResources().getString(_errorTitle);
        }
    }

    /**
     * Kind of login broadcast. START_LOGIN is sent when the call begins, LOGIN_ERROR carries a
     * result code, and LOGIN_SUCCESS may carry the launch deep link.
     */
    public enum LoginEventCode {
        UNKNOWN(-1),
        START_LOGIN(1),
        LOGIN_ERROR(2),
        LOGIN_SUCCESS(3);

        private final int _value;

        LoginEventCode(int i) {
            _value = i;
        }

        /**
         * Any unmatched int, including the -1 default used by getEventCode for a missing extra,
         * returns UNKNOWN.
         */
        public static LoginEventCode fromInt(int value) {
            for (LoginEventCode code : LoginEventCode.values()) {
                if (code._value == value) {
                    return code;
                }
            }

            return UNKNOWN;
        }

        static int getEventCodeValue(LoginEventCode code) {
            return code._value;
        }
    }

    /**
     * Starts the login web service call, reporting any errors through login events.
     * @param request The data required to perform the login.
     */
    private static void performLogin(final IAuthenticationComponentAPI.LoginRequest request) {
        // A second login started while one is in flight is ignored and never reaches the web
        // service.
        if (_alreadyLoggingIn) {
            return;
        }

        // The pre-check runs before the guard is set, so a refused login is reported as an error
        // without ever marking a login as in flight.
        LoginResultCode result = canPerformLogin();
        if (result != LoginResultCode.SUCCESS) {
            handleError(result, request);
            return;
        }

        // The guard is set before START_LOGIN is sent and the request starts, so a listener that
        // reacts to the event by starting another login is ignored.
        _alreadyLoggingIn = true;

        // START_LOGIN carries only the event code, org id and token flag; it has no result code,
        // so getResultCode returns UNKNOWN for it.
        sendLoginEvent(LoginEventCode.START_LOGIN, null, request, null, null);

        // The request is built with both listeners and then started with run(). The complete
        // listener receives every parsed response, whatever its status, and handleAuthResponse
        // sorts out failures.
        LoginWebServiceAPI.getApi().performLogin(request, new OnWebServiceCompleteListener<AuthenticateResponse>() {
            public void onWebServiceComplete(AuthenticateResponse response) {
                // For auto-login requests the phonebook entry is marked successful and its
                // nickname set to the username as soon as any response arrives, before its status
                // is examined.
                if (request.isAutoLogin()) {
                    request.getPhonebookEntry().setLastLoginSuccessful(true);
                    request.getPhonebookEntry().setNickname(request.getUsername());
                }

                processAuthResponse(response, request);
            }
        }, new OnWebServiceErrorListener() {
            public void onWebServiceError(WebServiceFailedException exception) {
                // A missing network maps to NETWORK_NOT_AVAILABLE with no issue attached. Other
                // failures that still have a connection attach a ReportableIssue filled from it,
                // and the rest fall through to a plain WEBSERVICE_ERROR.
                switch (exception.getExceptionType()) {
                    case NoNetworkConnectionError:
                        reportLoginError(LoginResultCode.NETWORK_NOT_AVAILABLE, request);
                        return;
                    default:
                        if (exception.getConnection() != null) {
                            ReportableIssue issue = new ReportableIssue(request.getPhonebookEntry(), exception.getConnection(), getLoginAppContext());
                            issue.populateDetails();
                            reportLoginErrorWithIssue(LoginResultCode.WEBSERVICE_ERROR, request, issue);
                            return;
                        }
                }
                reportLoginError(LoginResultCode.WEBSERVICE_ERROR, request);
            }
        }).run();
    }

    /**
     * These package-visible methods only forward to the private handlers; the listeners and
     * receivers in this file call them.
     */
    static void reportLoginErrorWithIssue(LoginResultCode result, IAuthenticationComponentAPI.LoginRequest request, ReportableIssue issue) {
        handleError(result, request, issue);
    }

    static void reportLoginError(LoginResultCode result, IAuthenticationComponentAPI.LoginRequest request) {
        handleError(result, request);
    }

    static void processAuthResponse(AuthenticateResponse response, IAuthenticationComponentAPI.LoginRequest request) {
        handleAuthResponse(response, request);
    }

    static Context getLoginAppContext() {
        return getAppContext();
    }

    /**
     * Re-runs completeFullLogin from the first step. Steps that have already finished pass at once
     * because of the success flag or patient list stored on the same response object.
     */
    static void resumeFullLogin(AuthenticateResponse response, IAuthenticationComponentAPI.LoginRequest request) {
        completeFullLogin(response, request);
    }

    /**
     * The request uses PASSWORD auth with autoLogin false, so the phonebook update in performLogin
     * does not run, and rememberPassword is passed through.
     */
    public static void performUsernamePasswordLogin(OrganizationLogin orgLogin, String username, String password, boolean rememberPassword) {
        orgLogin.setLastAttemptType(OrganizationLogin.LoginAttemptType.UsernamePassword);
        performLogin(new IAuthenticationComponentAPI.LoginRequest(
                    orgLogin.getPhonebookEntry(), username, password,
                    IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, false, rememberPassword));
    }

    /**
     * Only token logins pass the caller's autoLogin into the request; when it is true,
     * performLogin updates the phonebook entry once a response arrives.
     */
    public static void performTokenLogin(OrganizationLogin orgLogin, String username, String token, boolean autoLogin) {
        orgLogin.setLastAttemptType(OrganizationLogin.LoginAttemptType.Token);
        performLogin(new IAuthenticationComponentAPI.LoginRequest(
                    orgLogin.getPhonebookEntry(), username, token,
                    IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN, autoLogin));
    }

    /**
     * autoLogin here chooses only the stored attempt type, which affects the secondary-login
     * messages; the request itself always gets autoLogin false.
     */
    public static void performDeviceTokenLogin(OrganizationLogin orgLogin, String username, String token, boolean autoLogin) {
        orgLogin.setLastAttemptType(autoLogin ? OrganizationLogin.LoginAttemptType.Biometric : OrganizationLogin.LoginAttemptType.Passcode);
        performLogin(new IAuthenticationComponentAPI.LoginRequest(
                orgLogin.getPhonebookEntry(), username, token,
                IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN, false));
    }

    /**
     * The request has a null username, so the auth-username fill-in in handleAuthResponse has
     * nothing to copy from the request.
     */
    public static void performOAuthTokenLogin(OrganizationLogin orgLogin, String token) {
        orgLogin.setLastAttemptType(OrganizationLogin.LoginAttemptType.OAuthToken);
        performLogin(new IAuthenticationComponentAPI.LoginRequest(
                    orgLogin.getPhonebookEntry(), null, token,
                IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN, false));
    }

    /**
     * Helper method to filter the results from the login web service into a meaningful success or error code.
     * @param response The response object to process.
     */
    private static void handleAuthResponse(AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        // Only Success and PasswordExpired go further; every other status ends here as an error.
        if (response.getStatus() != AuthenticateResponse.LoginStatus.Success && response.getStatus() != AuthenticateResponse.LoginStatus.PasswordExpired) {
            LoginResultCode code = LoginResultCode.GENERIC_ERROR;

            if (response.getStatus() == AuthenticateResponse.LoginStatus.Failed) {
                // A Failed status that allows redirecting to password reset becomes one of two
                // codes, depending on whether the host can launch the reset workflow for this
                // phonebook entry. For example, a host that answers true gives
                // MAX_PASSWORD_EXCEEDED_CAN_RESET.
                if (response.canRedirectToPasswordReset()) {
                    code = LoginResultCode.MAX_ATTEMPTS_EXCEEDED;
                    IAuthenticationComponentHostingApplication applicationComponentInterface =
                            IAuthenticationComponentHostingApplication.getInstance();

                    // With no hosting application registered, the login fails with
                    // MAX_ATTEMPTS_EXCEEDED.
                    if(applicationComponentInterface == null) {
                        handleError(code, request);
                        return;
                    }

                    if (applicationComponentInterface.canLaunchResetPasswordWorkflow(getAppContext(), request.getPhonebookEntry())) {
                        code = LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET;
                    } else {
                        code = LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET;
                    }
                } else if (response.isMaxPasswordResetTriesReached()) {
                    code = LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED;
                } else {
                    code = LoginResultCode.getCodeForStatus(response.getStatus());
                }
            } else {
                code = LoginResultCode.getCodeForStatus(response.getStatus());
            }

            handleError(code, request);
            return;
        }

        // The read-only check applies to both Success and PasswordExpired, and runs before any
        // expired-password handling.
        if (response.isReadOnlyServer()) {
            handleError(LoginResultCode.READ_ONLY_SERVER, request);
            return;
        }

        // A device-token login with an expired password always stops: MUST_USE_PASSWORD when the
        // expired-password feature check passes, otherwise the phonebook details are shown and
        // SECONDARY_LOGIN_PASSWORD_CHANGED is reported. Other auth types stop with
        // PASSWORD_EXPIRED only when the check fails; otherwise they continue, and
        // performPasswordExpired later opens the change-password activity.
        if (response.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired) {
            boolean canPerformPasswordExpiredTransaction = canHandleExpiredPassword(response);

            // Device token login can't continue when the password has expired
            if (request.getAuthType() == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                if (canPerformPasswordExpiredTransaction) {
                    handleError(LoginResultCode.MUST_USE_PASSWORD, request);
                    return;
                } else {
                    request.getPhonebookEntry().showDetails(getAppContext());
                    handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, request);
                    return;
                }
            } else if (!canPerformPasswordExpiredTransaction) {
                handleError(LoginResultCode.PASSWORD_EXPIRED, request);
                return;
            }
        } 

        // Only Success or PasswordExpired reach this point, because every other status returned at
        // the first check.
        if (response.getStatus() == AuthenticateResponse.LoginStatus.Success || response.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired) {
            // Fill in the auth username from the request when the response has none
            if (StringUtils.isBlank(response.getAuthUsername()) && !StringUtils.isBlank(request.getUsername())) {
                response.setAuthUsername(request.getUsername());
            }

            // The host hears about the initial login before any follow-up step runs, and again
            // through onLoginCompleted once all steps pass.
            IAuthenticationComponentHostingApplication applicationComponentInterface =
                    IAuthenticationComponentHostingApplication.getInstance();

            if(applicationComponentInterface != null) {
                applicationComponentInterface.onInitialLoginCompleted(getAppContext(), response,
                        request.getPhonebookEntry(), request.getAuthType());
            }

            completeFullLogin(response, request);
            return;
        }

        handleError(LoginResultCode.getCodeForStatus(response.getStatus()), request);
    }

    /**
     * Helper method to complete the login sequence after successfully authenticating the user.
     * @param response The AuthenticateResponse object returned from the login web service.
     */
    private static void completeFullLogin(AuthenticateResponse response, IAuthenticationComponentAPI.LoginRequest request) {
        // Inform the Application component API that we're logging in
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Runs on every entry, including each resume after a step finishes, so onAppBackground can
        // be called several times for one login.
        if (applicationComponentAPI != null)
            applicationComponentAPI.onAppBackground();

        // Each step returns true when it is done or not needed, and false when it has reported an
        // error or is waiting. A waiting step resumes this method from the top, so the order here
        // decides what must be finished before the next step starts.
        if (!performTwoFactor(response, request)) {
            return;
        }

        if (!performPasswordExpired(response, request)) {
            return;
        }

        if (!getPatientAccess(response, request)) {
            return;
        }

        if (!performTermsAndConditions(response, request)) {
            return;
        }

        if (!perfromMyChartRefAsyncLogin(response, request)) {
            return;
        }

        // Reached only after all five steps return true in the same pass.
        IAuthenticationComponentHostingApplication applicationComponentInterface =
                IAuthenticationComponentHostingApplication.getInstance();

        if(applicationComponentInterface != null) {
            applicationComponentInterface.onLoginCompleted(getAppContext());
        }

        // The last-login organization is saved only after every step has passed; failed or
        // cancelled logins leave the stored value unchanged.
        saveLastLoginOrg(getAppContext());

        // The SAML token is stored only when the response carries one.
        if (response.getSamlToken() != null) {
            SamlSessionManager.setSamlToken(response.getSamlToken());
        }

        // The option is added to the deep link object itself before it goes out with
        // LOGIN_SUCCESS.
        if (_launchDeepLink != null) {
            _launchDeepLink.getOptions2().add(DeepLinkOption.SwitchPersonContext);
        }

        sendLoginEvent(LoginEventCode.LOGIN_SUCCESS, null, request, null, _launchDeepLink);
        // The guard is cleared only after the success broadcast has been sent.
        _alreadyLoggingIn = false;
    }

    /**
     * Has the hosting application run its asynchronous login tasks and waits for a broadcast
     * saying they have finished. Once a completed broadcast has set the done flag on the response,
     * the resumed pass returns true at once.
     */
    private static boolean perfromMyChartRefAsyncLogin(final AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        // Ask the hosting application to perform any asynchronous login tasks

        if (response.isMyChartRefAsyncLoginDone()) {
            // No-op if the async MyChartRef tasks have already completed
            return true;
        }

        // Set up listener for the Intent fired when the asynchronous operation completes
        IntentFilter filter = new IntentFilter();
        filter.addAction("mychartRefTasksFinished");
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getAppContext());
        // Unregistering the earlier receiver leaves a single listener, so a broadcast meant for a
        // previous attempt cannot also resume or fail this one.
        if (_mychartRefBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(_mychartRefBroadcastReceiver);
        }
        _mychartRefBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NOTE: this will ensure that the receiver only executes once
                localBroadcastManager.unregisterReceiver(this);
                // The static field is cleared only if it still holds this receiver; a newer
                // receiver that replaced it is left in place.
                if (getMyChartRefReceiver() == this) {
                    setMyChartRefReceiver(null);
                }
                boolean myChartRefTasksCompleted = intent.getBooleanExtra("mychartRefTasksComplete", false);
                // The deep link extra is stored before completion is checked, so it is kept even
                // when the tasks report failure.
                if (intent.hasExtra("DeepLinkMainActivity_launchDeepLink")) {
                    setLaunchDeepLink((IDeepLink) intent.getSerializableExtra("DeepLinkMainActivity_launchDeepLink"));
                }
                // A broadcast without the completion extra reads as false and is reported as
                // GENERIC_ERROR.
                if (myChartRefTasksCompleted) {
                    // Executed when a signalling intent with the "mychartRefTasksComplete" extra has been received
                    response.setMyChartRefAsyncLoginDone(true);
                    resumeFullLogin(response, request);
                } else {
                    // Executed when a signalling intent without the "mychartRefTasksComplete" extra has been received
                    reportLoginError(LoginResultCode.GENERIC_ERROR, request);
                }
            }
        };
        // The receiver is registered before the tasks are started, so a finished broadcast sent by
        // those tasks has a listener.
        localBroadcastManager.registerReceiver(_mychartRefBroadcastReceiver, filter);
        IAuthenticationComponentHostingApplication mychartRefComponentIf = IAuthenticationComponentHostingApplication.getInstance();
        mychartRefComponentIf.performAsyncLoginTasks(getAppContext());

        // Returning false stops the current pass of completeFullLogin; the receiver resumes or
        // fails the login later.
        return false;
    }

    /**
     * True only for PasswordExpired when the expired-password feature check fails.
     * beginTwoFactorWorkflow uses it to turn off trusted devices.
     */
    private static boolean shouldHandleExpiredPassword(AuthenticateResponse response) {
        return response.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired && !canHandleExpiredPassword(response);
    }

    /**
     * Asks hasAvailableFeaturesHelper whether the flag value 64L is set in the response's
     * available 2017 features.
     */
    private static boolean canHandleExpiredPassword(AuthenticateResponse response) {
        return response.hasAvailableFeaturesHelper(response.getAvailable2017Features(), 64L);
    }

    /**
     * Runs only for PasswordExpired when the feature check passes; every other response returns
     * true. After a successful change the flag on the response makes the resumed pass return true
     * at once.
     */
    private static boolean performPasswordExpired(final AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        if (response.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            if (response.isPasswordExpiredSuccessful()) {
                return true;
            }
            // The host supplies the change-password activity intent, which is started from the
            // application context.
            final Context appContext = getAppContext();
            Intent passwordChangeExpireIntent = IAuthenticationComponentHostingApplication.getInstance().getPasswordChangeExpireActivity(appContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction("passwordChangeFinished");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            if (_passwordExpiredBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(_passwordExpiredBroadcastReceiver);
            }
            _passwordExpiredBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // NOTE: this will ensure that the receiver only executes once
                    localBroadcastManager.unregisterReceiver(this);
                    if (getPasswordExpiredReceiver() == this) {
                        setPasswordExpiredReceiver(null);
                    }
                    // A missing completion extra reads as false and fails the login with
                    // PASSWORD_EXPIRED_FAILED.
                    boolean passwordChangeFinished = intent.getBooleanExtra("passwordChangeWorkflowComplete", false);
                    if (passwordChangeFinished) {
                        response.setPasswordExpiredSuccessful(true);
                        resumeFullLogin(response, request);
                    } else {
                        reportLoginError(LoginResultCode.PASSWORD_EXPIRED_FAILED, request);
                    }
                }
            };
            localBroadcastManager.registerReceiver(_passwordExpiredBroadcastReceiver, filter);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            passwordChangeExpireIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(passwordChangeExpireIntent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Helper method to perform the terms and conditions step of the login workflow.
     * @param response The AuthenticateResponse returned from the login web service.
     * @return Returns whether or not this step completed.
     */
    private static boolean performTermsAndConditions(final AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        // Any terms status other than DoNotShow opens the host's terms activity.
        if (response.getShowTerms() == AuthenticateResponse.TermsStatus.DoNotShow) {
            return true;
        }

        // After acceptance the receiver sets this flag, so the resumed pass skips the activity.
        if (response.isTermsAndConditionsSuccessful()) {
            return true;
        }

        Intent intent = IAuthenticationComponentHostingApplication.getInstance().getTermsAndConditionsActivity(getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("termsConditionsFinished");

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getAppContext());
        if (_termsConditionsBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(_termsConditionsBroadcastReceiver);
        }
        _termsConditionsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NOTE: this will ensure that the receiver only executes once
                localBroadcastManager.unregisterReceiver(this);
                if (getTermsConditionsReceiver() == this) {
                    setTermsConditionsReceiver(null);

                }
                // A missing completion extra reads as false and fails the login with
                // TERMS_AND_CONDITION_FAILED.
                boolean termsFinished = intent.getBooleanExtra("termsConditionsWorkflowComplete", false);
                if (termsFinished) {
                    response.setTermsAndConditionsSuccessful(true);
                    resumeFullLogin(response, request);
                } else {
                    reportLoginError(LoginResultCode.TERMS_AND_CONDITION_FAILED, request);
                }
            }
        };
        localBroadcastManager.registerReceiver(_termsConditionsBroadcastReceiver, filter);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);

        return false;
    }

    private static boolean performTwoFactor(final AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        // Disabled and NotRequired pass. Unknown passes only when the response has no allowed
        // destinations; with destinations it fails as GENERIC_ERROR. Every other status, such as
        // EnrollmentRequired, falls past the switch into the workflow.
        switch (response.getTwoFactorStatus()) {
            case Disabled:
            case NotRequired:
                return true;
            case Unknown:
                if (response.getTwoFactorAllowedDestinations() != null) {
                    handleError(LoginResultCode.GENERIC_ERROR, request);
                    return false;
                } else {
                    return true;
                }
        }
        // After a completed workflow the receiver sets this flag, so the resumed pass returns true
        // without starting the workflow again.
        if (response.isTwoFactorSuccessful()) {
            return true;
        }

        // EnrollmentRequired opens the enrollment activity, and any other status that reaches here
        // opens the authentication activity.
        boolean isEnrollmentAction = response.getTwoFactorStatus() == AuthenticateResponse.TwoFactorAuthenticationStatus.EnrollmentRequired;

        beginTwoFactorWorkflow(response, isEnrollmentAction, false, request);
        return false;
    }

    private static void beginTwoFactorWorkflow(final AuthenticateResponse response, final boolean makeEnrollmentIntent, final boolean forPreparedUserRequest, final IAuthenticationComponentAPI.LoginRequest request) {
        // The user context is built from the first user of the current organization context, so
        // the organization must have at least one user; an empty list throws on get(0).
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        UserContext userContext = ContextProvider.getInstance()
                .createUserContext(
                        ContextProvider.getInstance().createOrganizationContext().getOrganization(),
                        ContextProvider.getInstance().createOrganizationContext().getUsers().get(0));

        final Context context = getAppContext();

        // Enrollment, or an organization with TWO_FACTOR_INFO_FOR_LOGIN, loads the two-factor
        // information with a separate asynchronous call. A failure of that call is reported as
        // WEBSERVICE_ERROR and no activity is started.
        if (makeEnrollmentIntent ||
                userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_INFO_FOR_LOGIN)) {

            // If this is an enrollment action (or we have the new TWO_FACTOR_INFO_FOR_LOGIN flag on the org), then we need to make a call to get the two factor info.
            authenticationComponentAPI.loadTwoFactorInformation(userContext, twoFactorInfo -> {
                // Once we have the two-factor info, we can start the appropriate activity
                Intent intent = makeEnrollmentIntent ? authenticationComponentAPI.getIntentForTwoFactorEnrollment(context, userContext, twoFactorInfo) :
                        authenticationComponentAPI.getIntentForTwoFactorAuthentication(context, userContext, twoFactorInfo);
                launchActivityForTwoFactorWorkflow(response, intent, request);
            }, exception -> handleError(LoginResultCode.WEBSERVICE_ERROR, request));
        } else {
            // Otherwise all of the necessary two-factor data came with the login response, so no call is needed.
            TwoFactorInformation twoFactorInfo = new TwoFactorInformation(response.getTwoFactorAllowedDestinations().split(Pattern.quote(",")), response.isAllowTrustedDevices() && !shouldHandleExpiredPassword(response), response.getMaskedEmail(), response.getMaskedPhone());
            Intent intent = authenticationComponentAPI.getIntentForTwoFactorAuthentication(context, userContext, twoFactorInfo);
            launchActivityForTwoFactorWorkflow(response, intent, request);
        }
    }

    /**
     * Helper method to perform the pre-login check for required preconditions that should be checked prior to attempting a login.
     * @return Returns the result code of whether or not if we can log in.
     */
    private static LoginResultCode canPerformLogin() {
        // Make sure we're not trying to log in when we can't
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // In offline mode the login is refused as EXPIRED_TEST_LIBRARY, a code with no message
        // resource. Without an application component API the check passes.
        if (applicationComponentAPI != null && applicationComponentAPI.isOfflineModeEnabled()) {
            return LoginResultCode.EXPIRED_TEST_LIBRARY;
        }

        return LoginResultCode.SUCCESS;
    }

    /**
     * The application context comes from the host-context component API. Without that component
     * this returns null: sendLoginEvent then drops every event and saveLastLoginOrg does nothing.
     */
    private static Context getAppContext() {
        IMyChartRefComponentAPI mychartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (mychartRefComponentAPI != null) {
            return mychartRefComponentAPI.getHostContext();
        }

        return null;
    }

    /**
     * Helper method to perform the get patient access step of the login workflow.
     * @param response The AuthenticateResponse returned from the login web service.
     * @return Returns whether or not this step completed.
     */
    private static boolean getPatientAccess(final AuthenticateResponse response, final IAuthenticationComponentAPI.LoginRequest request) {
        // A non-null patient list means this step already finished in an earlier pass, because
        // only this method stores the list on the response.
        if (response.getPatientAccesses() != null) {
            return true;
        }

        // The list is captured by the proxy-access listener below, so the user's own entry added
        // here is kept together with the fetched proxy entries.
        final List<PatientAccess> patientAccesses = new ArrayList<>();
        if (response.isPatient()) {
            patientAccesses.add(new PatientAccess(response));
        }

        // Add to the local variable if GetProxyAccess is supported.
        if (response.getFeatureInformation().getEnabledFeatures().contains("PROXYACCESS")) {
            OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
            UserContext userContext = ContextProvider.getInstance().createUserContext(
                    organizationContext.getOrganization(),
                    organizationContext.getUsers().get(0));
            GeneratedLoginWebServiceAPI.getApi()
                    .getPatientAccesses(userContext)
                    .setCompleteListener(new OnWebServiceCompleteListener<GetPatientAccessesResponse>() {
                        @Override
                        public void onWebServiceComplete(GetPatientAccessesResponse getPatientAccessResponses) {
                            // The fetched response is added as a whole collection of PatientAccess
                            // entries.
                            patientAccesses.addAll(getPatientAccessResponses);

                            // Zero entries means the user is not a patient and has no proxies, so
                            // the login fails with NO_PATIENT_ACCESS.
                            if (patientAccesses.size() == 0) {
                                reportLoginError(LoginResultCode.NO_PATIENT_ACCESS, request);
                            } else {
                                // Storing the list lets the resumed pass return true at the check
                                // above.
                                response.setPatientAccesses(patientAccesses);
                                IAuthenticationComponentHostingApplication applicationComponentInterface =
                                        IAuthenticationComponentHostingApplication.getInstance();

                                if (applicationComponentInterface != null) {
                                    applicationComponentInterface.onPatientsLoaded(patientAccesses);
                                }

                                resumeFullLogin(response, request);
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException exception) {
                    reportLoginError(LoginResultCode.WEBSERVICE_ERROR, request);
                }
            }).run();
            // Returning false stops this pass while the fetch runs; its listener resumes or fails
            // the login.
            return false;
        }

        // Without proxy access, a user who is not a patient has an empty list and is refused.
        if (patientAccesses.size() == 0) {
            handleError(LoginResultCode.NO_PATIENT_ACCESS, request);
            return false;
        } else {
            response.setPatientAccesses(patientAccesses);
            IAuthenticationComponentHostingApplication applicationComponentInterface =
                    IAuthenticationComponentHostingApplication.getInstance();

            if(applicationComponentInterface != null) {
                applicationComponentInterface.onPatientsLoaded(patientAccesses);
            }
            return true;
        }
    }

    /**
     * Helper method to handle an error in the login process. Sends a login error event with the given result code.
     * @param result The result code to process.
     */
    private static void handleError(LoginResultCode result, IAuthenticationComponentAPI.LoginRequest request) {
        handleError(result, request, null);
    }

    /**
     * The result code goes in as its int value under the result-code key, the issue is attached
     * when present, and the guard is cleared only after the broadcast has been sent.
     */
    private static void handleError(LoginResultCode result, IAuthenticationComponentAPI.LoginRequest request, ReportableIssue issue) {
        Map<String, Integer> extraData = new HashMap<>();
        extraData.put(LOGIN_RESULT_CODE_KEY, LoginResultCode.getCodeValue(result));
        sendLoginEvent(LoginEventCode.LOGIN_ERROR, extraData, request, issue, null);

        _alreadyLoggingIn = false;
    }

    /**
     * Waits for the two-factor activity to broadcast its result on the twoFactorFinished action,
     * the same way the other waiting steps do.
     */
    private static void launchActivityForTwoFactorWorkflow(final AuthenticateResponse response, Intent intent, final IAuthenticationComponentAPI.LoginRequest request) {
        final Context context = getAppContext();

        // Set up a listener for when the two factor workflow finishes
        IntentFilter filter = new IntentFilter();
        filter.addAction("twoFactorFinished");

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (_twoFactorBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(_twoFactorBroadcastReceiver);
        }
        _twoFactorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcastManager.unregisterReceiver(this);
                if (getTwoFactorReceiver() == this) {
                    setTwoFactorReceiver(null);
                }
                // Completion is checked before cancellation: a broadcast with both extras true
                // resumes the login, cancel alone gives USER_CANCELED, and neither gives
                // TWO_FACTOR_FAILED.
                boolean twoFactorFinished = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                boolean userCancelled = intent.getBooleanExtra("twoFactorUserCanceled", false);

                if (twoFactorFinished) {
                    response.setTwoFactorSuccessful(true);
                    resumeFullLogin(response, request);
                } else if (userCancelled) {
                    reportLoginError(LoginResultCode.USER_CANCELED, request);
                } else {
                    reportLoginError(LoginResultCode.TWO_FACTOR_FAILED, request);
                }

            }
        };
        // The receiver is registered before the activity starts so its result has a listener.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application context.
        localBroadcastManager.registerReceiver(_twoFactorBroadcastReceiver, filter);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * These accessors let each receiver clear its own static field only if that field still refers
     * to it.
     */
    static void setPasswordExpiredReceiver(BroadcastReceiver passwordExpiredReceiver) {
        _passwordExpiredBroadcastReceiver = passwordExpiredReceiver;
    }

    static void setTwoFactorReceiver(BroadcastReceiver twoFactorReceiver) {
        _twoFactorBroadcastReceiver = twoFactorReceiver;
    }

    static void setTermsConditionsReceiver(BroadcastReceiver termsConditionsReceiver) {
        _termsConditionsBroadcastReceiver = termsConditionsReceiver;
    }

    static void setLaunchDeepLink(IDeepLink launchDeepLink) {
        _launchDeepLink = launchDeepLink;
    }

    static void setMyChartRefReceiver(BroadcastReceiver mychartRefReceiver) {
        _mychartRefBroadcastReceiver = mychartRefReceiver;
    }

    static BroadcastReceiver getMyChartRefReceiver() {
        return _mychartRefBroadcastReceiver;
    }

    static BroadcastReceiver getPasswordExpiredReceiver() {
        return _passwordExpiredBroadcastReceiver;
    }

    static BroadcastReceiver getTwoFactorReceiver() {
        return _twoFactorBroadcastReceiver;
    }

    static BroadcastReceiver getTermsConditionsReceiver() {
        return _termsConditionsBroadcastReceiver;
    }

    // Broadcast a login event with diagnostic data
    private static void sendLoginEvent(LoginEventCode eventCode, Map<String, Integer> extraData, IAuthenticationComponentAPI.LoginRequest request, ReportableIssue issue, IDeepLink deepLink) {
        // Without an application context no broadcast is sent, so listeners get neither an error
        // nor a success for this step.
        Context ctx = getAppContext();
        if (ctx == null)
            return;

        Intent intent = new Intent(LOGIN_EVENT_NOTIFY);

        intent.putExtra(LOGIN_EVENT_CODE_KEY, LoginEventCode.getEventCodeValue(eventCode));
        // Every event carries the org id of the request's phonebook entry.
        intent.putExtra(LOGIN_ORG_ID_KEY, request.getPhonebookEntry().getOrgId());

        // TOKEN and OAUTH_TOKEN logins count as token events; PASSWORD and DEVICE_TOKEN do not.
        boolean isOAuth = (request.getAuthType() == IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN);
        boolean isToken = (request.getAuthType() == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN);
        intent.putExtra(LOGIN_IS_TOKEN_KEY, isOAuth || isToken);

        // Extra data holds only Integer values; handleError uses it for the result code.
        if (extraData != null) {
            for (String key : extraData.keySet()) {
                intent.putExtra(key, extraData.get(key));
            }
        }

        if (issue != null) {
            intent.putExtra(LOGIN_REPORTABLE_ISSUE_KEY, issue);
        }

        if (deepLink != null) {
            intent.putExtra(LOGIN_DEEP_LINK_KEY, deepLink);
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    // Retrieve login event diagnostic data after receiving the login event notify intent
    public static LoginEventCode getEventCode(Intent intent) {
        // A missing event extra falls back to -1, which fromInt maps to UNKNOWN.
        return LoginEventCode.fromInt(intent.getIntExtra(LOGIN_EVENT_CODE_KEY, LoginEventCode.getEventCodeValue(LoginEventCode.UNKNOWN)));
    }

    /**
     * Returns null when the event has no org id extra.
     */
    public static String getOrgId(Intent intent){
        if (!intent.hasExtra(LOGIN_ORG_ID_KEY)) {
            return null;
        }

        return intent.getStringExtra(LOGIN_ORG_ID_KEY);
    }

    /**
     * A missing flag reads as false, the same as a password or device-token login.
     */
    public static boolean isTokenAuthEvent(Intent intent) {
        return intent.getBooleanExtra(LOGIN_IS_TOKEN_KEY, false);
    }

    /**
     * Only LOGIN_ERROR events carry a result code; START_LOGIN and LOGIN_SUCCESS give UNKNOWN
     * here.
     */
    public static LoginResultCode getResultCode(Intent intent) {
        if (!intent.hasExtra(LOGIN_RESULT_CODE_KEY)) {
            return LoginResultCode.UNKNOWN;
        }

        return LoginResultCode.fromInt(intent.getIntExtra(LOGIN_RESULT_CODE_KEY, LoginResultCode.getCodeValue(LoginResultCode.UNKNOWN)));
    }

    /**
     * Only a LOGIN_SUCCESS event can carry a deep link, and only when one was set by the
     * async-tasks broadcast.
     */
    public static IDeepLink getDeepLink(Intent intent) {
        if (!intent.hasExtra(LOGIN_DEEP_LINK_KEY)) {
            return null;
        }

        return (IDeepLink) intent.getSerializableExtra(LOGIN_DEEP_LINK_KEY);
    }

    /**
     * Nothing is saved without a context or a current organization. commit writes synchronously,
     * so the value is on disk when this returns.
     */
    private static void saveLastLoginOrg(Context ctx) {
        if(ctx == null) {
            return;
        }
        OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
        if(organizationContext == null || organizationContext.getOrganization() == null) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOGIN_LAST_ORG_KEY, organizationContext.getOrganization().getIdentifier());
        editor.commit();
    }

    /**
     * Returns null without a context, or when no organization has finished a login yet.
     */
    public static String getLastLoginOrg(Context ctx) {
        if(ctx == null) {
            return null;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LOGIN_LAST_ORG_KEY, null);
    }

    public static String getPhoneNumber(String uriString) {
        Uri uri = Uri.parse(uriString);
        // This returns the host part (or the scheme-specific part for opaque links) only for tel
        // and sms schemes, compared without regard to case. Any other scheme, or no scheme, gives
        // an empty string.
        return uri != null && uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("sms")) ? (uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost()) : "";
    }

    public static String getMailtoAddress(String uriString) {
        try {
            // Fall back to the text after the scheme, without any query, when MailTo finds no address.
            MailTo mailTo = MailTo.parse(uriString);
            String mailToTo = mailTo.getTo();
            String address = uriString.substring(uriString.indexOf(":") + 1);
            if(address.indexOf("?") > -1) {
               address = address.substring(0, address.indexOf("?"));
            }
            return mailToTo == null ? address : mailToTo;
        } catch (ParseException e) {
           return "";
        }
    }

    /**
     * Keeps the text after the first "=", or the whole string when there is none, and decodes only
     * five uppercase escapes. For example "u=tel%3A12345" gives "tel:12345", while "%20" or
     * lowercase "%3a" stay as they are.
     */
    public static String partiallyDecodeFeatureURI(String feature) {
        String partiallyDecoded = feature.substring(feature.indexOf("=") + 1).replace("%3A", ":");
        partiallyDecoded = partiallyDecoded.replace("%2F", "/");
        partiallyDecoded = partiallyDecoded.replace("%3F", "?");
        partiallyDecoded = partiallyDecoded.replace("%26", "&");
        partiallyDecoded = partiallyDecoded.replace("%3D", "=");
        return partiallyDecoded;
    }

    /**
     * A link counts as a phone link when getPhoneNumber gives non-blank text, so a "tel" link with
     * no number counts as not a phone link.
     */
    public static Boolean isPhoneURI(String featureUri) {
        return !StringUtils.isBlank(getPhoneNumber(featureUri));
    }

    public static Boolean isMailtoURI(String featureUri) {
        return !StringUtils.isBlank(getMailtoAddress(featureUri));
    }

    /**
     * The whole query must equal the FAQ string, ignoring case; an extra parameter or a different
     * parameter order gives false.
     */
    public static Boolean isFaqURI(String featureUri) {
        if (Uri.parse(featureUri) != null && Uri.parse(featureUri).getQuery() != null) {
            return Uri.parse(featureUri).getQuery().equalsIgnoreCase("mode=stdfile&option=faq&mobile=1");
        } else {
            return false;
        }
    }

    /**
     * Short date style with long time style in the device's default locale, at the moment of the
     * call.
     */
    public static String getLocalTime() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault());
        return dateFormat.format(new Date());
    }

    /**
     * LinkedHashMap keeps insertion order, so the lines come out in the order of the fields. The
     * localized flag picks which set of label resources to use. An HTTP code below 0 and a
     * connection type of "NULL" in any case become "", and blank values are left out, so "Org ID:
     * 42\n" appears only when an org id exists.
     */
    public static String issueToString(Context ctx, ReportableIssue issue, boolean localized) {
        Map<String, String> fields = new LinkedHashMap<>();

        if (localized) {
            fields.put(ctx.getString(R.string.wp_reportable_issue_time_localized), getLocalTime());
            fields.put(ctx.getString(R.string.wp_reportable_issue_orgID_localized), issue.getOrgId());
            fields.put(ctx.getString(R.string.wp_reportable_issue_orgName_localized), issue.getOrgName());
            fields.put(ctx.getString(R.string.wp_reportable_issue_httpCode_localized), issue.getHttpStatusCode() > -1 ? String.valueOf(issue.getHttpStatusCode()) : "");
            fields.put(ctx.getString(R.string.wp_reportable_issue_deviceModel_localized), issue.getDeviceModel());
            fields.put(ctx.getString(R.string.wp_reportable_issue_osVersion_localized), issue.getOsVersion());
            fields.put(ctx.getString(R.string.wp_reportable_issue_appVersion_localized), issue.getAppVersion());
            fields.put(ctx.getString(R.string.wp_reportable_issue_connectionType_localized), StringUtils.areEqualIgnoreCase(issue.getConnectionType(), "NULL") ? "" : issue.getConnectionType());
            fields.put(ctx.getString(R.string.wp_reportable_issue_url_localized), issue.getUrl());
        } else {
            fields.put(ctx.getString(R.string.wp_reportable_issue_time), getLocalTime());
            fields.put(ctx.getString(R.string.wp_reportable_issue_orgID), issue.getOrgId());
            fields.put(ctx.getString(R.string.wp_reportable_issue_orgName), issue.getOrgName());
            fields.put(ctx.getString(R.string.wp_reportable_issue_httpCode), issue.getHttpStatusCode() > -1 ? String.valueOf(issue.getHttpStatusCode()) : "");
            fields.put(ctx.getString(R.string.wp_reportable_issue_deviceModel), issue.getDeviceModel());
            fields.put(ctx.getString(R.string.wp_reportable_issue_osVersion), issue.getOsVersion());
            fields.put(ctx.getString(R.string.wp_reportable_issue_appVersion), issue.getAppVersion());
            fields.put(ctx.getString(R.string.wp_reportable_issue_connectionType), StringUtils.areEqualIgnoreCase(issue.getConnectionType(), "NULL") ? "" : issue.getConnectionType());
            fields.put(ctx.getString(R.string.wp_reportable_issue_url), issue.getUrl());
        }

        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, String> pair : fields.entrySet()) {
            if (!StringUtils.isBlank(pair.getValue())) {
                output.append(pair.getKey())
                        .append(": ")
                        .append(pair.getValue())
                        .append("\n");
            }
        }

        return output.toString();
    }

    //Icon
    public static LoginFeature populateMissingIcon(Context context, LoginFeature loginFeature) {
        // A default is applied only when neither icon getter returns anything: a question-mark
        // drawable tinted white.
        if(loginFeature.getIcon(context) == null && loginFeature.getIcon() == null) {
            LocalImageDataSource defaultImage = new LocalImageDataSource(context, R.drawable.wp_circle_with_question_mark);
            DrawableCompat.setTint(defaultImage.getDrawable(), Color.WHITE);
            loginFeature.setIcon(defaultImage);
        }

        return loginFeature;
    }

    public static LoginFeature populateMissingInfoForPhone(Context context, LoginFeature loginFeature) {
        if(loginFeature.getIcon(context) == null && loginFeature.getIcon() == null) {
            // "sms" is matched anywhere in the raw URI, not only in its scheme; any other phone
            // link gets the call icon.
            if(loginFeature.getUri().contains("sms")) {
                loginFeature.setIcon(new LocalImageDataSource(context, R.drawable.wp_sms_delivery_method_icon));
            } else {
                loginFeature.setIcon(new LocalImageDataSource(context, R.drawable.wp_icon_call));
            }
        }
        // The name is the number taken from the decoded URI, and only an empty name is replaced.
        if(StringUtils.isNullOrEmpty(loginFeature.getName())) {
            loginFeature.setName(LoginHelper.getPhoneNumber(LoginHelper.partiallyDecodeFeatureURI(loginFeature.getUri())));
        }

        return populateMissingIcon(context, loginFeature);
    }

    public static LoginFeature populateMissingInfoForMail(Context context, LoginFeature loginFeature) {
        if(loginFeature.getIcon(context) == null && loginFeature.getIcon() == null) {
            loginFeature.setIcon(new LocalImageDataSource(context, R.drawable.wp_email_delivery_method_icon));
        }
        if(StringUtils.isNullOrEmpty(loginFeature.getName())) {
            // The name is the address taken from the decoded URI, and only an empty name is
            // replaced.
            loginFeature.setName(LoginHelper.getMailtoAddress(LoginHelper.partiallyDecodeFeatureURI(loginFeature.getUri())));
        }

        return populateMissingIcon(context, loginFeature);
    }

    public static LoginFeature populateMissingInfoForFAQ(Context context, LoginFeature loginFeature) {
        // The name is always overwritten; populateMissingInfo calls this only when the name is
        // empty.
        loginFeature.setName(context.getResources().getString(R.string.wp_login_faqs));

        return populateMissingIcon(context, loginFeature);
    }

    public static LoginFeature populateMissingInfo(Context context, LoginFeature loginFeature) {
        // A feature with both an icon and a name, or with an empty URI, is returned unchanged.
        boolean emptyIcon = loginFeature.getIcon(context) == null && loginFeature.getIcon() == null;
        boolean emptyName = StringUtils.isNullOrEmpty(loginFeature.getName());

        if(!(emptyIcon || emptyName)) {
            return loginFeature;
        } else {
            if(StringUtils.isNullOrEmpty(loginFeature.getUri())) {
                return loginFeature;
            } else {
                // Phone is checked before mail, and mail before FAQ, on the partially decoded URI.
                // An FAQ link that already has a name, or any other link, only gets the default
                // icon when it has none.
                String decodedUri = partiallyDecodeFeatureURI(loginFeature.getUri());
                if(isPhoneURI(decodedUri)) {
                    return populateMissingInfoForPhone(context, loginFeature);
                } else if(isMailtoURI(decodedUri)) {
                    return populateMissingInfoForMail(context, loginFeature);
                } else if(isFaqURI(decodedUri) && StringUtils.isNullOrEmpty(loginFeature.getName())) {
                    return populateMissingInfoForFAQ(context, loginFeature);
                } else {
                    return populateMissingIcon(context, loginFeature);
                }
            }
        }
    }
}

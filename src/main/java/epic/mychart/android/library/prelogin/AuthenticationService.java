/*
 * Runs the library's login sequence and reports how it ends to an IWPOnLoginListener as an
 * activity result. Each public login entry point funnels into prepareLogin, which sets shared
 * session and server state and starts an asynchronous login task. On success, completeLogin leads
 * through optional two-factor, password-change and terms screens, patient-access loading and menu
 * loading before RESULT_OK is delivered. A failure normally goes through returnLoginResult, which
 * clears the session and delivers RESULT_CANCELED with a LoginResult encoded by
 * createResultIntent. Screens launched mid-flow report back through local broadcasts, and a
 * separate branding, person-context and custom-strings chain signals its end with its own finished
 * broadcast.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLoginListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.deeplink.DeepLinkDataLoader;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.Authenticate;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BaseAuthenticateRequest;
import epic.mychart.android.library.general.BrandingConfigurationLoader;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.pushnotifications.PushNotification;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DebugLogger;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.TestLibraryUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Service class for authentication-related operations (MyChart login and related). */
public final class AuthenticationService {

    /**
     * Each of these receivers belongs to one workflow screen (password change, terms, two-factor)
     * and is shared across calls. Starting a workflow unregisters the previous receiver held in
     * the field before registering a new one, so the field holds at most one live receiver per
     * action. Each receiver also unregisters itself after its first broadcast.
     */
    private static BroadcastReceiver passwordChangeReceiver;
    private static BroadcastReceiver termsReceiver;
    private static BroadcastReceiver twoFactorReceiver;

    /**
     * Entry point for a branded app: the server comes from the app's branding, not from a
     * parameter, and a missing branded server throws AssertionError. It passes isLibraryLogin
     * true, so runLoginTask picks the library login request and forwards fromUI to it.
     */
    public static AsyncTask login(final IWPOnLoginListener listener, final String username, final String password, final boolean fromUI, int requestCode) {
        final WebServer webServer = WebServer.getBrandedWebServer(getContextFromListener(listener));
        if (webServer == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
        return startLogin(listener, username, password, fromUI, webServer, true, null, requestCode);
    }

    /**
     * Logs in against an explicitly chosen server with fromUI true and isLibraryLogin false, so
     * runLoginTask sends the plain credential login request.
     */
    public static AsyncTask loginWithServer(final IWPOnLoginListener listener, final String username, final String password, final WebServer webServer, int requestCode) {
        return startLogin(listener, username, password, true, webServer, false, null, requestCode);
    }

    /**
     * The password slot carries the stored token here. Both fromUI and isLibraryLogin are false,
     * so runLoginTask sends the secondary token request only when type is BIOMETRIC or PASSCODE;
     * any other type, including null, reaches the ordinary token login.
     */
    public static AsyncTask secondaryLogin(final IWPOnLoginListener listener, final String username, final String token, final WebServer webServer, final LoginActivity.SecondaryLoginMethod type, int requestCode) {
        return startLogin(listener, username, token, false, webServer, false, type, requestCode);
    }

    /**
     * The only entry point that sets fromDeepLink. With fromUI and isLibraryLogin false and no
     * secondary type, it reaches the token login request in runLoginTask, which receives the flag.
     */
    public static AsyncTask loginWithFlag(final IWPOnLoginListener listener, final String username, final String password, final WebServer webServer, int requestCode, boolean fromDeepLink) {
        return prepareLogin(listener, username, password, false, webServer, false, null, requestCode, fromDeepLink);
    }

    /**
     * Checks the passcode on the device before any network call and returns null whenever no login
     * task is started. The server must allow secondary login, passcode login must be enabled for
     * the org and a stored username must exist; otherwise the listener gets
     * SecondaryLoginInvalidAuthToken at once.
     */
    public static AsyncTask passcodeLogin(final IWPOnLoginListener listener, final String passcode, int requestCode) {
        final Context context = getContextFromListener(listener);
        final WebServer webServer = WebServer.getBrandedWebServer(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }
        final String orgId = webServer.getOrgId();
        final String username = DeviceUtil2.getSecondaryLoginUsername(orgId);

        if (webServer.isSecondaryLoginDisabled() || !DeviceUtil2.isPasscodeEnabled(orgId) || StringUtil.isNullOrEmpty(username)) {
            listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginInvalidAuthToken), null);
            return null;
        }

        // A match needs exactly four characters equal to the stored passcode. On a match the
        // attempt counter resets to 0 before the stored token is sent as a library secondary
        // login, so a later failure of that network login is not counted as a wrong passcode.
        if (passcode.length() == 4 && StringUtil.matches(passcode, DeviceUtil2.getStoredPasscode(orgId))) {
            // Successful passcode entry. Reset count and attempt login.
            DeviceUtil2.setPasscodeAttempts(0, orgId);
            final String token = DeviceUtil2.getSecondaryLoginToken(orgId);
            return startLogin(listener, username, token, false, webServer, true, LoginActivity.SecondaryLoginMethod.PASSCODE, requestCode);
        } else {
            // Passcode did not match or length was incorrect.
            CustomStrings.setOrgId(orgId);
            // Increment and track the number of failed attempts.
            int count = DeviceUtil2.getPasscodeAttempts(orgId) + 1;
            DeviceUtil2.setPasscodeAttempts(count, orgId);
            Intent resultIntent;
            // Example: with 3 earlier failures the count becomes 4 and the result is
            // SecondaryLoginIncorrectPasscode; the next wrong entry makes it 5, which disables
            // passcode login for the org and reports SecondaryLoginIncorrectPasscodeDisabled. Both
            // come back as RESULT_CANCELED and no task is returned.
            if (count == 5) {
                // If this is the 5th failed attempt, Passcode access should be disabled.
                resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                DeviceUtil2.disablePasscode(context, orgId);
            }
            else {
                resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
            }
            listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent, null);
            return null;
        }
    }

    /**
     * Same eligibility checks as passcode login, but the credential check is the biometric prompt,
     * so the outcome arrives later through onBiometricLogin and nothing is returned. An ineligible
     * org reports SecondaryLoginIncorrectBiometricDisabled immediately.
     */
    public static void biometricLogin(final IWPOnLoginListener listener, final int requestCode) {
        final Context context = getContextFromListener(listener);
        final WebServer webServer = WebServer.getBrandedWebServer(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryBiometricLogin must be called in a branded app.");
        }
        final String orgId = webServer.getOrgId();
        final String username = DeviceUtil2.getSecondaryLoginUsername(orgId);
        if (webServer.isSecondaryLoginDisabled() || !DeviceUtil2.isBiometricLoginEnabled(orgId) || StringUtil.isNullOrEmpty(username)) {
            listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled), null);
            return;
        }

        // Only onSuccess starts a network login, reading the stored token at that moment. Cancel
        // reports UserCanceled, and reaching the prompt's attempt limit disables biometric login
        // for the org before reporting SecondaryLoginIncorrectBiometricDisabled.
        BiometricUtils.IOnBiometricLogin onBiometricLogin = new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onSuccess() {
                final String token = DeviceUtil2.getSecondaryLoginToken(orgId);
                startLogin(listener, username, token, false, webServer, true, LoginActivity.SecondaryLoginMethod.BIOMETRIC, requestCode);
            }

            @Override
            public void onCancel() {
                Intent resultIntent = createResultIntent(LoginResult.UserCanceled);
                listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent, null);
            }

            @Override
            public void onMaxAttempts() {
                // Unregister Biometrics
                DeviceUtil2.disableBiometricLogin(context, orgId);
                Intent resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled);
                listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent, null);
            }
        };

        // The prompt is hosted by the listener's fragment when it has one, else by its fragment
        // activity, and is given the app name string.
        if (listener.getFragment() != null) {
            BiometricUtils.showBiometricPrompt(listener.getFragment(), context.getString(R.string.app_name), onBiometricLogin);
        } else {
            BiometricUtils.showBiometricPrompt(listener.getFragmentActivity(), context.getString(R.string.app_name), onBiometricLogin);
        }
    }

    /**
     * Registers for the two-factor screen's completion broadcast before launching it, so a
     * receiver already exists when the screen can send it. The receiver reads the completion flag,
     * false when absent, hands it to continueAfterTwoFactor with the captured listener, request
     * code and login kind, then unregisters itself so one launch yields at most one continuation.
     */
    private static void startTwoFactorActivity(final Context context, final Intent twoFactorActivity, final IWPOnLoginListener loginListener,
                                               final int requestCode, final boolean isLibraryLogin) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("twoFactorFinished");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        if (twoFactorReceiver != null) {
            // Clear the previous receiver
            broadcastManager.unregisterReceiver(twoFactorReceiver);
        }
        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                boolean isCompleted = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                continueAfterTwoFactor(context, isCompleted, loginListener, requestCode, isLibraryLogin);
                broadcastManager.unregisterReceiver(this);
            }
        };
        broadcastManager.registerReceiver(twoFactorReceiver, filter);
        loginListener.startActivityForResult(twoFactorActivity, requestCode);
        // The idle timeout timer starts as soon as the two-factor screen is launched, before login
        // has finished.
        IdleTimeoutManager.startTimer();
    }

    /**
     * Adapter that fixes fromDeepLink to false; every entry point except loginWithFlag goes
     * through it.
     */
    private static AsyncTask startLogin(final IWPOnLoginListener listener, final String username, final String password, final boolean fromUI, final WebServer webServer, final boolean isLibraryLogin, final LoginActivity.SecondaryLoginMethod secondaryLoginType, int requestCode) {
        return prepareLogin(listener, username, password, fromUI, webServer, isLibraryLogin, secondaryLoginType, requestCode, false);
    }

    /**
     * Validates the request code, sets global state for the chosen server, then hands off to
     * runLoginTask with a callback that either continues into completeLogin or reports failure.
     * Returns null without starting a task when offline test mode is on; otherwise returns the
     * started task.
     */
    private static AsyncTask prepareLogin(final IWPOnLoginListener listener, final String username, final String password, final boolean fromUI, final WebServer webServer, final boolean isLibraryLogin, final LoginActivity.SecondaryLoginMethod secondaryLoginType, int requestCode, boolean fromDeepLink) {
        // Request codes must fit in 16 bits, the limit fragment-based startActivityForResult
        // places on them. For example 65535 passes, while 65536 or -1 throw
        // IllegalArgumentException before any state changes.
        if (requestCode < 0 || requestCode >= 65536) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than 65536");
        }

        final Context context = getContextFromListener(listener);
        // Check the test library
        IApplicationComponentAPI application = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // With offline mode enabled the login is refused: an alert shows the expiry message and
        // the listener gets LibraryExpired without the session being cleared.
        if (application != null && application.isOfflineModeEnabled()) {
            String message = TestLibraryUtil.getExpiredMessage();
            AlertDialogs.showMessageAlert(context, "Test Library", message);
            listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.LibraryExpired), null);
            return null;
        }

        // Only BIOMETRIC and PASSCODE count as secondary login. The method is stored so
        // LoginResult messages can name it; completeLogin or returnLoginResult clears it later.
        final boolean isSecondaryLogin = secondaryLoginType == LoginActivity.SecondaryLoginMethod.BIOMETRIC || secondaryLoginType == LoginActivity.SecondaryLoginMethod.PASSCODE;
        if (isSecondaryLogin) {
            LoginPrefs.setSecondaryLoginMethod(secondaryLoginType);
        }

        // Server URL, organization, labels, custom-string org and locale are set before the
        // request starts because later steps read them from global state, not parameters; for
        // example secondary-login error messages insert the login id and password labels set here.
        MyChartManager.setServerUrl(webServer.getUrl());
        MyChartManager.setOrganization(webServer);
        MyChartManager.setLoginIdLabel(webServer.getUsernameLabel(context));
        MyChartManager.setLoginPasswordLabel(webServer.getPasswordLabel(context));

        CustomStrings.setOrgId(webServer.getOrgId());
        LocaleUtil.applyServerLocale(webServer, context.getResources());

        return runLoginTask(username, password, fromUI, webServer, isLibraryLogin, isSecondaryLogin, fromDeepLink, new LoginTaskCallback() {
            @Override
            public void onLoginSucceeded() {
                completeLogin(listener, username, webServer, requestCode, isLibraryLogin, isSecondaryLogin);
            }

            @Override
            public void onLoginFailed(LoginResult result) {
                // For secondary login, any of the secondary-login errors listed in
                // isSecondaryLoginError disables both passcode and biometric login for the org,
                // not only the method that was used.
                if (isSecondaryLogin) {
                    if (isSecondaryLoginError(result)) {
                        DeviceUtil2.disablePasscode(context, webServer.getOrgId());
                        DeviceUtil2.disableBiometricLogin(context, webServer.getOrgId());
                    }
                    // A Success result arrives here only from runLoginTask's branch for a
                    // secondary login whose session result is PasswordExpired. With password
                    // services available it becomes SecondaryLoginPasswordExpired before being
                    // delivered.
                    if (result == LoginResult.Success && SessionStore.getLoginResult() == LoginResult.PasswordExpired && SessionStore.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES)) {
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }
                returnLoginResult(listener, result, requestCode);
            }
        });
    }

    /**
     * Lists the results meaning the server rejected the stored secondary-login credential;
     * prepareLogin disables passcode and biometric login for these. Other secondary-login results,
     * such as an incorrect passcode, are produced on the device before any request and return
     * false.
     */
    public static boolean isSecondaryLoginError(final LoginResult result) {
        switch (result) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Chooses one of four request kinds in a fixed priority order and returns the started task.
     * Example: loginWithServer gives fromUI true and isLibraryLogin false, so the plain login
     * request runs; login always takes the library branch and passes fromUI through.
     */
    private static AsyncTask runLoginTask(final String username, final String password, final boolean fromUI, final WebServer webServer, final
                                          boolean isLibraryLogin, final boolean isSecondaryLogin, final boolean fromDeepLink, final LoginTaskCallback callback) {
        ResponseCallback<LoginResult> responseCallback = new ResponseCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Success continues, and so does PasswordExpired when password services are
                // available, because completeLogin then routes to the password-change screen. The
                // exception is a secondary login whose session result is PasswordExpired, which
                // goes to onLoginFailed with the original result so prepareLogin can convert it.
                if (result == LoginResult.Success || (result == LoginResult.PasswordExpired && SessionStore.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES))) {
                    if (SessionStore.getLoginResult() == LoginResult.PasswordExpired && isSecondaryLogin) {
                        DebugLogger.getInstance().logMessage("execLoginTask result " + result.name());
                        callback.onLoginFailed(result);
                    } else {
                        DebugLogger.getInstance().logMessage("execLoginTask OK result " + result.name());
                        callback.onLoginSucceeded();
                    }
                } else {
                    DebugLogger.getInstance().logMessage("execLoginTask result " + result.name());
                    callback.onLoginFailed(result);
                }
            }

            @Override
            public void onError(ServiceError error) {
                DebugLogger.getInstance().logException(error, "execLoginTask failed");
                // HTTP 429 becomes ServerOverload; any other service error becomes
                // LoginServerError.
                if (error.getStatusCode() == 429) {
                    callback.onLoginFailed(LoginResult.ServerOverload);
                } else {
                    callback.onLoginFailed(LoginResult.LoginServerError);
                }
            }
        };

        //Do the specific type of login based off the arguments supplied
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);
        // Order matters: passcodeLogin and biometricLogin also pass isLibraryLogin true, so
        // checking the secondary flag first keeps those on the secondary token request.
        if (isSecondaryLogin) {
            customAsyncTask.secondaryTokenLogin(username, password, webServer.getOrgId(), webServer.getWebsiteName());
        } else if (isLibraryLogin) {
            customAsyncTask.libraryLogin(username, password, fromUI, webServer.getOrgId(), webServer.getWebsiteName());
        } else if (fromUI) {
            customAsyncTask.login(username, password, webServer.getOrgId(), webServer.getWebsiteName());
        } else {
            customAsyncTask.tokenLogin(username, password, webServer.getOrgId(), webServer.getWebsiteName(), fromDeepLink);
        }
        return customAsyncTask;
    }

    /**
     * Failure exit used throughout the flow. The session is cleared before the listener is called,
     * so the listener runs with no session left. The result always goes out as RESULT_CANCELED.
     * The stored secondary-login method is cleared only after delivery, so messages that depend on
     * it can still be built inside onActivityResult.
     */
    private static void returnLoginResult(IWPOnLoginListener listener,
                                          final LoginResult result, int requestCode) {
        // Clear the session/user context
        SessionUtil.clearSession();
        Intent authResult = createResultIntent(result);
        listener.onActivityResult(requestCode, Activity.RESULT_CANCELED, authResult, null);
        LoginPrefs.clearSecondaryLoginMethod(); // clear any LoginPrefs values
    }

    /**
     * Prefers the fragment's context, then the fragment activity, then the listener's own context.
     */
    private static Context getContextFromListener(final IWPOnLoginListener listener) {
        if (listener.getFragment() != null) {
            return listener.getFragment().getContext();
        } else if (listener.getFragmentActivity() != null) {
            return listener.getFragmentActivity();
        } else {
            return listener.getContext();
        }
    }

    /**
     * Runs after the server accepted the credentials and decides which post-login step comes next.
     * Each of the two-factor, password-change and patient-access branches ends this method, so at
     * most one of them starts from here.
     */
    private static void completeLogin(final IWPOnLoginListener listener, final String username, final WebServer webServer, final int requestCode, final boolean isLibraryLogin, final boolean isSecondaryLogin) {
        final Context context = getContextFromListener(listener);

        IMyChartRefComponentAPI mychartRefComponentApi =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (mychartRefComponentApi != null) {
            mychartRefComponentApi.clearCachedCredentials();
        }

        // A self-submitted app with an expiry set shows the upcoming-expiry message as a long
        // toast without stopping login.
        if (MyChartManager.isSelfSubmittedApp() && TestLibraryUtil.isExpirationSet()) {
            String willExpireToast = TestLibraryUtil.getWillExpireMessage();
            Toast.makeText(context, willExpireToast, Toast.LENGTH_LONG).show();
        }

        // Secondary login resets the passcode counter again; a password or token login stores the
        // username as the server's nickname instead.
        if (isSecondaryLogin) {
            DeviceUtil2.setPasscodeAttempts(0, webServer.getOrgId());
        } else {
            webServer.setNickname(username);
        }

        // Clear now that login is complete.
        LoginPrefs.clearSecondaryLoginMethod();

        AuthenticateResponse authenticateResponse = SessionStore.getAuthenticateResponse();
        // Allowed hosts are applied only when an authenticate response exists;
        // setOrganizationContext below also treats a null response as no user.
        if (authenticateResponse != null)
            webServer.applyLoginInfo(authenticateResponse.getAllowedHosts());

        // These calls must come before the two-factor branch: startTwoFactorFlow and
        // activateFirstPerson build their user context from the organization and users published
        // here.
        saveServerSettings(context, webServer);
        setOrganizationContext(webServer, authenticateResponse);
        setInterconnectUrl();

        if (SessionStore.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        // Two-Factor Authentication
        AuthenticateResponse.TwoFactorAuthenticationStatus twoFactorStatus = SessionStore.getTwoFactorStatus();
        // A null status skips two-factor handling. Disabled and NotRequired continue; Unknown
        // fails with LoginServerError only when destinations exist; every other status starts the
        // two-factor flow, enrolling when the status is EnrollmentRequired, and the rest resumes
        // in continueAfterTwoFactor.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case Disabled:
                case NotRequired:
                    break;
                case Unknown:
                    if (SessionStore.getTwoFactorDestinations() != null) {
                        returnLoginResult(listener, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;
                default:
                    startTwoFactorFlow(context, listener, requestCode,
                            twoFactorStatus == AuthenticateResponse.TwoFactorAuthenticationStatus.EnrollmentRequired, isLibraryLogin);
                    return;
            }
        }

        // Check for password change.
        if (isPasswordChangeRequired()) {
            // Completion of the password screen resumes in continueAfterPasswordChange, which goes
            // straight to terms without loading patient accesses.
            startPasswordChange(context, listener, requestCode, isLibraryLogin);
            return;
        }

        // Patient accesses load before terms; a non-Success result, or PatientsLoadFailed on a
        // service error, ends login through returnLoginResult.
        loadPatientAccesses(new PatientAccessCallback() {
            @Override
            public void onSucceeded() {
                startTermsConditions(context, listener, requestCode, isLibraryLogin);
            }

            @Override
            public void onLoginFailed(final LoginResult result) {
                returnLoginResult(listener, result, requestCode);
            }
        });

    }

    /**
     * True only when the session's login result is PasswordExpired and password services are
     * available; used both to choose the password screen and to hide the remember-device option on
     * the two-factor screen.
     */
    private static boolean isPasswordChangeRequired() {
        boolean isPasswordExpired = SessionStore.getLoginResult() == LoginResult.PasswordExpired;
        boolean isPasswordServicesEnabled = SessionStore.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES);
        return isPasswordExpired && isPasswordServicesEnabled;
    }

    /**
     * Either shows the terms screen and waits for its broadcast, or, when no acceptance is needed,
     * runs any pending deep link and continues straight to continueAfterTermsAccepted with that
     * link. Through the terms screen the continuation receives a null deep link.
     */
    private static void startTermsConditions(final Context context, final IWPOnLoginListener listener, final int requestCode, final boolean isLibraryLogin) {
        if (LoginPrefs.needsTermsAcceptance()) {
            Intent termsIntent = new Intent(context, TermsConditionsActivity.class);
            // Assign a filter for recipient of broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction("termsConditionsFinished");
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            if (termsReceiver != null) {
                // Clear the previous receiver
                broadcastManager.unregisterReceiver(termsReceiver);
            }
            termsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // A missing extra reads as false, and continueAfterTermsAccepted then returns
                    // without delivering a result.
                    boolean isCompleted = intent.getBooleanExtra("termsConditionsWorkflowComplete", false);
                    continueAfterTermsAccepted(context, isCompleted, listener, requestCode, isLibraryLogin, null);
                    broadcastManager.unregisterReceiver(this);
                }
            };
            broadcastManager.registerReceiver(termsReceiver, filter);

            listener.startActivityForResult(termsIntent, requestCode);
        } else {
            executeDeepLink(context, new DeepLinkDataLoader.LoadCallback() {
                @Override
                public void onLoaded(final PushNotification pushNotification, final IDeepLink deepLink) {
                    continueAfterTermsAccepted(context, true, listener, requestCode, isLibraryLogin, deepLink);
                }
            });
        }
    }

    /**
     * When the router reports that the link ran or is still retrieving data, this method does not
     * call the callback, which was already handed to the router. Any other outcome calls it at
     * once with the router's pending link, which may be null. A null callback skips that immediate
     * call.
     */
    static void executeDeepLink(final Context context, final DeepLinkDataLoader.LoadCallback callback) {
        WPAPIDeepLinkExecuteResult result = DeepLinkRouter.execute(context, callback);
        // Report right away unless the deep link ran or is still loading its data
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess
                && result != WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData && callback != null) {
            callback.onLoaded(null, DeepLinkRouter.pendingDeepLink);
        }
    }

    /**
     * Checks a username and password with the authenticate web service without touching the login
     * flow's listener, session setup or result intents. The response XML is parsed into an
     * AuthenticateResponse and only Success counts as success. A null callback is allowed at every
     * exit.
     */
    public static AsyncTask authenticate(final String username, final String password, final AuthenticateCallback callback) {
        //Call Authenticate Web Service
        ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                AuthenticateResponse authenticateResponse = XmlUtil.parseSingleObject(response, "AuthenticateResponse", AuthenticateResponse.class);

                if (authenticateResponse.getLoginResult() == LoginResult.Success) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onLoginFailed(authenticateResponse.getLoginResult());
                    }
                }
            }

            @Override
            public void onError(final ServiceError error) {
                if (callback != null) {
                    callback.onLoginFailed(LoginResult.LoginServerError);
                }
            }
        };
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);

        // The website name comes from the session's server when one is set and is null otherwise.
        String webSiteName = null;
        if (SessionStore.getServer() != null) {
            webSiteName = SessionStore.getServer().getWebsiteName();
        }
        final BaseAuthenticateRequest authenticateRequest = new Authenticate(username, password, webSiteName);
        // If building the request body throws IOException, the callback hears LoginServerError
        // right away and the returned task has not been posted.
        try {
            customAsyncTask.postDefault("authenticate", authenticateRequest.buildRequest(CustomAsyncTask.Namespace.MyChart_2010_Service));
        } catch (IOException e) {
            if (callback != null) {
                callback.onLoginFailed(LoginResult.LoginServerError);
            }
        }
        return customAsyncTask;
    }


    /**
     * Final setup once login data is loaded; it expects an authenticate response in the session.
     * Push registration and the patient web session run only for accounts not restricted to
     * proxy-subject access; then data is marked loaded and the idle and session timers start.
     */
    public static void completeLoginSetup(final Context context) {
        if (!SessionStore.getAuthenticateResponse().isRestrictedToProxySubjectAccess()) {
            DeviceSettingsHelper.registerForPushNotifications(context, false, null);
            WebSessionHelper.openWebSessionWithPatient(context, SessionStore.getCurrentPatientIndex());
        }
        SessionStore.getAuthenticateResponse().setDataLoaded(true);
        IdleTimeoutManager.startTimer();
        SessionTimeoutTimer.restartTimer();
    }

    static AsyncTask acceptTerms(final TermsAcceptCallback callback) {
        ResponseCallback<String> onVoidResponseCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                // Success is read from the raw response text containing a true element value, not
                // from parsed XML; any other body or a service error calls onFailed.
                if (response.contains(">true<")) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onError(final ServiceError error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        };

        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(onVoidResponseCallback);
        customAsyncTask.getSimple("acceptTermsConditions", -1);
        return customAsyncTask;
    }

    /**
     * Last step of the ref-tasks chain: whatever deep link the router reports is sent in the
     * completed finish broadcast.
     */
    private static void handleDeepLink(final Context context) {

        executeDeepLink(context, new DeepLinkDataLoader.LoadCallback() {
            @Override
            public void onLoaded(final PushNotification pushNotification, final IDeepLink deepLink) {
                broadcastDeepLinkResult(context, deepLink);
            }
        });
    }

    /**
     * Only a completed password change continues, and it goes directly to terms without loading
     * patient accesses; an incomplete one delivers no result from here.
     */
    private static void continueAfterPasswordChange(final Context context, final Boolean isCompleted, final IWPOnLoginListener listener,
                                                    final int requestCode, final boolean isLibraryLogin) {
        if (isCompleted) {
            startTermsConditions(context, listener, requestCode, isLibraryLogin);
        }
    }

    /*
    This function is called upon returning from the terms and conditions page to verify if user has accepted terms. If the user shouldn't immediately enter the app because of deeplink,
    it will return the proper result indicating this
     */
    private static void continueAfterTermsAccepted(final Context context, final boolean isTermsAccepted, final IWPOnLoginListener listener,
                                                   final int requestCode, final boolean isLibraryLogin, final IDeepLink deepLink) {
        //First check to make sure that the terms were accepted
        if (!isTermsAccepted) {
            return;
        }

        // A library login needs a user context for home access and menus; without one it fails
        // with LoginServerError.
        UserContext userContext = SessionStore.getUserContext();
        if (isLibraryLogin && userContext == null) {
            returnLoginResult(listener, LoginResult.LoginServerError, requestCode);
            return;
        }

        // Home access counts only when the home-page component exists and allows access for this
        // user context.
        boolean canAccessHomePage = false;
        IHomePageComponentAPI homePageComponentApi =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentApi != null && (homePageComponentApi.checkHomeAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED)) {
            canAccessHomePage = true;
        }

        // Menus are fetched only when the session server exists and has this feature enabled.
        boolean fetchMenus = false;
        if (SessionStore.getServer() != null && SessionStore.getServer().isMyChartEnabled()) {
            fetchMenus = true;
        }

        // Load the home page menus before finishing when they are used
        if (isLibraryLogin && canAccessHomePage && fetchMenus) {
            // Menus load only when all three conditions hold. Menu success runs the same finish as
            // the else branch below, while a menu failure ends login with LoginServerError.
            MenusLiveModel menusLiveModel = new MenusLiveModel() {
                @Override
                public void onMenuLoadSucceeded() {
                    completeLoginSetup(context);
                    if (deepLink != null) {
                        // SwitchPersonContext is added to a pending deep link before it is
                        // converted, so the delivered link carries that option.
                        deepLink.getOptions2().add(DeepLinkOption.SwitchPersonContext);
                    }
                    // Success is reported as RESULT_OK with no intent data; the deep link travels
                    // in the listener's last argument.
                    listener.onActivityResult(requestCode, Activity.RESULT_OK, null, DeepLink.fromDeepLink(deepLink));
                }

                @Override
                public void onMenuLoadFailed() {
                    returnLoginResult(listener, LoginResult.LoginServerError, requestCode);
                }
            };

            menusLiveModel.getMenus(context, userContext);
        } else {
            completeLoginSetup(context);
            if (deepLink != null) {
                deepLink.getOptions2().add(DeepLinkOption.SwitchPersonContext);
            }
            listener.onActivityResult(requestCode, Activity.RESULT_OK, null, DeepLink.fromDeepLink(deepLink));
        }
    }

    /**
     * Starts the ref-tasks chain: branding configuration, first person context, custom strings,
     * then deep link, ending in a finished broadcast whose flag says whether the chain completed.
     */
    public static void fetchBrandingConfiguration(final Context context) {
        setDefaultPersonContext(context);
    }

    /**
     * Without an authenticate response the chain stops with an incomplete broadcast. Branding is
     * fetched only when the response has a non-blank base URL and the server lacks a valid
     * configuration; otherwise the chain moves straight to activateFirstPerson.
     */
    private static void setDefaultPersonContext(final Context context) {

        if (SessionStore.getAuthenticateResponse() == null) {
            broadcastRefTasksIncomplete(context);
            return;
        }

        final String baseUrl = SessionStore.getAuthenticateResponse().getBaseUrl();
        if (!StringUtils.isBlank(baseUrl)) {

            if (SessionStore.getServer().getBrandingConfiguration() == null || !SessionStore.getServer().getBrandingConfiguration().isValid()) {
                boolean isPathsLookupAvailable = SessionStore.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);

                // The paths-lookup flag and current locale shape the request. On failure a
                // configuration built from only the base URL and locale is stored, so later code
                // finds a configuration object either way. Both callbacks re-check the session
                // server, since it may be null when the load finishes.
                BrandingConfigurationLoader.loadBrandingAsync(baseUrl, isPathsLookupAvailable, LocaleUtil.getLocaleCode(), false, new BrandingConfigurationLoader.BrandingLoadCallback() {
                    @Override
                    public void onConfigurationLoaded(final MyChartBrandingConfiguration brandingConfiguration) {
                        if (SessionStore.getServer() == null) {
                            broadcastRefTasksIncomplete(context);
                            return;
                        }
                        SessionStore.getServer().setBrandingConfiguration(brandingConfiguration);
                        activateFirstPerson(context);
                    }

                    @Override
                    public void onConfigurationFailed() {
                        if (SessionStore.getServer() == null) {
                            broadcastRefTasksIncomplete(context);
                            return;
                        }
                        SessionStore.getServer().setBrandingConfiguration(new MyChartBrandingConfiguration(baseUrl, LocaleUtil.getLocaleCode(), null, null));
                        activateFirstPerson(context);
                    }
                });
                // Returns so activateFirstPerson runs from the callback only, not a second time
                // here.
                return;
            }
        }

        activateFirstPerson(context);
    }

    /**
     * Builds the user context from the organization's first user, so setOrganizationContext must
     * already have set users; then the custom strings step runs.
     */
    private static void activateFirstPerson(final Context context) {
        if (SessionStore.getServer() != null) {
            SessionStore.getServer().isMyChartEnabled();
        }
        ContextProvider.getInstance().createUserContext(ContextProvider.getInstance().createOrganizationContext().getOrganization(), ContextProvider.getInstance().createOrganizationContext().getUsers().get(0));

        loadCustomStrings(context);
    }

    /**
     * Loads custom strings for the session server's org. Success moves to the deep-link step and
     * an error ends the chain with an incomplete broadcast; the response body is not read here.
     */
    private static void loadCustomStrings(final Context context) {
        String orgId = SessionStore.getServer().getOrgId();

        ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                handleDeepLink(context);
            }

            @Override
            public void onError(final ServiceError error) {
                broadcastRefTasksIncomplete(context);
            }
        };

        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);
        customAsyncTask.getCustomStrings(orgId);
    }

    /**
     * Resumes completeLogin after the two-factor screen reports completion, in the same order:
     * password-change check, then patient accesses, then terms. An incomplete two-factor workflow
     * returns without delivering a result from here.
     */
    private static void continueAfterTwoFactor(final Context context, final Boolean isCompleted, final IWPOnLoginListener listener,
                                               final int requestCode, final boolean isLibraryLogin) {
        if (isCompleted) {
            // Proceed to check for expired passwords
            if (isPasswordChangeRequired()) {
                startPasswordChange(context, listener, requestCode, isLibraryLogin);
            } else { //proceed to load the patient accesses
                loadPatientAccesses(new PatientAccessCallback() {
                    @Override
                    public void onSucceeded() {
                        startTermsConditions(context, listener, requestCode, isLibraryLogin);
                    }

                    @Override
                    public void onLoginFailed(final LoginResult result) {
                        returnLoginResult(listener, result, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Uses the same action as broadcastRefTasksIncomplete, differing in the completion flag being
     * true and in the deep link added under the deep-link home key.
     */
    private static void broadcastDeepLinkResult(final Context context, IDeepLink deepLink) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent finishIntent = new Intent();
        finishIntent.setAction("mychartRefTasksFinished");
        finishIntent.putExtra("mychartRefTasksComplete", true);
        finishIntent.putExtra(DeepLinkHomeActivity.launchDeepLinkKey, deepLink);
        broadcastManager.sendBroadcast(finishIntent);
    }

    /**
     * Sent with the completion flag false and no deep link whenever a ref-task step cannot go on.
     */
    private static void broadcastRefTasksIncomplete(final Context context) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent finishIntent = new Intent();
        finishIntent.setAction("mychartRefTasksFinished");
        finishIntent.putExtra("mychartRefTasksComplete", false);
        broadcastManager.sendBroadcast(finishIntent);
    }

    /**
     * Picks the enrollment or authentication intent for the loaded two-factor information and
     * launches it through startTwoFactorActivity.
     */
    private static void startTwoFactor(boolean isEnrolling, final IAuthenticationComponentAPI authComponentApi,
                                       final Context context, final UserContext userContext, final IWPOnLoginListener loginListener,
                                       final int requestCode, final boolean isLibraryLogin, final IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
        startTwoFactorActivity(context,
                isEnrolling ? authComponentApi.getIntentForTwoFactorEnrollment(context, userContext, twoFactorInfo) : authComponentApi.getIntentForTwoFactorAuthentication(context, userContext, twoFactorInfo),
                loginListener, requestCode, isLibraryLogin);
    }

    /**
     * A failure loading two-factor information ends login as LoginServerError.
     */
    private static void reportLoginServerError(final IWPOnLoginListener listener, final int requestCode,
                                               final WebServiceFailedException ex) {
        returnLoginResult(listener, LoginResult.LoginServerError, requestCode);
    }

    /**
     * Builds the user context from the first user published by completeLogin, then either
     * assembles two-factor information from session values or loads it from the server.
     */
    private static void startTwoFactorFlow(final Context context, final IWPOnLoginListener loginListener, final int requestCode, final boolean isEnrolling, final boolean isLibraryLogin) {
        final IAuthenticationComponentAPI authComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        ContextProvider contextProvider = ContextProvider.getInstance();
        IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
        List<IPEUser> users = ContextProvider.getInstance().createOrganizationContext().getUsers();
        final UserContext userContext = contextProvider.createUserContext(organization, users.get(0));
        boolean isTwoFactorInfoAvailable = userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_INFO_FOR_LOGIN);

        // Without enrollment and without server support, the two-factor information is built from the session
        if (!isEnrolling && !isTwoFactorInfoAvailable) {
            // Destinations come as one comma-separated session value, split on a literal comma; a
            // value holding two comma-separated entries gives a two-element array. Remember-device
            // is offered only when the session enables it and no password change follows.
            final String[] allowedDestinations = SessionStore.getTwoFactorDestinations().split(Pattern.quote(","));
            boolean shouldShowRememberDevice = SessionStore.isRememberDeviceEnabled() && !isPasswordChangeRequired();
            startTwoFactorActivity(context,
                    authComponentApi.getIntentForTwoFactorAuthentication(context, userContext,
                            new TwoFactorInformation(allowedDestinations, shouldShowRememberDevice, SessionStore.getTwoFactorPrimaryContact(), SessionStore.getTwoFactorSecondaryContact())),
                    loginListener, requestCode, isLibraryLogin);
        } else {
            // Enrollment, or server support for two-factor info, loads the information
            // asynchronously; success opens the matching screen and failure ends login as a server
            // error.
            authComponentApi.loadTwoFactorInformation(userContext,
                    twoFactorInfo -> startTwoFactor(isEnrolling, authComponentApi, context, userContext, loginListener, requestCode, isLibraryLogin, twoFactorInfo),
                    ex -> reportLoginServerError(loginListener, requestCode, ex));
        }
    }

    /**
     * Launches the expiry password-change screen with the same receiver pattern as two-factor and
     * terms: the old receiver is dropped, a new one waits for the completion broadcast, reads the
     * flag defaulting to false, continues, and unregisters itself.
     */
    private static void startPasswordChange(final Context context, final IWPOnLoginListener listener, final int requestCode, final boolean isLibraryLogin) {
        final Intent intent = PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);

        // Assign a filter for recipient of broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("passwordChangeFinished");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        if (passwordChangeReceiver != null) {
            // Clear the previous receiver
            broadcastManager.unregisterReceiver(passwordChangeReceiver);
        }

        passwordChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                boolean isCompleted = intent.getBooleanExtra("passwordChangeWorkflowComplete", false);
                continueAfterPasswordChange(context, isCompleted, listener, requestCode, isLibraryLogin);
                broadcastManager.unregisterReceiver(this);
            }
        };
        broadcastManager.registerReceiver(passwordChangeReceiver, filter);

        listener.startActivityForResult(intent, requestCode);
    }

    /**
     * Caches the server's default color, brand name, website name and secondary-login setting,
     * then makes the server both the session server and the ContextProvider organization, which
     * completeLogin relies on before user contexts are built.
     */
    public static void saveServerSettings(final Context context, final WebServer webServer) {
        SessionStore.putCacheValue("keep_defaultcolor", webServer.getDefaultColor());
        SessionStore.putCacheValue("keep_mychartbrandname", webServer.getMyChartBrandName());
        SessionStore.putCacheValue("keep_websitename", webServer.getWebsiteName());
        SessionStore.putCacheValue("keep_secondarylogindisabled", webServer.isSecondaryLoginDisabled());
        SessionStore.setServer(context, webServer);
        ContextProvider.getInstance().setOrganization(webServer);
    }

    /**
     * A null organization changes nothing and a null user sets only the organization. Otherwise
     * the user becomes the organization's only user, which is the first user later read by
     * activateFirstPerson and startTwoFactorFlow.
     */
    public static void setOrganizationContext(IPEOrganization organization, IPEUser user) {
        if (organization == null) {
            return;
        }
        ContextProvider.getInstance().setOrganization(organization);
        if (user == null) {
            return;
        }
        List<IPEUser> userList = new ArrayList<>();
        userList.add(user);
        ContextProvider.getInstance().setUsers(organization, userList);

        // Reload the Now
        IMyChartNowComponentAPI nowComponent =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The Now component is optional; when present it reloads its items for the new user and is
        // switched off.
        if (nowComponent != null) {
            nowComponent.reloadNowItems();
            nowComponent.setNowEnabled(false);
        }
    }

    /**
     * Points the Interconnect URL type at the same web-services URL the login used, so components
     * resolving URLs through UrlProvider reach that server.
     */
    public static void setInterconnectUrl() {
        String webService = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, webService);
    }

    /**
     * Tells the server which affiliate website to brand with, using a SOAP body in the 2019
     * namespace. Both callbacks return without acting and any exception while building or posting
     * is caught, so login neither waits on nor reacts to this request.
     */
    public static void setAffiliateBranding() {
        ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                return;
            }

            @Override
            public void onError(ServiceError error) {
                return;
            }};

        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);
        try {
            SoapRequestBuilder request = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            request.beginEnvelope();
            request.beginMethod("SetAffiliateBrandingWebsiteRequest");
            request.addParameter("WebsiteName", SessionStore.getAffiliateWebsiteName());
            request.endMethod("SetAffiliateBrandingWebsiteRequest");
            request.endEnvelope();
            String requestBody = request.toString();

            customAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            customAsyncTask.postDefault("setaffiliatebranding", requestBody);
        } catch (Exception ignore) {
            // No action needed;
        }
    }

    /**
     * Only Success calls onSucceeded; any other result is passed through to onLoginFailed, and a
     * service error becomes PatientsLoadFailed. The callback may be null.
     */
    public static AsyncTask loadPatientAccesses(final PatientAccessCallback callback) {
        ResponseCallback<LoginResult> responseCallback = new ResponseCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (result == LoginResult.Success) {
                    DebugLogger.getInstance().logMessage("getPatientAccesses OK!");
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    DebugLogger.getInstance().logMessage("getPatientAccesses result " + result.name());
                    if (callback != null) {
                        callback.onLoginFailed(result);
                    }
                }
            }

            @Override
            public void onError(final ServiceError error) {
                DebugLogger.getInstance().logException(error, "getPatientAccesses failed");
                if (callback != null) {
                    callback.onLoginFailed(LoginResult.PatientsLoadFailed);
                }
            }
        };
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);
        customAsyncTask.getPatientAccesses();
        return customAsyncTask;
    }

    /**
     * Loads proxy disclaimer text when isProxy is true and terms text otherwise, returning the
     * started task.
     */
    static AsyncTask loadTermsConditions(final boolean isProxy, final TermsConditionsCallback callback) {
        ResponseCallback<TermsConditions> responseCallback = new ResponseCallback<TermsConditions>() {
            @Override
            public void onSuccess(TermsConditions termsConditions) {
                // A null result or empty terms text is treated as a failed load.
                if (termsConditions == null || StringUtil.isNullOrEmpty(termsConditions.getTermsText())) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }

                if (callback != null)
                    callback.onTermsLoaded(termsConditions);
            }

            @Override
            public void onError(final ServiceError error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        };


        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(responseCallback);
        String[] queryParams = null;
        String urlProvider;

        // When the locale should be sent, the 2011 namespace is used and the locale code becomes
        // the only query parameter; otherwise no parameters are sent.
        if (LocaleUtil.shouldSendLocale()) {
            customAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            queryParams = new String[] { LocaleUtil.getLocaleCode() };
            urlProvider = isProxy ? "proxyDisclaimer" : "termsConditions";
        } else {
            urlProvider = isProxy ? "proxyDisclaimer" : "termsConditions";
        }

        customAsyncTask.getObjectWithTimeout(urlProvider, queryParams, TermsConditions.class, "string", -1);
        return customAsyncTask;
    }

    /**
     * Reverses createResultIntent by matching the stored name against each constant's name. A null
     * intent, a missing or empty extra, or a name matching no constant all read as UserCanceled,
     * so a screen that finishes without data looks like a cancel.
     */
    public static LoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return LoginResult.UserCanceled;
        }
        final String key = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";
        String name = intent.getStringExtra(key);
        if (StringUtil.isNullOrEmpty(name)) {
            return LoginResult.UserCanceled;
        }
        for (LoginResult result : LoginResult.values()) {
            if (result.name().equals(name)) {
                return result;
            }
        }
        return LoginResult.UserCanceled;
    }

    /**
     * Stores the constant's name, not its ordinal, under a fixed extra key; renaming a constant
     * changes the value getLoginResultFromIntent must match.
     */
    public static Intent createResultIntent(LoginResult loginResult) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT", loginResult.name());

        return resultIntent;
    }

    /**
     * Outcome of authenticate; onLoginFailed carries the server's result or LoginServerError.
     */
    public interface AuthenticateCallback {
        void onSucceeded();

        void onLoginFailed(LoginResult result);
    }

    /**
     * Outcome of loadPatientAccesses; failures carry the server's result or PatientsLoadFailed.
     */
    public interface PatientAccessCallback {
        void onSucceeded();

        void onLoginFailed(LoginResult result);
    }

    /**
     * Outcome of loadTermsConditions; onFailed covers both service errors and empty terms text.
     */
    interface TermsConditionsCallback {
        void onTermsLoaded(TermsConditions termsConditions);

        void onFailed();
    }

    interface TermsAcceptCallback {
        void onSucceeded();

        void onFailed();
    }

    /**
     * Bridge from runLoginTask to prepareLogin; onLoginFailed can receive Success for a secondary
     * login with an expired password.
     */
    interface LoginTaskCallback {
        void onLoginSucceeded();

        void onLoginFailed(LoginResult result);
    }

    /**
     * Every outcome a login can report, each with a user-facing message and, for constants tied to
     * the authentication module, a LoginStatus mapping. Constants from Success through
     * SecondaryLoginDeviceNotFound override getNewStatus; later ones keep the null default.
     */
    public enum LoginResult {
        Success {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.Success;
            }
        },
        Failed {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alertloginfailed);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.Failed;
            }
        },
        PasswordExpired {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.PasswordExpired;
            }
        },
        LoginInactive {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alertlogininactive);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginInactive;
            }
        },
        LoginDeleted {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alert_login_deleted_error);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginDeleted;
            }
        },
        LoginExpired {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alert_login_expired_error);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginExpired;
            }
        },
        /**
         * From here through RedirectToHome, except ProxyOnly and MaxAttemptsExceeded, messages
         * reuse LoginServerError's generic server-error text.
         */
        UnauthorizedWebsite {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.UnauthorizedWebsite;
            }
        },
        NonHomeAccess {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.NonHomeAccess;
            }
        },
        ReHomeOrMergeInProgress {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.ReHomeOrMergeInProgress;
            }
        },
        RemotelyAuthorized {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemotelyAuthorized;
            }
        },
        RemoteAuthorizationFailed {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteAuthorizationFailed;
            }
        },
        RemoteProxyLogin {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteProxyLogin;
            }
        },
        RemoteProxySelfLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteProxySelfLogin;
            }
        },
        PointerMisMatch {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.PointerMisMatch;
            }
        },
        ProxyOnly {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alert_proxy_account_only_error);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.ProxyOnly;
            }
        },
        MaxAttemptsExceeded {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.MaxAttemptsExceeded;
            }
        },
        RedirectToHome {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RedirectToHome;
            }
        },
        LoginServerError {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_generic_alert_servererror);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginServerError;
            }
        },
        /**
         * The only constant with its own error title; every other constant returns an empty title.
         */
        AppVersionTooLow {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_customersetminversionerror);
            }

            @Override
            public String getErrorTitle(final Context context) {
                return context.getString(R.string.wp_login_phonebookminversiontitle);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.AppVersionTooLow;
            }
        },
        /**
         * SecondaryLoginDeviceInActive and SecondaryLoginDeviceNotFound reuse this message, which
         * itself reuses SecondaryLoginInvalidAuthToken's method-dependent text.
         */
        SecondaryLoginUnknownError {
            @Override
            public String getErrorMessage(final Context context) {
                return SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginUnknownError;
            }
        },
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(final Context context) {
                // Text depends on the secondary-login method stored in LoginPrefs by prepareLogin:
                // passcode and biometric get their own wording, any other value a general alert.
                switch (LoginPrefs.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alert_passcode_error);
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alert_biometric_error);
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginInvalidAuthToken;
            }
        },
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(final Context context) {
                switch (LoginPrefs.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        // The login id and password labels set by prepareLogin are inserted into
                        // the text.
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alertpasswordchanged_biometric, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginPasswordChanged;
            }
        },
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(final Context context) {
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginDeviceInActive;
            }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(final Context context) {
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }
            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginDeviceNotFound;
            }
        },
        /**
         * From ServerOverload on, constants have no LoginStatus counterpart and getNewStatus
         * returns null.
         */
        ServerOverload {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alert_server_overload);
            }
        },
        NoPatientAccess {
            @Override
            public String getErrorMessage(final Context context) {
                return CustomStrings.getString(context, CustomStrings.StringType.NO_PATIENT_ACCESS);
            }
        },
        ReadOnlyServer {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        /**
         * Success, UserCanceled, TermsConditionsDeclined, LibraryExpired and the
         * incorrect-passcode or biometric results all return an empty message.
         */
        UserCanceled {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        PatientsLoadFailed {
            @Override
            public String getErrorMessage(final Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        TermsConditionsDeclined {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        TermsConditionsLoadFailed {
            @Override
            public String getErrorMessage(final Context context) {
                return context.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscode {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscodeDisabled {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectBiometricDisabled {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectBiometric {
            @Override
            public String getErrorMessage(final Context context) {
                return "";
            }
        },
        SecondaryLoginPasswordExpired {
            @Override
            public String getErrorMessage(final Context context) {
              return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MaxAttemptsExceededCanResetPassword {
            @Override
            public String getErrorMessage(final Context context) {
              return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MaxAttemptsExceededCannotResetPassword {
            @Override
            public String getErrorMessage(final Context context) {
              return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword, MyChartManager.getLoginPasswordLabel());
            }
        },
        IncorrectPasswordCannotResetPassword {
            @Override
            public String getErrorMessage(final Context context) {
              return context.getString(R.string.wp_login_wrong_password_cannotresetpassword, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Every constant must supply a message; an empty string is used where the outcome shows no
         * text.
         */
        public abstract String getErrorMessage(Context context);

        public String getErrorTitle(final Context context) {
            return "";
        }

        public LoginStatus getNewStatus() {
            return null;
        }

        /**
         * Maps a LoginStatus back to the first constant whose getNewStatus returns it; a status
         * that no constant reports falls back to Failed. Example: LoginStatus.ProxyOnly yields
         * ProxyOnly.
         */
        public static LoginResult fromNewAuth(LoginStatus status) {
            for (LoginResult result : values()) {
                if (result.getNewStatus() == status) {
                    return result;
                }
            }
            return LoginResult.Failed;
        }
    }
}

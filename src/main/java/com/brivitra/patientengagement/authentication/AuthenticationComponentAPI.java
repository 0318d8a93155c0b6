/*
 * Implements the authentication module's component API. It picks the login activity, manages
 * restricted access tokens (creating, removing, recreating and logging in with a token kept on the
 * device), and builds two-factor intents and fragments. Stored tokens live in
 * RestrictedAccessTokenUtilities, and the current restricted session, theme and patient context
 * live in the AuthenticationSessionProvider singleton. Other components (Application, MyChartRef)
 * are looked up through ComponentAPIProvider on each call, and a missing one ends the call early
 * or falls back to a default. Network work goes through IWebService objects whose listeners are
 * attached before run(), so results reach callers only through listener callbacks.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorVerifyInfoFragment;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.LoginWebServiceAPI;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.authentication.models.GetRestrictedAccessTokenResponse;
import com.brivitra.patientengagement.authentication.models.RemoveRestrictedAccessTokensResponse;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessToken;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.AuthenticationSessionProvider;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Authentication module's IAuthenticationComponentAPI.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    /**
     * Fixed at construction; when true, getClassForLogin returns LoginActivity without consulting
     * the MyChartRef component.
     */
    private boolean _useNewLoginPage;
    /**
     * Null until setFavoritedOrgs is called; the list reference passed in is kept as given and
     * handed back by getFavoritedOrgs.
     */
    private List<IPhonebookEntry> _favoriteOrgs;

    public AuthenticationComponentAPI(boolean useNewLoginPage) {
        this._useNewLoginPage = useNewLoginPage;
    }

    /**
     * Asks the hosting application to load the theme for the entry. A loaded theme replaces the
     * one held by AuthenticationSessionProvider, while a failure keeps the earlier theme. Nothing
     * happens if MyChartRef is unregistered or does not implement
     * IAuthenticationComponentHostingApplication.
     */
    private void loadThemeAsync(final IPhonebookEntry selectedPhonebookEntry) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (myChartRefComponentAPI != null && hostingApplication != null) {
            IAuthenticationComponentHostingApplication.IThemeListener themeListener = new IAuthenticationComponentHostingApplication.IThemeListener() {
                @Override
                public void onThemeLoaded(IPETheme theme) {
                    AuthenticationSessionProvider.getInstance().setTheme(theme);
                }

                @Override
                public void onThemeFailed() {
                    /* no-op */
                }
            };
            // Custom CSS is requested only when the entry has a non-null description; the entry
            // itself must be non-null here or this line throws.
            hostingApplication.loadThemeForServer(selectedPhonebookEntry, selectedPhonebookEntry.getDescription() != null, myChartRefComponentAPI.getDefaultLanguageTag(), themeListener);
        }
    }

    @Override
    public List<IPhonebookEntry> getFavoritedOrgs() { return _favoriteOrgs; }

    @Override
    public void setFavoritedOrgs(List<IPhonebookEntry> orgs) { this._favoriteOrgs = orgs; }

    private boolean useNewLoginPage() {
        return _useNewLoginPage;
    }

    @Override
    public Class<? extends Activity> getClassForLogin() {
        // LoginActivity is the default and is also kept when the old login page is chosen but
        // MyChartRef is not registered.
        Class clazz = LoginActivity.class;
        if (!useNewLoginPage()) {
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefComponentAPI != null) {
                clazz = myChartRefComponentAPI.getLoginActivityClass();
            }
        }

        return clazz;
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType tokenType) {
        return RestrictedAccessTokenUtilities.getRestrictedAccessToken(tokenType);
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String username) {
        return RestrictedAccessTokenUtilities.hasRestrictedAccessToken(tokenType, username);
    }

    @Override
    public void createRestrictedAccessToken(final Context context, UserContext userContext, final RestrictedAccessTokenType tokenType, final String username, final ICreateRestrictedAccessTokenListener listener) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Each precondition failure reports onError with a null message and starts no request, so
        // the listener must be non-null.
        if (context == null || applicationComponentAPI == null || userContext == null || userContext.getOrganization() == null) {
            listener.onError(null);
            return;
        }

        // The org id is captured before the request so the stored token is tied to this org;
        // loginWithRestrictedAccessToken later rejects the token for any other org.
        final String orgId = userContext.getOrganization().getIdentifier();

        IWebService<GetRestrictedAccessTokenResponse> getRestrictedAccessTokenWebservice = AuthenticationWebServiceFactory.getInstance().getRestrictedAccessToken(userContext, applicationComponentAPI.getTermsUrl(), tokenType.getValue(), applicationComponentAPI.getSupportEmail());
        getRestrictedAccessTokenWebservice.setCompleteListener(new OnWebServiceCompleteListener<GetRestrictedAccessTokenResponse>() {
            @Override
            public void onWebServiceComplete(GetRestrictedAccessTokenResponse response) {
                // A response without a token or user id is treated as an error and nothing is
                // stored.
                if (response == null || response.getToken() == null || response.getUserId() == null) {
                    listener.onError(null);
                    return;
                }
                // The token is stored only if the MyChartRef component is still registered when
                // the response arrives.
                IMyChartRefComponentAPI myChartRefComponentAPI = (IMyChartRefComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartRefComponentAPI == null) {
                    listener.onError(null);
                    return;
                }

                // Saves the token for this token type together with the username given by the
                // caller and the org id captured above, then reports success.
                RestrictedAccessTokenUtilities.storeRestrictedAccessToken(context, tokenType, response.getToken(), username, orgId);
                listener.onSuccess();
            }
        });
        getRestrictedAccessTokenWebservice.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // Transport failures pass the exception message through unchanged.
                listener.onError(error.getMessage());
            }
        });

        getRestrictedAccessTokenWebservice.run();
    }

    @Override
    public void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType tokenType) {
        // Without a stored token of this type the session is left untouched; otherwise both the
        // token and the entire restricted session are cleared.
        if (!hasRestrictedAccessToken(tokenType, null)) {
            return;
        }

        RestrictedAccessTokenUtilities.clearRestrictedAccessToken(tokenType);

        AuthenticationSessionProvider.getInstance().clear();
    }

    @Override
    public void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType tokenType, UserContext userContext) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null || userContext == null) {
            return;
        }

        RestrictedAccessToken ratInfo = RestrictedAccessTokenUtilities.getRestrictedAccessToken(tokenType);
        // No stored token means there is nothing to revoke on the server or the device.
        if (ratInfo == null || StringUtils.isNullOrEmpty(ratInfo.getToken())) {
            return;
        }

        List<String> rats = new ArrayList<>();
        rats.add(ratInfo.getToken());
        IWebService<RemoveRestrictedAccessTokensResponse> removeRatsWebService =
                AuthenticationWebServiceFactory.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getPrivacyPolicyUrl(), rats, tokenType.getValue());
        // The removal request runs with no listeners, so its outcome is neither awaited nor
        // reported.
        removeRatsWebService.run();

        // Local removal starts right after the request is launched, so the device copy is gone
        // even if the server call fails.
        removeRestrictedAccessTokenFromDevice(tokenType);
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        // A held patient context counts as an active session whatever its timeout state; only
        // loginWithRestrictedAccessToken checks the timeout.
        return AuthenticationSessionProvider.getInstance().getPatientContext() != null;
    }

    @Override
    public IPEOrganization getCurrentRestrictedAccessOrganization() {
        return AuthenticationSessionProvider.getInstance().getOrganization();
    }

    @Override
    public void clearCurrentRestrictedAccessSession() {
        AuthenticationSessionProvider.getInstance().clear();
    }

    @Override
    public void loginWithRestrictedAccessToken(final Context context, final RestrictedAccessTokenType tokenType, final IPhonebookEntry entry, IPETheme theme, final IRestrictedAccessTokenLoginListener listener) {
        RestrictedAccessToken ratInfo = RestrictedAccessTokenUtilities.getRestrictedAccessToken(tokenType);

        // The token must exist, have values and match the entry's org; for example, a token stored
        // for org "A" used with an entry for org "B" gives onLoginError(null).
        if (ratInfo == null || !ratInfo.hasValues() || !StringUtils.areEqual(ratInfo.getOrgId(), entry.getOrgId())) {
            listener.onLoginError(null);
            return;
        }

        // The passed theme takes effect at once, and loadThemeAsync may replace it later when the
        // server theme loads.
        AuthenticationSessionProvider.getInstance().setTheme(theme);
        loadThemeAsync(entry);

        RestrictedAccessPatientContext patientContext = AuthenticationSessionProvider.getInstance().getPatientContext();
        // Reuses the existing patient context while its user has not timed out, skipping the
        // network login.
        if (patientContext != null && patientContext.getUser() != null && !patientContext.getUser().isTimeout()) {
            listener.onLoginSuccess(patientContext);
            return;
        }

        LoginWebServiceAPI loginWebServiceAPI = LoginWebServiceAPI.getApi();

        // Logs in with the stored username and token using the DEVICE_TOKEN auth type.
        LoginRequest rat = new LoginRequest(entry, ratInfo.getUsername(), ratInfo.getToken(), LoginRequest.AuthType.DEVICE_TOKEN, false);

        OnWebServiceCompleteListener<AuthenticateResponse> onLoginListener = new OnWebServiceCompleteListener<AuthenticateResponse>() {
            @Override
            public void onWebServiceComplete(AuthenticateResponse response) {
                // Maps the server status to a login result code; the cases below decide whether
                // the stored token survives the failure.
                LoginHelper.LoginResultCode code = LoginHelper.LoginResultCode.getCodeForStatus(response.getStatus());
                switch (code) {
                    case SUCCESS:
                        // On success a fresh patient context is built from the response and entry
                        // and kept by the session provider, so later calls can reuse it.
                        listener.onLoginSuccess(AuthenticationSessionProvider.getInstance().createPatientContext(response, entry));
                        break;
                    // An invalid token or a changed password clears the stored token, so the next
                    // attempt needs a new one.
                    case SECONDARY_LOGIN_INVALID_AUTH_TOKEN:
                        RestrictedAccessTokenUtilities.clearRestrictedAccessToken(tokenType);
                        listener.onLoginError(context.getString(R.string.wp_rat_covid_login_error_secondary_login));
                        break;
                    case SECONDARY_LOGIN_PASSWORD_CHANGED:
                        RestrictedAccessTokenUtilities.clearRestrictedAccessToken(tokenType);
                        listener.onLoginError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_changed));
                        break;
                    // An expired password keeps the stored token.
                    case PASSWORD_EXPIRED:
                        listener.onLoginError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_expired));
                        break;
                    // All account-state failures clear the token and share one inactive-account
                    // message.
                    case USERNAME_PASSWORD_FAILED:
                    case LOGIN_INACTIVE:
                    case LOGIN_DELETED:
                    case LOGIN_EXPIRED:
                    case PROXY_ONLY:
                    case NO_PATIENT_ACCESS:
                    case MAX_ATTEMPTS_EXCEEDED:
                    case MAX_PASSWORD_EXCEEDED_CAN_RESET:
                    case MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET:
                        RestrictedAccessTokenUtilities.clearRestrictedAccessToken(tokenType);
                        listener.onLoginError(context.getString(R.string.wp_rat_covid_login_error_account_inactive));
                        break;
                    // Any other code keeps the token and reports a general error.
                    default:
                        listener.onLoginError(context.getString(R.string.wp_rat_covid_login_error_general));
                }
            }
        };

        OnWebServiceErrorListener errorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // A transport failure keeps the token and reports a generic server error.
                listener.onLoginError(context.getString(R.string.wp_generic_failed_servererror));
            }
        };

        loginWebServiceAPI.performLogin(rat, onLoginListener, errorListener).run();
    }

    @Override
    public void recreateRestrictedAccessTokenIfNeeded(final Context context, UserContext userContext, final RestrictedAccessTokenType tokenType, final String username, final ICreateRestrictedAccessTokenListener listener) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Missing components or context count as success, because there is nothing the method can
        // recreate.
        if (applicationComponentAPI == null || userContext == null) {
            listener.onSuccess();
            return;
        }

        RestrictedAccessToken ratInfo = RestrictedAccessTokenUtilities.getRestrictedAccessToken(tokenType);
        // Having no stored token also counts as success; no new token is created in this case.
        if (ratInfo == null || StringUtils.isNullOrEmpty(ratInfo.getToken())) {
            listener.onSuccess();
            return;
        } else {
            List<String> rats = new ArrayList<>();
            rats.add(ratInfo.getToken());
            // The token and session are cleared on the device before the server call, so if the
            // call fails the device is left without a token and the listener receives onError.
            RestrictedAccessTokenUtilities.clearRestrictedAccessToken(tokenType);
            AuthenticationSessionProvider.getInstance().clear();

            IWebService<RemoveRestrictedAccessTokensResponse> removeRatsWebService =
                    AuthenticationWebServiceFactory.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getPrivacyPolicyUrl(), rats, tokenType.getValue());
            removeRatsWebService.setCompleteListener(new OnWebServiceCompleteListener<RemoveRestrictedAccessTokensResponse>() {
                @Override
                public void onWebServiceComplete(RemoveRestrictedAccessTokensResponse response) {
                    // A new token is requested only after the server confirms removal, and its
                    // result goes to the same listener.
                    createRestrictedAccessToken(context, userContext, tokenType, username, listener);
                }
            });
            removeRatsWebService.setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    listener.onError(error.getMessage());
                }
            });
            removeRatsWebService.run();
        }
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> listener, OnWebServiceErrorListener errorListener) {
        // Requests the information without forcing two-factor; the raw IWebService lets a listener
        // typed for ITwoFactorInformation receive the TwoFactorInformation response.
        IWebService webService = AuthenticationWebServiceFactory.getInstance().getTwoFactorInformation(userContext, false);
        webService.setCompleteListener(listener);
        webService.setErrorListener(errorListener);
        webService.run();
    }

    @Override
    public boolean supportsTwoFactorOptIn(UserContext userContext) {
        // userContext and its organization must be non-null, otherwise this throws a
        // NullPointerException.
        return userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_OPT_IN);
    }

    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // Only this module's TwoFactorInformation is accepted; any other implementation, or null,
        // yields a null intent.
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }

        return TwoFactorAuthenticationActivity.createIntent(context, userContext, (TwoFactorInformation) twoFactorInformation);
    }

    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }

        return TwoFactorEnrollmentActivity.createIntent(context, userContext, (TwoFactorInformation) twoFactorInformation);
    }

    @Override
    public String getSamlToken() {
        return SamlSessionManager.getSamlToken();
    }

    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // Unlike the other two-factor builders, a foreign or null info does not cause a null
        // return; the fragment is created with null info and always uses the opt-in workflow.
        TwoFactorInformation info = null;
        if (twoFactorInformation instanceof TwoFactorInformation) {
            info = (TwoFactorInformation) twoFactorInformation;
        }
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OPT_IN, info);
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }

        // An account that has already opted in gets the opt-out workflow, and any other account
        // gets opt-in.
        TwoFactorWorkflow workflow = twoFactorInformation.isOptedIn() ? TwoFactorWorkflow.OPT_OUT : TwoFactorWorkflow.OPT_IN;
        return TwoFactorVerifyInfoFragment.newInstance(userContext, (TwoFactorInformation) twoFactorInformation, workflow);
    }
}

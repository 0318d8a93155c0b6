/*
 * Builds, without sending, JSON requests for the two-factor and restricted-access endpoints of the
 * user's Interconnect server. Every public method goes through createService, which picks the base
 * URL, sets the user agent, the session authorization and the per-user headers, and binds JSON
 * processors to the endpoint's response class. The method then adds its named parameters and hands
 * back the configured WebService for the caller to run. Several public methods are aliases that
 * delegate to the interface methods with fixed flags. One lazily created instance is shared
 * through getInstance, and it holds no other state.
 */
package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.AuthenticateTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.DeliverTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.GetRestrictedAccessTokenResponse;
import com.brivitra.patientengagement.authentication.models.RemoveRestrictedAccessTokensResponse;
import com.brivitra.patientengagement.authentication.models.TrustedDevice;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.UpdateTwoFactorOptInStatusResponse;
import com.brivitra.patientengagement.authentication.models.VerifyTwoFactorContactInfoResponse;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * Builds the web requests of {@link AuthenticationWebService}, plus the forms the two-factor
 * screens call them by.
 */
public class AuthenticationWebServiceFactory implements AuthenticationWebService {

    /**
     * The shared instance. It is null until the first getInstance call.
     */
    private static AuthenticationWebServiceFactory _instance;

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private AuthenticationWebServiceFactory() {
    }

    public static AuthenticationWebServiceFactory getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (_instance == null) {
            _instance = new AuthenticationWebServiceFactory();
        }
        return _instance;
    }

    /**
     * Creates a JSON request to the user's Interconnect server, authorized with the user's session
     * ticket. The path is appended to the base URL after the version suffix.
     */
    private <T> WebService<T> createService(UserContext userContext, String versionedPath, Class<T> responseClass) {
        WebService<T> service = new WebService<>(false);

        // A null context, or a context without a user, gives a null user. The per-user headers
        // below are then skipped rather than failing.
        IPEUser user = userContext != null ? userContext.getUser() : null;
        String interconnectUrl = user != null ? user.getWebServiceUrl(UrlType.Interconnect) : null;
        // The user's own Interconnect URL takes precedence. A missing or blank one falls back to
        // the app-wide URL from UrlProvider.
        if (StringUtils.isBlank(interconnectUrl)) {
            interconnectUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
        }
        // No separator is added, and the endpoint paths begin without a slash. Any slash between
        // the two parts has to come from the base URL, for example a base ending in "/" followed
        // by "_2019/TwoFactor/GetTwoFactorInformation".
        service.setUrl(interconnectUrl + versionedPath);

        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // The authorization, locale and device headers all need a user. Without one, the request
        // carries only the user agent and, if there is one, the website name.
        if (user != null) {
            // The authorization value is a fixed scheme word, a space, and the user's token of the
            // matching TokenType.
            service.setAuthorization("MyChart " + user.getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", user.getLocaleString());
            service.addHeader("X-Epic-DeviceID", user.getDeviceID());
        }
        // This check is independent of the user, so the website name is sent even when no one is
        // logged in.
        if (userContext != null && userContext.getOrganization() != null) {
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }

        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response processor is bound to responseClass, so the JSON body is deserialized into
        // the endpoint's model. It also receives the user context.
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass, userContext));
        // The request is returned unsent. Callers add their parameters and then execute it.
        return service;
    }

    /**
     * Sends ForceTFA as a boolean parameter on top of the shared setup from createService.
     */
    @Override
    public IWebService<TwoFactorInformation> getTwoFactorInformation(UserContext userContext, boolean forceTFA) {
        WebService<TwoFactorInformation> service = createService(userContext, "_2019/TwoFactor/GetTwoFactorInformation", TwoFactorInformation.class);
        service.addParameter("ForceTFA", forceTFA);
        return service;
    }

    /**
     * Loads the two-factor information; the flag forces two-factor to be treated as required.
     */
    public IWebService<TwoFactorInformation> createInfoService(UserContext userContext, boolean forceTFA) {
        // Delegates unchanged, so any change to getTwoFactorInformation also applies here.
        return getTwoFactorInformation(userContext, forceTFA);
    }

    /**
     * Sends the contact type and value together with the code the user received and the
     * remember-device choice.
     */
    @Override
    public IWebService<VerifyTwoFactorContactInfoResponse> verifyTwoFactorContactInfo(UserContext userContext, String contactType, String contactValue, String verificationCode, boolean isRememberDevice) {
        WebService<VerifyTwoFactorContactInfoResponse> service = createService(userContext, "_2019/TwoFactor/VerifyTwoFactorContactInfo", VerifyTwoFactorContactInfoResponse.class);
        service.addParameter("ContactType", contactType);
        service.addParameter("ContactValue", contactValue);
        service.addParameter("VerificationCode", verificationCode);
        service.addParameter("IsRememberDevice", isRememberDevice);
        return service;
    }

    /**
     * Verifies the user's password and, when given, the new email address and phone number.
     */
    public IWebService<VerifyTwoFactorContactInfoResponse> createVerifyService(UserContext userContext, String emailAddress, String phoneNumber, String password, boolean isEnrollment) {
        // Uses the same endpoint as verifyTwoFactorContactInfo, but sends Email, Phone, Password
        // and IsEnrollment instead. A null email or phone is passed to addParameter as it is.
        WebService<VerifyTwoFactorContactInfoResponse> service = createService(userContext, "_2019/TwoFactor/VerifyTwoFactorContactInfo", VerifyTwoFactorContactInfoResponse.class);
        service.addParameter("Email", emailAddress);
        service.addParameter("Phone", phoneNumber);
        service.addParameter("Password", password);
        service.addParameter("IsEnrollment", isEnrollment);
        return service;
    }

    /**
     * All four inputs are sent as parameters. TrustedDevice is passed as an object, so the request
     * processor decides how it is serialized.
     */
    @Override
    public IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCode(UserContext userContext, String verificationCode, boolean isRememberDevice, TrustedDevice trustedDevice, boolean isOptIn) {
        WebService<AuthenticateTwoFactorCodeResponse> service = createService(userContext, "_2019/TwoFactor/AuthenticateTwoFactorCode", AuthenticateTwoFactorCodeResponse.class);
        service.addParameter("VerificationCode", verificationCode);
        service.addParameter("IsRememberDevice", isRememberDevice);
        service.addParameter("TrustedDevice", trustedDevice);
        service.addParameter("IsOptIn", isOptIn);
        return service;
    }

    /**
     * Checks a code sent for the login workflow.
     */
    public IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCode(UserContext userContext, String verificationCode, boolean isRememberDevice, TrustedDevice trustedDevice) {
        // Fixes IsOptIn to false.
        return authenticateTwoFactorCode(userContext, verificationCode, isRememberDevice, trustedDevice, false);
    }

    /**
     * Checks a code sent for the opt-in, opt-out or enrollment workflow.
     */
    public IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCodeForWorkflow(UserContext userContext, String verificationCode, boolean isRememberDevice, TrustedDevice trustedDevice, boolean isOptInOrOut) {
        // The one flag is sent as IsOptIn for both opt-in and opt-out.
        return authenticateTwoFactorCode(userContext, verificationCode, isRememberDevice, trustedDevice, isOptInOrOut);
    }

    /**
     * Builds exactly the same request as the four-argument authenticateTwoFactorCode, with IsOptIn
     * false. Only isRememberDevice and trustedDevice carry the device information.
     */
    @Override
    public IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCodeAndTrustDevice(UserContext userContext, String verificationCode, boolean isRememberDevice, TrustedDevice trustedDevice) {
        return authenticateTwoFactorCode(userContext, verificationCode, isRememberDevice, trustedDevice, false);
    }

    /**
     * Sends a code for the login workflow through the given delivery method.
     */
    @Override
    public IWebService<DeliverTwoFactorCodeResponse> deliverTwoFactorCode(UserContext userContext, String deliveryMethod, String appId, String deviceToken, boolean isResend) {
        // Sends a DeviceToken but no Workflow parameter.
        WebService<DeliverTwoFactorCodeResponse> service = createService(userContext, "_2019/TwoFactor/DeliverTwoFactorCode", DeliverTwoFactorCodeResponse.class);
        service.addParameter("DeliveryMethod", deliveryMethod);
        service.addParameter("AppID", appId);
        service.addParameter("DeviceToken", deviceToken);
        service.addParameter("IsResend", isResend);
        return service;
    }

    /**
     * Sends a code for the opt-in, opt-out or enrollment workflow through the given delivery method.
     */
    @Override
    public IWebService<DeliverTwoFactorCodeResponse> deliverTwoFactorCodeForWorkflow(UserContext userContext, String deliveryMethod, String appId, boolean isResend, TwoFactorWorkflow workflow) {
        // Unlike the login form, this sends no DeviceToken and adds Workflow as the constant's
        // name. For example, TwoFactorWorkflow.OPT_IN is sent as "OPT_IN", and a null workflow is
        // sent as null.
        WebService<DeliverTwoFactorCodeResponse> service = createService(userContext, "_2019/TwoFactor/DeliverTwoFactorCode", DeliverTwoFactorCodeResponse.class);
        service.addParameter("DeliveryMethod", deliveryMethod);
        service.addParameter("AppID", appId);
        service.addParameter("IsResend", isResend);
        service.addParameter("Workflow", workflow != null ? workflow.name() : null);
        return service;
    }

    /**
     * Takes no parameters. The user context alone decides whose status is switched.
     */
    @Override
    public IWebService<UpdateTwoFactorOptInStatusResponse> updateTwoFactorOptInStatus(UserContext userContext) {
        return createService(userContext, "_2019/TwoFactor/UpdateTwoFactorOptInStatus", UpdateTwoFactorOptInStatusResponse.class);
    }

    /**
     * Switches the user's two-factor opt-in status after a confirmed opt-in or opt-out.
     */
    public IWebService<UpdateTwoFactorOptInStatusResponse> createWorkflowRequest(UserContext userContext) {
        // Delegates unchanged to updateTwoFactorOptInStatus.
        return updateTwoFactorOptInStatus(userContext);
    }

    /**
     * Uses the _2021 versioned path. tokenType is sent as a plain int.
     */
    @Override
    public IWebService<GetRestrictedAccessTokenResponse> getRestrictedAccessToken(UserContext userContext, String standardPrivacyPolicyUrl, int tokenType, String applicationName) {
        WebService<GetRestrictedAccessTokenResponse> service = createService(userContext, "_2021/RestrictedAccess/GetRestrictedAccessToken", GetRestrictedAccessTokenResponse.class);
        service.addParameter("StandardPrivacyPolicyUrl", standardPrivacyPolicyUrl);
        service.addParameter("TokenType", tokenType);
        service.addParameter("ApplicationName", applicationName);
        return service;
    }

    /**
     * The whole token list goes out as the single Tokens parameter.
     */
    @Override
    public IWebService<RemoveRestrictedAccessTokensResponse> removeRestrictedAccessTokens(UserContext userContext, String standardPrivacyPolicyUrl, List<String> tokens, int tokenType) {
        WebService<RemoveRestrictedAccessTokensResponse> service = createService(userContext, "_2021/RestrictedAccess/RemoveRestrictedAccessTokens", RemoveRestrictedAccessTokensResponse.class);
        service.addParameter("StandardPrivacyPolicyUrl", standardPrivacyPolicyUrl);
        service.addParameter("Tokens", tokens);
        service.addParameter("TokenType", tokenType);
        return service;
    }
}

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
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * Web requests used by the Authentication module.
 */
public interface AuthenticationWebService {

    /**
     * Gets the Two Factor Authentication information for the account.
     *
     * @param userContext [Required] The user context.
     * @param forceTFA    [Required]
     * @return The TwoFactorInformation that was returned from the endpoint.
     */
    @WebRequest
    IWebService<TwoFactorInformation> getTwoFactorInformation(@Context UserContext userContext, boolean forceTFA);

    /**
     * Verifies the Two Factor contact info.
     *
     * @param userContext [Required] The user context.
     * @param contactType [Required] The preferred contact {@link com.brivitra.patientengagement.authentication.enums.TwoFactorContact}
     * @param contactValue [Required] Email address or phone number associated with the patients account
     * @param verificationCode [Required]
     * @param isRememberDevice [Required]
     * @return VerifyTwoFactorContactInfoResponse model object
     */
    @WebRequest
    IWebService<VerifyTwoFactorContactInfoResponse> verifyTwoFactorContactInfo(@Context UserContext userContext,
                                                                               String contactType,
                                                                               String contactValue,
                                                                               String verificationCode,
                                                                               boolean isRememberDevice);

    /**
     * Authenticates a Two Factor code.
     *
     * @param userContext [Required] The user context.
     * @param verificationCode [Required] The code emailed or texted
     * @param isRememberDevice [Required] Boolean indicating if the device should be remembered
     * @param trustedDevice Object describing the device
     * @return The AuthenticateTwoFactorCodeResponse that was returned from the endpoint.
     */
    @WebRequest
    IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCode(@Context UserContext userContext,
                                                                             String verificationCode,
                                                                             boolean isRememberDevice,
                                                                             TrustedDevice trustedDevice,
                                                                             boolean isOptIn);

    /**
     * Delivers a Two Factor code.
     *
     * @param userContext [Required] The user context.
     * @param contactType [Required] The contact type, either {@link com.brivitra.patientengagement.authentication.enums.TwoFactorContact#EMAIL}
     *                    or {@link com.brivitra.patientengagement.authentication.enums.TwoFactorContact#SMS}
     * @param contactValue [Required] Email address or phone number
     * @param deliveryMethod [Required]
     * @return DeliverTwoFactorCodeResponse containing any relevant errors
     */
    @WebRequest
    IWebService<DeliverTwoFactorCodeResponse> deliverTwoFactorCode(@Context UserContext userContext,
                                                                   String contactType,
                                                                   String contactValue,
                                                                   String deliveryMethod,
                                                                   boolean isOptIn);

    /**
     * Delivers a Two Factor code for the given workflow.
     *
     * @param userContext [Required] The user context.
     * @param contactType [Required] The contact type, either {@link com.brivitra.patientengagement.authentication.enums.TwoFactorContact#EMAIL}
     *                    or {@link com.brivitra.patientengagement.authentication.enums.TwoFactorContact#SMS}
     * @param contactValue [Required] Email address or phone number
     * @param isOptIn flag sent to the server if the code is being requested for Two-Factor Opt-In workflow
     * @param workflow flag indicating whether we are requesting a code for opting in our out of Two-Factor
     * @return DeliverTwoFactorCodeResponse containing any relevant errors
     */
    @WebRequest
    IWebService<DeliverTwoFactorCodeResponse> deliverTwoFactorCodeForWorkflow(@Context UserContext userContext,
                                                                              String contactType,
                                                                              String contactValue,
                                                                              boolean isOptIn,
                                                                              TwoFactorWorkflow workflow);

    /**
     * Authenticates a Two Factor code and trusts the device.
     *
     * @param userContext [Required] The user context.
     * @param verificationCode [Required] The code emailed or texted
     * @param isRememberDevice [Required] Boolean indicating if the device should be remembered
     *
     * @return The AuthenticateTwoFactorCodeResponse that was returned from the endpoint.
     */
    @WebRequest
    IWebService<AuthenticateTwoFactorCodeResponse> authenticateTwoFactorCodeAndTrustDevice(@Context UserContext userContext,
                                                                                           String verificationCode,
                                                                                           boolean isRememberDevice,
                                                                                           TrustedDevice trustedDevice);


    /**
     * This changes the signed-in user's two-factor opt-in status using only the user context.
     */
    @WebRequest
    IWebService<UpdateTwoFactorOptInStatusResponse> updateTwoFactorOptInStatus(@Context UserContext userContext);

    /**
     * The token type is sent as the integer value of RestrictedAccessTokenType. The second
     * argument is named applicationName, but callers pass the support email into it, and the terms
     * URL into the privacy-policy slot.
     */
    @WebRequest
    IWebService<GetRestrictedAccessTokenResponse> getRestrictedAccessToken(@Context UserContext userContext, String standardPrivacyPolicyUrl, int tokenType, String applicationName);

    /**
     * This takes a list so several tokens can be revoked in one call; callers here send one token
     * at a time. The token type is sent as the integer value of RestrictedAccessTokenType.
     */
    @WebRequest
    IWebService<RemoveRestrictedAccessTokensResponse> removeRestrictedAccessTokens(@Context UserContext userContext, String standardPrivacyPolicyUrl, List<String> tokens, int tokenType);
}

/*
 * Adapts an authentication response and a phonebook entry into the organization interface used
 * during a restricted-access session. The organization id, brand name and website name come from
 * the phonebook entry. Allowed hosts and feature flags come from the response, and the theme is
 * read from the shared AuthenticationSessionProvider singleton. Members that neither source can
 * answer call ErrorUtil.throwIfUnavailable and then return null or false, or return nothing. Both
 * sources are fixed at construction, so the object answers from the response it was built with.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.utilities.AuthenticationSessionProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class RestrictedAccessOrganization implements IPEOrganization {

    /**
     * Both references are assigned once in the constructor and never replaced. A null argument is
     * accepted there and only fails later, when a method that reads that reference runs.
     */
    AuthenticateResponse _authResponse;
    IAuthenticationComponentAPI.IPhonebookEntry _phonebookEntry;

    public RestrictedAccessOrganization (AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry){
        _authResponse = response;
        _phonebookEntry = phonebookEntry;
    }

    /**
     * This model has no image or custom-string data, so these lookups call throwIfUnavailable
     * before returning null or doing nothing.
     */
    @Override
    public String getBaseImageUrlPath() {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public void getBrandHeader(Context context, IImageLoaderListener iImageLoaderListener) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void getBrandLogo(Context context, IImageLoaderListener iImageLoaderListener, boolean b) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString organizationCustomString) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString organizationCustomString, Map<String, String> map) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    /**
     * Returns a constant false, independent of the response and the phonebook entry.
     */
    @Override
    public boolean getHasAcordexLicense() {
        return false;
    }

    /**
     * The organization identity comes from the phonebook entry, not from the authentication
     * response.
     */
    @Override
    public String getIdentifier() {
        return _phonebookEntry.getOrgId();
    }

    @Override
    public String getMyChartBrandName() {
        return _phonebookEntry.getMyChartBrandName();
    }

    /**
     * Builds a fresh list from the response's host array on each call, so callers may modify the
     * result without affecting the response or other callers. A null array from getAllowedHosts
     * makes Arrays.asList throw NullPointerException.
     */
    public ArrayList<String> getOrganizationAllowedHosts() {
        ArrayList<String> hosts = new ArrayList<>();
        hosts.addAll(Arrays.asList(_authResponse.getAllowedHosts()));
        return new ArrayList<>(hosts);
    }

    @Override
    public IPETheme getTheme() {
        // Reads the provider's theme at call time, so any theme change made there after
        // construction is picked up.
        return AuthenticationSessionProvider.getInstance().getTheme();
    }

    @Override
    public String getWebsiteName() {
        return _phonebookEntry.getWebsiteName();
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature supportedFeature) {

        // Each supported feature is tested as a bit against one of three feature masks from the
        // response. For example, COVID_TEST_RESULTS checks its bit value against
        // getAvailable2021Features, while HAPPY_TOGETHER uses the 2017 mask. Any feature not
        // listed here reports false.
        switch (supportedFeature){
            case COVID_STATUS:
                return _authResponse.hasAvailableFeaturesHelper(_authResponse.getAvailable2020Features(),supportedFeature.getFeatureBitValue());
            case PRELOGIN_COVID_STATUS:
            case COVID_VACCINE_RECONCILIATION:
            case COVID_STATUS_ALWAYS_ON:
            case COVID_TEST_RESULTS:
                return _authResponse.hasAvailableFeaturesHelper(_authResponse.getAvailable2021Features(),supportedFeature.getFeatureBitValue());
            case HAPPY_TOGETHER:
                return _authResponse.hasAvailableFeaturesHelper(_authResponse.getAvailable2017Features(),supportedFeature.getFeatureBitValue());
            default:
                return false;
        }
    }

    /**
     * SAML cookie persistence and onboarding suppression have no data in this model, so each of
     * these methods calls throwIfUnavailable and then returns null or false.
     */
    @Override
    public ArrayList<String> getSamlLoginCookiesToPersist() {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        ErrorUtil.throwIfUnavailable();
        return false;
    }
}

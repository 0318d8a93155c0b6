/*
 * Gives the rest of the app read access to one organization's identity, branding, feature
 * switches, custom wording and SAML cookie settings. Text and images that vary by organization are
 * looked up through a Context. Images are delivered to an IImageLoaderListener rather than
 * returned.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.Map;

/**
 * The organization whose server the session is connected to.
 */
public interface IPEOrganization {

    /**
     * Keys for text an organization can override; getCustomString resolves one of them for a given
     * Context.
     */
    enum OrganizationCustomString {
        COVID_ACTIVITY_TITLE,
        COVID_SCREENING_STATUS_HIGH_RISK,
        COVID_SCREENING_STATUS_LOW_RISK,
        COVID_SCREENING_STATUS_MEDIUM_RISK,
        COVID_STATE_REGISTRY_NAME,
        EMERGENCY_PHONE_NUMBER,
        EVISIT_NAME,
        LIST_SEPARATOR_PRIMARY,
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT,
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT,
        MESSAGES,
        MyDocuments,
        PREVENTIVE_CARE,
        QUESTIONNAIRES,
        SHARE_EVERYWHERE,
        SHARE_EVERYWHERE_ADDITIONAL_TEXT,
        SHARE_MY_RECORD,
        SWITCH_PATIENTS,
        TEST_RESULTS,
        TEST_RESULTS_POST_TEXT,
        TEST_RESULTS_PRE_TEXT,
        TODO
    }

    String getIdentifier();

    String getWebsiteName();

    String getMyChartBrandName();

    IPETheme getTheme();

    boolean isFeatureAvailable(SupportedFeature feature);

    boolean getHasAcordexLicense();

    String getBaseImageUrlPath();

    String getCustomString(Context context, OrganizationCustomString customString);

    /**
     * The map pairs each parameter with its replacement text for the string being looked up.
     */
    String getCustomString(Context context, OrganizationCustomString customString, Map<String, String> customParamAndReplace);

    void getBrandHeader(Context context, IImageLoaderListener listener);

    /**
     * needDarkIcon selects which logo variant the listener receives.
     */
    void getBrandLogo(Context context, IImageLoaderListener listener, boolean needDarkIcon);

    boolean shouldSuppressHomepageOnboarding(Context context);

    /**
     * Gets the names of the SAML login cookies kept for later logins.
     */
    java.util.ArrayList<String> getSamlLoginCookiesToPersist();

    /**
     * Gets the domain the kept SAML login cookies belong to.
     */
    String getSamlLoginDomainToUseForCookiesToPersist();
}

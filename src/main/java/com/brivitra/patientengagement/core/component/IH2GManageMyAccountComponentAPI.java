package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Defines public methods for the Manage Account component.
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * Gets Manage Account Intent.
     * @param patientContext the PatientContext
     * @param context the android context for the app
     * @param updateContext The values should be {CommunityUpdateContext}
     * @return intent for the Manage Account page
     */
    public Intent createUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateContext);

    /**
     * Shows the Manage Account page
     * @param context the android context for app
     */
    void showManageAccount(Context context);

    /**
     * Gets if the manage account component is enabled for the current session.
     *
     * @return -- Boolean (true) if component is enabled. Otherwise, false.
     */
    boolean isManageAccountEnabled();

    /**
     * Opens the manage account link
     * @param redirectPath - the path to redirect to
     */
    void openAccountLink(String redirectPath);


    /**
     * Enum to distinguish between UpdateContext for launching Manage Account
     */
    public enum CommunityUpdateContext {
       /**
        * Each context maps to the deep link feature that Manage Account opens for it.
        */
       ALLERGIES(DeepLinkFeatureIdentifier.ALLERGIES),
       HEALTHISSUES (DeepLinkFeatureIdentifier.HEALTH_ISSUES),
       APPOINTMENTS(DeepLinkFeatureIdentifier.APPOINTMENTS),
       TESTRESULT(DeepLinkFeatureIdentifier.TEST_RESULTS),
       MEDICATION(DeepLinkFeatureIdentifier.MEDICATIONS),
       /**
        * This one targets the linked-account management page rather than a clinical feature.
        */
       MANAGEMYACCOUNT(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED);

        private DeepLinkFeatureIdentifier communityUpdateContextURL;

        /**
         * The field is named like a URL, but it holds a feature identifier and not a URL string.
         */
        CommunityUpdateContext(DeepLinkFeatureIdentifier url) {
            this.communityUpdateContextURL = url;
        }

        public DeepLinkFeatureIdentifier getValue() {
            return this.communityUpdateContextURL;
        }


    }

}

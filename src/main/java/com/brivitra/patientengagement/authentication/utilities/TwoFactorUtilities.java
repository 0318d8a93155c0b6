package com.brivitra.patientengagement.authentication.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorAuthenticationFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorDeliverySelectionFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorMissingContactInfoFragment;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * This class provides several utilities for working with two factor authentication.
 */

public class TwoFactorUtilities {

    /**
     * Constructs a {@link Fragment} to be used in a {@link TwoFactorWorkflow}.
     *
     * @param userContext The {@link UserContext} from which to construct the fragment.
     * @param workflow An instance of the {@link TwoFactorWorkflow} this fragment will be presented in.
     * @param twoFactorInformation The two factor information of the user.
     *
     * @return A newly created instance of a fragment to be used in the two factor authentication workflow.
     */
    public static Fragment createTwoFactorFragment(@NonNull UserContext userContext,
                                                   @NonNull TwoFactorWorkflow workflow, @Nullable TwoFactorInformation twoFactorInformation) {
        // With no delivery methods on file there is nowhere to send a code, so the user is shown
        // the missing contact info screen instead.
        if (twoFactorInformation == null
                || twoFactorInformation.getUserDeliveryMethods() == null
                || twoFactorInformation.getUserDeliveryMethods().size() == 0) {
            return TwoFactorMissingContactInfoFragment.newInstance(userContext, workflow);
        }

        boolean isConsentNeeded = twoFactorInformation.getConsentStrings() != null && twoFactorInformation.getConsentStrings().shouldShowConsent();
        // The SMS consent prompt is shown only if SMS is one of the user's methods and the server
        // asks for consent.
        boolean isConsentDialogVisibleForCurrentUser = twoFactorInformation.getUserDeliveryMethods().contains(TwoFactorDeliveryMethod.SMS) && isConsentNeeded;
        // The selection screen is needed when there is a choice or consent to collect.
        // LOGIN_WITHOUT_DELIVERY_SELECTION is mapped back to LOGIN because a selection step will
        // take place.
        if (twoFactorInformation.getUserDeliveryMethods().size() > 1 || isConsentDialogVisibleForCurrentUser) {
            return TwoFactorDeliverySelectionFragment.newInstance(userContext, workflow==TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION? TwoFactorWorkflow.LOGIN:workflow, twoFactorInformation);
        }

        // With exactly one method and no consent, selection is skipped, and LOGIN is marked as
        // such for the code entry screen.
        if (workflow==TwoFactorWorkflow.LOGIN){
            workflow=TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION;
        }

        // Only one method remains at this point, so index 0 is the method to use.
        TwoFactorDeliveryMethod preferredDeliveryMethod = twoFactorInformation.getUserDeliveryMethods().get(0);
        return TwoFactorAuthenticationFragment.newInstance(userContext, preferredDeliveryMethod, workflow, twoFactorInformation);
    }

    public static boolean needsAddressChangeVerification(@Nullable UserContext userContext) {
        if (userContext == null || userContext.getUser() == null || userContext.getOrganization() == null) {
            return false;
        }
        IPEUser user = userContext.getUser();
        IPEOrganization org = userContext.getOrganization();
        // AddressChange is always required. EditPersonalInformation is also needed, but only when
        // the org supports persistent To Do questionnaires.
        return user.hasSecurityPoint("AddressChange") && (!org.isFeatureAvailable(SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES) ||  user.hasSecurityPoint("EditPersonalInformation"));
    }
}

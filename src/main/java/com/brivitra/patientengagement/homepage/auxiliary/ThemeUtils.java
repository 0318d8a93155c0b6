/*
 * Finds the user context of the first signed-in user of the organization that ContextProvider
 * creates. It returns null at any step that has nothing to offer: no provider, no organization
 * context, no organization, or no users.
 */
package com.brivitra.patientengagement.homepage.auxiliary;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.List;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the context of the signed-in user of the selected organization, or null when no one is signed in
     */
    @Nullable
    public static UserContext getCurrentUserContext() {
        ContextProvider provider = ContextProvider.getInstance();
        if (provider == null) {
            return null;
        }
        OrganizationContext organizationContext = provider.createOrganizationContext();
        if (organizationContext == null || organizationContext.getOrganization() == null) {
            return null;
        }
        List<IPEUser> users = organizationContext.getUsers();
        if (users == null || users.isEmpty()) {
            return null;
        }
        // Only the first user in the list is used, even when the organization holds several.
        return provider.createUserContext(organizationContext.getOrganization(), users.get(0));
    }
}

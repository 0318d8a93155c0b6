package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Helper class to access and set the selected person data for the home page.
 */

public final class HomePagePersonHelper {

    /**
     * Obtains the IPEPerson associated with the given UserContext
     * @param userContext UserContext to obtain the IPEPerson from.
     * @return IPEPerson matching the identifier saved through the MyChartRef component.
     *         Returns null if no match is found or the user is restricted to proxy subject access.
     */
    public static IPEPerson getCurrentPerson(UserContext userContext) {
        // Restricted users never get a saved choice, leaving the caller to decide whom to show.
        if (userContext.getUser() != null && userContext.getUser().isRestrictedToProxySubjectAccess()) {
            // No saved selection applies when restricted to proxy subject access
            return null;
        }
        // Look up the person the user previously selected
        IPEPerson userSelectedPerson = null;
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            // Passing true asks formatUsername for the saved proxy identifier of this user; a
            // blank result means no match.
            String lastChosenProxyIdentifier = myChartRefComponentAPI.formatUsername(userContext.getUser().getIdentifier(), true);
            if (!StringUtils.isBlank(lastChosenProxyIdentifier)) {
                for (IPEPerson person : userContext.getPersonList()) {
                    // Only an exact identifier match counts; a saved person no longer in the list
                    // gives null.
                    if (person.getIdentifier().equals(lastChosenProxyIdentifier)) {
                        userSelectedPerson = person;
                        break;
                    }
                }
            }
        }

        return userSelectedPerson;
    }

    /**
     * Associate a person with the given userContext's user.
     * @param userContext The usercontext containing the user to save the person preference for
     * @param person The person to save the preference as.
     */
    public static void setCurrentPerson(UserContext userContext, IPEPerson person) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            // Saving needs the MyChartRef component; without it the choice is not kept and
            // getCurrentPerson later returns null.
            myChartRefComponentAPI.saveLoginPreference(userContext.getUser().getIdentifier(), person.getIdentifier());
        }
    }
}

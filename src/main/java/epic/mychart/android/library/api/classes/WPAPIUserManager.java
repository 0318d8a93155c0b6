package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.IWPUser;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A class containing static methods for the user of the current session.
 */

public final class WPAPIUserManager {

    /**
     * Private constructor to block users from constructing an instance of this class.
     */
    private WPAPIUserManager() {}

    /**
     * Returns the current user's authentication status.
     *
     * @return The status of the current user's authentication.
     */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        // An expired idle timeout counts as not authenticated even while a user object still
        // exists.
        if (getUser() == null || IdleTimeoutManager.isTimeoutExpired()) return WPAPIAuthenticationStatus.NOT_AUTHENTICATED;

        if (SessionStore.getUser().isFullyAuthenticated())
        {
            return WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
        } else {
            return WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION;
        }
    }

    /**
     * Returns the current user of this session.
     *
     * @return A IWPUser representing the current user.
     */
    public static IWPUser getUser() {
        return SessionStore.getUser();
    }
}

/*
 * A single shared instance, created on the first getInstance call, keeps the last organization id
 * it was given. setOrgId and handleError both store the id, and each call replaces the previous
 * one.
 */
package epic.mychart.android.library.pushnotifications;

/**
 * Remembers the organization that a push notification or an application error notification was
 * for, when it arrives before the user has logged in to that organization.
 */
public class PushErrorHandler {

    private static PushErrorHandler instance;

    private String mOrgId;

    public static PushErrorHandler getInstance() {
        if (instance == null) {
            instance = new PushErrorHandler();
        }
        return instance;
    }

    public PushErrorHandler setOrgId(String orgId) {
        mOrgId = orgId;
        // Returning this lets setOrgId be chained onto getInstance.
        return this;
    }

    public void handleError(String orgId) {
        setOrgId(orgId);
    }
}

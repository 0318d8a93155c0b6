/*
 * Decides the action a health advisory row offers by combining a server feature flag, read through
 * the service locator, with the advisory's own actionable state. Callers pass each advisory to
 * resolveMarkCompleteAction and get back NONE or MARK_COMPLETE_AVAILABLE.
 */
package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceLocator;

/**
 * Decides which actions a health advisory row offers.
 */
public final class HealthAdvisoryUtils {

    /**
     * NONE is the result for a null advisory, for a server without the feature and for an advisory
     * that is not actionable.
     */
    public enum HealthAdvisoryActions {
        NONE,
        MARK_COMPLETE_AVAILABLE
    }

    private HealthAdvisoryUtils() {
    }

    /**
     * Whether the server can mark a health maintenance topic complete.
     */
    public static boolean isMarkHmTopicCompleteAvailable() {
        return ServiceLocator.isFeatureAvailable(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
    }

    /**
     * An advisory can be marked complete when the server supports it and the advisory is still
     * actionable (due, overdue, due soon or postponed).
     */
    public static HealthAdvisoryActions resolveMarkCompleteAction(HealthAdvisory advisory) {
        if (advisory != null && isMarkHmTopicCompleteAvailable() && advisory.isActionable()) {
            return HealthAdvisoryActions.MARK_COMPLETE_AVAILABLE;
        }
        return HealthAdvisoryActions.NONE;
    }
}

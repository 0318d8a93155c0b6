/*
 * Decides whether the signed-in user may view goals and, if so, loads them and hands a goals
 * fragment to a caller's listener. accessResultForGoals runs three checks in a fixed order, and
 * makeGoalsFragment switches on its result, either starting the goals load or reporting a matching
 * WPAPIError through the same listener.
 */
package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnCreateGoalsFragmentListener;
import epic.mychart.android.library.clinical.ClinicalInfoService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.springboard.GoalsFragment;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/** Provides access to Goals. */
@SuppressWarnings("unused")
public class WPAPIGoals
{
    private WPAPIGoals()
    {
        // Member function access not needed.
    }

    /**
     * Returns a WPAPIAccessResult indicating what should be done if the user attempts to view their goals.
     * @return the access result for viewing goals
     */
    @SuppressWarnings("WeakerAccess")
    public static WPAPIAccessResult accessResultForGoals()
    {
        // The first failing check decides the result, so a logged-out user gets NOT_AUTHENTICATED
        // even when the server also lacks goals support.
        if (!SessionUtil.isLoggedIn())
        {
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        }
        if (!ClinicalInfoService.isClinicalInfoAvailable())
        {
            return WPAPIAccessResult.MISSING_SERVER_UPDATE;
        }
        // Reached only when clinical info is available, so MISSING_SECURITY means the server
        // supports goals but this user lacks access.
        if (!ClinicalInfoService.isGoalsReviewAvailable())
        {
            return WPAPIAccessResult.MISSING_SECURITY;
        }
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Return a fragment that shows a list of the user's goals.
     *
     * @param listener a callback
     */
    @SuppressWarnings("WeakerAccess")
    public static void makeGoalsFragment(final IWPOnCreateGoalsFragmentListener listener)
    {
        // Access is checked again on every call, so a session that ended since an earlier check is
        // reported as a failure instead of starting a load.
        switch (accessResultForGoals())
        {
            case ACCESS_ALLOWED:
                // The fragment arrives through the callback rather than as a return value, and
                // every path ends in exactly one onCreated or onFailed call.
                ClinicalInfoService.loadGoalsForCondition("", new ClinicalInfoService.GoalsListener() {
                    @Override
                    public void onGetGoals(final List<Goal> goals, boolean canLoadMore) {
                        // An empty goals list counts as success with a null fragment, so callers
                        // must handle onCreated(null).
                        if (goals.isEmpty()) {
                            listener.onCreated(null);
                        } else {
                            final GoalsFragment goalsFragment = GoalsFragment.newInstance(goals);
                            listener.onCreated(goalsFragment);
                        }
                    }

                    @Override
                    public void onNotGetGoals() {
                        listener.onFailed(new WPAPIError("Server error occurs while getting goals",
                                WPAPIErrorType.GENERIC_FAILURE));
                    }
                });
                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPAPIError("User not logged in",
                        WPAPIErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPAPIError("Server not updated to use Goals feature",
                        WPAPIErrorType.MISSING_SERVER_UPDATE));
                break;
            case MISSING_SECURITY:
            // Any result not matched above is also reported as a missing security point.
            default:
                listener.onFailed(new WPAPIError("Goals security point is missing",
                        WPAPIErrorType.MISSING_SECURITY));
                break;
        }
    }
}

package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnCreateCareTeamFragmentListener;
import epic.mychart.android.library.clinical.ClinicalInfoService;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CareTeamFragment;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * Provides access to the care team.
 */
public class WPAPICareTeam
{
    /**
     * Action name signalling that widgets which depend on care team information should be reloaded.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String CARE_TEAM_WIDGET_NEED_RELOADED = "epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED";

    private WPAPICareTeam()
    {
        // Member function access not needed.
    }

    /**
     * Returns a WPAPIAccessResult indicating what should be done if the user opens the Care Team area of the app.
     *
     * @return the access result for the Care Team area
     */
    @SuppressWarnings("WeakerAccess")
    public static WPAPIAccessResult accessResultForCareTeam()
    {
        // The checks run in a fixed order, so a logged-out user gets NOT_AUTHENTICATED even when
        // the server or security checks would also fail.
        if (!SessionUtil.isLoggedIn())
        {
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        }
        // This is tested before the provider widget check, so an outdated server reports
        // MISSING_SERVER_UPDATE rather than MISSING_SECURITY.
        if (!ClinicalInfoService.isClinicalInfoAvailable())
        {
            return WPAPIAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!ClinicalInfoService.isProviderWidgetAvailable())
        {
            return WPAPIAccessResult.MISSING_SECURITY;
        }
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets the activity descriptor of the care team feature.
     *
     * @return the care team feature name
     */
    public static String getMyChartNowFeatureName()
    {
        return BaseFeatureType.CARE_TEAM.getActivityDescriptor();
    }

    /**
     * Creates a fragment that shows the care team and passes it to the listener.
     *
     * @param listener a callback
     */
    @SuppressWarnings("WeakerAccess")
    public static void makeCareTeamFragment(final IWPOnCreateCareTeamFragmentListener listener)
    {
        // The switch acts on the same access result a caller would get from
        // accessResultForCareTeam, so both paths always agree on why access is refused.
        switch (accessResultForCareTeam())
        {
            case ACCESS_ALLOWED:
                ClinicalInfoService.loadCareTeamDefault(new ClinicalInfoService.CareTeamListener() {
                    @Override
                    public void onGetCareTeam(final List<Provider> careTeam, List<OrganizationInfo> organizationInfos) {
                        // An empty care team is reported as success with a null fragment, not as a
                        // failure, so listeners must handle null in onCreated.
                        if (careTeam.isEmpty()) {
                            listener.onCreated(null);
                        } else {
                            final CareTeamFragment careTeamFragment = CareTeamFragment.newInstance(careTeam, organizationInfos);
                            // The care team fragment is wrapped in a component host before it is
                            // handed back, unlike the goals fragment, which is returned bare.
                            listener.onCreated(ComponentHostFragment.wrapFragment(careTeamFragment));
                        }
                    }

                    @Override
                    public void onNotGetCareTeam() {
                        listener.onFailed(new WPAPIError("Server error occurs while getting providers",
                                WPAPIErrorType.GENERIC_FAILURE));
                    }
                });
                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPAPIError("User not logged in",
                        WPAPIErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPAPIError(
                        "Server not updated to use Care Team feature",
                        WPAPIErrorType.MISSING_SERVER_UPDATE));
                break;
            case MISSING_SECURITY:
            // Any unexpected access result falls through to the missing-security error, so the
            // listener is always called exactly once.
            default:
                listener.onFailed(new WPAPIError("Care Team security point is missing",
                        WPAPIErrorType.MISSING_SECURITY));
                break;
        }
    }
}

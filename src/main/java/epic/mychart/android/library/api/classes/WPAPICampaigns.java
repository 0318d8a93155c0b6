package epic.mychart.android.library.api.classes;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.listeners.IWPCampaignsEventListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPCreateCampaignsFragmentListener;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignListFragment;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * A class containing Campaigns-related APIs.
 */
@Deprecated
public class WPAPICampaigns {
    /**
     * Action of the broadcast received when Campaigns are refreshed for a patient.
     */
    public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";

    private WPAPICampaigns() {}

    /**
     * Returns whether Campaigns are availabel and whether the current user
     *  has access to Campaigns.
     * @return - An {@link WPAPIAccessResult} that represents the current status of Campaigns
     * access.
     */
    @NonNull
    public static WPAPIAccessResult accessResultForCampaigns() {
        // Being logged in is checked before server support, so a logged-out user always gets
        // NOT_AUTHENTICATED.
        if (!SessionUtil.isLoggedIn()) {
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        }
        if (!CampaignsService.isCampaignsAvailable()) {
            return WPAPIAccessResult.MISSING_SERVER_UPDATE;
        }
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Marks Campaigns that are currently visible as having been seen by the current user.
     * @param fragment The CampaignListFragment to use
     */
    @SuppressWarnings("WeakerAccess")
    public static void auditVisibleCampaigns(Fragment fragment) {
        // Any fragment that is not a CampaignListFragment is silently ignored.
        if (fragment instanceof CampaignListFragment) {
            ((CampaignListFragment)fragment).markCampaignsViewed();
        }
    }

    /**
     * Creates a {@link CampaignListFragment} with the user's campaign attributions.
     * @param listener - An {@link IWPCreateCampaignsFragmentListener} to return a CampaignListFragment when it is created. The listener will return null if none was created.
     */
    @SuppressWarnings("unused, WeakerAccess")
    public static void getCampaignsController(@NonNull final IWPCreateCampaignsFragmentListener listener) {
        switch (accessResultForCampaigns()) {
            case ACCESS_ALLOWED:
                // The user is logged in and campaigns are known to be installed on the server
                CampaignsService.getCampaigns(SessionStore.getLocalUserIndex(), new CampaignsService.CampaignsLoadListener() {
                    @Override
                    public void onLoadCampaignsCompleted(List<CampaignCard> campaignList) {
                        // If there are no campaign cards to display, return null to the listener.
                        if (campaignList.isEmpty()) {
                            // An empty list is reported as success with a null fragment, not
                            // through onFailed.
                            listener.onCreated(null);
                        } else {
                            // If there are some campaign cards to display, create a CampaignListFragment for them.
                            CampaignListFragment campaignListFragment = CampaignListFragment.newInstance(SessionStore.getCurrentPatientAccess(), campaignList);
                            listener.onCreated(campaignListFragment);
                        }
                    }

                    @Override
                    public void onLoadCampaignsFailed() {
                        // If we failed to query for campaigns, return the error
                        listener.onFailed(new WPAPIError("Server error occurred while loading campaigns", WPAPIErrorType.GENERIC_FAILURE));
                    }
                });

                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPAPIError("User not logged in", WPAPIErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPAPIError("Server not updated to use the Campaigns feature", WPAPIErrorType.MISSING_SERVER_UPDATE));
                break;
            // No listener method runs on this branch, so the caller gets no callback at all.
            default:
                // A default case should never happen
                break;
        }
    }

    /**
     * Returns the patient for which Campaigns were refreshed, from an Intent received when Campaigns are refreshed for a patient.
     * @param intent The Intent to get the PatientAccess from, which was received for the #PATIENT_CAMPAIGNS_REFRESH broadcast.
     * @return The patient for which Campaigns were refreshed, from an Intent received when Campaigns are refreshed for a patient.
     */
    @Nullable
    @SuppressWarnings({"CheckResult", "unused"})
    public static IWPPatient getPatientFromCampaignsRefreshBroadcast(Intent intent) {
        // A missing extra returns null. The 0 default is never used, because the extra's presence
        // is checked first.
        if(intent.hasExtra("patient_intent_index_key")){
            return SessionStore.getPatientAccess(intent.getIntExtra("patient_intent_index_key", 0));
        }
        return null;
    }

    /**
     * A listener used to indicate the CampaignsFragment finished showing all the campaign cards of a single patient.
     * @param fragmentListener - An {@link IWPCampaignsEventListener} that is notified that user looked through all campaign cards of a patient.
     */
    @SuppressWarnings({"CheckResult", "WeakerAccess"})
    public static void setCampaignsEventListener(@NonNull Fragment fragment, @NonNull final IWPCampaignsEventListener fragmentListener) {
        // For any other fragment type, the listener is never attached and never called.
        if (fragment instanceof CampaignListFragment) {
            ((CampaignListFragment) fragment).setListener(new CampaignListFragment.OnAllCampaignsDismissedListener() {
                @Override
                public void onAllCampaignsDismissed() {
                    fragmentListener.onAllCampaignsDismissed();
                }
            });
        }
    }
}

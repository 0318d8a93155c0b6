/*
 * Caches care team, failed organizations, goals and campaign cards in static maps keyed by patient
 * index, shared by every caller in the process. loadData answers at once with isNewVersion false
 * when all three parts are cached; otherwise it queues the callback and starts a load for each
 * missing part. Every load ends in a store method, using empty lists when the feature is off or
 * the request fails, and each store calls notifyCallbacks. When the last of the three parts
 * arrives, the queued callbacks are drained and called with isNewVersion true. Stores are skipped
 * for a logged-out session, so queued callbacks then keep waiting.
 */
package epic.mychart.android.library.springboard;

import android.util.SparseArray;

import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.clinical.ClinicalInfoService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-patient cache of springboard data (care team, goals and campaigns), with callbacks for when all of it is loaded.
 */
public final class SpringboardDataCache
{
    /**
     * isNewVersion is false when answered straight from cache and true when delivered after a load
     * finished.
     */
    public interface DataReadyCallback {
        void onDataReady(List<Goal> goals, List<Provider> careTeam, List<CampaignCard> campaignCards, List<OrganizationInfo> failedOrgs, boolean isNewVersion);
    }

    // Data cache
    private static final SparseArray<List<Provider>> providersCache  = new SparseArray<>();
    /**
     * An entry that holds an empty list still counts as loaded, because presence is tested with
     * indexOfKey, not by content.
     */
    private static final SparseArray<List<Goal>> goalsCache = new SparseArray<>();
    private static final SparseArray<List<CampaignCard>> campaignsCache = new SparseArray<>();

    // Pending callbacks for when all data is ready
    private static final Map<Integer, List<DataReadyCallback>> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Written together with providersCache in storeProviders, holding the organizations that
     * failed during the care team load.
     */
    private static final SparseArray<List<OrganizationInfo>> orgsCache = new SparseArray<>();


    /**
     * Returns false when an equal callback is already queued for the patient, and true when this
     * callback was newly added. loadData starts requests whenever it gets true, even if other
     * callbacks are already waiting.
     */
    private static boolean addPendingCallback(int patientIndex, DataReadyCallback callback) {
        if (pendingCallbacks.get(patientIndex) == null) {
            pendingCallbacks.put(patientIndex, new ArrayList<>());
        }

        for(DataReadyCallback c : pendingCallbacks.get(patientIndex)) {
            if(callback.equals(c)) {
                return false;
            }
        }

        pendingCallbacks.get(patientIndex).add(callback);
        return true;
    }

    /**
     * The three store methods synchronize on the class, so a cache write and its notifyCallbacks
     * check happen without another store in between.
     */
    private static synchronized void storeCampaigns(int patientIndex, List<CampaignCard> cards)
    {
        // Do not populate the cache if the user is not logged in
        if(!SessionUtil.isLoggedIn()) {
            return;
        }

        // An empty list from a failed or unavailable load is stored too, so the part counts as
        // loaded and does not block the callbacks.
        campaignsCache.put(patientIndex, cards);
        notifyCallbacks(patientIndex);
    }

    private static synchronized void storeProviders(int patientIndex, List<Provider> providers, List<OrganizationInfo> failedOrgs)
    {
        // Do not populate the cache if the user is not logged in
        if(!SessionUtil.isLoggedIn()) {
            return;
        }

        // Providers and failed organizations are stored as one step, so the organizations list
        // matches the care team it came from.
        providersCache.put(patientIndex, providers);
        orgsCache.put(patientIndex, failedOrgs);
        notifyCallbacks(patientIndex);
    }

    private static synchronized void storeGoals(int patientIndex, List<Goal> goals, boolean successfullyFetchedGoals)
    {
        // Do not populate the cache if the user is not logged in
        if(!SessionUtil.isLoggedIn()) {
            return;
        }

        // Only the goals list is cached; the success flag is not stored.
        goalsCache.put(patientIndex, goals);
        notifyCallbacks(patientIndex);
    }


    //==============  CACHE ===============

    public static void removeCampaigns(int patientIndex) {
        // Drops only this patient's campaigns, so the next loadData fetches campaigns again and
        // reuses the other two parts.
        if(hasCampaigns(patientIndex)) {
            campaignsCache.remove(patientIndex);
        }
    }

    /**
     * Clears providers for every patient but leaves orgsCache, so the next loadData for any
     * patient reloads the care team.
     */
    public static void clearProviders() {
        providersCache.clear();
    }

    /**
     * null means not loaded yet; an empty list means loaded with no cards or after a failure.
     */
    public static List<CampaignCard> getCampaigns(int patientIndex) {
        if (!hasCampaigns(patientIndex)) {
            return null;
        }

        return campaignsCache.get(patientIndex);
    }

    private static List<Provider> getProviders(int patientIndex) {
        if (!hasProviders(patientIndex)) {
            return null;
        }

        return providersCache.get(patientIndex);
    }

    private static List<OrganizationInfo> getOrganizations(int patientIndex) {
        if (!hasOrganizations(patientIndex)) {
            return null;
        }
        return orgsCache.get(patientIndex);
    }

    private static List<Goal> getGoals(int patientIndex) {
        if (!hasGoals(patientIndex)) {
            return null;
        }

        return goalsCache.get(patientIndex);
    }

    private static boolean hasCampaigns(int patientIndex) {
        // SparseArray.indexOfKey is negative for an absent key, so any stored entry, even an empty
        // list, returns true.
        return campaignsCache.indexOfKey(patientIndex)>-1;
    }

    private static boolean hasProviders(int patientIndex) {
        return providersCache.indexOfKey(patientIndex)>-1;
    }

    private static boolean hasOrganizations(int patientIndex){
        return orgsCache.indexOfKey(patientIndex)>-1;
    }

    private static boolean hasGoals(int patientIndex) {
        return goalsCache.indexOfKey(patientIndex)>-1;
    }

    /**
     * Load data when necessary and get it with callback
     */
    public static void loadData(int patientIndex, List<String> loadData, DataReadyCallback callback) {
        // If the care team is filtered out, store it as empty
        boolean hasProviderTileEnabled = BaseFeatureType.isFeatureFiltered(BaseFeatureType.CARE_TEAM, loadData);
        // When isFeatureFiltered reports the care team tile, empty provider and organization lists
        // are stored, so the care team is never fetched and counts as loaded.
        if (hasProviderTileEnabled) {
            storeProviders(patientIndex, Collections.emptyList(),Collections.emptyList());
        }

        // The all-cached path calls back synchronously on the caller's thread and does not touch
        // pendingCallbacks.
        if(hasProviders(patientIndex) && hasGoals(patientIndex) && hasCampaigns(patientIndex)) {
            callback.onDataReady(getGoals(patientIndex), getProviders(patientIndex), getCampaigns(patientIndex), getOrganizations(patientIndex), false);
        } else {
            // See if we already had a request for this data
            if(addPendingCallback(patientIndex, callback)) {
                // No pending callback was found, there are not any requests for any of this data.  Make requests.
                if(!hasProviders(patientIndex)) {
                    // Each load can finish synchronously: when a feature is off, its store runs
                    // inside this call. If all three do, the callback fires with true before
                    // loadData returns.
                    loadCareTeam(patientIndex);
                }

                if(!hasGoals(patientIndex)) {
                    loadGoals(patientIndex);
                }

                if(!hasCampaigns(patientIndex)) {
                    loadCampaigns(patientIndex);
                }
            }
        }
    }

    /**
     * If all data is ready, this will notify all pending callbacks with the data
     */
    private static void notifyCallbacks(int patientIndex) {
        // Runs after every store, but acts only once all three parts exist. Removing the list
        // first means each queued callback is called once and later stores find nothing to
        // deliver.
        if(hasProviders(patientIndex) && hasGoals(patientIndex) && hasCampaigns(patientIndex)) {
            List<DataReadyCallback> callbacks = pendingCallbacks.remove(patientIndex);

            if (callbacks != null) {
                for (DataReadyCallback callback : callbacks) {
                    if (callback != null) {
                        // A callback that throws is skipped so the callbacks after it still
                        // receive the data.
                        try {
                            callback.onDataReady(getGoals(patientIndex), getProviders(patientIndex), getCampaigns(patientIndex), getOrganizations(patientIndex), true);
                        } catch (Exception e) {
                            // Ignore errors from a callback
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear all data from cache
     */
    public static void clearAll() {
        // Empties all four data maps for every patient; pendingCallbacks is left as it is.
        providersCache.clear();
        goalsCache.clear();
        campaignsCache.clear();
        orgsCache.clear();
    }

    /**
     *  Load campaigns
     */
    private static void loadCampaigns(final int patientIndex) {
        // When campaigns are unavailable or fail to load, an empty list is stored so the campaigns
        // part still completes.
        if (CampaignsService.isCampaignsAvailable()) {
            CampaignsService.getCampaigns(patientIndex, new CampaignsService.CampaignsLoadListener() {
                @Override
                public void onLoadCampaignsCompleted(List<CampaignCard> campaignCards) {
                    storeCampaigns(patientIndex, campaignCards);
                }

                @Override
                public void onLoadCampaignsFailed() {
                    storeCampaigns(patientIndex, Collections.<CampaignCard>emptyList());
                }
            });
        } else {
            storeCampaigns(patientIndex, Collections.<CampaignCard>emptyList());
        }
    }

    private static void loadCareTeam(final int patientIndex) {
        // The patient's care-team setting is read from the session by index; when it is off, or
        // the request fails, empty lists are stored.
        if (ClinicalInfoService.isCareTeamEnabled(SessionStore.getPatient(patientIndex))) {
            ClinicalInfoService.getCareTeam(patientIndex, new ClinicalInfoService.CareTeamListener() {
                @Override
                public void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> failedOrgs) {
                    storeProviders(patientIndex, providers, failedOrgs);
                }

                @Override
                public void onNotGetCareTeam() {
                    storeProviders(patientIndex, Collections.<Provider> emptyList(), Collections.<OrganizationInfo>emptyList());
                }
            });
        } else {
            storeProviders(patientIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
        }
    }

    private static void loadGoals(final int patientIndex) {
        // Same pattern as the care team: a disabled feature or failed request still stores an
        // empty goals list so waiting callbacks can complete.
        if (ClinicalInfoService.isGoalsEnabled(SessionStore.getPatient(patientIndex))) {
            ClinicalInfoService.getGoals(patientIndex, "", new ClinicalInfoService.GoalsListener() {
                @Override
                public void onGetGoals(List<Goal> goals, boolean isGoalsEnabled) {
                    storeGoals(patientIndex, goals, isGoalsEnabled);
                }

                @Override
                public void onNotGetGoals() {
                    storeGoals(patientIndex, Collections.<Goal> emptyList(), false);
                }
            });
        } else {
            storeGoals(patientIndex, Collections.<Goal>emptyList(), false);
        }
    }
}

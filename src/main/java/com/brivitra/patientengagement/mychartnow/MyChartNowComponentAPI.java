/*
 * Keeps a per-patient cache of NOW data and answers the component's queries from it. fetchNowInfo
 * is the one path to that data: it serves a cached NowInfo when there is one, and otherwise calls
 * loadNowInfo, stores the result and then notifies the caller. loadActivities and sendNowRequest
 * both build on fetchNowInfo, while the fragment getters first check getNowAccess. buildNowUrl and
 * createNowIntent build deep links through the DeepLinkManager component API. Shared state is the
 * cache map, which reloadNowItems clears, plus the enabled flag, the selected-activity title and
 * the auto-refresh switch that decides whether cached entries expire.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicFragment;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment2;
import com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.ItemFeedTheme;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    /**
     * Starts false and changes only through setNowEnabled; isNowAvailable reports it unchanged.
     */
    private boolean m_enabled;
    /**
     * Returned as the NOW title by getNowTitle, and reset to an empty string by reloadNowItems.
     */
    private String m_selectedActivity;
    /**
     * A HashMap keyed by PatientContext, so a lookup hits only when PatientContext equality and
     * hashing match. The map is not synchronized.
     */
    private HashMap<PatientContext, CachedNowInfo> m_infoByPatient;
    private String m_onboardingVideoId;
    /**
     * Defaults to false, which means cached entries never expire unless setAutoRefresh(true) is
     * called.
     */
    private boolean m_autoRefresh;

    public MyChartNowComponentAPI() {
        m_infoByPatient = new HashMap<>();
        m_enabled = false;
        m_selectedActivity = "";
    }

    /**
     * Returns an empty list, not null, when info, its encounter, the bedside context or the
     * feature list is missing. As a side effect it registers the encounter with ContextProvider
     * and builds a bedside context, which is used to check each feature's security.
     */
    private ArrayList<String> collectActivityDescriptors(@Nullable NowInfo info, @NonNull PatientContext context) {
        ArrayList<String> list = new ArrayList<>();
        if (info != null) {
            NowEncounter encounter = info.getEncounter();
            if (encounter != null) {
                // Sets the encounter list for this organization, user and patient to just this
                // encounter before creating the bedside context for it.
                ContextProvider.getInstance().setEncounters(context.getOrganization(), context.getUser(), context.getPatient(), Collections.singletonList(encounter));
                BedsideContext eContext = ContextProvider.getInstance().createBedsideContext(context.getOrganization(), context.getUser(), context.getPatient(), encounter);
                if (eContext != null && encounter.getFeatures() != null) {
                    // Only features the encounter grants security for are reported
                    for (Feature feature : encounter.getFeatures()) {
                        if (feature != null && feature.getActivity() != null && feature.getActivity().hasSecurityForEncounter(eContext)) {
                            // Features whose activity has no descriptor are skipped, so the list
                            // can be shorter than the number of secured features.
                            String act = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
                            if (act != null) {
                                list.add(act);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * With auto refresh off, an entry is returned however old it is. With it on, an expired entry
     * is removed so the caller reloads. For example, an entry loaded at t=0 and read at t=60001 ms
     * is expired (60001 > 60000); read at exactly 60000 ms it is not. A cached null NowInfo also
     * returns null, which also triggers a reload.
     */
    private NowInfo getCachedInfo(PatientContext patientContext) {
        if (patientContext == null) {
            return null;
        }
        CachedNowInfo cache = m_infoByPatient.get(patientContext);
        if (cache != null) {
            if (!m_autoRefresh || !cache.isExpired()) {
                return cache.getInfo();
            }
            m_infoByPatient.remove(patientContext);
        }
        return null;
    }

    @Override
    public void loadActivities(final PatientContext context, final OnMyChartNowActivitiesLoaded listener) {
        // An incomplete context gets null instead of an empty list, and no request is made. The
        // listener itself is used without a null check.
        if (context == null || context.getPatient() == null || context.getUser() == null) {
            listener.myChartNowActivitiesLoaded(null);
            return;
        }

        fetchNowInfo(context, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo info) {
                ArrayList<String> list = collectActivityDescriptors(info, context);
                listener.myChartNowActivitiesLoaded(list);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // The error message id is 0 when the patient's NOW context id is blank or
                // NowContextID.getValueFromString gives null for it; otherwise it is that
                // context's generic error message.
                String idVal = context.getPatient().getNowContextId();
                NowContextID contextId = StringUtils.isBlank(idVal) ? null : NowContextID.getValueFromString(idVal);
                int errMsgID = contextId != null ? contextId.getGenericErrorMessage() : 0;
                listener.myChartNowActivitiesError(errMsgID);
            }
        });
    }

    /**
     * A blank mode counts as supported, and matching ignores case, so "Telehealth" passes while
     * "wb_billing" does not. The Boolean result is unboxed in buildNowUrl.
     */
    private static Boolean isSupportedMode(String modeStr) {
        if (StringUtils.isBlank(modeStr)) {
            return true;
        }
        switch (modeStr.toLowerCase()) {
            case "wb_education":
            case "wb_questionnaires":
            case "wb_messages":
            case "wb_continuingcare":
            case "telehealth":
                return true;
        }

        return false;
    }

    @Override
    public void sendNowRequest(Context context, PatientContext patientContext, String activityName, final OnWebServiceCompleteListener<String> listener) {
        // Returns without ever calling the listener when either argument is null.
        if (patientContext == null || activityName == null) {
            return;
        }

        // Replaces an encounter context with a patient-level context, which is then used for the
        // fetch and as the cache key.
        if (patientContext instanceof EncounterContext) {
            EncounterContext eContext = (EncounterContext) patientContext;
            patientContext = ContextProvider.getInstance().createPatientContext(eContext.getOrganization(), patientContext.getUser(), patientContext.getPatient());
        }

        // The activity name is resolved once and then compared by identity with each feature's
        // activity.
        final MyChartNowFeatureType featureType = MyChartNowFeatureType.enumFromActivity(activityName);
        final Context finalContext = context;
        final PatientContext finalPatientContext = patientContext;
        fetchNowInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo info) {
                if (info == null || info.getEncounter() == null || info.getEncounter().getFeatures() == null) {
                    listener.onWebServiceComplete(null);
                    return;
                }

                // The first matching feature gives the display name, and later duplicates are
                // ignored.
                for (Feature feature : info.getEncounter().getFeatures()) {
                    if (feature != null && feature.getActivity() == featureType) {
                        String displayName = feature.getDisplayName(finalContext, finalPatientContext);
                        listener.onWebServiceComplete(displayName);
                        return;
                    }
                }

                listener.onWebServiceComplete(null);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // A failed fetch ends the same way as having no matching feature: the listener
                // receives a null display name.
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public void reloadNowItems() {
        // Clears the cached data for every patient, not just one, so the next fetch for each
        // patient goes to the web service.
        m_infoByPatient.clear();
        setSelectedActivity("");
    }

    @Override
    public void setNowEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    @Override
    public Fragment getNowFeedFragment(final PatientContext context, String selectedActivity, boolean isShortCard) {
        // The fragment is created only when access is ACCESS_ALLOWED; any other result gives null.
        if (getNowAccess(context) == ComponentAccessResult.ACCESS_ALLOWED) {
            return MyChartNowFragment2.createWithArguments(context, selectedActivity, isShortCard);
        }
        return null;
    }

    @Override
    public List<String> getNowItemNames() {
        List<String> itemNames = new ArrayList<>();

        // Includes every NowContextID except None, in declaration order.
        for (NowContextID id : NowContextID.values()) {
            if (id != NowContextID.None) {
                itemNames.add(NowContextID.getStringFromValue(id));
            }
        }

        return itemNames;
    }

    @Override
    public Fragment getNowFragment(final PatientContext context) {
        if (getNowAccess(context) == ComponentAccessResult.ACCESS_ALLOWED) {
            return MyChartNowFragment2.getInstance(context);
        }
        return null;
    }

    @Override
    public int getNowItemIndex(String nowItem) {
        // An unrecognized item gives 0; otherwise the value returned is the id's icon.
        NowContextID id = NowContextID.getValueFromString(nowItem);
        if (id == null) {
            return 0;
        } else {
            return id.getIcon();
        }
    }

    @Nullable
    @Override
    public String buildNowUrl(Map<String, String> queryParams){
        if(queryParams == null){
            return null;
        }
        // An existing redirecturi is used as is. Without one, a link is built, and only telehealth
        // mode can produce it.
        String redirectUri = queryParams.get("redirecturi");
        if(StringUtils.isBlank(redirectUri)){
            // The copy lets mode be removed before the remaining parameters go to createDeepLink,
            // leaving the caller's map untouched.
            HashMap<String,String> params = new HashMap<>(queryParams);
            String mode = params.get("mode");
            params.remove("mode");

            DeepLinkFeatureIdentifier fid = null;
            if("telehealth".equalsIgnoreCase(mode)){
                //Currently only support telehealth.
                fid = DeepLinkFeatureIdentifier.FDI;
            }

            if(fid == null){
                return null;
            }

            IDeepLinkComponentAPI dpAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if(dpAPI == null){
                return null;
            }
            redirectUri = dpAPI.createDeepLink(fid, params).getUrl();
        }

        // The mode check runs on the caller's map in both branches. Examples: {mode:"other",
        // redirecturi:"x"} gives null; {redirecturi:"x"} with no mode gives "x";
        // {mode:"wb_messages"} with no redirecturi gives null earlier, at the fid check.
        return isSupportedMode(queryParams.get("mode")) ? redirectUri : null;
    }

    @Nullable
    @Override
    public Intent createNowIntent(Context context, Map<String,String> queryParams){
        if(context == null){
            return null;
        }

        // Returns null when there is no context, when buildNowUrl gives null, or when the
        // DeepLinkManager API is not registered.
        String deeplink = buildNowUrl(queryParams);
        if(deeplink == null){
            return null;
        }

        IDeepLinkComponentAPI dpAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if(dpAPI == null){
            return null;
        }

        return dpAPI.createLinkIntent(deeplink, context);
    }

    @Override
    public boolean isNowAvailable() {
        return m_enabled;
    }

    @Override
    public IMyChartNowSwitcher getNowSwitcher(EncounterContext context, String selectedActivity) {
        // The selected activity is resolved to a feature type before the switcher fragment is
        // created.
        MyChartNowFeatureType featureType = MyChartNowFeatureType.enumFromActivity(selectedActivity);
        return NowSwitcherFragment.newInstance(context, featureType);
    }

    @Override
    public String getNowTitle() {
        return m_selectedActivity;
    }

    @Override
    public Fragment getNowSummaryFragment(final PatientContext context) {
        if (getNowAccess(context) == ComponentAccessResult.ACCESS_ALLOWED) {
            return MyChartNowFragment.getInstance(context);
        }
        return null;
    }

    @Override
    public Fragment getNowDetailFragment(final PatientContext context) {
        if (getNowAccess(context) == ComponentAccessResult.ACCESS_ALLOWED) {
            return MyChartNowClassicFragment.getInstance(context);
        }
        return null;
    }

    /**
     * A cache hit calls the listener directly on the calling thread. A miss starts loadNowInfo and
     * caches whatever it returns, null included. On error, nothing is cached and the error
     * listener is called.
     */
    public void fetchNowInfo(final PatientContext context, final OnWebServiceCompleteListener<NowInfo> listener, final OnWebServiceErrorListener errorListener) {
        NowInfo info = getCachedInfo(context);
        if (info != null) {
            listener.onWebServiceComplete(info);
            return;
        }
        MyChartNowServiceProvider.getWebService().loadNowInfo(context, true).setCompleteListener(new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo resultOpt) {
                // Caching happens before the listener runs, so lookups such as getNowContextId
                // made from the callback already see the new data.
                cacheInfo(context, resultOpt);
                listener.onWebServiceComplete(resultOpt);
            }
        }).setErrorListener(errorListener).run();
    }

    public String getOnboardingVideoId() {
        return m_onboardingVideoId;
    }

    public void setOnboardingVideoId(String videoId) {
        m_onboardingVideoId = videoId;
    }

    /**
     * With auto refresh on, cached NOW data is loaded again once it is older than its cache time.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        m_autoRefresh = autoRefresh;
    }

    public void setSelectedActivity(String activity) {
        m_selectedActivity = activity;
    }

    private void cacheInfo(PatientContext patientContext, NowInfo info) {
        // Replacing the entry restarts its 60-second window from the moment of this call.
        CachedNowInfo cache = m_infoByPatient.get(patientContext);
        if (cache != null) {
            m_infoByPatient.remove(patientContext);
        }
        CachedNowInfo cacheNew = new CachedNowInfo(info);
        m_infoByPatient.put(patientContext, cacheNew);
    }

    private class CachedNowInfo {
        /**
         * 60000 ms is one minute. It is checked only when auto refresh is on.
         */
        private static final long CACHE_TIME_MS = 60000;

        private NowInfo info;
        private Long loadedAt;

        CachedNowInfo(NowInfo info) {
            this.info = info;
            loadedAt = System.currentTimeMillis();
        }

        NowInfo getInfo() {
            return info;
        }

        boolean isExpired() {
            // The comparison is strictly greater, so an entry is still fresh at exactly
            // CACHE_TIME_MS.
            return System.currentTimeMillis() - loadedAt > CACHE_TIME_MS;
        }
    }

    @Override
    public IMyChartNowItemFeedTheme getNowItemTheme(String feedActivity) {
        return new ItemFeedTheme(feedActivity);
    }

    @Override
    public synchronized void openNowForEncounter(Context context, EncounterContext encounterContext, String redirecturi) {
        Intent intent = new Intent("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED");
        // The encounter travels as an intent extra, so EncounterContext has to fit one of Intent's
        // extra types. The redirect URI goes under the activity key.
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER", encounterContext);
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY", redirecturi);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public CharSequence getNowItemLabel(Context context, String item) {
        // Returns null for an item that NowContextID does not recognize.
        NowContextID id = NowContextID.getValueFromString(item);
        CharSequence name;
        if (id == null) {
            name = null;
        } else {
            name = id.getOtherActivityListTitle(context);
        }
        return name;
    }

    @Override
    public String getNowContextId(String encounterCsn) {
        if (StringUtils.isBlank(encounterCsn)) {
            return null;
        }
        // A linear search over every cached patient that returns the first encounter whose
        // identifier equals the CSN. It reads entries without checking expiry, so it finds only
        // encounters still in the cache and returns null after reloadNowItems.
        for (CachedNowInfo cache : m_infoByPatient.values()) {
            NowInfo info = cache.getInfo();
            if (info != null && info.getEncounter() != null && encounterCsn.equals(info.getEncounter().getIdentifier())) {
                return info.getEncounter().getContextId();
            }
        }
        return null;
    }

    @Override
    public ComponentAccessResult getNowAccess(PatientContext context) {
        // The checks run in order: a missing context or patient gives NOT_AUTHENTICATED, and a
        // patient with a blank NOW context id gives MISSING_SECURITY.
        if (context == null || context.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (StringUtils.isBlank(context.getPatient().getNowContextId())) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }
}

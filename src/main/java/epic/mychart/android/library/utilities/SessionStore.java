/*
 * Keeps the state of one login session in a single static, case-insensitive key-value cache and
 * offers typed getters and setters over it. startSession wipes the cache and fills it from the
 * authentication response. setServer and setPatientAccessList then add the server and the patients
 * the user may act for, and setLocalUserIndex switches the selected patient. Keys whose
 * upper-cased form starts with "KEEP_" survive a patient switch, while every other key (medication
 * list, flowsheet data, login status, the index itself) is dropped when the selected index
 * changes. Access checks read each patient's enabled feature names, yearly feature flags are
 * tested as bitmasks, and the lower methods forward to the ones above under other names.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.models.SessionTicket;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.googlefit.SyncJobScheduler;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.SpringboardDataCache;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;
import epic.mychart.android.library.webapp.LoginTokenManager;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so this state lasts for the whole process and callers never need an
 * instance; clearCache and startSession are the points where it is reset.
 */
public class SessionStore {
    /**
     * Keys are stored upper-cased with Locale.US, so "keep_user" and "KEEP_USER" name one entry.
     * Each value is wrapped in an ObjectHolder before it is stored.
     */
    private static final Map<String, ObjectHolder> cache = new HashMap<>();
    /**
     * Held outside the cache, so clearCache and startSession leave it in place; setServer copies
     * it onto each server passed in after it has been set.
     */
    private static MyChartBrandingConfiguration brandingConfiguration;

    public static boolean hasCacheKey(String key) {
        // Upper-casing here mirrors putCacheValue, so lookups match in any case; a null key throws
        // NullPointerException at toUpperCase, here and in every other cache accessor.
        return cache.containsKey(key.toUpperCase(Locale.US));
    }

    public static boolean removeCacheEntry(String key) {
        // True only when an entry existed under the upper-cased key.
        return cache.remove(key.toUpperCase(Locale.US)) != null;
    }

    public static boolean putCacheValue(String key, Object value) {
        // A null value still creates an entry, so hasCacheKey reports true for that key
        // afterwards.
        final ObjectHolder holder = new ObjectHolder(value);
        // True when an earlier value under the same key, in any case, was replaced; false for a
        // key seen for the first time.
        return cache.put(key.toUpperCase(Locale.US), holder) != null;
    }

    public static Object getCacheValue(String key) {
        // A missing key gives null, so the typed getters below treat an absent entry the same way
        // as a stored null.
        if (!hasCacheKey(key)) {
            return null;
        }
        ObjectHolder holder = cache.get(key.toUpperCase(Locale.US));
        return holder != null ? holder.getValue() : null;
    }

    private static void removeNonKeepEntries() {
        Iterator<Map.Entry<String, ObjectHolder>> entryIterator = cache.entrySet().iterator();
        while (entryIterator.hasNext()) {
            // Both of these strings are already uppercase.
            if (!entryIterator.next().getKey().toUpperCase(Locale.US).startsWith("KEEP_")) {
                // Removing through the iterator is required, because calling cache.remove while
                // iterating a HashMap throws ConcurrentModificationException. Example: with
                // KEEP_USER, ILOCALUSERINDEX and .UTILITIES.SESSION#KEY_MEDICATIONLIST present,
                // only KEEP_USER is left.
                entryIterator.remove();
            }
        }
    }

    public static void clearCache() {
        // Unlike removeNonKeepEntries, this also drops keep_ entries; brandingConfiguration is not
        // touched.
        cache.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////
    public static epic.mychart.android.library.general.AuthenticateResponse getUser() {
        // The logged-in account stored by startSession; null before any session and after
        // clearUser or clearCache.
        return (epic.mychart.android.library.general.AuthenticateResponse) getCacheValue("keep_user");
    }

    public static IWPPatient getSelfPatient() {
        // Builds a new PatientAccess around the logged-in user on every call, so two calls give
        // two distinct objects.
        return new PatientAccess(getUser());
    }

    public static void clearUser() {
        // Only the user entry goes; the ticket, patient list and the rest of the session stay
        // cached.
        removeCacheEntry("keep_user");
    }

    public static boolean isLoggedInWithSaml() {
        // startSession stores this flag as true only for the TOKEN auth type; a missing entry
        // counts as false.
        return getCacheValue("keep_userloggedinwithsaml") != null && (Boolean) getCacheValue("keep_userloggedinwithsaml");
    }

    public static boolean shouldSkipSecondaryLogin() {
        // Example: a TOKEN login with secondary login without password turned off in device
        // settings gives true; a password login gives true only when the
        // keep_secondarylogindisabled entry holds true.
        boolean ret = isLoggedInWithSaml() && !DeviceSettingsHelper.isSecondaryLoginWithoutPasswordEnabled();
        ret = ret || (getCacheValue("keep_secondarylogindisabled") != null && (Boolean) getCacheValue("keep_secondarylogindisabled"));
        return ret;
    }

    public static String getLocalWprId() {
        // Account id of the selected patient entry, or "" when the index is -1 or has no entry;
        // getLocalAccountId reads the logged-in user instead.
        return getPatientAccountId(getLocalUserIndex());
    }

    public static String getLocalAccountId() {
        epic.mychart.android.library.general.AuthenticateResponse user = (epic.mychart.android.library.general.AuthenticateResponse) getCacheValue("keep_user");
        // Returns "" rather than null when no session exists.
        return (user != null) ? user.getAccountId() : "";
    }

    public static String getLocalUserName() {
        // Empty when no patient is selected (index -1) or no patient list is cached.
        return getPatientName(getLocalUserIndex());
    }

    public static String getLocalUserNickname() {
        return getPatientNickname(getLocalUserIndex());
    }

    public static boolean isFinlandEnv() {
        // As with the other Boolean flags here, a missing entry reads as false.
        return getCacheValue("keep_finlandEnv") != null && (Boolean) getCacheValue("keep_finlandEnv");
    }

    public static boolean isAllowRxRefill() {
        // The mixed-case key still passes the "KEEP_" prefix check after upper-casing, so this
        // flag survives patient switches.
        return getCacheValue("Keep_allowRxRefill") != null && (Boolean) getCacheValue("Keep_allowRxRefill");
    }

    public static void setBrandingConfiguration(MyChartBrandingConfiguration mcBrandingConfig) {
        // Only servers passed to setServer after this call receive the configuration; a server
        // already stored is not changed.
        brandingConfiguration = mcBrandingConfig;
    }

    public static boolean isUsingBluetoothBeacons() {
        return getCacheValue("keep_isUsingBluetoothBeacons") != null && (Boolean) getCacheValue("keep_isUsingBluetoothBeacons");
    }

    public static boolean requiresCopyrightLink() {
        return getCacheValue("keep_requiresCopyrightLink") != null && (Boolean) getCacheValue("keep_requiresCopyrightLink");
    }

    /**
     * Applies the settings held outside the cache (server URL, organization, labels, org id,
     * locale), then wipes and refills the cache from the response, resets timers, other caches and
     * files, and derives server settings from the stored user. A phonebook entry that is not a
     * WebServer skips organization, locale and allowed-host setup.
     */
    public static void startSession(Context context, AuthenticateResponse response,
            IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType authType) {
        epic.mychart.android.library.general.AuthenticateResponse user = new epic.mychart.android.library.general.AuthenticateResponse(response);
        MyChartManager.setServerUrl(phonebookEntry.getUrl());
        WebServer server;
        // For any entry that is not a WebServer, server stays null for the rest of the method and
        // is handed on as null.
        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        } else {
            server = null;
        }
        if (server != null) {
            MyChartManager.setOrganization(server);
        }
        MyChartManager.setLoginIdLabel(phonebookEntry.getTitle());
        MyChartManager.setLoginPasswordLabel(phonebookEntry.getLoginPasswordLabel());
        CustomStrings.setOrgId(phonebookEntry.getOrgId());
        if (server != null) {
            LocaleUtil.applyServerLocale(server, context.getResources());
        }
        MyChartManager.setRedirectToHomeUrl(user.getHomeUrl());
        // Everything from the previous session goes here, keep_ entries included, such as a server
        // stored by setServer before this call; anything that must survive has to be stored again
        // afterwards.
        clearCache();
        putCacheValue("keep_websitename", phonebookEntry.getWebsiteName());
        putCacheValue("keep_user", user);
        putCacheValue("keep_auditLog", new AuditLog());
        // The username entry is written only when non-empty, so getPatientUsername returns null
        // otherwise.
        if (!StringUtils.isNullOrEmpty(user.getAuthUsername())) {
            putCacheValue("keep_sPatientUsername", user.getAuthUsername());
        }
        putCacheValue("keep_communityconsentstatus", user.getCommunityConsentStatus());
        // Only TOKEN logins count as SAML; every other auth type stores false.
        putCacheValue("keep_userloggedinwithsaml", authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN);
        // login_status lacks the keep_ prefix, so the first patient switch through
        // setLocalUserIndex removes it and getLoginStatus then returns null.
        putCacheValue("login_status", user.getLoginResult());
        // getUser returns the same object just stored as user, so the data-loaded flag is reset on
        // the cached instance.
        getUser().setDataLoaded(false);
        putCacheValue("keep_sTicket", user.getTicket());
        // The show-terms text is upper-cased and matched by constant name; a value with no
        // matching constant makes valueOf throw IllegalArgumentException, and the remaining steps
        // of this method do not run.
        putCacheValue("keep_login_termsconditions", TermsConditionsEnum.valueOf(user.getShowTerms().toUpperCase(Locale.US)));
        putCacheValue("Keep_allowRxRefill", user.isAllowRxRefill());
        // Each yearly value is later tested bit by bit by the matching hasFeatureNNNN method.
        putCacheValue("keep_features2011", user.getAvailable2011Features());
        putCacheValue("keep_features2012", user.getAvailable2012Features());
        putCacheValue("keep_features2013", user.getAvailable2013Features());
        putCacheValue("keep_features2014", user.getAvailable2014Features());
        putCacheValue("keep_features2015", user.getAvailable2015Features());
        putCacheValue("keep_features2016", user.getAvailable2016Features());
        putCacheValue("keep_features2017", user.getAvailable2017Features());
        putCacheValue("keep_features2018", user.getAvailable2018Features());
        putCacheValue("keep_features2019", user.getAvailable2019Features());
        putCacheValue("keep_features2020", user.getAvailable2020Features());
        putCacheValue("keep_features2021", user.getAvailable2021Features());
        putCacheValue("keep_features2022", user.getAvailable2022Features());
        putCacheValue("keep_showNonProductionWarning", user.isShowNonProductionWarning());
        putCacheValue("keep_finlandEnv", user.isFinlandEnv());
        putCacheValue("keep_isUsingBluetoothBeacons", user.isUsingBluetoothBeaconsFlag());
        putCacheValue("keep_requiresCopyrightLink", user.requiresCopyrightLinkFlag());
        // Two-factor entries are written only when a status exists; otherwise getTwoFactorStatus,
        // getAllowed, getMaskedEmail and getMaskedPhone return null and isTrusted returns false.
        if (user.getTwoFactorStatus() != null) {
            putCacheValue("keep_status", user.getTwoFactorStatus());
            putCacheValue("keep_allowed", user.getTwoFactorAllowedDestinations());
            putCacheValue("keep_trusted", user.isAllowTrustedDevices());
            if (!StringUtils.isNullOrEmpty(user.getMaskedEmail())) {
                putCacheValue("keep_maskedemail", user.getMaskedEmail());
            }
            if (!StringUtils.isNullOrEmpty(user.getMaskedPhone())) {
                putCacheValue("keep_maskedphone", user.getMaskedPhone());
            }
        }
        // The ticket timeout drives the session timer and the device timeout drives the idle
        // timer; both come from the same response.
        SessionTimeoutTimer.setSessionTimeout(user.getTicketTimeout());
        IdleTimeoutManager.setTimeoutMillis(user.getDeviceTimeout());
        // Springboard data, alerts and orphaned or temporary files left from earlier use are
        // cleared before the server-related setup below.
        SpringboardDataCache.clearAll();
        AlertManager.getInstance().clearAll();
        FileUtil.clearOrphanedFiles(context);
        FileUtil.clearTemporaryFiles(context);
        // Reads back the user stored above; its allowed hosts are applied only when the entry was
        // a WebServer.
        epic.mychart.android.library.general.AuthenticateResponse currentUser = getUser();
        if (currentUser != null && server != null) {
            server.applyLoginInfo(currentUser.getAllowedHosts());
        }
        AuthenticationService.saveServerSettings(context, server);
        AuthenticationService.setOrganizationContext(server, currentUser);
        AuthenticationService.setInterconnectUrl();
        // This check reads keep_features2019, written above, so it has to stay after those puts.
        if (hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GAffiliateBranding)) {
            AuthenticationService.setAffiliateBranding();
        }
        // Uses the org id set through CustomStrings at the start of this method, so that call must
        // stay before this one.
        SyncJobScheduler.updateServerUrl(context, CustomStrings.getOrgId(), MyChartManager.getUrlForWebServices());
    }

    /**
     * Switches the selected patient. When index equals the current one nothing happens: no audit
     * entries, no cache purge and no new web session.
     */
    public static void setLocalUserIndex(Context context, int index) {
        int currentIndex;
        // An unset index reads as -1, the value for no selected patient.
        if (getCacheValue("iLocalUserIndex") == null) {
            currentIndex = -1;
        } else {
            currentIndex = (Integer) getCacheValue("iLocalUserIndex");
        }
        if (currentIndex != index) {
            // Leaving is logged only for a real previous index that counts as proxy; for a patient
            // user, leaving index 0 logs nothing.
            if (currentIndex > -1 && isProxyIndex(currentIndex)) {
                AuditLogger.log(new AuditLogItem(AuditLogItem.LogType.ProxyExit, AuditLogItem.CommandActionType.Get,
                        "Leaving proxy context"));
            }
            // The purge runs before the new index is stored and removes the old iLocalUserIndex
            // along with every non-keep_ entry, such as the medication list, flowsheet data and
            // login_status, so cached data from one patient is not read back for another.
            removeNonKeepEntries();
            putCacheValue("iLocalUserIndex", index);
            if (index > -1) {
                AuditLogItem.CommandActionType actionType;
                // getLocalWprId reads the index just stored, so the logged account id belongs to
                // the new patient. Example: a patient user going from 0 to 2 logs SwitchContext
                // with entry 2's account id, then ProxyEnter because isProxyIndex(2) is true.
                AuditLogger.log(new AuditLogItem(AuditLogItem.LogType.SwitchContext, actionType = AuditLogItem.CommandActionType.Get,
                        String.format("Child WPR ID: %s", getLocalWprId()), true));
                if (isProxyIndex(index)) {
                    AuditLogger.log(new AuditLogItem(AuditLogItem.LogType.ProxyEnter, actionType, "Entering proxy context"));
                }
            }
            // A null result from the lookup skips the reload of now items.
            IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowApi != null) {
                myChartNowApi.reloadNowItems();
            }
            // Users restricted to proxy subject access get the patient-specific web session, all
            // others the general one; both use the index just stored, -1 included.
            if (getUser() != null && getUser().isRestrictedToProxySubjectAccess()) {
                WebSessionHelper.startWebSessionForPatient(context, getLocalUserIndex());
            } else {
                WebSessionHelper.startWebSession(context, getLocalUserIndex());
            }
        }
    }

    /**
     * Returns "" for index -1, a missing list, an index past the end or a null entry.
     */
    private static String getPatientName(int patientIndex) {
        if (patientIndex == -1) {
            return "";
        }

        List<PatientAccess> sPatientAccess =
            (List<PatientAccess>) getCacheValue("keep_sPatientAccess");
        if (sPatientAccess != null &&
            sPatientAccess.size() > patientIndex &&
            sPatientAccess.get(patientIndex) != null) {
            return sPatientAccess.get(patientIndex).getName();
        } else {
            return "";
        }
    }

    /**
     * Unlike getPatientName, negative indexes are rejected by the explicit check below.
     */
    public static String getPatientNickname(int patientIndex) {
        List<PatientAccess> sPatientAccess =
            (List<PatientAccess>) getCacheValue("keep_sPatientAccess");
        if (sPatientAccess != null &&
            sPatientAccess.size() > patientIndex && patientIndex >= 0 &&
            sPatientAccess.get(patientIndex) != null) {
            return sPatientAccess.get(patientIndex).getNickname();
        } else {
            return "";
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Server
    ///////////////////////////////////////////////////////////////////////////

    public static void setRefreshAllHomeAlerts(boolean value) {
        // The keep_ prefix lets this flag survive patient switches; only clearCache or
        // startSession remove it.
        putCacheValue("keep_Refresh_All_Home_Alerts", value);
    }

    public static boolean isRefreshAllHomeAlerts() {
        Object refreshAllHomeAlerts = getCacheValue("keep_Refresh_All_Home_Alerts");
        // A missing entry reads as false.
        return refreshAllHomeAlerts != null && (Boolean) refreshAllHomeAlerts;
    }

    /**
     * Server and colors are stored as keep_ entries, so they survive patient switches but not the
     * clearCache in startSession. ServerColors is built once here from the context and server.
     */
    public static void setServer(Context context, WebServer server) {
        //If there is brand configuration, set it for the server.
        if (brandingConfiguration != null) {
            // Branding is set on the server before ServerColors is built from that same server
            // below.
            server.setBrandingConfiguration(brandingConfiguration);
        }
        putCacheValue("keep_.utilities.Session#KEY_SERVER", server);
        putCacheValue("keep_.utilities.Session#KEY_SERVERCOLORS", new ServerColors(context, server));
    }

    public static WebServer getServer() {
        return (WebServer) getCacheValue("keep_.utilities.Session#KEY_SERVER");
    }

    public static ServerColors getServerColors() {
        return (ServerColors) getCacheValue("keep_.utilities.Session#KEY_SERVERCOLORS");
    }

    public static int getDefaultThemeResource() {
        ServerColors sServerColors = getServerColors();
        // Falls back to the light theme resource when setServer has not been called.
        return sServerColors == null ? R.style.MyChartTheme_Light : sServerColors.getTheme().getThemeResource();
    }

    static int getDefaultColor() {
        // 0 when the entry is missing.
        return getCacheValue("keep_defaultcolor") == null ? 0 : (Integer) getCacheValue("keep_defaultcolor");
    }

    //Accepts a list of CustomFeatures, adding all valid objects to a HashMap of upcoming appt
    // links and storing it in the cache.
    public static void setUpcomingApptLinks(List<CustomFeature> customFeatures) {
        // Features with a null or empty FdiId are skipped; when two share an id, the later one in
        // the list replaces the earlier. Example: ids "A", "", "A" give one entry holding the
        // third feature.
        HashMap<String, CustomFeature> upcomingApptLinks = new HashMap<>();
        for (CustomFeature customFeature : customFeatures) {
            if (customFeature.getFdiId() != null && !customFeature.getFdiId().isEmpty()) {
                upcomingApptLinks.put(customFeature.getFdiId(), customFeature);
            }
        }

        putCacheValue("keep_upcomingApptLinks", upcomingApptLinks);
    }

    public static HashMap<String, CustomFeature> getUpcomingApptLinks() {
        // Null when setUpcomingApptLinks has not run; the map returned is the cached one, so
        // changes to it persist.
        return (HashMap) getCacheValue("keep_upcomingApptLinks");
    }


    ///////////////////////////////////////////////////////////////////////////
    // User Context
    ///////////////////////////////////////////////////////////////////////////

    public static boolean isProxyContext() {
        // With no patient selected (-1) this is true, since isProxyIndex treats every index other
        // than 0 as proxy.
        return isProxyIndex(getLocalUserIndex());
    }

    public static boolean isUserProxy() {
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        // False with no session; true when the logged-in account is not itself a patient.
        return user != null && !user.isPatient();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Patient Access/PatientContext
    ///////////////////////////////////////////////////////////////////////////

    public static int getLocalUserIndex() {
        // -1 when unset, for example before setPatientAccessList.
        Integer index = (Integer) getCacheValue("iLocalUserIndex");
        return index != null ? index : -1;
    }

    /**
     * Needs startSession and setServer to have run first, because the ContextProvider setup below
     * reads getUser and getServer.
     */
    public static void setPatientAccessList(List<com.brivitra.patientengagement.authentication.login.models.PatientAccess> patientAccessList) {
        final ArrayList<PatientAccess> sPatientAccess = new ArrayList<>();
        int i = 0;
        for (com.brivitra.patientengagement.authentication.login.models.PatientAccess pa : patientAccessList) {
            // Each entry is given its position in the incoming list, which matches its index in
            // the cached list.
            PatientAccess newPa = new PatientAccess(pa, i++);
            sPatientAccess.add(newPa);
        }
        // Set local user index to 0 when not a proxy
        putCacheValue("iLocalUserIndex", isUserProxy() ? -1 : 0);
        putCacheValue("keep_sPatientAccess", sPatientAccess);

        // Set up ContextProvider
        ContextProvider.getInstance().setOrganization(getServer());
        List<IPEUser> users = new ArrayList<>();
        users.add(getUser());
        ContextProvider.getInstance().setUsers(getServer(), users);
        List patients = new ArrayList<>();
        patients.addAll(sPatientAccess);
        ContextProvider.getInstance().setPatients(getServer(), getUser(), patients);
    }

    public static void setCommunityConsentStatus(CommunityUtil.CommunityConsentStatus communityConsentStatus) {
        putCacheValue("keep_communityconsentstatus", communityConsentStatus);
    }

    public static CommunityUtil.CommunityConsentStatus getCommunityConsentStatus() {
        // NoStatus when no status was ever stored.
        Object sStatus = getCacheValue("keep_communityconsentstatus");
        if (sStatus != null) {
            return (CommunityUtil.CommunityConsentStatus) sStatus;
        } else {
            return CommunityUtil.CommunityConsentStatus.NoStatus;
        }
    }

    public static TermsConditionsEnum getTermsConditions() {
        // Null before startSession; once startSession completes, a value is always present here.
        return (TermsConditionsEnum) getCacheValue("keep_login_termsconditions");
    }

    public static AuthenticationService.LoginResult getLoginStatus() {
        // Null before startSession and after any patient switch, since the key lacks keep_.
        return (AuthenticationService.LoginResult) getCacheValue("login_status");
    }

    public static String getPatientUsername() {
        // Null when the login response carried no username.
        return (String) getCacheValue("keep_sPatientUsername");
    }

    public static boolean isPatientAllowed(IWPPerson person) {
        if (!(person instanceof IWPPatient)) {
            return false;
        }
        IWPPatient patient = (IWPPatient) person;
        // indexOfPatient gives -1 for a patient not in the list, so for a patient user only list
        // positions 1 and up pass; a proxy user passes any patient object.
        return isUserProxy() || indexOfPatient(patient) > 0;
    }

    public static PatientAccess getPatientAccess(int index) {
        ArrayList<PatientAccess> sPatientAccess = getPatientAccessList();
        if (sPatientAccess != null
            && sPatientAccess.size() > index && index >= 0) {
            // The bounds check above already rules out out-of-range indexes; the catch turns any
            // other failure of get into null.
            try {
                return sPatientAccess.get(index);
            } catch (final Exception e) {
                return null;
            }
        }
        return null;
    }

    public static PatientAccess getCurrentPatientAccess() {
        // Null when the index is -1, no list is cached, or the index is past its end.
        return getPatientAccess(getLocalUserIndex());
    }

    public static int getPatientAccessCount() {
        Object sPatientAccess = getCacheValue("keep_sPatientAccess");
        // 0 when nothing is cached or the entry is not a List.
        if (sPatientAccess instanceof List) {
            return ((List) sPatientAccess).size();
        }
        return 0;
    }

    public static ArrayList<PatientAccess> getPatientAccessList() {
        final Object sPatientAccess = getCacheValue("keep_sPatientAccess");
        if (sPatientAccess != null) {
            return (ArrayList<PatientAccess>) sPatientAccess;
        }
        // The empty list is new and not stored, so adding to it does not change the cache; a
        // cached list is returned as is, so changes to it do.
        return new ArrayList<>();
    }

    public static String getPatientAccountId(int patientIndex) {
        PatientAccess patientAccess = getPatientAccess(patientIndex);
        // Returns "" for an index with no entry.
        return patientAccess == null ? "" : patientAccess.getAccountId();
    }

    public static Bitmap getPatientPhoto(Context context, int patientIndex) {
        PatientAccess patientAccess = getPatientAccess(patientIndex);
        // Null for an index with no entry.
        return patientAccess != null ? patientAccess.getPhoto(context, false) : null;
    }

    public static boolean isValidPatientIndex(int index) {
        // -1 counts as valid because it stands for no selected patient. Example: with 3 entries,
        // -1 through 2 pass and 3 fails.
        return index >= -1 && index < getPatientAccessList().size();
    }

    public static boolean isProxyIndex(int index) {
        // Example: for a patient user, index 0 (themselves) is not proxy while 1 or -1 are; for a
        // proxy user every index, 0 included, is proxy.
        return (index != 0 || SessionStore.isUserProxy());
    }

    // Clears the photo URI stored for the patient at the given index.
    public static void clearPatientPhoto(int patientIndex) {
        // An index with no entry is ignored by setAccessPhotoUri.
        setAccessPhotoUri(patientIndex, null);
    }

    static void setAccessPhotoUri(int patientIndex, Uri uri) {
        // The change is made on the cached object, so later getPatientAccess calls see the new
        // URI; an index with no entry makes this a no-op.
        PatientAccess patientAcccess = getPatientAccess(patientIndex);
        if (patientAcccess != null) {
            patientAcccess.setPhotoUri(uri);
        }
    }

    public static int indexOfPatient(IWPPatient patient) {
        // List.indexOf matches by PatientAccess equality and gives -1 when the patient is absent
        // or no list is cached.
        return SessionStore.getPatientAccessList().indexOf(patient);
    }

    public static boolean isWebAppSupported() {
        // Whether the user is a proxy is passed on, so the answer can differ between proxy and
        // patient logins.
        return LoginTokenManager.isNppMobileOptimizedJumpAvailable(isUserProxy());
    }

    public static boolean isWebAppAndMedicationsAvailable() {
        // This and isMedicationsOnlyAvailable never both return true: both need the medications
        // bit, one with web app support and one without.
        return isWebAppSupported() && hasMoMedications();
    }

    public static boolean isMedicationsOnlyAvailable() {
        return !isWebAppSupported() && hasMoMedications();
    }
    ///////////////////////////////////////////////////////////////////////////
    // Access/Feature checking
    ///////////////////////////////////////////////////////////////////////////

    public static UserContext getUserContext() {
        // Built new on each call from the current server and user, so later changes to either are
        // picked up.
        return ContextProvider.getInstance().createUserContext(getServer(), getUser());
    }

    public static PatientContext getPatientContext() {
        // The current patient access is null when no patient is selected, and it is passed on as
        // is.
        return ContextProvider.getInstance()
                              .createPatientContext(getServer(), getUser(), getCurrentPatientAccess());
    }

    public static IWPPerson getPersonByAccountId(String accountId) {
        // "-1" and the logged-in user's own account id both resolve to the user; any other id is
        // looked up in the patient list, giving null when no entry matches. A session must exist,
        // because getUser() is dereferenced.
        if (!"-1".equals(accountId) && !getUser().getAccountId().equals(accountId)) {
            for (PatientAccess patientAccess : getPatientAccessList()) {
                if (accountId.equals(patientAccess.getAccountId())) {
                    return patientAccess;
                }
            }
            return null;
        } else {
            return getUser();
        }
    }

    public static IWPPerson getCurrentPerson() {
        IWPPerson currentPerson;
        // Falls back to the logged-in user when no patient is selected or the index has no entry.
        if (getCurrentPatientAccess() == null) {
            currentPerson = getUser();
        } else {
            currentPerson = getCurrentPatientAccess();
        }
        return currentPerson;
    }

    public static boolean hasAnyAccess(Set<String> accessKeySet) {
        return hasAnyAccessFor(accessKeySet, getCurrentPatientAccess());
    }

    public static boolean hasAnyAccessAt(Set<String> accessKeySet, int index) {
        return hasAnyAccessFor(accessKeySet, getPatientAccess(index));
    }

    private static boolean hasAnyAccessFor(Set<String> accessKeySet, IWPPatient patient) {
        // A null set means no requirement and passes; an empty set fails because the loop finds
        // nothing. Example: {"A","B"} passes when the patient has "b" enabled, since matching
        // ignores case.
        if (accessKeySet == null) {
            return true;
        }
        for (String feature : accessKeySet) {
            if (hasAccessKeyForPatient(feature, patient)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAccessKey(String key) {
        return hasAccessKeyForPatient(key, getCurrentPatientAccess());
    }

    public static boolean hasAccessKeyAt(String key, int index) {
        return hasAccessKeyForPatient(key, getPatientAccess(index));
    }

    public static boolean hasAccessKeyForPatient(String key, IWPPatient patient) {
        // Also covers null, since instanceof is false for null.
        if (!(patient instanceof PatientAccess)) {
            return false;
        }

        PatientAccess pa = (PatientAccess) patient;
        if (pa.getEnabledFeatures() == null) {
            return false;
        }
        for (String sKey : pa.getEnabledFeatures()) {
            // Case-insensitive: "clinicalinfo" matches an enabled "CLINICALINFO".
            if (sKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Patients are checked against the PatientAccess enabled features, and the logged-in user
     * against the AuthenticateResponse ones. Any other person type returns false.
     */
    public static boolean hasAccessKeyForPerson(String key, IWPPerson person) {
        if (person == null) {
            return false;
        }
        if (person instanceof PatientAccess) {
            PatientAccess pa = (PatientAccess) person;
            // contains compares with equals, so this check is case-sensitive, unlike
            // hasAccessKeyForPatient.
            return pa.getEnabledFeatures().contains(key);
        } else if (person instanceof epic.mychart.android.library.general.AuthenticateResponse) {
            epic.mychart.android.library.general.AuthenticateResponse user = (epic.mychart.android.library.general.AuthenticateResponse) person;
            return user.getEnabledFeatures().contains(key);
        }

        return false;
    }

    public static boolean hasProviderPhotos() {
        return hasFeature2016(epic.mychart.android.library.general.AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
    }

    public static boolean hasH2GActions() {
        return hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GActions);
    }

    public static boolean hasMoMedications() {
        return hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.MO_MEDICATIONS);
    }

    public static boolean hasFeature2014(epic.mychart.android.library.general.AuthenticateResponse.Available2014Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2014");
        // Every bit set in f must also be set in the descriptor. Example: descriptor 10 (binary
        // 1010) with f worth 2 gives 10 & 2 = 2, true; with f worth 4 it gives 0, false; a missing
        // descriptor gives false.
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2015(epic.mychart.android.library.general.AuthenticateResponse.Available2015Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2015");
        // Same bitmask test as hasFeature2014, against the value stored for 2015; the other years
        // below follow the same pattern.
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2016(epic.mychart.android.library.general.AuthenticateResponse.Available2016Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2016");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2017(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2017");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2018(epic.mychart.android.library.general.AuthenticateResponse.Available2018Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2018");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2019");
        // startSession uses this check for affiliate branding, and hasH2GActions and
        // hasMoMedications use it too, so all of them read false before startSession.
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2020(epic.mychart.android.library.general.AuthenticateResponse.Available2020Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2020");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2021(epic.mychart.android.library.general.AuthenticateResponse.Available2021Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2021");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    public static boolean hasFeature2022(epic.mychart.android.library.general.AuthenticateResponse.Available2022Features f) {
        Long descriptor = (Long) getCacheValue("keep_features2022");
        return descriptor != null && (descriptor.longValue() & f.getValue()) == f.getValue();
    }

    static AuditLog getAuditLog() {
        return (AuditLog) getCacheValue("keep_auditLog");
    }

    public static SessionTicket getSessionTicket() {
        // Null when no ticket is stored or the stored value is some other type.
        return getCacheValue("keep_sTicket") instanceof SessionTicket ? (SessionTicket) getCacheValue("keep_sTicket") : null;
    }

    public static boolean isShowNonProductionWarning() {
        return getCacheValue("keep_showNonProductionWarning") != null && (Boolean) getCacheValue("keep_showNonProductionWarning");
    }

    // Two-factor authentication
    public static epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return (epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus) getCacheValue("keep_status");
    }

    public static String getAllowed() {
        return (String) getCacheValue("keep_allowed");
    }

    public static boolean isTrusted() {
        // A missing entry, as when no two-factor status came back, reads as false.
        return getCacheValue("keep_trusted") != null && (Boolean) getCacheValue("keep_trusted");
    }

    public static String getMaskedEmail() {
        return (String) getCacheValue("keep_maskedemail");
    }

    public static String getMaskedPhone() {
        return (String) getCacheValue("keep_maskedphone");
    }

    public static String getWebsiteName() {
        Object sWebsiteName = getCacheValue("keep_websitename");
        // Returns "" when no website name is stored.
        return sWebsiteName == null ? "" : (String) sWebsiteName;
    }

    public static String getBrandName() {
        return (String) getCacheValue("keep_mychartbrandname");
    }

    public static ArrayList<Medication> getMedicationList() {
        // Not a keep_ key, so a patient switch or onFeatureExited removes it and this then returns
        // null.
        return (ArrayList) getCacheValue(".utilities.Session#KEY_MEDICATIONLIST");
    }

    public static void setMedicationList(List<Medication> medications) {
        putCacheValue(".utilities.Session#KEY_MEDICATIONLIST", medications);
    }

    public static void clearMedicationList() {
        removeCacheEntry(".utilities.Session#KEY_MEDICATIONLIST");
    }

    // Returns the last readings for the given link ID
    public static Map<String, Date> getLastReadings(String linkID) {
        // The outer and inner maps are created on first use; the map returned is the cached one,
        // so entries callers add to it stay in the session.
        Object sLastReadingsMap = getCacheValue(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
        if (sLastReadingsMap == null) {
            Map<String, Date> LastReadings = new HashMap<>();
            Map<String, Map<String, Date>> map = new HashMap<>();
            map.put(linkID, LastReadings);
            putCacheValue(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS", map);
            // Re-reading returns the very map just stored.
            sLastReadingsMap = getCacheValue(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
        }
        Map<String, Map<String, Date>> map = (Map<String, Map<String, Date>>) sLastReadingsMap;
        Map<String, Date> readingsList = map.get(linkID);
        if (readingsList == null) {
            map.put(linkID, new HashMap<String, Date>());
            // An unknown link ID gets its own empty map, stored before it is returned.
            readingsList = map.get(linkID);
        }

        return readingsList;
    }

    public static List<FlowsheetReading> getFlowsheetReadings(String linkID) {
        Object sFlowsheetReadings = getCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS");

        if (sFlowsheetReadings == null) {
            // Unlike getLastReadings, nothing is created here: null when no readings were set for
            // any link ID, and also for an unknown link ID.
            return null;
        }

        Map<String, List<FlowsheetReading>> sFlowsheetReadingsMap = (Map<String, List<FlowsheetReading>>) sFlowsheetReadings;
        return sFlowsheetReadingsMap.get(linkID);
    }

    public static void setFlowsheetReadings(String linkID, List<FlowsheetReading> flowsheetReadingsList) {
        Object sFlowsheetReadings = getCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS");

        if (sFlowsheetReadings == null) {
            Map<String, List<FlowsheetReading>> sFlowsheetReadingsMap = new HashMap<>();
            putCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS", sFlowsheetReadingsMap);
            sFlowsheetReadings = getCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS");
        }

        Map<String, List<FlowsheetReading>> sFlowsheetReadingsMap = (Map<String, List<FlowsheetReading>>) sFlowsheetReadings;
        // Removing first gives the same result as put alone; the list is kept by reference, so
        // later edits by the caller show up here.
        sFlowsheetReadingsMap.remove(linkID);
        sFlowsheetReadingsMap.put(linkID, flowsheetReadingsList);
    }

    public static Map<String, FlowsheetRowWithReadings> getFullReadingsMap(String linkID) {
        Object sFlowsheetFullRowWithReadings = getCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
        if (sFlowsheetFullRowWithReadings == null) {
            Map<String, FlowsheetRowWithReadings> FlowsheetFullRowWithReadings = new HashMap<>();
            Map<String, Map<String, FlowsheetRowWithReadings>> map = new HashMap<>();
            map.put(linkID, FlowsheetFullRowWithReadings);
            putCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP", map);
            // Re-reading returns the very outer map just stored, with the empty map for linkID
            // already in it.
            sFlowsheetFullRowWithReadings = getCacheValue(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
        }
        Map<String, Map<String, FlowsheetRowWithReadings>> map = (Map<String, Map<String, FlowsheetRowWithReadings>>) sFlowsheetFullRowWithReadings;
        Map<String, FlowsheetRowWithReadings> readingsMap = map.get(linkID);
        if (readingsMap == null) {
            map.put(linkID, new HashMap<String, FlowsheetRowWithReadings>());
            readingsMap = map.get(linkID);
        }

        // The map returned is live, so entries added by callers stay until clearFlowsheetData or a
        // patient switch.
        return readingsMap;
    }

    /*
     * Returns an array of adjusted FlowsheetRowWithReadings objects for the current linkID. To Add an adjusted row to
     * this array, see the addAdjustedRow function.
     * To clear flowsheet data from the store, see clearFlowsheetData()
     */
    public static List<FlowsheetRowWithReadings> getAdjustedRows(String linkID) {
        // The outer map is created on first use; the list returned is live, so addAdjustedRow and
        // direct adds to it land in the same place.
        Object sAdjustedRowsList = getCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        if (sAdjustedRowsList == null) {
            putCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
            sAdjustedRowsList = getCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        }

        Map<String, List<FlowsheetRowWithReadings>> map = (Map<String, List<FlowsheetRowWithReadings>>) sAdjustedRowsList;

        List<FlowsheetRowWithReadings> currentAdjustedRowsList = map.get(linkID);

        if (currentAdjustedRowsList == null) {
            map.put(linkID, new ArrayList<FlowsheetRowWithReadings>());
            currentAdjustedRowsList = map.get(linkID);
        }

        return currentAdjustedRowsList;
    }

    /*
     * Adds the passed in row to the array of adjusted rows for the current linkID.
     */
    public static void addAdjustedRow(String linkID, FlowsheetRowWithReadings newAdjustedRow) {
        Object sAdjustedRowsList = getCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        if (sAdjustedRowsList == null) {
            putCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
            sAdjustedRowsList = getCacheValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        }

        Map<String, List<FlowsheetRowWithReadings>> map = (Map<String, List<FlowsheetRowWithReadings>>) sAdjustedRowsList;

        List<FlowsheetRowWithReadings> currentAdjustedRowsList = map.get(linkID);

        if (currentAdjustedRowsList == null) {
            map.put(linkID, new ArrayList<FlowsheetRowWithReadings>());
            currentAdjustedRowsList = map.get(linkID);
        }

        // Rows are appended in call order, duplicates included.
        currentAdjustedRowsList.add(newAdjustedRow);
    }

    /*
     * Removes any stored flowsheet data.
     */
    public static void clearFlowsheetData() {
        // After this, the getters that create on demand start again from empty maps, and
        // getFlowsheetReadings returns null.
        removeCacheEntry(".utilities.Session#KEY_FLOWSHEET_READINGS");
        removeCacheEntry(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
        removeCacheEntry(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
        removeCacheEntry(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
    }


    ///////////////////////////////////////////////////////////////////////////
    // Lookups under the names screens use
    ///////////////////////////////////////////////////////////////////////////

    public static WebServer getCurrentServer() {
        // This and the next two forwards all return the same cached server as getServer.
        return getServer();
    }

    public static WebServer getOrganization() {
        return getServer();
    }

    public static WebServer getCurrentOrganization() {
        return getServer();
    }

    public static String getOrganizationName() {
        WebServer server = getServer();
        // Returns "" when no server is stored.
        return server == null ? "" : server.getName();
    }

    public static String getAffiliateWebsiteName() {
        return getWebsiteName();
    }

    public static epic.mychart.android.library.general.AuthenticateResponse getCurrentUser() {
        // Returns the same cached user as getUser, null before a session.
        return getUser();
    }

    public static epic.mychart.android.library.general.AuthenticateResponse getAuthenticateResponse() {
        return getUser();
    }

    public static String getAccountId() {
        return getLocalAccountId();
    }

    public static String getUsername() {
        return getPatientUsername();
    }

    public static boolean getUserProxy() {
        return isUserProxy();
    }

    public static PatientAccess getCurrentPatient() {
        return getCurrentPatientAccess();
    }

    public static int getCurrentPatientIndex() {
        return getLocalUserIndex();
    }

    public static PatientContext getCurrentContext() {
        return getPatientContext();
    }

    public static PatientAccess getPatient(int index) {
        return getPatientAccess(index);
    }

    public static ArrayList<PatientAccess> getPatientAccesses() {
        return getPatientAccessList();
    }

    public static int getPatientCount() {
        return getPatientAccessCount();
    }

    public static void resetServer(Context context, int index) {
        // Only changes the selected patient index through setLocalUserIndex; the stored server is
        // untouched.
        setLocalUserIndex(context, index);
    }

    public static void switchLocalUser(Context context, int index) {
        // Same effect as resetServer; an unchanged index does nothing.
        setLocalUserIndex(context, index);
    }

    public static AuthenticationService.LoginResult getLoginResult() {
        return getLoginStatus();
    }

    public static TermsConditionsEnum getTermsOption() {
        return getTermsConditions();
    }

    public static TermsConditionsEnum getTermsConditionsStatus() {
        return getTermsConditions();
    }

    public static String getTwoFactorDestinations() {
        return getAllowed();
    }

    public static String getTwoFactorPrimaryContact() {
        // The primary contact is the masked email and the secondary one the masked phone; both are
        // null when the login gave no two-factor status.
        return getMaskedEmail();
    }

    public static String getTwoFactorSecondaryContact() {
        return getMaskedPhone();
    }

    public static boolean isRememberDeviceEnabled() {
        return isTrusted();
    }

    public static boolean hasSecurityPoint(String key) {
        return hasAccessKey(key);
    }

    public static boolean hasWebFeature(String key) {
        return hasAccessKey(key);
    }

    public static boolean isFeatureEnabled(String key, int patientIndex) {
        return hasAccessKeyAt(key, patientIndex);
    }

    public static boolean has2015Feature(epic.mychart.android.library.general.AuthenticateResponse.Available2015Features f) {
        return hasFeature2015(f);
    }

    public static boolean has2017Feature(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features f) {
        return hasFeature2017(f);
    }

    public static boolean is2017FeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features f) {
        return hasFeature2017(f);
    }

    public static boolean is2019FeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features f) {
        return hasFeature2019(f);
    }

    public static boolean is2020FeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2020Features f) {
        return hasFeature2020(f);
    }

    public static boolean isFeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features f) {
        return hasFeature2017(f);
    }

    public static boolean isFeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2018Features f) {
        return hasFeature2018(f);
    }

    public static boolean allowsExternalActions() {
        return hasH2GActions();
    }

    public static boolean hidesExternalBanners() {
        // True when the H2G_ENABLED bit is clear, which includes the case where no 2017 features
        // are stored.
        return !hasFeature2017(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features.H2G_ENABLED);
    }

    public static boolean canViewClinicalInfo() {
        // Checks the current patient's enabled features, ignoring case; false when no patient is
        // selected.
        return hasAccessKey("CLINICALINFO");
    }

    public static boolean isWebMedicationsEnabled() {
        return isWebAppAndMedicationsAvailable();
    }

    public static boolean canLoadWebMedications() {
        return isWebAppAndMedicationsAvailable();
    }

    public static boolean supportsRefillRxId() {
        return isAllowRxRefill();
    }

    public static boolean requiresSupportedDeviceVersion() {
        // Constant true; no session state is read.
        return true;
    }

    public static void onFeatureExited() {
        // Only the medication list goes; flowsheet data stays until clearFlowsheetData or a
        // patient switch.
        clearMedicationList();
    }

    public static Map<String, Date> getLastReadingDates(String linkID) {
        // Returns the live map that getLastReadings creates on demand.
        return getLastReadings(linkID);
    }

    public static List<FlowsheetReading> getReadings(String linkID) {
        return getFlowsheetReadings(linkID);
    }

    public static void putReadings(String linkID, ArrayList<FlowsheetReading> readings) {
        // The list is stored by reference, replacing any earlier readings for linkID.
        setFlowsheetReadings(linkID, readings);
    }

    public static List<FlowsheetRowWithReadings> getRowsWithReadings(String linkID) {
        return getAdjustedRows(linkID);
    }

    public static void addRowWithReadings(String linkID, FlowsheetRowWithReadings row) {
        addAdjustedRow(linkID, row);
    }
}

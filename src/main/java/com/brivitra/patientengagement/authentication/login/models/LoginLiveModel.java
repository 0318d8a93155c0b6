package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LoginLiveModel extends LiveModel implements OnWebServiceCompleteListener<LoadPhonebookEntriesResponse>,
        OrganizationLoginHelper.IOrganizationUpdateListener {
    private MutableLiveData<List<OrganizationLogin>> _orgs;
    private WeakReference<Context> _weakContext;
    private boolean _invalidData = false;

    private String _preloginExtensibilityAutoStartOrgId;
    private boolean _preloginExtensibilityAutoStartPasscode;
    private boolean _preloginExtensibilityAutoStartBiometrics;
    private boolean _shouldAutoStartOrgSelection;

    /**
     * Static, so once it is set, the deep-link auto launch stays suppressed for every instance of
     * this model in the process.
     */
    private static boolean s_autoLaunchSecondaryLogin = false;
    private String _orgIdForAutoLaunchLogin;


    /**
     * Main listener, plus a HashMap containing listeners listening for changes on a specific org.
     * <String=orgId></String>
     */
    private WeakReference<IOrganizationUpdateListener> _mainOrgUpdateListener;
    private HashMap<String, List<WeakReference<IOrganizationUpdateListener>>> _orgListeners = new HashMap<>();

    private boolean _autoStartSignUp;

    public boolean _isLoggingIn;

    /////////////////////////////////////////////////////////
    //Shared preference key
    /////////////////////////////////////////////////////////
    public static final String PREF_WEBSERVERS = "Preference_Webservers";

    /**
     * Default data provider that loads phonebook entries through IAuthenticationComponentHostingApplication.
     */
    private static class DefaultOrganizationLoginProvider implements IOrganizationLoginModelDataProvider {
        @Override
        public void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> loadPhonebookEntriesListener) {
            IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
            if (hostingApplication != null) {
                hostingApplication.loadPhonebookEntries(context, loadPhonebookEntriesListener);
            } else {
                // Trigger a failure onWebServiceComplete() in LoginLiveModel by passing a null LoadPhonebookEntriesResponse
                // so that LoginLiveModel can update the _loadingStatus to FAILURE and change the value of _orgs to null.
                loadPhonebookEntriesListener.onWebServiceComplete(null);
            }
        }
    }

    /**
     * Gets the set of organization logins.
     * @param context The Android context.
     * @return The corresponding set of organization logins.
     */
    public LiveData<List<OrganizationLogin>> getOrganizations(Context context) {
        return getOrganizations(context, new DefaultOrganizationLoginProvider());
    }

    /**
     * Gets the set of organization logins. Allows dependency injection
     * @param context The Android context.
     * @param provider Provides the data to generate organization logins. Typically a web service layer.
     * @return The corresponding set of organization logins.
     */
    public LiveData<List<OrganizationLogin>> getOrganizations(Context context, IOrganizationLoginModelDataProvider provider) {
        // A new MutableLiveData is created on a reload, so observers attached to the previous
        // instance stop receiving updates. Callers have to observe the returned instance again
        // after an invalidation.
        if (_orgs == null || _invalidData) {
            _orgs = new MutableLiveData<>();
            loadOrganizations(context, provider);
            // The flag is reset only after the load has been started. If the provider calls back
            // synchronously, as the default one does when there is no hosting application, the
            // callback sets the new _orgs instance.
            _invalidData = false;
        }
        return _orgs;
    }

    public void markAutoStartSecondaryLogin() {
        s_autoLaunchSecondaryLogin = true;
    }

    /**
     * Tries to reload the organizations from the phonebook if they previously failed to load
     * @param context The Android context
     */
    public void tryToReloadOrganizations(Context context) {
        // Only a failed load is retried. A load that is already LOADING or has succeeded is left
        // alone.
        if (_loadingStatus == LoadingStatus.FAILURE) {
            loadOrganizations(context, new DefaultOrganizationLoginProvider());
        }
    }

    /**
     * Load the list of orgs from the phonebook
     * @param context The Android context
     * @param provider Provides the data to generate organization logins. Typically a web service layer.
     */
    private void loadOrganizations(Context context, IOrganizationLoginModelDataProvider provider) {
        // Guard against overlapping requests. A second call while LOADING is dropped, and its
        // provider is never asked for data.
        if (_loadingStatus == LoadingStatus.LOADING) {
            return; // Make sure we don't reload orgs if we're already loading orgs
        }
        _loadingStatus = LoadingStatus.LOADING;

        // Only a weak reference is kept, so the model never holds the Context alive. If the
        // context is gone by the time the response arrives, onWebServiceComplete treats the load
        // as failed.
        _weakContext = new WeakReference<>(context);
        // Clears the published list before the request starts, so observers see null while LOADING
        // instead of the previous set of orgs.
        _orgs.setValue(null);
        provider.loadPhonebookEntries(context, this);
    }

    public void onPhonebookChanged(Context context) {
        // The data is marked stale even when context is null, so the next getOrganizations call
        // still reloads.
        _invalidData = true;

        if (context == null) {
            return;
        }

        //Update webservers since it should have changed
        SharedPreferences.Editor editor = context.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit();
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The favorites preference is overwritten with either the installation ID or an empty
        // string. Any stored favorites under this key, including the custom server entry, are
        // replaced.
        String s = (applicationAPI != null && applicationAPI.isAnalyticsEnabled()) ? applicationAPI.getInstallationId(context) : "";
        editor.putString(PREF_WEBSERVERS, s);
        editor.apply();
    }

    /**
     * Helper function to return the favorited organizations. Will return an empty list if
     * organizations haven't loaded or if the user hasn't favorited any organizations
     * @param context The Android context
     * @return A list of favorited organizations.
     */
    public List<OrganizationLogin> getFavoritedOrgs(final Context context) {
        List<OrganizationLogin> orgs = new ArrayList<>();
        // Returns an empty list unless the last load succeeded and a list is present.
        if (_loadingStatus == LiveModel.LoadingStatus.SUCCESS && _orgs.getValue() != null) {
            for (OrganizationLogin login : _orgs.getValue()) {
                // A favorite order of -1 means the org is not favorited.
                if (OrganizationLoginHelper.getFavoriteOrder(context, login) != -1) {
                    orgs.add(login);
                }
            }
        }

        //Sort in order of favorited
        Collections.sort(orgs, (org1, org2) -> {
            int order1 = OrganizationLoginHelper.getFavoriteOrder(context, org1);
            int order2 = OrganizationLoginHelper.getFavoriteOrder(context, org2);
            return Integer.compare(order1, order2);
        });

        return orgs;
    }

    /**
     * Tries to add the custom server to the list of orgs current found in the login model, if there's a custom server.
     * This also adds the custom server to the list of favorited servers.
     * @param context The Android context.
     * @param loginFragment The associated login fragment. Observes the orgs if a new dataset has to be created.
     * @return Whether or not the server was added to the list of organizations.
     */
    public boolean tryAddCustomServer(Context context, LoginFragment loginFragment) {
        if (context == null || loginFragment == null) {
            return false;
        }
        // The list is not changed while a load is running, because the callback would replace it
        // anyway.
        if (_loadingStatus == LoadingStatus.LOADING) {
            return false;
        }
        List<OrganizationLogin> orgs = new ArrayList<>();
        if (_orgs != null && _orgs.getValue() != null) {
            // We have existing orgs.
            orgs = _orgs.getValue();
        } else {
            // Let's make an empty dataset. If this fails we won't have an org, so we won't need
            // to set and update the dataset. If this succeeds, we will need to set a dataset for
            // displaying.
            _orgs = new MutableLiveData<>();
            _orgs.observe(loginFragment, loginFragment);
        }

        //Check if custom server is already in list
        for (OrganizationLogin org : orgs) {
            // Adding is skipped if the custom server is already present, so it is never added
            // twice.
            if (org.getOrgId().equals("CUSTOMSERVERORGID")) {
                return false;
            }
        }

        // Get custom server phonebook entry
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null) {
            return false;
        }
        IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry = hostingApplication.getCustomServerPhonebookEntry(context);
        if (phonebookEntry == null) {
            return false;
        }

        //Add new custom server entry to list of orgs
        OrganizationLogin customLogin = OrganizationLogin.getInstance(context, phonebookEntry, LocaleUtil.getMyChartLocale().getLanguage(), this);
        orgs.add(customLogin);

        //Ensure that the custom server is added to favorites
        SharedPreferences pref = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
        // Puts the custom server ID first in the caret-separated favorites string, for example
        // "B^" becomes "CUSTOMSERVERORGID^B^".
        String updatedFavorites = "CUSTOMSERVERORGID^" + pref.getString(PREF_WEBSERVERS, "");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_WEBSERVERS, updatedFavorites);
        editor.apply();

        //Save new list of orgs
        _loadingStatus = LoadingStatus.SUCCESS;
        _orgs.setValue(orgs);

        return true;
    }

    /**
     * Remove the custom server from the list of orgs found in the login model, if there's a custom server.
     * This also remove the custom server from the list of favorited servers.
     * @param context The Android context.
     * @return Whether or not the server was removed from the list of organizations.
     */
    public boolean tryRemoveCustomServer (Context context){
        if (context == null) {
            return false;
        }
        if (_loadingStatus == LoadingStatus.LOADING) {
            return false;
        }
        if (_orgs == null || _orgs.getValue() == null) {
            return false;
        }

        List<OrganizationLogin> orgs = _orgs.getValue();

        //Check if custom server is an LoginOrganization in the list
        OrganizationLogin customServer = null;
        // The loop does not break, so if the ID appears more than once, the last match is the one
        // removed.
        for (OrganizationLogin org : orgs) {
            if (org.getOrgId().equals("CUSTOMSERVERORGID")) {
                customServer = org;
            }
        }
        if (customServer == null) {
            return false;
        }

        //Remove custom server LoginOrganization object from _orgs
        orgs.remove(customServer);

        //Remove custom server from favorite servers, shared pref
        SharedPreferences pref = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
        // Removes every occurrence of the ID together with its trailing caret, which undoes the
        // prefix added in tryAddCustomServer.
        String updatedFavorites = pref.getString(PREF_WEBSERVERS, "").replace("CUSTOMSERVERORGID^", "");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_WEBSERVERS, updatedFavorites);
        editor.apply();

        //Save new list of orgs
        if (orgs.size() == 0) {
            // Make sure _loadingStatus is a failure so we give the user an option to refresh the page instead of being stuck unable to login (any orgs)
            _loadingStatus = LoadingStatus.FAILURE;
        } else {
            _loadingStatus = LoadingStatus.SUCCESS;
        }
        _orgs.setValue(orgs);


        return true;
    }

    /**
     * Returns an organization given its ID
     * @param orgId The organization's ID to use for lookup
     * @return Returns the org with that ID, otherwise null
     */
    public OrganizationLogin getOrganization(String orgId) {
        if (_orgs != null && _orgs.getValue() != null) {
            for (OrganizationLogin curOrg : _orgs.getValue()) {
                // Compares with StringUtils.areEqual, so a null orgId is handled inside that
                // helper rather than by calling equals on it.
                if (StringUtils.areEqual(curOrg.getOrgId(), orgId)) {
                    return curOrg;
                }
            }
        }
        return null;
    }

    /**
     * Makes sure every loaded organization is fully loaded for the current locale.
     * @param context The Android context
     */
    public void ensureOrganizationsAreLoaded(Context context) {
        if (_orgs != null && _orgs.getValue() != null) {
            String language = LocaleUtil.getMyChartLocale().getLanguage();
            for (OrganizationLogin login : _orgs.getValue()) {
                // Each org is passed this model as its update listener, so its updates come back
                // through onOrgUpdated.
                login.ensureFullyLoaded(context, language, this);
            }
        }
    }

    /**
     * Returns the org ID to autostart login for.
     * @return The org ID to autostart login for.
     */
    public String getOrgIdForAutoLaunchLogin() {
        return _orgIdForAutoLaunchLogin;
    }

    /**
     * Sets this login model to auto start login for the provided org.
     * @param context Context to use to favorite the organization
     * @param orgId Org ID of org to auto start login for
     * @param autoStartSignUp Whether we should be signing up or logging in
     */
    public void setAutoStartLoginForOrg(final Context context, final String orgId, final boolean autoStartSignUp) {
        setOrgIdForAutoLaunchLogin(orgId);
        this._autoStartSignUp = autoStartSignUp;
        // Besides recording the target org, this also writes it into the preferred servers through
        // OrganizationLoginHelper.
        ensureOrgIsFavorited(context, orgId);
    }

    /**
     * Tells the login model to auto start the prelogin biometrics experience from the org at the passed org ID.
     */
    public void setShouldAutoStartPreloginBiometics(String orgId) {
        // Both prelogin setters share one org ID, so the later call decides which org is used for
        // either experience.
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartBiometrics = true;

    }

    /**
     * Tells the login model to auto start the passcode experience from the org at the passed org
     */
    public void setShouldAutoStartPreloginPasscode(String orgId) {
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartPasscode = true;
    }

    public void invalidateLoginModelOrgs() {
        _invalidData = true;
    }

    public interface IOrganizationLoginModelDataProvider {
        void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> loadPhonebookEntriesListener);
    }

    /**
     * Allows the host to ensure that the organization will be favorited.
     * @param context Context to use to favorite organization.
     * @param orgId Org ID of organization to ensure is favorited.
     */
    private void ensureOrgIsFavorited(Context context, String orgId) {
        OrganizationLoginHelper.addWebServerToPreferred(context, orgId);
    }

    @Override
    public void onWebServiceComplete(LoadPhonebookEntriesResponse phonebookEntriesResponse) {
        Context context = null;
        if (_weakContext != null) {
            context = _weakContext.get();
        }

        Intent broadcastIntent = new Intent("LoginFragment.PhonebookDataLoadedEvent");
        // The response is also treated as a failure if the context was collected while the request
        // was running, because OrganizationLogin instances and the broadcast both need a live
        // context.
        if (phonebookEntriesResponse == null || context == null) {
            _loadingStatus = LoadingStatus.FAILURE;
            _orgs.setValue(null);
        } else {
            _loadingStatus = LoadingStatus.SUCCESS;
            // If there's no new data, don't change _orgs.
            if (!(_orgs.getValue() != null && _orgs.getValue().size() != 0 && phonebookEntriesResponse.getRetrievedFromCache())) {
                String language = LocaleUtil.getMyChartLocale().getLanguage();
                List<OrganizationLogin> retVal = new ArrayList<>();
                List<IAuthenticationComponentAPI.IPhonebookEntry> entries = phonebookEntriesResponse.getPhonebookEntries();
                for (IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry : entries) {
                    OrganizationLogin organizationLogin = OrganizationLogin.getInstance(context, phonebookEntry, language, LoginLiveModel.this);
                    retVal.add(organizationLogin);
                }
                _orgs.setValue(retVal);
            }
            // The broadcast goes out only on success; on failure observers see _orgs set to null
            // and the status set to FAILURE instead.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Notifies other view models using this live model that the organization data might've changed.
     */
    public void notifyOrgChanged() {
        if (_orgs != null) {
            // Sets the same value again so that observers are notified even though the list itself
            // has not changed.
            _orgs.setValue(_orgs.getValue());
        }
    }

    /**
     * Gets the current prelogin extensibility org ID
     * @return Prelogin extensibility org ID
     */
    public String getAutoStartPreloginOrgId() {
        return _preloginExtensibilityAutoStartOrgId;
    }

    ////////
    // Methods to let us know whether to auto start.
    ///////

    /**
     * Returns whether we should auto start the prelogin passcode experience
     * @return True - we should auto start. False - we shouldn't.
     */
    public boolean shouldAutoStartPreloginPasscode() {
        // Read-once flag: after one true result it resets, and later calls return false until the
        // setter runs again.
        if (_preloginExtensibilityAutoStartPasscode) {
            _preloginExtensibilityAutoStartPasscode = false; // Only want to auto-start once
            return true;
        }
        return false;
    }

    /**
     * Returns whether we should auto start the prelogin biometrics experience
     * @return True - we should auto start. False - we shouldn't.
     */
    public boolean shouldAutoStartPreloginBiometrics() {
        if (_preloginExtensibilityAutoStartBiometrics) {
            _preloginExtensibilityAutoStartBiometrics = false; // Only want to auto-start once
            return true;
        }
        return false;
    }

    public void setIsLoggingIn(boolean isLoggingIn) {
        this._isLoggingIn = isLoggingIn;
    }

    public boolean isLoggingIn() {
        return _isLoggingIn;
    }

    /**
     * Sets whether we should auto start org selection.
     *
     * @param shouldAutoStartOrgSelection Whether we should (true) or shouldn't (false) start org selection.
     */
    public void setAutoStartOrgSelection(boolean shouldAutoStartOrgSelection) {
        this._shouldAutoStartOrgSelection = shouldAutoStartOrgSelection;
    }

    /**
     * Returns whether we should auto start org selection.
     * @return True, we should start showing org login. False if we shouldn't.
     */
    public boolean shouldAutoStartOrgSelection() {
        return _shouldAutoStartOrgSelection;
    }

    /**
     * Sets the account that we will auto launch.
     * @param orgId ID of org to auto launch.
     */
    public void setOrgIdForAutoLaunchLogin(String orgId) {
        this._orgIdForAutoLaunchLogin = orgId;
    }

    /**
     * Returns whether the login experience should be auto launched for the provided org.
     *
     * @param login Organization data object with the latest info.
     * @return true if <code>setAutoStartLoginForOrg(Context, String, boolean)</code> was set to
     * auto launch the login experience for the provided login, or the deep link destination matches it.
     */
    public boolean shouldAutoStartSecondaryLogin(OrganizationLogin login) {
        // An explicit request for login on this org wins over the deep-link check. It is used
        // once, because the org ID is cleared afterwards, and it is ignored when sign up was
        // requested.
        if (!StringUtils.isBlank(_orgIdForAutoLaunchLogin) && !_autoStartSignUp && login.getOrgId().equals(_orgIdForAutoLaunchLogin)) {
            _orgIdForAutoLaunchLogin = null;
            return true;
        } else if (s_autoLaunchSecondaryLogin) {
            return false; // We've already launched a login intent
        } else {
            IDeepLinkComponentAPI deepLinkingAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkingAPI != null) {
                // Check to see if the user's current destination is set to the ID of this org, or this org plus some descriptor
                String currentScreen = deepLinkingAPI.getCurrentScreen();
                // Matches the org ID exactly or as the screen value followed by "-", for example
                // screen "ABC" matches orgs "ABC" and "ABC-2" but not "ABCD".
                if (!StringUtils.isBlank(currentScreen) && (login.getOrgId().equals(currentScreen) || login.getOrgId().startsWith(currentScreen + "-"))) {
                    // Sets the static flag so the deep-link launch happens only once across all
                    // orgs and instances.
                    s_autoLaunchSecondaryLogin = true;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns whether sign up should be auto launched for the provided org. Only returns true once.
     *
     * @param login Organization data object with the latest info.
     * @return true if <code>setAutoStartLoginForOrg(Context, String, boolean)</code> was set to
     * auto launch sign up for the provided login.
     */
    public boolean shouldAutoStartSignUp(OrganizationLogin login) {
        // Sign up is returned true only once. Clearing _autoStartSignUp keeps
        // _orgIdForAutoLaunchLogin set, so a later shouldAutoStartSecondaryLogin call can then
        // match the same org for login.
        if (!StringUtils.isBlank(_orgIdForAutoLaunchLogin) && _autoStartSignUp && login.getOrgId().equals(_orgIdForAutoLaunchLogin)) {
            boolean toReturn = _autoStartSignUp;
            _autoStartSignUp = false;
            return toReturn;
        } else {
            return false;
        }
    }

    /**
     * Sets the main listener that receives update events for every org
     * @param mainOrgUpdateListener The listener to listen for org events
     */
    public void listenForOrgUpdates(IOrganizationUpdateListener mainOrgUpdateListener) {
        // Only one main listener is held, and only weakly, so each call replaces the previous
        // listener.
        _mainOrgUpdateListener = new WeakReference<>(mainOrgUpdateListener);
    }

    /**
     * Tells this model to forward any updated org data to the passed listener
     * @param listener Listener to send update events to
     * @param login Org to listen for updates at
     */
    public void addListener(OrganizationLogin login, IOrganizationUpdateListener listener) {
        if (!_orgListeners.containsKey(login.getOrgId())) {
            _orgListeners.put(login.getOrgId(), new ArrayList<>());
        }
        List<WeakReference<IOrganizationUpdateListener>> listeners = _orgListeners.get(login.getOrgId());
        // Duplicates are not checked, so registering the same listener twice delivers each update
        // to it twice. Collected references stay in the list and are skipped when notifying.
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Allows the host to ensure that the organization will be favorited.
     * @param context Context to use to favorite organization.
     * @param login Org to ensure is favorited
     */
    public void ensureOrgIsFavorited(Context context, OrganizationLogin login) {
        ensureOrgIsFavorited(context, login.getOrgId());
    }

    /**
     * Forwards an org update event to the listeners registered for that org and to the main listener
     * @param organizationLogin The organization that has been updated
     */
    @Override
    public void onOrgUpdated(OrganizationLogin organizationLogin) {
        // Per-org listeners are notified first and the main listener last. Listeners whose
        // references have been collected are skipped.
        if (_orgListeners.containsKey(organizationLogin.getOrgId())) {
            List<WeakReference<IOrganizationUpdateListener>> listeners = _orgListeners.get(organizationLogin.getOrgId());
            for (WeakReference<IOrganizationUpdateListener> curListener : listeners) {
                IOrganizationUpdateListener listener = curListener.get();
                if (listener != null) {
                    listener.onOrgUpdated(organizationLogin);
                }
            }
        }

        // If we're listening for org updates, forward this model's org update events to the passed listener
        if (_mainOrgUpdateListener != null) {
            IOrganizationUpdateListener listener = _mainOrgUpdateListener.get();
            if (listener != null) {
                listener.onOrgUpdated(organizationLogin);
            }
        }
    }
}

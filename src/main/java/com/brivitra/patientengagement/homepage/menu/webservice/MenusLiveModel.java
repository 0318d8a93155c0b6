/*
 * Holds each person's home-page menu groups and quick-link items as LiveData. Both are loaded
 * through a data provider on first request and reloaded when a local broadcast arrives. getMenus
 * and getQuickLinkMenus go through initMenus, which registers the reload receiver once, creates
 * both holders and starts the first load. loadMenus records the loading status, stores the titles
 * and the hide list, and passes the response maps through setMenus and setQuickLinkMenus, which
 * filter items by application key before publishing. A failed load publishes empty maps, and
 * onCleared unregisters the receiver.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.IHomeMenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenusLiveModel extends LiveModel {
    /**
     * Keyed by person identifier, since getFeature looks up groups with IPEPerson.getIdentifier().
     */
    private MutableLiveData<Map<String, MenuGroup[]>> _menus;
    /**
     * Keyed by person id, as read back by getQuickLinks.
     */
    private MutableLiveData<Map<String, MenuItem[]>> _quickLinkMenus;
    /**
     * Set only by a successful load, so it stays null until one completes and keeps its old value
     * after a failure.
     */
    private Map<String, String> _menuTitles;
    private List<String> _personsHideCovidQuickAccess;
    /**
     * The receiver and manager are set together in initMenus and cleared together in onCleared; a
     * non-null receiver means it is already registered.
     */
    private BroadcastReceiver _broadcastReceiver;
    private LocalBroadcastManager _localBroadcastManager;

    public static void addExtraItemsForInternalBuilds(Map<String, MenuGroup[]> allPersonMenus) {
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Extra group is added only when the application component exists and reports a debug
        // build; otherwise the map is left untouched.
        if (applicationAPI != null && applicationAPI.isDebugBuild()) {
            // Each put reuses a key that is already present, so values are replaced but the key
            // set being iterated does not change.
            for (String key : allPersonMenus.keySet()) {
                MenuGroup[] keyedMenus = allPersonMenus.get(key);
                // A null entry for a person is skipped and left null.
                if (keyedMenus != null) {
                    // Copies the groups into an array one slot longer, so three groups become four
                    // with the internal group last.
                    MenuGroup[] internalMenuGroups = new MenuGroup[keyedMenus.length + 1];
                    for (int i = 0; i < keyedMenus.length; i++) {
                        internalMenuGroups[i] = keyedMenus[i];
                    }
                    internalMenuGroups[internalMenuGroups.length - 1] = MenuGroup.getMenuForInternalBuilds();
                    allPersonMenus.put(key, internalMenuGroups);
                }
            }
        }
    }

    /**
     * Called on the initial or explicitly requested load, so the success and failure hooks fire.
     */
    private void loadMenus(UserContext context, IMenuViewModelDataProvider provider) {
        loadMenus(context, provider, false);
    }

    /**
     * The receiver is registered only once per model and only when a Context is given. Later
     * broadcasts reload with the userContext captured by that first registering call.
     */
    private void initMenus(Context context, UserContext userContext, IMenuViewModelDataProvider provider, boolean reLoad) {
        if(context != null && _broadcastReceiver == null) {
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reloadMenus(userContext);
                }
            };
            _localBroadcastManager = LocalBroadcastManager.getInstance(context);
            _localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("MenuLiveModel.Reload_Menu"));
        }

        // The first call creates both holders and loads. Later calls load again only when reLoad
        // is true; otherwise the existing LiveData is returned with whatever value it holds.
        if (_menus == null) {
            _menus = new MutableLiveData<>();
            _quickLinkMenus = new MutableLiveData<>();
            loadMenus(userContext, provider);
        } else if (reLoad) {
            loadMenus(userContext, provider);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregistering stops the broadcast manager from reaching a model that has been cleared.
        if (_broadcastReceiver != null && _localBroadcastManager != null) {
            _localBroadcastManager.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
            _localBroadcastManager = null;
        }
    }

    public void onMenuLoadSucceeded() {
        // Intended to be overridden if you want to add behavior the triggers when the menu load succeeds
    }

    public void onMenuLoadFailed() {
        // Intended to be overridden if you want to add behavior the triggers when the menu load fails
    }

    /**
     * isReload is true only on the broadcast path (reloadMenus), which suppresses the hooks;
     * getQuickLinkMenus with reload true still fires them.
     */
    private void loadMenus(UserContext userContext, IMenuViewModelDataProvider provider, final boolean isReload) {
        _loadingStatus = LoadingStatus.LOADING;
        provider.loadData(userContext, new OnWebServiceCompleteListener<GetMenusResponse>() {
            @Override
            public void onWebServiceComplete(GetMenusResponse response) {
                _loadingStatus = LoadingStatus.SUCCESS;
                _menuTitles = response.getKeyedMenuTitles();
                _personsHideCovidQuickAccess = response.getPersonsHideCovidQuickAccess();
                Map<String, MenuGroup[]> menusMap = response.getKeyedMenus();
                // setMenus and setQuickLinkMenus publish with LiveData.setValue, which must run on
                // the main thread, so the provider's listeners need to be invoked there.
                MenusLiveModel.this.setMenus(menusMap);
                Map<String, MenuItem[]> qlMenusMap = response.getKeyedQuickLinkMenus();
                MenusLiveModel.this.setQuickLinkMenus(qlMenusMap);
                if (!isReload) {
                    onMenuLoadSucceeded();
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // The error can be null, since WebServiceMenuDataProvider reports an unavailable
                // home page by passing null.
                if (error != null && error.getInnerThrowable() != null) {
                    error.getInnerThrowable().printStackTrace();
                }
                _loadingStatus = LoadingStatus.FAILURE;
                // Publishing empty maps lets observers show no menus instead of a previous result.
                MenusLiveModel.this.setMenus(new HashMap<String, MenuGroup[]>());
                MenusLiveModel.this.setQuickLinkMenus(new HashMap<String, MenuItem[]>());
                if (!isReload) {
                    onMenuLoadFailed();
                }
            }
        });
    }

    /**
     * Falls back to an empty list when the component is missing. With an empty list, isValidApp
     * rejects every item, so every item is filtered out.
     */
    public List<String> getApplicationKeys() {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            return myChartRefComponentAPI.getApplicationKeys();
        }

        return new ArrayList<>();
    }

    /**
     * Mutates the given map in place: it appends the internal group when applicable, filters each
     * group's items, then hands that same map instance to HomePageComponentAPI and to the
     * LiveData.
     */
    public void setMenus(Map<String, MenuGroup[]> allPersonMenus) {
        if (_menus == null) {
            _menus = new MutableLiveData<>();
        }
        addExtraItemsForInternalBuilds(allPersonMenus);
        for (String key : allPersonMenus.keySet()) {
            MenuGroup[] keyedMenus = allPersonMenus.get(key);
            for (MenuGroup menuGroup : keyedMenus) {
                // The application keys are fetched again for every group; only items whose
                // applications match one of them survive.
                menuGroup.filterMenuItems(getApplicationKeys());
            }
        }
        HomePageComponentAPI.setStaticMenus(allPersonMenus);
        _menus.setValue(allPersonMenus);
    }

    /**
     * Unlike setMenus, builds a new map, drops persons whose array is null and appends no internal
     * items.
     */
    public void setQuickLinkMenus(Map<String, MenuItem[]> allPersonMenus) {
        if (_quickLinkMenus == null) {
            _quickLinkMenus = new MutableLiveData<>();
        }

        Map<String, MenuItem[]> keyedFilteredMenus = new HashMap<>();
        for (String key : allPersonMenus.keySet()) {
            if (allPersonMenus.get(key) != null) {
                keyedFilteredMenus.put(key, MenuGroup.filterMenuItems(getApplicationKeys(), allPersonMenus.get(key)));
            }
        }

        _quickLinkMenus.setValue(keyedFilteredMenus);
    }

    /**
     * Always fetches from the web service, whatever provider was used earlier.
     */
    private void reloadMenus(UserContext userContext) {
        loadMenus(userContext, new WebServiceMenuDataProvider(), true);
    }

    /**
     * Returns the first item with a matching id, searching groups and items in order. Returns null
     * when menus are not loaded, either argument is null, or the person has no entry.
     */
    public IHomeMenuItem getFeature(String identifier, IPEPerson person) {
        if (_menus == null || _menus.getValue() == null
                || identifier == null || person == null || !_menus.getValue().containsKey(person.getIdentifier())) {
            return null;
        }

        MenuGroup[] groups = _menus.getValue().get(person.getIdentifier());
        for (MenuGroup group : groups) {
            for (IHomeMenuItem item : group.getMenuItems()) {
                if (item.getId().equals(identifier)) {
                    return item;
                }
            }
        }

        return null;
    }

    public Map<String, String> getMenuTitles() {
        return _menuTitles;
    }

    public List<String> getPersonsHideCovidQuickAccess() {
        return _personsHideCovidQuickAccess;
    }

    /**
     * Returns the same LiveData instance on every call after the first.
     */
    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, UserContext userContext) {
        initMenus(context, userContext, new WebServiceMenuDataProvider(), false);
        return _menus;
    }

    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext) {
        return getQuickLinkMenus(context, userContext, false);
    }

    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext, boolean reloadMenus) {
        initMenus(context, userContext, new WebServiceMenuDataProvider(), reloadMenus);
        return _quickLinkMenus;
    }

    /**
     * Returns null when quick links are not loaded, personId is null, or the person has no entry.
     */
    public MenuItem[] getQuickLinks(String personId) {
        if (_quickLinkMenus == null || _quickLinkMenus.getValue() == null
                || personId == null || !_quickLinkMenus.getValue().containsKey(personId)) {
            return null;
        }

        return _quickLinkMenus.getValue().get(personId);
    }

    public interface IMenuViewModelDataProvider {
        void loadData(UserContext userContext, OnWebServiceCompleteListener<GetMenusResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);
    }

    /**
     * A non-static inner class so it can call the outer getApplicationKeys.
     */
    private class WebServiceMenuDataProvider implements IMenuViewModelDataProvider {
        @Override
        public void loadData(UserContext userContext, OnWebServiceCompleteListener<GetMenusResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
            // Without an organization offering the home-page feature, no request is made and the
            // error path runs at once.
            if (userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                // Sends the same application keys that later filter the response.
                GeneratedMenuWebServiceAPI.getApi()
                        .getMenus(userContext, 4, MenusLiveModel.this.getApplicationKeys())
                        .setCompleteListener(onWebServiceCompleteListener)
                        .setErrorListener(onWebServiceErrorListener)
                        .run();
            } else {
                onWebServiceErrorListener.onWebServiceError(null);
            }
        }
    }
}

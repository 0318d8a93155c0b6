package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.custominterfaces.OrganizationDragListener;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of web servers the user has selected to use.
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements OrganizationDragListener {

    /**
     * Listens for custom server and phonebook changes.
     */
    private BroadcastReceiver changeReceiver;

    /////////// Private Members ///////////

    private WebServerListAdapter adapter;
    private ReorderableOrganizationListView organizationListView;
    private View loadingView;

    private MenuItem editMenuItem;
    private boolean editMode = false;
    private boolean phonebookChanged;
    private boolean firstLoad = true;

    private final ArrayList<WebServer> preferredServers = new ArrayList<>();
    private int selectedPosition = 0;
    private int currentPosition = -1;

    /////////// Protected Methods ///////////

    @Override
    protected boolean handleRetainedState(Object data) { return false; }

    protected int getNavigationItemId() {
        return 0;
    }
    protected boolean shouldShowHomeButton() {
        return true;
    }
    protected boolean shouldShowBackButton() {
        return false;
    }
    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean hasData() {
        return !preferredServers.isEmpty();
    }

    @Override
    protected void saveState(Bundle outState) {
        // Saving the list and the first-load flag means a recreated activity does not reopen the
        // picker or lose unsaved edits.
        outState.putParcelableArrayList("PreferredProvidersActivity#preferredList", preferredServers);
        outState.putBoolean("PreferredProvidersActivity#isFirstLoad", firstLoad);
    }

    @Override
    protected void initialize() {
        organizationListView = findViewById(R.id.PreferredProviders_List);
        loadingView = findViewById(R.id.PreferredProviders_Loading);

        // Add the default listview items
        View view = getLayoutInflater().inflate(R.layout.wp_add_organization_list_item, null, false);
        // The footer is the "add organization" row. It sits past the last adapter index, and
        // several handlers check against that.
        organizationListView.addFooterView(view, null, true);

        // Set up the adapter
        if (adapter == null) {
            adapter = new WebServerListAdapter(this, preferredServers, false);
        }

        setTitle(R.string.wp_prelogin_selected_organization_list_title);
    }

    @Override protected void restoreState(Bundle savedInstanceState) {
        ArrayList<WebServer> preferred = savedInstanceState.getParcelableArrayList("PreferredProvidersActivity#preferredList");
        if (preferred != null) {
            preferredServers.clear();
            preferredServers.addAll(preferred);
        }
        // If the key is missing, the flag defaults to true, the same as a fresh start.
        firstLoad = savedInstanceState.getBoolean("PreferredProvidersActivity#isFirstLoad", true);
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void showContent() {
        organizationListView.setEditMode(editMode);
        organizationListView.setAdapter(adapter);
        organizationListView.setOnItemClickListener(this::onItemClicked);
        loadingView.setVisibility(View.GONE);
        organizationListView.setOnDragListener(this);
        // Scrolls so the last added or selected row shows 10 pixels from the top.
        organizationListView.setSelectionFromTop(selectedPosition, 10);
        // Saves the list as loaded and sets a cancel result, so backing out still passes the list
        // on.
        returnResult();
    }

    @Override
    public boolean onOrganizationTapped(int position) {
        // In branded apps, row 0 cannot be dragged.
        if (MyChartManager.isBrandedApp()) {
            if (position == 0) {
                return false;
            }
        }

        currentPosition = position;
        adapter.selectOrganization(currentPosition);
        return true;
    }

    /////////// Public Methods ///////////

    /**
     * Get the intent for this activity.
     *
     * @param context Context.
     * @return Intent for this activity.
     */
    public static Intent createIntent(Context context, boolean autoAddServer) {
        Intent i = new Intent(context, PreferredProvidersActivity.class);
        i.putExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd", autoAddServer);
        return i;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result from the web server list
            case 1:
                if (resultCode == RESULT_OK) {
                    // Case 1 is the request code used by openWebServerList.
                    WebServer server = data.getParcelableExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid");
                    addServer(server, null);
                    selectServer(server, selectedPosition);
                    supportInvalidateOptionsMenu();
                } else {
                    // If the user backs out of the picker while the list is still empty, the
                    // picker is opened again. The screen never sits empty.
                    if (preferredServers != null && preferredServers.size() == 0) {
                        openWebServerList();
                    }
                }
                break;

            // Case 0 is not started from this class. Any result for that request code rebuilds the
            // list if the phonebook changed while this screen was in the background.
            case 0:
                if (phonebookChanged) {
                    preferredServers.clear();
                    adapter.notifyDataSetChanged();

                    // If it's using provided server or no custom server, just launch phonebook, otherwise get the servers
                    if (MyChartManager.isBrandedApp() || WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                        openWebServerList();
                    } else {
                        // An empty org ID list means only the custom server entry is rebuilt.
                        loadPhonebookServers(new ArrayList<String>());
                    }
                } else if (preferredServers.size() == 0) {
                    openWebServerList();
                }
                break;
        }
    }

    @Override
    protected void loadData() {
        List<String> orgIdList = LoginPrefs.getWebServerOrgIds();
        // This first branch runs only on the first load with nothing saved. The flag is cleared
        // before leaving, so a later call with an empty list loads from the phonebook instead of
        // reopening the picker.
        if (orgIdList.isEmpty() && firstLoad) {
            firstLoad = false;
            openWebServerList();
            //If we have auto add flag and this is first time it will go to web server phonebook
        } else if (isAutoAddRequested() && firstLoad) {
            // The picker is opened, and the saved servers are also loaded underneath it. That way
            // the list is filled when the picker returns.
            openWebServerList();
            // This should populate the preferred servers table with server data
            firstLoad = false;
            loadPhonebookServers(orgIdList);
        } else {
            firstLoad = false;
            loadPhonebookServers(orgIdList);
        }
    }

    /**
     * Makes a call to grab the servers from the phonebook.
     *
     * @param list List of web servers.
     */
    private void loadPhonebookServers(final List<String> list) {
        PhonebookCache.loadPhonebook(getApplicationContext(), new PhonebookCache.Listener() {
            @Override
            public void onPhonebookLoaded(ItemList<WebServer> servers, boolean wasCached) {

                // If there are servers stored and it's just grabbing from the cache, don't do anything
                if (preferredServers.size() != 0 && wasCached) {
                    return;
                }
                preferredServers.clear();

                // Get each server by orgID and store in an array.  If a server doesn't exist for that orgID
                // then null is stored there.
                final int num = list.size();
                // Slot i holds the phonebook server whose org ID is at index i of the stored list,
                // so the saved order is kept. For example, the list [B, A] with phonebook items A,
                // B gives weblist {B, A}. Org IDs the phonebook no longer knows leave a null slot,
                // and that slot is skipped below.
                WebServer[] weblist = new WebServer[num];
                for (WebServer ws : servers.getItems()) {
                    int index = list.indexOf(ws.getOrgId());
                    if (index >= 0) {
                        weblist[index] = ws;
                    }
                }

                // Add the default server for submitted apps
                if (MyChartManager.isEpicSubmittedApp()) {
                    preferredServers.add(WebServer.getBrandedWebServer(PreferredProvidersActivity.this));
                }
                // Otherwise, if the custom server is a web server, add it
                else if (!MyChartManager.isBrandedApp() &&
                        WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                    WebServer server = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");
                    preferredServers.add(server);
                }

                // Insert all orgID's except for null ones corresponding to their index in the stored orgID's
                for (int i = 0; i < num; i += 1) {
                    WebServer ws = weblist[i];
                    // The default or custom server may already be first in the list. The contains
                    // check keeps a stored org ID that matches it from appearing twice.
                    if (ws != null && !preferredServers.contains(ws)) {
                        preferredServers.add(ws);
                    }
                }

                showContent();
            }

            @Override
            public void onPhonebookLoadFailed(ServiceError error) {
                handleServiceError(error, false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_preferred_providers);

        // Enables the long-press context menu on the list
        registerForContextMenu(findViewById(R.id.PreferredProviders_List));

        // Don't setup receiver if baseContext is null
        if (getBaseContext() == null) {
            return;
        }

        // Register Receiver to add or remove the custom server
        IntentFilter filter = new IntentFilter();
        filter.addAction("MyChart.Preferences.CustomServerStatusChanged");
        filter.addAction("MyChart.Preferences.InternalPhonebookChanged");
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals("MyChart.Preferences.CustomServerStatusChanged")) {
                    WebServer.CustomServerType serverType = WebServer.getCustomServerType();
                    // If the status extra is missing, it is treated as true, meaning add. Either
                    // way, the server type must also match before anything changes.
                    boolean customServer = intent.getBooleanExtra("MyChart.Preferences.CustomServerStatus", true);
                    WebServer server = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");

                    if (customServer && serverType == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                        // The custom server always goes to the top of the list. An entry with the
                        // same org ID is not inserted again.
                        addServer(server, 0);
                    } else if (!customServer && serverType == WebServer.CustomServerType.CUSTOM_SERVER_NONE) {
                        removeServer(server);
                    }
                } else if (action.equals("MyChart.Preferences.InternalPhonebookChanged")) {
                    phonebookChanged = true;
                }
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(changeReceiver, filter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.PreferredProviders_List) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Make sure position is below the number of added servers
            if (info.position >= organizationListView.getCount() - organizationListView.getFooterViewsCount()) {
                return;
            }

            WebServer server = adapter.getItem(info.position);
            menu.setHeaderTitle(server.getName());

            String orgId = server.getOrgId();
            // Rows whose org ID contains "custom", and the branding organization in branded apps,
            // cannot be removed. They come back when the list is rebuilt.
            boolean isProvided = MyChartManager.isBrandedApp() &&
                    orgId.equals(getResources().getString(R.string.Branding_OrganizationID));

            // Only show "Remove" if server is not custom or provided
            if (!orgId.contains("custom") && !isProvided) {
                menu.add(0, 1, 1, R.string.wp_webserver_remove_from_defaults);
            }

            menu.add(0, 2, 2, R.string.wp_webserver_select);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                // "Remove"
                removeServerAt(info.position);
                // if user removes last, remove edit mode items
                if (editMode && MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
                    toggleEditMode(editMenuItem);
                }
                // Go to the server list if no servers are in it
                if (preferredServers.size() == 0) {
                    openWebServerList();
                }
                return true;
            case 2:
                selectServer(adapter.getItem(info.position), info.position);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
        // The menu is inflated only once, so repeated calls do not add the items twice.
        if (item == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wp_preferred_providers, menu);

            // Adds a content description to menu item edit
            editMenuItem = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDeleteItem(View v) {
        if (v == null) {
            return;
        }
        ViewParent parent = v.getParent();
        if (!(parent instanceof View)) {
            return;
        }
        // The delete button is a child of the row, so the row's position comes from its parent
        // view.
        int position = organizationListView.getPositionForView((View) parent);

        removeServerAt(position);
        if (MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
            toggleEditMode(editMenuItem);
        }

        if (preferredServers.size() == 0) {
            openWebServerList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Don't do anything if context is null
        if (getBaseContext() == null) {
            return;
        }

        // Unregister the receiver
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getBaseContext());
        if (changeReceiver != null) {
            manager.unregisterReceiver(changeReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.myc_preferredprovidersmenu_add) {
            openWebServerList();
            return true;
        } else if (itemId == R.id.myc_preferredprovidersmenu_edit) {
            toggleEditMode(item);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Saves the reordered list before leaving. Reordering in edit mode does not save by
        // itself.
        if (editMode) {
            returnResult();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If there's only one server and it is the provided server, remove ability to edit
        if (MyChartManager.isBrandedApp() && adapter.getCount() == 1 && organizationListView.getCount() > 0) {
            WebServer server = (WebServer) organizationListView.getItemAtPosition(0);
            // In a branded app, when the only row is the branding organization (or a null item),
            // the edit action is hidden because there is nothing to edit.
            if (server == null || server.getOrgId().equals(getString(R.string.Branding_OrganizationID))) {
                menu.removeItem(R.id.myc_preferredprovidersmenu_edit);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        // In phonebook-only mode this screen has nothing to manage, so it closes right away.
        if (isPhonebookOnlyMode()) {
            finish();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Leaving edit mode also saves the list and resets the menu item, so the screen never
        // comes back half-edited.
        if (editMode) {
            toggleEditMode(editMenuItem);
        }

        super.onStop();
    }

    // Enables or disables edit mode
    public void toggleEditMode(MenuItem item) {
        editMode = !editMode;
        organizationListView.setEditMode(editMode);
        adapter.setEditMode(editMode);
        if (!editMode) {
            item.setTitle(R.string.wp_generic_button_title_edit);
            //Sets the content description for edit button
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
            item.setIcon(R.drawable.wp_icon_action_edit);
            returnResult();
        } else {
            item.setTitle(R.string.wp_generic_button_title_done);
            //Sets the content description for done button
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_generic_button_title_done));
            item.setIcon(R.drawable.wp_icon_action_accept);
        }
        adapter.notifyDataSetChanged();
    }

    // Return a result
    private void returnResult() {
        // The result is CANCELED with the current list attached, so the login screen can refresh
        // its servers even when nothing was picked.
        LoginActivity.pendingRedirect = true;
        LoginPrefs.saveWebServers(preferredServers);

        Intent i = LoginActivity.createIntent(this, -1, preferredServers);
        setResult(Activity.RESULT_CANCELED, i);
    }

    @Override
    public void onScrollStateChanged(int scrollState, int firstVisibleItem) {
        adapter.clearSelection();
    }

    @Override
    public void onPositionChanged(int position) {
        // Moves the item that was tapped in onOrganizationTapped as the drag crosses rows.
        // currentPosition keeps following it, so every move starts from where the item is now.
        if (position != currentPosition) {
            adapter.moveItem(currentPosition, position);
            currentPosition = position;
        }
    }

    /////////// Private Methods ///////////

    /*
     * Removes and saves a given server
     */
    private void removeServerAt(int position) {
        if (position < 0 || position >= preferredServers.size()) {
            return;
        }

        removeServer(preferredServers.get(position));
    }

    private void removeServer(WebServer removeServer) {
        if (removeServer == null) {
            return;
        }
        // Before the server leaves the list, its saved username, cached org data and files, and
        // any pre-login COVID status token tied to its org ID are cleared.
        removeServer.clearCache();

        DeviceUtil2.removeCachedOrgData(this, removeServer.getOrgId());
        DeviceUtil2.removeCachedOrgFiles(this, removeServer.getOrgId());

        // COVID
        IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if(api != null) {
            IAuthenticationComponentAPI.RestrictedAccessTokenType preloginCOVIDType = IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus;
            if(api.hasRestrictedAccessToken(preloginCOVIDType, removeServer.getOrgId())) {
                api.removeRestrictedAccessTokenFromDevice(preloginCOVIDType);
            }
        }

        preferredServers.remove(removeServer);
        returnResult();
        adapter.notifyDataSetChanged();
        LoginActivity.pendingRedirect = true;

        // if we're deleting the server we previously logged into, we need to reset it to default
        String prevOrgId = PreferenceStore.getString("PrefOrgId","");
        // If the last used org is removed, its stored ID is reset to empty so it cannot be chosen
        // later.
        if (prevOrgId.equals(removeServer.getOrgId())) {
            PreferenceStore.putString("PrefOrgId", "");
        }
    }

    /**
     * Called when an item in the listview is clicked.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // Return if the user touches the "Add Webserver" button
        if (position >= adapter.getCount()) {
            openWebServerList();
            return;
        }

        // Don't let the user click when in editmode
        if(editMode) {
            return;
        }

        WebServer server = adapter.getItem(position);
        // Log into the selected web server
        selectServer(server, position);
    }

    /*
     * Logs into a given web server selected from the list.
     */
    private void selectServer(WebServer server, int position) {
        // The chosen org is stored as the last used org before the result is returned.
        PreferenceStore.putString("PrefOrgId", server.getOrgId());

        Intent i = LoginActivity.createIntent(this, position, preferredServers);
        i.putExtra("LoginFragment.Extras_Selected_Org_Id", server.getOrgId());
        // Unlike returnResult, this sends RESULT_OK with the position and org ID, and then closes
        // the screen.
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /*
     * Opens the activity to search for a web server to add.
     */
    public void openWebServerList() {
        Intent i = new Intent(this, WebServerListActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * Adds a new server at the given position and replaces the selected server.  If the position isn't
     * given, the new server is added to the end of the list.
     *
     * @param server The server to add.
     * @param position The position to add the server at.
     */
    private void addServer(WebServer server, Integer position) {
        if (server == null) {
            return;
        }

        // If the org ID is already in the list, nothing is inserted and only selectedPosition
        // moves to the existing entry.
        boolean selectedSet = false;
        for (int i = 0; i < preferredServers.size(); i++) {
            if (preferredServers.get(i).getOrgId().equals(server.getOrgId())) {
                selectedSet = true;
                selectedPosition = i;
                break;
            }
        }
        if (!selectedSet) {
            // selectedPosition is the old size, which is the index of the appended item. When a
            // position is given (for example 0 from the custom server broadcast), the new item
            // lands at that position instead, and selectedPosition then points one past the item
            // that was at the old end.
            selectedPosition = preferredServers.size();
            if (position != null) {
                preferredServers.add(position, server);
            } else {
                preferredServers.add(server);
            }
            adapter.notifyDataSetChanged();
            LoginActivity.pendingRedirect = true;
        }

        // Runs even when nothing was added, so the saved servers and the pending result always
        // match the list.
        returnResult();
    }

    private boolean isAutoAddRequested() {
        Intent src = getIntent();
        if (src != null && src.hasExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd")) {
            return src.getBooleanExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd", false);
        }
        return false;
    }

    /**
     * Checks whether the app is branded and the custom server is not the phonebook.
     */
    public static boolean isPhonebookOnlyMode() {
        return MyChartManager.isBrandedApp() &&
                WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_preferred_providers;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showUnavailable() {
    }
}

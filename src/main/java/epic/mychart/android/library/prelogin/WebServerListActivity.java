/*
 * Shows the phonebook's organizations in a searchable list and returns the one the user taps. The
 * base activity drives the lifecycle: initialize wires the views and listeners, loadData asks
 * PhonebookCache for the list, and the callbacks copy the entries into servers and then call
 * showContent or showUnavailable. The servers list and the loaded flag are shared by every step:
 * hasData reports loaded, and getRetainedState and handleRetainedState carry the list across a
 * configuration change so it can be reused. A tap puts the WebServer into the result intent and
 * finishes the activity.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the organizations of the phonebook so the user can pick one to add to the preferred
 * organizations. The picked organization is returned to the caller in the result intent.
 */
public class WebServerListActivity extends PreLoginMyChartActivity {

    /**
     * The caller must read the picked organization from the result intent under this exact key.
     */
    private static final String EXTRA_ADD_ORG = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid";

    /**
     * The full, unfiltered list from the last load; the adapter gets a copy, so search filtering
     * never removes entries here.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    private WebServerListAdapter adapter;
    private ListView listView;
    private EditText searchText;
    private TextView emptyText;
    private View loadingView;
    /**
     * True only after a successful load or a restored retained list has filled servers; a failed
     * load sets it back to false.
     */
    private boolean loaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_server_list;
    }

    @Override
    protected void initialize() {
        setTitle(R.string.wp_webserver_select);
        listView = findViewById(R.id.WebServerList_List);
        searchText = findViewById(R.id.WebServerList_Search);
        emptyText = findViewById(R.id.WebServerList_Empty);
        loadingView = findViewById(R.id.WebServerList_Loading);
        // When the adapter has no rows, for example when a search matches nothing, the list shows
        // emptyText in its place.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so after filtering the position refers to the
                // filtered rows.
                onServerPicked((WebServer) parent.getItemAtPosition(position));
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter stays null until showContent runs, so text typed before the list
                // loads is not applied here; showContent applies it later.
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });
    }

    @Override
    protected void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        PhonebookCache.loadPhonebook(getApplicationContext(), new PhonebookCache.Listener() {
            @Override
            public void onPhonebookLoaded(ItemList<WebServer> webServers, boolean fromCache) {
                // Clearing first means a repeated callback replaces the entries instead of
                // appending duplicates.
                servers.clear();
                // A null result or a null item list is treated as an empty phonebook, which still
                // counts as loaded.
                List<WebServer> items = webServers != null ? webServers.getItems() : null;
                if (items != null) {
                    servers.addAll(items);
                }
                loaded = true;
                showContent();
            }

            @Override
            public void onPhonebookLoadFailed(ServiceError serviceError) {
                loaded = false;
                showUnavailable();
            }
        });
    }

    @Override
    protected boolean hasData() {
        return loaded;
    }

    @Override
    protected boolean isContentLoaded() {
        // Content counts as shown only while the current adapter is the one attached to the list.
        return adapter != null && listView.getAdapter() == adapter;
    }

    @Override
    protected void showContent() {
        // The load callback can arrive after the activity has begun finishing; in that case no
        // views are updated.
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // A new adapter over a fresh copy of servers is built on every call, so the adapter's
        // filtering works on its own list.
        adapter = new WebServerListAdapter(this, new ArrayList<>(servers), true);
        listView.setAdapter(adapter);
        emptyText.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
        // Applies search text typed before the list loaded, or text kept across recreation, to the
        // new adapter.
        if (searchText.getText().length() > 0) {
            adapter.getFilter().filter(searchText.getText().toString());
        }
    }

    @Override
    protected void showUnavailable() {
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.wp_webserver_list_load_failed);
    }

    @Override
    protected void saveState(Bundle state) {
    }

    @Override
    protected void restoreState(Bundle state) {
    }

    @Override
    protected Object getRetainedState() {
        // Only a loaded list is retained, as a copy; null means the next instance has nothing to
        // reuse.
        return loaded ? new ArrayList<>(servers) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleRetainedState(Object retainedState) {
        // Accepts only an ArrayList, the type getRetainedState returns; anything else returns
        // false and leaves servers and loaded untouched.
        if (retainedState instanceof ArrayList) {
            servers.clear();
            servers.addAll((ArrayList<WebServer>) retainedState);
            loaded = true;
            return true;
        }
        return false;
    }

    private void onServerPicked(WebServer server) {
        // A null item is ignored and the activity stays open.
        if (server == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_ADD_ORG, server);
        // The result is set before finish so the caller receives RESULT_OK together with the
        // picked organization.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}

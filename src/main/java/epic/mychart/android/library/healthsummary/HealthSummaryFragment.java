/*
 * Base fragment for one health summary list tab. It shows a loading view, then either the list or
 * an empty message, plus a community refresh banner and an error banner for external
 * organizations. Loading starts only once the fragment both has its view and is visible to the
 * user, in whichever order onViewCreated and setUserVisibleHint arrive. A subclass's loadItems
 * must call setItems, setCommunityEnabled, setOrganizations and setItemClass before updateViews. A
 * null item list means nothing has been loaded yet. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, updates the refresh banner.
 */
package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class HealthSummaryFragment<T> extends MyChartFragment implements HealthSummaryActions, CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate {
    /**
     * Set true only after onCreateView has cached the views, so setUserVisibleHint never touches
     * views that do not exist yet.
     */
    private boolean viewCreated;
    protected View loadingView;
    protected RecyclerView recyclerView;
    private TextView emptyView;
    private View errorBannerContainer;
    private TextView errorBannerText;

    /**
     * Starts empty and is replaced on load. The loader's non-H2G path passes null, which
     * showErrorBanner has to handle.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    /**
     * Set by the subclass on load. It picks the type name in banner text, the manage-accounts
     * context and the community update id.
     */
    private Class<T> itemClass;
    protected boolean communityEnabled;
    private CommunityDataSourceRefreshView refreshBanner;

    /**
     * Null until the first load completes. onRefresh clears it in place rather than nulling it.
     */
    protected List<T> items;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing intent or action becomes "", because a switch on a null String throws
            // NullPointerException; "" falls to the default case.
            String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // Update the refresh banner with the received info.
                    CommunityDataSourceRefreshView.CommunityDataRefreshInfo refreshInfo =
                            intent.getParcelableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");

                    // Refresh info is ignored while community data is disabled, so the banner
                    // stays as updateCommunityBanner left it.
                    if (communityEnabled) {
                        refreshBanner.setRefreshInfo(refreshInfo);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
                case "epic.mychart.android.library.utilities.SHOULD_REFRESH_H2G_DATA":
                    // Hide the banners and update the community banner again.
                    refreshBanner.hideBanners();
                    updateCommunityBanner();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Maps the item class to its display name. Any class other than the three listed returns "",
     * which then formats into the popup title and error text.
     */
    private String getItemTypeName() {
        if (itemClass.equals(Allergy.class)) {
            return getString(R.string.wp_community_hsu_allergy);
        } else if (itemClass.equals(HealthIssue.class)) {
            return getString(R.string.wp_community_hsu_healthissue);
        } else if (itemClass.equals(Immunization.class)) {
            return getString(R.string.wp_community_hsu_immunization);
        }
        return "";
    }

    private void showOrganizationPopup(View view) {
        String title = getString(R.string.wp_community_hsu_popup_title, getItemTypeName());
        // Lists every source organization in a dialog, shown through the activity's fragment
        // manager.
        OrganizationDataSourceDialog.newInstance(organizations, title)
                .show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    private void updateCommunityBanner() {
        // If this fragment has not initialized the refresh banner yet, then
        // initialize it here.
        if (!refreshBanner.isInitialized()) {
            // setupBanner runs once per banner view and registers this fragment as its tap
            // delegate (onBannerTapped).
            refreshBanner.setupBanner(this);
        }

        if (communityEnabled) {
            // If Async community loading is enabled, trigger the CommunityManager to
            // check for the refresh state.
            if (CommunityUtil.isAsyncLoadingEnabled()) {
                // Update lastUpdateId
                if (itemClass.equals(Allergy.class)) {
                    // Only allergies and health issues set an update id. Any other type refreshes
                    // with whatever id CommunityManager already holds.
                    CommunityManager.getInstance().setLastUpdateId("9");
                } else if (itemClass.equals(HealthIssue.class)) {
                    CommunityManager.getInstance().setLastUpdateId("37");
                }

                CommunityManager.refresh(getContext());
            } else {
                // If Async community loading is disabled, show the default banner.
                refreshBanner.showDefaultBanner();
                refreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            // With community data disabled, the refresh banner is removed from the layout
            // entirely.
            refreshBanner.setVisibility(View.GONE);
        }
    }

    private void showErrorBanner() {
        // A null list comes from the loader's non-H2G path, and an empty list means there are no
        // external sources; in both cases the error banner is not shown.
        if (organizations == null) {
            return;
        }

        if (organizations.size() == 0) {
            return;
        }

        errorBannerContainer.setVisibility(View.VISIBLE);
        errorBannerText.setText(getString(R.string.wp_community_hsu_error, getItemTypeName()));
        // Tapping the error banner opens the organization popup titled with this item type.
        errorBannerContainer.setOnClickListener( view -> {
            showOrganizationPopup(view);
        });
    }

    @Override
    public void onBannerTapped() {
        // Bring up the manage external accounts page
        Intent intent;
        // Allergies and health issues open their own update context; any other item type opens the
        // general manage-my-account page.
        if (itemClass.equals(Allergy.class)) {
            intent = CommunityUtil.createManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.ALLERGIES);
        } else if (itemClass.equals(HealthIssue.class)) {
            intent = CommunityUtil.createManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.HEALTHISSUES);
        } else {
            intent = CommunityUtil.createManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        }
        // The helper may return no intent, in which case the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Clears the loaded items and loads them again.
     */
    @Override
    public void onRefresh()
    {
        // Only reload when items have already been loaded.
        if (items != null){
            // Clearing in place keeps items non-null, so the list reads as loaded-but-empty until
            // loadItems replaces it through setItems.
            items.clear();
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadItems();
        }
    }

    /**
     * Requires items to be non-null. Each call builds a fresh layout manager and adapter, so the
     * list always reflects the current items.
     */
    void updateViews() {
        loadingView.setVisibility(View.GONE);
        if (!items.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(createAdapter());
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setText(getEmptyMessageResId());
            emptyView.setVisibility(View.VISIBLE);
        }

        // Banners are updated after the list, on every redraw, including when the list is empty.
        updateCommunityBanner();
        showErrorBanner();
    }

    final List<T> getItems() {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so a new instance never treats its view as ready before onCreateView runs.
        viewCreated = false;
        // Register for community banner and H2G refresh broadcasts
        if (getContext() != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.SHOULD_REFRESH_H2G_DATA");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_hsu_item, container, false);
        loadingView = view.findViewById(R.id.wp_healthsummary_loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.wp_HealthSummary_List);
        emptyView = (TextView) view.findViewById(R.id.wp_Healthsummary_EmptyView);
        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);
        errorBannerContainer = view.findViewById(R.id.wp_hsu_h2g_error_banner_container);
        errorBannerText = view.findViewById(R.id.wp_hsu_h2g_error_banner);

        // Marked ready only after every view field is cached; setUserVisibleHint relies on this
        // before loading.
        viewCreated = true;

        // Style background color of the main content.
        final IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // The background is themed only when a current theme exists; otherwise the layout's own
        // background stays.
        if (currentTheme != null) {
            view.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A page the pager marks not visible waits here; setUserVisibleHint(true) starts its load
        // later.
        if (getUserVisibleHint())
        {
            // First display loads from the server. A re-created view with cached items only
            // redraws them.
            if (items == null){
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadItems();
            } else {
                updateViews();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden changes nothing; loaded items and views are kept.
        if(!isVisibleToUser) {
            return;
        }

        // Before the view exists, onViewCreated will do the load once the view arrives.
        if (viewCreated)
        {
            if (items == null){
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadItems();
            } else {
                updateViews();
            }
        }
    }

    /**
     * Subclasses supply the empty-list message, the load call that must end in updateViews on
     * success, and the adapter for the current items.
     */
    abstract int getEmptyMessageResId();
    abstract void loadItems();
    abstract BaseHealthSummaryAdapter<T> createAdapter();

    final void setItems(List<T> items) {
        this.items = items;
    }

    final void setOrganizations(List<OrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    protected void setCommunityEnabled(boolean communityEnabled) {
        this.communityEnabled = communityEnabled;
    }

    final void setItemClass(Class<T> itemClass) {
        this.itemClass = itemClass;
    }
}

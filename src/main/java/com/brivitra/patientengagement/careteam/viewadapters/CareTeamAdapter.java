/*
 * Shows a CareTeamProviderList in a RecyclerView as a flat list of section header strings and
 * provider items. updateItems rebuilds that list from the model's pinned, visible and other
 * providers, removing pinned ones from the last two, and adds headers whose text depends on
 * whether the user is a patient proxy. The item type is chosen by whether an entry is a String.
 * With a GridLayoutManager, the same test makes headers span the whole row. Only provider views
 * get the click listener.
 */
package com.brivitra.patientengagement.careteam.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamProviderList;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.views.CareTeamViewHolder;
import com.brivitra.patientengagement.careteam.views.ProviderListItemViewHolder;
import com.brivitra.patientengagement.careteam.views.SectionHeaderViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CareTeamAdapter extends RecyclerView.Adapter<CareTeamViewHolder> {
    private final PatientContext patientContext;
    private final Context context;
    private CareTeamProviderList listModel;
    private GridLayoutManager gridLayoutManager;

    /**
     * View type ids: getItemViewType only returns these two, and onCreateViewHolder rejects any
     * other value.
     */
    private static int sectionHeaderType = 0;
    private static int providerItemType = 1;

    /**
     * Mixed list: String entries are section headers, and every other entry is a provider passed
     * to its view holder as is.
     */
    private List<Object> items;
    private final View.OnClickListener itemClickListener;

    public CareTeamAdapter(PatientContext patientContext, View.OnClickListener itemClickListener, RecyclerView.LayoutManager layoutManager, Context context) {
        this.patientContext = patientContext;
        this.itemClickListener = itemClickListener;
        this.items = new ArrayList<>();
        this.context = context;

        // Span sizes are only set when a GridLayoutManager is supplied; other layout managers keep
        // their own layout.
        gridLayoutManager = null;
        if (layoutManager instanceof GridLayoutManager) {
            gridLayoutManager = (GridLayoutManager) layoutManager;
        }
    }

    // section headers span the full row, providers take a single cell
    private void configureSpanSize() {
        if (gridLayoutManager == null || listModel == null) {
            return;
        }

        // The lookup reads the items field on each call, so it stays in step with lists built by
        // later updates.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (listModel == null || !(items.get(position) instanceof String)) {
                    return 1;
                }

                // getSpanCount returns the grid's total span count, so a header fills the whole row.
                return gridLayoutManager.getSpanCount();
            }
        });
    }

    /**
     * Resolves a section header string, using the proxy variant if the user is a patient proxy
     * with a known nickname, otherwise using the non-proxy variant.
     */
    private String resolveHeaderText(int proxyStringResId, int nonProxyStringResId) {
        // For example, a proxy whose patient nickname is blank gets the non-proxy string, just as
        // a non-proxy user does.
        boolean isProxy = patientContext.isPatientProxy();
        String name = null;
        boolean hasName = false;
        if (isProxy && patientContext.getPatient() != null) {
            name = patientContext.getPatient().getNickname();
            hasName = !StringUtils.isBlank(name);
        }
        return hasName ? context.getString(proxyStringResId, name) : context.getString(nonProxyStringResId);
    }

    private String getRtlsHeaderText() {
        return resolveHeaderText(
                R.string.wp_care_team_list_providers_added_via_rtls_header_proxy,
                R.string.wp_care_team_list_providers_added_via_rtls_header);
    }

    private String getInRoomHeaderText() {
        return resolveHeaderText(
                R.string.wp_care_team_list_providers_currently_in_room_header_proxy,
                R.string.wp_care_team_list_providers_currently_in_room_header);
    }

    private String getStandardHeaderText() {
        return resolveHeaderText(
                R.string.wp_care_team_list_providers_standard_care_team_header_proxy,
                R.string.wp_care_team_list_providers_standard_care_team_header);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String) {
            return sectionHeaderType;
        }

        return providerItemType;
    }

    /**
     * Replaces the list model and rebuilds items as up to three sections: pinned providers under
     * the in-room header, visible providers minus pinned ones under the standard header, then
     * other providers minus pinned ones under the RTLS header. Empty sections are left out, and a
     * null model leaves the list empty.
     */
    public void updateItems(CareTeamProviderList listModel) {
        this.listModel = listModel;

        items = new ArrayList<>();

        if (listModel == null) {
            // notify data set changed but do not add in any content
            notifyDataSetChanged();
            return;
        }

        ArrayList<IListableProvider> pinnedProviders = listModel.getPinnedProviders();
        // excludePinned tests with contains, so a pinned provider that is also visible or other
        // appears only in the pinned section.
        ArrayList<IListableProvider> inRoomProviders = listModel.excludePinned(listModel.getVisibleProviders());
        ArrayList<IListableProvider> rtlsProviders = listModel.excludePinned(listModel.getOtherProviders());

        boolean hasPinnedProviders = !pinnedProviders.isEmpty();
        boolean hasStandardCareTeamProviders = !inRoomProviders.isEmpty();
        boolean hasRtlsProviders = !rtlsProviders.isEmpty();

        // add pinned providers first under the in room header (if they exist)
        if (hasPinnedProviders) {
            items.add(getInRoomHeaderText());
            items.addAll(pinnedProviders);
        }

        // then standard care team providers (if they exist)
        if (hasStandardCareTeamProviders) {
            // The standard header is shown only when another section exists, so visible providers
            // alone appear with no header. For example, one pinned P and visible [P, A] give
            // [in-room header, P, standard header, A].
            if (hasPinnedProviders || hasRtlsProviders) {
                items.add(getStandardHeaderText());
            }
            items.addAll(inRoomProviders);
        }

        // then RTLS providers last
        if (hasRtlsProviders) {
            items.add(getRtlsHeaderText());
            items.addAll(rtlsProviders);
        }

        if (gridLayoutManager != null) {
            configureSpanSize();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy; updateItems swaps in a new list rather than
     * changing this one.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(CareTeamViewHolder holder, int position) {
        final Object item = items.get(position);
        holder.bind(item, patientContext);
    }

    @Override
    public CareTeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == sectionHeaderType) {
            View sectionHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_sectionheader, parent, false);
            return new SectionHeaderViewHolder(sectionHeaderView);
        } else if (viewType == providerItemType) {
            View providerItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
            // Headers get no click listener, so only provider rows respond to taps.
            providerItemView.setOnClickListener(itemClickListener);
            return new ProviderListItemViewHolder(providerItemView);
        } else {
            throw new IllegalArgumentException("Unexpected viewType parameter");
        }
    }
}

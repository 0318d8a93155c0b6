/*
 * Health issues tab of the health summary. It asks the loader for health issues. On success it
 * hands the items, community flag, organizations and item class to the base fragment, then
 * redraws. On failure it shows a load error on the fragment's view, if that view still exists.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.DensityUtil;

import java.util.List;

public class HealthIssueFragment extends HealthSummaryFragment<HealthIssue> {

    @Override
    int getEmptyMessageResId() {
        return R.string.wp_healthissues_empty;
    }

    @Override
    void loadItems() {
        HealthSummaryLoader.getHealthIssues(new HealthSummaryLoader.HealthIssuesCallback() {
            @Override
            public void onSuccess(List<HealthIssue> items, List<OrganizationInfo> organizations, boolean communityEnabled) {
                // All four setters must run before updateViews. That method reads the items, and
                // its banner code reads the community flag, the organizations and the item class.
                setItems(items);
                setCommunityEnabled(communityEnabled);
                setOrganizations(organizations);
                setItemClass(HealthIssue.class);
                updateViews();
            }

            @Override
            public void onError(ServiceError error) {
                // The reply can arrive after the view is gone, so the error is shown only while a
                // view exists.
                View view = getView();
                if (view != null) {
                    DensityUtil.showLoadError(view);
                }
            }
        });
    }

    @Override
    BaseHealthSummaryAdapter<HealthIssue> createAdapter() {
        // Hands the adapter the same list the base fragment holds.
        return new HealthIssueAdapter(getContext(), getItems());
    }
}

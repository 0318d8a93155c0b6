/*
 * Loads allergies through the health summary loader and, on success, stores the list, community
 * flag, organizations and item class on the base fragment before redrawing; the adapter it creates
 * wraps that same item list.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DensityUtil;

import java.util.List;

/**
 * Fragment to load and display all the Allergies
 */
public class AllergyFragment extends HealthSummaryFragment<Allergy> {
    @Override
    int getEmptyMessageResId() {
        return R.string.wp_allergies_empty;
    }

    @Override
    void loadItems() {
        HealthSummaryLoader.getAllergies(new HealthSummaryLoader.AllergiesCallback() {
            @Override
            public void onSuccess(List<Allergy> allergies, List<OrganizationInfo> organizations, boolean isCommunityEnabled) {
                setItems(allergies);
                setCommunityEnabled(isCommunityEnabled);
                setOrganizations(organizations);
                setItemClass(Allergy.class);
                // The redraw runs last so it sees every value set above.
                updateViews();
            }

            @Override
            public void onError(ServiceError error) {
                //An error occurred, show a generic error if the view still exists.
                View view = getView();
                // The response may arrive after the fragment's view is gone, so the error is shown
                // only while a view exists.
                if(view != null){
                    DensityUtil.showGenericError(view);
                }
            }
        });
    }

    @Override
    BaseHealthSummaryAdapter<Allergy> createAdapter() {
        return new AllergyAdapter(getContext(), getItems());
    }
}

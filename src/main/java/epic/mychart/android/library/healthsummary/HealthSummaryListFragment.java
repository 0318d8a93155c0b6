/*
 * Requests screenings and immunizations separately and shows them as one list only after both have
 * answered, using one loaded flag per request. When screenings are unavailable for the session,
 * the screening flag is set at once, so display waits only on immunizations. The combined list
 * puts screenings first, then immunizations, then a notice item when screenings exist but
 * immunizations do not, and the adapter it creates shows that list.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to load and display all the Immunizations and Screenings
 */
public class HealthSummaryListFragment extends HealthSummaryFragment<HealthSummaryItem> {

    private List<Immunization> immunizations;
    private List<Screening> screenings;
    private boolean screeningsLoaded = false;
    private boolean immunizationsLoaded = false;

    private void combineAndDisplayIfLoaded() {
        // Both success callbacks call this, and whichever arrives second builds the list; a failed
        // request leaves its flag false, so nothing is displayed for that load.
        if (immunizationsLoaded && screeningsLoaded) {
            List<HealthSummaryItem> combinedList = new ArrayList<>();
            // Null results are skipped rather than added, so a missing list counts as empty.
            if (getScreenings() != null) {
                combinedList.addAll(getScreenings());
            }
            if (getImmunizations() != null) {
                combinedList.addAll(getImmunizations());
            }
            if (shouldShowNoImmunizationsItem()) {
                NoImmunizationsItem noImmsItem = new NoImmunizationsItem();
                combinedList.add(noImmsItem);
            }

            setItems(combinedList);
            setItemClass(HealthSummaryItem.class);
            super.updateViews();
        }
    }

    private boolean shouldShowNoImmunizationsItem() {
        boolean result = false;
        // E.g. two screenings with null or zero immunizations give true; no screenings gives false
        // whatever the immunization count.
        if (getScreenings() != null && getScreenings().size() != 0) {
            if (getImmunizations() == null || getImmunizations().size() == 0) {
                result = true;
            }
        }

        return result;
    }

    final List<Immunization> getImmunizations() {
        return immunizations;
    }

    final List<Screening> getScreenings() {
        return screenings;
    }

    final void setImmunizations(List<Immunization> immunizations) {
        this.immunizations = immunizations;
    }

    final void setScreenings(List<Screening> screenings){
        this.screenings = screenings;
    }

    @Override
    int getEmptyMessageResId() {
        return R.string.wp_immunizations_empty;
    }

    @Override
    void loadItems() {
        // Each flag is cleared before its request so a reload waits for fresh answers instead of
        // reusing the previous load's state.
        this.screeningsLoaded = false;
        boolean is2016FutureFeatureSupported = LoginTokenManager.isNppMobileOptimizedJumpAvailable(SessionStore.isUserProxy());
        boolean is2019FutureFeatureScreeningSupported = SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.SCREENINGS);
        // Screenings are fetched only when both session feature checks pass.
        if (is2016FutureFeatureSupported && is2019FutureFeatureScreeningSupported) {
            HealthSummaryLoader.getScreenings(new HealthSummaryLoader.ScreeningsCallback() {
                @Override
                public void onSuccess(List<Screening> screenings) {
                    screeningsLoaded = true;
                    setScreenings(screenings);
                    combineAndDisplayIfLoaded();
                }

                @Override
                public void onError(WebServiceFailedException ex) {
                    //A generic error for the fragment occurred, display that general error.
                    View view = getView();
                    // The fragment's view may be gone by the time the callback runs, so the error
                    // is shown only when it exists.
                    if (view != null) {
                        DensityUtil.showGenericError(view);
                    }
                }
            });
        } else {
            // No screening request is made, so this side counts as finished and the screenings
            // field keeps whatever it held before, which is null on a first load.
            this.screeningsLoaded = true;
        }

        this.immunizationsLoaded = false;
        HealthSummaryLoader.getImmunizations(new HealthSummaryLoader.ImmunizationsCallback() {
            @Override
            public void onSuccess(List<Immunization> immunizations) {
                immunizationsLoaded = true;
                setImmunizations(immunizations);
                combineAndDisplayIfLoaded();
            }

            @Override
            public void onError(epic.mychart.android.library.customobjects.ServiceError error) {
                //A generic error for the fragment occurred, display that general error.
                View view = getView();
                if (view != null) {
                    DensityUtil.showGenericError(view);
                }
            }
        });
    }

    @Override
    BaseHealthSummaryAdapter<HealthSummaryItem> createAdapter() {
        return new HealthSummaryAdapter(getContext(), getItems());
    }

}

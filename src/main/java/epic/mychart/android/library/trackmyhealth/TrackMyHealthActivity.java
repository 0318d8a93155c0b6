/*
 * Hosts the track-my-health feature in a single fragment container. initialize shows the flowsheet
 * list, and openFlowsheet swaps in the detail fragment when the list reports a selection. The
 * period and date picker callbacks reach the detail fragment only while it is added. Fragments are
 * found again by tag after recreation. When the activity is finishing, the fragments are removed
 * on pause and the session's flowsheet data is cleared on destroy, and the container's bottom
 * margin tracks the app bar's scroll range and height.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Calendar;
import java.util.HashMap;

public class TrackMyHealthActivity extends TitledMyChartActivity
                                   implements FlowsheetListFragment.FlowsheetListListener,
                                              DayWeekMonthYearFragment.PeriodListener,
                                              DatePickerFragment.DatePickerListener {

    /**
     * Tags used to find existing fragments in the FragmentManager after recreation instead of
     * adding duplicates.
     */
    private static final String TAG_FLOWSHEET_LIST = "TrackMyHealthActivity#TAG_FLOWSHEET_LIST";
    private static final String TAG_FLOWSHEET_DETAIL = "TrackMyHealthActivity#TAG_FLOWSHEET_DETAIL";
    /**
     * flowsheetListFragment is set to null once the detail fragment replaces it, so onPause does
     * not remove it again.
     */
    private FlowsheetListFragment flowsheetListFragment;
    private FlowsheetDetailFragment flowsheetDetailFragment;
    private FrameLayout container;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    public static Intent createIntent(Context context){
        // Returns null when patient-entered flowsheets are unavailable, so callers must check the
        // result before starting it.
        if (FlowsheetService.isPatientEnteredFlowsheetsAvailable()) {
            return new Intent(context, BaseFeatureType.TRACK_MY_HEALTH.getActivityClass());
        } else {
            return null;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) { }

    @Override
    protected void loadData() { }

    @Override
    protected void initialize() {
        container = (FrameLayout)findViewById(R.id.wp_general_fragment_container);
        setTitle(BaseFeatureType.TRACK_MY_HEALTH.getName(this));

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager still holds the list fragment under its tag, so it
        // is reused rather than created again.
        flowsheetListFragment = (FlowsheetListFragment)fm.findFragmentByTag(TAG_FLOWSHEET_LIST);

        if (flowsheetListFragment == null) {
            flowsheetListFragment = FlowsheetListFragment.newInstance();
        }

        // The list is added only when it is not already attached and no detail fragment is
        // attached either; otherwise a restored detail screen would have the list added into the
        // same container as well.
        if (!flowsheetListFragment.isAdded()) {
            flowsheetDetailFragment = (FlowsheetDetailFragment)fm.findFragmentByTag(TAG_FLOWSHEET_DETAIL);
            if (flowsheetDetailFragment == null || !flowsheetDetailFragment.isAdded()) {
                fm.beginTransaction()
                        .add(R.id.wp_general_fragment_container, flowsheetListFragment, TAG_FLOWSHEET_LIST)
                        .commit();
            }
        }
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean handleRetainedState(Object previousState) {
        return false;
    }

    @Override
    protected void showContent() { }

    @Override
    protected void saveState(Bundle data) { }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only when finishing, so a configuration change keeps the flowsheet data in SessionStore
        // for the recreated activity.
        if (isFinishing()) {
            // Clear all saved information about flowsheets.
            SessionStore.clearFlowsheetData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each removal is its own committed transaction; a null field means this instance holds no
        // reference to that fragment, for example after the list was replaced.
        if (isFinishing()) {
            // Remove the fragments when the activity is finishing.
            if (flowsheetListFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(flowsheetListFragment).commit();
            }
            if (flowsheetDetailFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(flowsheetDetailFragment).commit();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FlowsheetListFragment.FlowsheetListListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void openFlowsheet(Flowsheet flowsheet,
                              GoogleFitInfo googleFitInfo,
                              HashMap<Integer, String> itemNameMap,
                              HashMap<Integer, Integer> decimalPlacesMap,
                              HashMap<Integer, String> unitsMap,
                              boolean isGoogleFitSyncEnabled) {
        setTitle(flowsheet.getName());

        FragmentManager fm = getSupportFragmentManager();
        // An existing detail fragment with this tag is reused as it is, so the arguments passed
        // here only shape a newly created one.
        flowsheetDetailFragment = (FlowsheetDetailFragment)fm.findFragmentByTag(TAG_FLOWSHEET_DETAIL);

        if (flowsheetDetailFragment == null) {
            flowsheetDetailFragment = FlowsheetDetailFragment.newInstance(flowsheet, googleFitInfo, itemNameMap, decimalPlacesMap, unitsMap, isGoogleFitSyncEnabled);
        }

        if (!flowsheetDetailFragment.isAdded()) {
            // replace removes the list fragment from the container, leaving the detail fragment as
            // the only content.
            fm.beginTransaction()
                    .replace(R.id.wp_general_fragment_container, flowsheetDetailFragment, TAG_FLOWSHEET_DETAIL)
                    .commit();
        }
        // The list fragment has been replaced, so dropping the reference keeps onPause from
        // issuing a remove for it.
        flowsheetListFragment = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DayWeekMonthYearFragment.PeriodListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPeriodChanged(DayWeekMonthYear selectedPeriod) {
        if (flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
            flowsheetDetailFragment.onDayWeekMonthYearChanged(selectedPeriod);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DatePickerFragment.DatePickerListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onDateSet(DatePickerFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // Rejects unset parts: year and day must be positive, and monthOfYear is zero-based, so
        // January is 0 and only a negative month fails.
        if (year > 0 && monthOfYear >= 0 && dayOfMonth > 0) {
            if ((flowsheetDetailFragment != null) && flowsheetDetailFragment.isAdded()) {
                Calendar dateCal = Calendar.getInstance(LocaleUtil.getLocale());
                // Only the date parts are set; hour, minute and second keep the current time from
                // Calendar.getInstance.
                dateCal.set(year, monthOfYear, dayOfMonth);
                flowsheetDetailFragment.showDateFilter(dateCal.getTime());
            }
        }

        // Returns true whether or not the date was applied.
        return true;
    }

    @Override
    public void onCancelled() {
        // Nothing needs to happen here.
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int totalScrollRange) {
        super.onOffsetChanged(appBarLayout, totalScrollRange);

        if (container != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // The bottom margin is the scroll range plus the app bar's measured height; a range of
            // 120 px and a 200 px bar give a 320 px bottom margin.
            lp.setMargins(0, 0, 0, totalScrollRange + appBarLayout.getMeasuredHeight());
            container.requestLayout();
        }
    }

    @Override
    protected void showUnavailable() {
    }
}

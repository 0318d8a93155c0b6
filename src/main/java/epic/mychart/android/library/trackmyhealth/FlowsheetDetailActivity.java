/*
 * Shows one flowsheet through a single FlowsheetDetailFragment. makeIntent puts the flowsheet into
 * the launch intent, onCreate reads it back, and initialize reuses the fragment already in the
 * container or creates a new one and adds it. Date-picker, cancel and period callbacks are passed
 * to the fragment only while it is added. After a date is picked or the picker is cancelled, the
 * fragment's orientation is restored. Most base-class hooks are empty or return false because the
 * fragment does the loading and display, and onPause removes the fragment once the activity is
 * finishing.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * An activity that displays detailed information about a flowsheet component.
 */
public class FlowsheetDetailActivity extends TitledMyChartActivity
        implements DayWeekMonthYearFragment.PeriodListener,
        DatePickerFragment.DatePickerListener {

    /**
     * The key shared by makeIntent, which stores the flowsheet, and onCreate, which reads it back
     * with getParcelableExtra.
     */
    private static final String FLOWSHEET_DETAIL_ACTIVITY_FLOWSHEET_INTENT_EXTRA =
            "epic.mychart.android.library.trackmyhealth.FlowsheetDetailActivity#MakeIntent";

    private Flowsheet flowsheet;
    private FrameLayout fragmentContainer;
    private FlowsheetDetailFragment flowsheetFragment;

    static Intent makeIntent(Context context, Flowsheet flowsheet) {
        Intent intent = new Intent(context, FlowsheetDetailActivity.class);
        intent.putExtra(FLOWSHEET_DETAIL_ACTIVITY_FLOWSHEET_INTENT_EXTRA, flowsheet);

        return intent;
    }

    @Override
    public void onCancelled() {
        // Callbacks can arrive before the fragment is attached or after it is removed, so they are
        // forwarded only while it is added.
        if (flowsheetFragment != null && flowsheetFragment.isAdded()) {
            flowsheetFragment.restoreOrientation();
        }
    }

    @Override
    public boolean onDateSet(DatePickerFragment fragment, int year, int month, int day) {
        // Computed once so the date step and the orientation step below test the same condition.
        boolean fragmentValid = flowsheetFragment != null && flowsheetFragment.isAdded();

        // Month is zero-based as Calendar expects, so 0 passes; a zero or negative year or day, or
        // a negative month, skips the filter.
        if (year > 0 && month >= 0 && day > 0 && fragmentValid) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            // This set call changes only year, month and day, so newDate keeps the current time of
            // day from getInstance.
            calendar.set(year, month, day);
            Date newDate = calendar.getTime();
            flowsheetFragment.showDateFilter(newDate);
        }

        // Runs whether or not the date was valid, so the orientation comes back even when the date
        // is rejected.
        if (fragmentValid) {
            flowsheetFragment.restoreOrientation();
        }

        return true;
    }

    @Override
    public void onPeriodChanged(DayWeekMonthYear newPeriod) {
        if (flowsheetFragment != null && flowsheetFragment.isAdded()) {
            flowsheetFragment.onDayWeekMonthYearChanged(newPeriod);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void loadData() {}

    @Override
    protected void initialize() {
        // Save references to views
        fragmentContainer = (FrameLayout) findViewById(R.id.wp_general_fragment_container);

        // Set title
        setTitle(flowsheet.getName());

        // Find the fragment
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager has already put the old fragment
        // back in the container; looking it up first avoids stacking a second copy.
        flowsheetFragment = (FlowsheetDetailFragment) fm.findFragmentById(R.id.wp_general_fragment_container);

        // If we don't retrieve it from the activity's fragment manager, we create a new one
        if (flowsheetFragment == null){
            // Only the flowsheet is supplied; the other arguments are left null or false.
            flowsheetFragment = FlowsheetDetailFragment.newInstance(flowsheet, null, null, null, null, false);
        }

        // Add fragment to the activity
        if (!flowsheetFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.wp_general_fragment_container, flowsheetFragment);
            ft.commit();
        }
    }

    @Override
    protected void showContent() {}

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    /**
     * Adjusts the bottom margin of the fragment container as the app bar is offset.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appbar, int verticalOffset) {
        super.onOffsetChanged(appbar, verticalOffset);

        if (fragmentContainer != null && appbar != null) {
            //noinspection ConstantConditions
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            // verticalOffset is zero when the app bar is fully expanded and grows negative as it
            // collapses. For example, a height of 200 and an offset of -50 give a bottom margin of
            // 150.
            int bottomMargin = appbar.getMeasuredHeight() + verticalOffset;
            layoutParams.setMargins(0, 0, 0, bottomMargin);

            // setMargins changes the params object in place and does not trigger a layout pass, so
            // one is requested here.
            fragmentContainer.requestLayout();
        }
    }

    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected boolean handleRetainedState(Object instanceState) {
        return false;
    }

    // Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize dereferences this field for the title, so a launch without this extra leaves
        // it null.
        flowsheet = getIntent().getParcelableExtra(FLOWSHEET_DETAIL_ACTIVITY_FLOWSHEET_INTENT_EXTRA);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Checking isFinishing limits removal to a real exit; a pause for a configuration change
        // keeps the fragment so initialize can find it again.
        if (isFinishing() && flowsheetFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(flowsheetFragment);
            ft.commit();
        }
    }

    @Override
    protected void showUnavailable() {
    }
}

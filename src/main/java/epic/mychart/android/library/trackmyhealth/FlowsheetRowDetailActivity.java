/*
 * Shows one flowsheet row's readings in a detail fragment, with day, week, month and year tabs
 * placed in the action bar. createIntent packs the flowsheet and a row ID as extras. onCreate
 * reads them and looks the row up in the session's readings map. initialize then titles the screen
 * and attaches the fragment, and setupActionBarViews builds the tab buttons. Tab clicks, period
 * changes and date-picker results reach the fragment only while it is added. The fragment
 * container's bottom margin follows the app bar's height, so the content resizes as the bar moves.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Calendar;

public class FlowsheetRowDetailActivity extends TitledMyChartActivity implements DayWeekMonthYearFragment.PeriodListener, DatePickerFragment.DatePickerListener {
    /**
     * Parcelable extra from the launching intent; its episode ID selects which readings map is
     * searched for the row.
     */
    private Flowsheet flowsheet;
    private String flowsheetRowId;
    /**
     * True when the current configuration is landscape; recomputed on every configuration change
     * to decide whether the tabs show.
     */
    private boolean landscape;

    /**
     * Action bar container that holds the four tab buttons; assigned in setupActionBarViews and
     * must be non-null before updateTabVisibility runs.
     */
    private LinearLayout buttonContainer;
    private FlowsheetRowWithReadings flowsheetRow;
    /**
     * Read once from the base context in onCreate; it controls both the order in which buttons are
     * stored and how periods map to tab positions.
     */
    private boolean rightToLeft;
    private FrameLayout fragmentContainer;
    private FlowsheetRowDetailFragment detailFragment;

    /**
     * Indexed by tab position, not by label order: in a right-to-left layout index 0 holds the
     * last label.
     */
    private Button[] dayWeekMonthYearButtons = new Button[4];
    /**
     * Keys shared by createIntent and onCreate; both extras must be present for the screen to find
     * its row.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET_ROW_ID";

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void showContent() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void saveState(Bundle extras) {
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
    protected boolean handleRetainedState(Object param) {
        return false;
    }

    @Override
    protected void initialize() {
        int container = R.id.wp_general_fragment_container;
        this.fragmentContainer = (FrameLayout)this.findViewById(container);
        // The app bar may not exist on the first frames, so the listener stays registered and
        // returns true, letting drawing go ahead, until appBarLayout is set; after that it runs
        // once.
        this.fragmentContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (FlowsheetRowDetailActivity.this.appBarLayout == null) {
                    return true;
                } else {
                    // Keep the fragment clear of the app bar once its height is known.
                    FlowsheetRowDetailActivity.this.fragmentContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    ((ViewGroup.MarginLayoutParams)FlowsheetRowDetailActivity.this.fragmentContainer.getLayoutParams()).setMargins(0, 0, 0, FlowsheetRowDetailActivity.this.appBarLayout.getMeasuredHeight());
                    FlowsheetRowDetailActivity.this.fragmentContainer.requestLayout();
                    return true;
                }
            }
        });
        // Insulin rows get the localized units string appended. Other rows get their unit appended
        // only when it is not blank; otherwise the plain display name is the title.
        String title = this.flowsheetRow.getDisplayName();
        String subtitle = this.flowsheetRow.getSubtitle();
        String TMH_units;
        // Compares the exact runtime class, so any further subclass of the insulin row would fall
        // through to the subtitle branch.
        if (this.flowsheetRow.getClass() == FlowsheetInsulinRowWithReadings.class) {
            TMH_units = this.getString(R.string.wp_trackmyhealth_units);
            title = this.getString(R.string.wp_flowsheet_row_detail_title_with_unit, new Object[]{title, TMH_units});
        } else if (!StringUtils.isBlank(subtitle)) {
            title = this.getString(R.string.wp_flowsheet_row_detail_title_with_unit, new Object[]{title, subtitle});
        }

        this.setTitle(title);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment into this container, so it
        // is reused here instead of a second copy being added.
        this.detailFragment = (FlowsheetRowDetailFragment)fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (this.detailFragment == null) {
            this.detailFragment = FlowsheetRowDetailFragment.newInstance(this.flowsheet, this.flowsheetRowId);
        }

        if (!this.detailFragment.isAdded()) {
            fragmentManager.beginTransaction().add(R.id.wp_general_fragment_container, this.detailFragment).commit();
        }

        // Needs buttonContainer from setupActionBarViews and flowsheetRow from onCreate; either
        // being null would throw here.
        this.updateTabVisibility();
    }

    /**
     * Inflated with the container as parent so it gets layout params, but not attached;
     * setupActionBarViews adds it.
     */
    private Button createTabButton(int textResourceId) {
        Button button = (Button)this.getLayoutInflater().inflate(R.layout.wp_day_week_month_year_button, this.buttonContainer, false);
        button.setText(textResourceId);
        return button;
    }

    private int[] getTabLabels() {
        return new int[]{R.string.wp_day_week_month_year_tab_day_lite, R.string.wp_day_week_month_year_tab_week_lite, R.string.wp_day_week_month_year_tab_month_lite, R.string.wp_day_week_month_year_tab_year_lite};
    }

    private void updateTabVisibility() {
        // Tabs show only when all three hold: landscape, a tablet, and isGraphSupported, which
        // reports whether the row is numeric.
        if (this.landscape && DeviceUtil.isTablet(this) && this.flowsheetRow.isGraphSupported()) {
            this.buttonContainer.setVisibility(View.VISIBLE);
        } else {
            this.buttonContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        this.landscape = config.orientation == 2;
        this.updateTabVisibility();
    }

    static Intent createIntent(Context context, Flowsheet flowsheet, String rowId) {
        Intent intent = new Intent(context, FlowsheetRowDetailActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        intent.putExtra(EXTRA_FLOWSHEET_ROW_ID, rowId);
        return intent;
    }

    /**
     * The selected tab gets the theme's bar tint as text on a white background; unselected tabs
     * invert this to white text on the tab background drawable.
     */
    private void styleSelectedTab(int position) {
        this.dayWeekMonthYearButtons[position].setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR));
        this.dayWeekMonthYearButtons[position].setBackgroundResource(R.color.wp_White);
    }

    private void styleUnselectedTab(int position) {
        this.dayWeekMonthYearButtons[position].setTextColor(ColorUtil2.getColor(this.getResources(), R.color.wp_White));
        this.dayWeekMonthYearButtons[position].setBackgroundResource(R.drawable.wp_day_week_month_year_background);
    }

    /**
     * Saves the chosen position through FlowsheetUtil so it is reloaded when the action bar is
     * next built, and restyles every button so exactly one looks selected.
     */
    private void selectTab(int position) {
        for(int i = 0; i < this.dayWeekMonthYearButtons.length; ++i) {
            if (position == i) {
                FlowsheetUtil.saveRangePosition(i);
                this.styleSelectedTab(i);
            } else {
                this.styleUnselectedTab(i);
            }
        }

    }

    @Override
    public void onCancelled() {
        // restoreLocale runs after both a cancel and a set, so the fragment's locale is put back
        // whichever way the picker closes.
        Fragment fragment = this.detailFragment;
        if (fragment != null && fragment.isAdded()) {
            this.detailFragment.restoreLocale();
        }

    }

    @Override
    public boolean onDateSet(DatePickerFragment fragment, int year, int month, int day) {
        boolean isFragmentRunning = this.detailFragment != null && this.detailFragment.isAdded();
        // Calendar months are zero-based, so month 0 is January. A year of 0 or less, or a
        // negative month or day, skips opening a date, but the locale is still restored. Example:
        // 2020, 0, 15 opens January 15 in a calendar built for the app locale.
        if (year > 0 && month >= 0 && day >= 0 && isFragmentRunning) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            calendar.set(year, month, day);
            this.detailFragment.openReadingDate(calendar.getTime());
        }

        if (isFragmentRunning) {
            this.detailFragment.restoreLocale();
        }

        return true;
    }

    @Override
    public void onPeriodChanged(DayWeekMonthYear period) {
        if (this.detailFragment != null && this.detailFragment.isAdded()) {
            this.detailFragment.setPeriod(period);
        }

        // Runs even when the fragment is not added, so the tab styling and the saved position
        // still follow the period.
        this.selectTab(period.getPosition(this.rightToLeft));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (this.fragmentContainer != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.fragmentContainer.getLayoutParams();
            // verticalOffset is 0 when the bar is fully shown and grows negative as it scrolls
            // away. A 168-pixel bar at offset -56 gives a 112-pixel margin.
            layoutParams.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            this.fragmentContainer.requestLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.landscape = this.getResources().getConfiguration().orientation == 2;
        this.flowsheet = (Flowsheet)this.getIntent().getParcelableExtra(EXTRA_FLOWSHEET);
        this.flowsheetRowId = this.getIntent().getStringExtra(EXTRA_FLOWSHEET_ROW_ID);
        // The row ID must be a key of the episode's full readings map; a missing entry leaves
        // flowsheetRow null, and initialize will fail on it.
        this.flowsheetRow = (FlowsheetRowWithReadings)SessionStore.getFullReadingsMap(this.flowsheet.getEpisodeId()).get(this.flowsheetRowId);
        this.rightToLeft = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(this.getBaseContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the fragment only when finishing keeps it across configuration changes, where
        // it is restored and found again in initialize.
        if (this.isFinishing() && this.detailFragment != null) {
            this.getSupportFragmentManager().beginTransaction().remove(this.detailFragment).commit();
        }

    }

    @Override
    protected void setupActionBarViews() {
        if (this.actionBar != null) {
            // Without a session, neither buttonContainer nor any tab button is created.
            if (SessionUtil.isSessionAvailable()) {
                this.actionBar.setBackgroundDrawable(DensityUtil.getDensityMargin(this));
                // Creates the custom view only once and gives it the container ID that the lookup
                // below relies on.
                if (this.actionBar.getCustomView() == null) {
                    LinearLayout rightContainer = new LinearLayout(this);
                    rightContainer.setId(R.id.wp_actionbar_right_container);
                    this.actionBar.setCustomView(rightContainer);
                    this.actionBar.setDisplayShowCustomEnabled(true);
                }
                this.buttonContainer = (LinearLayout)this.actionBar.getCustomView().findViewById(R.id.wp_actionbar_right_container);
                int[] labels = this.getTabLabels();

                int i;
                for(i = 0; i < this.dayWeekMonthYearButtons.length; ++i) {
                    Button button = this.createTabButton(labels[i]);
                    // Right-to-left layouts hold the tabs in reverse order.
                    int position = this.rightToLeft ? labels.length - i - 1 : i;
                    this.dayWeekMonthYearButtons[position] = button;
                    this.buttonContainer.addView(button);
                }

                for(i = 0; i < this.dayWeekMonthYearButtons.length; ++i) {
                    // tabIndex is the array index, which DayWeekMonthYear.get turns into a period
                    // using the same right-to-left flag.
                    final int tabIndex = i;
                    this.dayWeekMonthYearButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlowsheetRowDetailActivity.this.onPeriodChanged(DayWeekMonthYear.get(tabIndex, FlowsheetRowDetailActivity.this.rightToLeft));
                        }
                    });
                }

                // Only the stored position is styled here; the other buttons keep their inflated
                // look until the first selectTab call.
                this.styleSelectedTab(FlowsheetUtil.loadRangePosition(this.rightToLeft));
            }

        }
    }

    @Override
    protected void showUnavailable() {
    }
}

package epic.mychart.android.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;

import java.util.Date;

/**
 * A {@link MyChartFragment} subclass that displays a way for users to choose the day, week, month, or year period for
 * which they want to see data.
 */
public class DayWeekMonthYearFragment extends MyChartFragment {
    /**
     * Implemented by the host activity; onAttach throws ClassCastException if the attaching
     * context does not implement it.
     */
    public interface PeriodListener {
        /**
         * Called by {@link DayWeekMonthYearFragment} when the user selects a period
         * @param period The period that was selected
         */
        void onPeriodChanged(DayWeekMonthYear period);

    }

    //***** Constants
    private static final String ARG_DEFAULT_WHICH = DayWeekMonthYearFragment.class.getCanonicalName() + "#ARG_DEFAULT_WHICH";

    //***** Attributes
    private PeriodListener _listener;

    /**
     * Set only in onCreate when arguments exist; setupTabs dereferences it, so a fragment created
     * without newInstance fails when its view is built.
     */
    private DayWeekMonthYear defaultPeriod;
    private boolean isRtl;
    /**
     * Kept so onDestroyView can remove the same listener instance; otherwise a recreated view
     * would stack listeners on the retained fragment.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    private TextView rangeText;
    private TabLayout tabLayout;
    /**
     * Captured once in onCreate and reused for every range end, so with setRetainInstance the end
     * date stays at creation time across configuration changes.
     */
    private Date currentDate;

    /**
     * Get an {@link DayWeekMonthYearFragment} object.
     *
     * @param defaultPeriod The period to have selected when this fragment is initialized
     * @return A new instance of {@link DayWeekMonthYearFragment}.
     */
    public static DayWeekMonthYearFragment newInstance(DayWeekMonthYear defaultPeriod) {
        DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
        Bundle args = new Bundle();
        // The tab position is stored rather than the enum, so it depends on the RTL flag at this
        // point; getContext() is null before attach, and onCreate decodes with its own isRtl, so
        // the two must agree for the right period to come back.
        args.putInt(ARG_DEFAULT_WHICH, defaultPeriod.getPosition(LocaleUtil.isRightToLeft(fragment.getContext())));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notify our callback that the date range has been changed.
     */
    private void notifyPeriodSelected(DayWeekMonthYear period) {
        // No null check: this relies on being called only between onAttach and onDetach, while the
        // tab listener is registered.
        _listener.onPeriodChanged(period);
    }

    /**
     * Set up the tabs and add a listener to them
     */
    private void setupTabs() {
        // Unselected tabs use the tab bar item color; the selected color defaults to black and is
        // replaced by the branded color when a theme is present.
        int tabTextColor = ColorUtil2.getColor(getContext(), R.color.wp_TabBarItemColor);
        int tabTextSelectedColor = ColorUtil2.getColor(getContext(), R.color.wp_Black);

        IPETheme theme = ContextProvider.getCurrentTheme();

        if (theme != null) {
            tabTextSelectedColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }

        tabLayout.setBackground(DensityUtil.getTabBackground(getContext()));

        tabLayout.setSelectedTabIndicatorColor(tabTextSelectedColor);
        tabLayout.setTabTextColors(tabTextColor, tabTextSelectedColor);

        // Titles and labels must be the same length and in the same order, since both are indexed
        // by i.
        int[] titles = getTabTitles();
        int[] labels = getTabAccessibilityLabels();

        // Add all the tabs to the tab bar.
        for (int i = 0; i < titles.length; ++i) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(titles[i]);
            tab.setContentDescription(labels[i]);
            tabLayout.addTab(tab);
        }

        // Add a listener to notify updating the time when a new tab gets selected
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            // Fires when a tab becomes selected, including the programmatic selection at the end
            // of setupTabs, so the listener is notified once during view creation.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Update the range text, and let the listener know of the change
                DayWeekMonthYear user_selected_period = DayWeekMonthYear.get(tabLayout.getSelectedTabPosition(), isRtl);
                updateRangeText(user_selected_period);
                notifyPeriodSelected(user_selected_period);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        };
        // Registered before selectTab so the default selection updates the range text and reaches
        // the listener.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Now that everything is all set up, we can finally select the default tab.
        int defaultPosition = defaultPeriod.getPosition(isRtl);
        if (tabLayout.getSelectedTabPosition() == defaultPosition) {
            // addTab already selected this tab, so selecting it again would only fire reselect.
            updateRangeText(defaultPeriod);
            notifyPeriodSelected(defaultPeriod);
        } else {
            selectTab(defaultPosition);
        }
    }

    /**
     * Update the range text to show the selected date range.
     *
     * @param user_selected_period The date range that's selected.
     */
    private void updateRangeText(DayWeekMonthYear user_selected_period ) {
        // Every branch assigns both the visible text and the content description so screen readers
        // hear a full sentence rather than the compact range.
        String range_text;
        switch (user_selected_period) {
            case DAY:
                String today_text = DateUtil.formatDate(getContext(), currentDate, DateUtil.DateFormatType.LONG_WITHOUT_YEAR);
                range_text = today_text;
                rangeText.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range_today, today_text));
                break;
            case WEEK:
                // The year is shown only when the week started in a previous year, for example a
                // week beginning in late December viewed in early January.
                DateUtil.DateFormatType format = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;
                Date start_week_date = DateUtil.getStartOfWeek();
                if (!( DateUtil.isInCurrentYear(start_week_date)))
                    format = DateUtil.DateFormatType.LONG;
                String week_start_date_text = DateUtil.formatDate(getContext(), start_week_date, format);
                String week_today_text = DateUtil.formatDate(getContext(), currentDate, format);
                range_text = getString(R.string.wp_day_week_month_year_from_to, week_start_date_text,
                        week_today_text);
                rangeText.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, week_start_date_text, week_today_text));
                break;
            case MONTH:
                DateUtil.DateFormatType format_month = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;
                Date start_month_date = DateUtil.getStartOfMonth();
                if (!( DateUtil.isInCurrentYear(start_month_date)))
                    format_month = DateUtil.DateFormatType.LONG;
                String month_start_date_text = DateUtil.formatDate(getContext(), start_month_date, format_month);
                String month_today_text = DateUtil.formatDate(getContext(), currentDate, format_month);
                range_text = getString(R.string.wp_day_week_month_year_from_to, month_start_date_text,
                        month_today_text);
                rangeText.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, month_start_date_text, month_today_text));
                break;
            default:
                // Year ranges always span into the previous or current year boundary, so the long
                // format with year is used unconditionally.
                String year_start_date_text = DateUtil.formatDate(getContext(), DateUtil.getStartOfYear(), DateUtil.DateFormatType.LONG);
                String year_today_text = DateUtil.formatDate(getContext(), currentDate, DateUtil.DateFormatType.LONG);
                String year_from_to_text = getString(R.string.wp_day_week_month_year_from_to,
                        year_start_date_text,
                        year_today_text);
                range_text = year_from_to_text;
                rangeText.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, year_start_date_text, year_today_text));
                break;
        }

        // Show this to the user
        rangeText.setText(range_text);
        rangeText.setVisibility(View.VISIBLE);
    }

    /**
     * Get the titles of the Day/Week/Month/Year tabs, based on if we're in right-to-left (RTL)
     * mode or not.
     *
     * @return A list of resource identifiers to each tab's title.
     */
    private int[] getTabTitles() {
        int[] titles;

        // If this app's in RTL, present the tabs and dates in a reversed order
        if (isRtl) {
            titles = new int[] {R.string.wp_day_week_month_year_tab_year,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_day};
        } else {
            titles = new int[] {
                    R.string.wp_day_week_month_year_tab_day,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_year
            };
        }
        return titles;
    }

    private int[] getTabAccessibilityLabels() {
        int[] labels;
        // Kept in the same reversed order as getTabTitles so each tab's label matches its title.
        if (isRtl) {
            labels = new int[] {R.string.wp_trackmyhealth_acc_display_year,
                    R.string.wp_trackmyhealth_acc_display_month,
                    R.string.wp_trackmyhealth_acc_display_week,
                    R.string.wp_trackmyhealth_acc_display_today };
        } else {
            labels = new int[] {
                    R.string.wp_trackmyhealth_acc_display_today,
                    R.string.wp_trackmyhealth_acc_display_week,
                    R.string.wp_trackmyhealth_acc_display_month,
                    R.string.wp_trackmyhealth_acc_display_year
            };
        }
        return labels;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PeriodListener; failing fast here avoids a null listener when a
        // tab is selected.
        if (context instanceof PeriodListener) {
            this._listener = (PeriodListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + PeriodListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields like currentDate and
        // defaultPeriod are not rebuilt.
        setRetainInstance(true);

        // Find out if this app is in RTL mode or not
        isRtl = LocaleUtil.isRightToLeft(getContext());

        // Get the "which" argument
        Bundle args = getArguments();
        if (args != null) {
            defaultPeriod = DayWeekMonthYear.get(args.getInt(ARG_DEFAULT_WHICH), isRtl);
        }

        // Get today's date
        currentDate = new Date();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set up the view
        View view = inflater.inflate(R.layout.wp_day_week_month_year, container, false);
        rangeText = (TextView) view.findViewById(R.id.wp_day_week_month_year_text);

        // If this app's in RTL, present the dates in a reversed order
        updateRangeText(isRtl ? DayWeekMonthYear.YEAR : DayWeekMonthYear.DAY);

        // Get a reference to the tab layout
        tabLayout = (TabLayout) view.findViewById(R.id.wp_day_week_month_year_tablayout);
        setupTabs();

        IPETheme theme = ContextProvider.getCurrentTheme();

        if (theme != null) {
            rangeText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in setupTabs so a retained fragment does not keep callbacks
        // from a discarded view.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    /**
     * Programmatically select a tab; the tab listener then notifies our listener of the selected period.
     *
     * @param tabposition The position of the tab to select. Note that tab positions are reversed
     *                       if this app is in RTL mode.
     */
    public void selectTab(int tabposition) {
        if (tabLayout != null) {
            // Tab positions are in display order, which is reversed under RTL; an out-of-range
            // position makes x return null.
            tabLayout.getTabAt(tabposition).select();
        }
    }
}

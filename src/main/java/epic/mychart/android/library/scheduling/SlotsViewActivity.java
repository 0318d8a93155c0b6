package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.ClickListener;
import epic.mychart.android.library.custominterfaces.SlotDateSelectedListener;
import epic.mychart.android.library.customobjects.RecyclerItemClickListener;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Displays a list of selectable appointment time slots, allows the user to progress to the next step of scheduling
 *
 */

public class SlotsViewActivity extends TitledMyChartActivity
{
    /**
     * Kept as declared; saveState and restoreState both use it as the key for the date list's
     * scroll position.
     */
    private static final String scrollPositionKey = null;
    // Intent keys
    private final static String intent_extra_provider_ids = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider_ids";
    private final static String intent_extra_start_date = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_start_date";
    private final static String intent_extra_end_date = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_end_date";
    private final static String intent_extra_reason_index = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_reason_index";
    private final static String intent_extra_provider = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider";
    private final static String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotsViewActivity.EXTRA_ORIGIN";

    private static final String bundle_selected_date = "bundle.selected_date";

    // The slots for each date
    private final ArrayList<SlotDate> slotDates = new ArrayList<>();
    // The currently loaded list of slots. This is usually just the slots being displayed in the listview
    // Except when early loading is enabled - in that case it is the slots for the previous, current, and next date
    private final ArrayList<Slot> slots = new ArrayList<>();
    private SlotAdapter slotAdapter;
    private View slotList;
    private View emptyView;
    private SlotDateAdapter dateAdapter;
    private View loadingView;
    private RecyclerView dateRecycler;
    private LinearLayoutManager layoutManager;
    private ImageView previousMonthButton;
    private ImageView nextMonthButton;

    /**
     * Passed to SlotReviewActivity when a slot is picked, for tracking.
     */
    private ScheduleStartActivity.Origin origin;
    private HashMap<String, ArrayList<String>> providerIds;
    private Date startDate;
    private long reasonIndex;
    private SlotsLoader slotsLoader;
    /**
     * Number of dates in the horizontal date list, capped at 180 in onCreate.
     */
    private long dayRange;
    /**
     * True only during the first pass after creation, while unavailable dates are skipped forward
     * to find the first date with slots.
     */
    private boolean initialLoad = false;
    /**
     * True when the requested range runs past the 180 days shown, so reaching the end of the date
     * list shows a snackbar.
     */
    private boolean extendedRange;
    /**
     * Cleared while code scrolls the date list itself, so only a user scroll to the end shows the
     * snackbar.
     */
    private boolean scrollEnabled = true;
    /**
     * Loads made since the current date was selected; only the first (0) replaces the displayed
     * slots, later ones preload following dates.
     */
    private int loadAttempts = 0;
    /**
     * Dates with slots found since the current selection; preloading stops at 7.
     */
    private int nonEmptyCount = 0;

    /**
     * Scroll position restored from saved state, applied once in setupDateList and then reset to
     * -1.
     */
    private int pendingScrollPosition = -1;
    private int selectedIndex = 0;

    /**
     * Create an explicit intent to start this activity.
     *
     * @param context           Context that the activity will run within
     * @param providerIds       Mapping of provider IDs to create the slots view with
     * @param startDate         Start date to load the slots view display with
     * @param endDate           End date of the date picker to display
     * @param reasonIndex       Reason index that was selected
     * @param provider          Provider associated with the slots view
     * @param origin            The origin that will be used in tracking
     */
    public static Intent createIntent(Context context,
                                      HashMap<String, ArrayList<String>> providerIds,
                                      Date startDate,
                                      Date endDate,
                                      long reasonIndex,
                                      Provider provider,
                                      ScheduleStartActivity.Origin origin) {
        Intent newIntent = new Intent(context, SlotsViewActivity.class);

        newIntent.putExtra(intent_extra_provider_ids, providerIds);
        newIntent.putExtra(intent_extra_start_date, startDate);
        newIntent.putExtra(intent_extra_end_date, endDate);
        newIntent.putExtra(intent_extra_reason_index, reasonIndex);
        newIntent.putExtra(intent_extra_provider, provider);
        newIntent.putExtra(EXTRA_ORIGIN, origin);
        return newIntent;
    }

    /**
     * Scrolls the date list so the first date of the given month (as returned by the adapter)
     * comes into view, then selects it without forcing a reload.
     */
    private void scrollToDate(Integer month) {
        int pos = dateAdapter.getPositionOfMonth(month);
        // Anchoring the first visible item at offset 0 first makes the pixel distance below a
        // whole number of item widths.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        layoutManager.scrollToPositionWithOffset(firstItem, 0);
        // check if new position is already being displayed
        if (firstItem <= pos) {
            // Assumes every date cell has the width of the first child; e.g. 4 positions ahead at
            // 80px each scrolls 320px.
            int x = (pos - firstItem) * dateRecycler.getChildAt(0).getWidth();
            dateRecycler.smoothScrollBy(x, 0);
            selectDate(pos, false);
        }
        else {
            // Target lies before the visible range, so jump to it directly instead of scrolling by
            // pixels.
            dateRecycler.smoothScrollToPosition(pos);
            selectDate(pos, false);
        }
    }

    /**
     * Sets the month label to the month of firstPos, or "First/Second" when the visible dates span
     * two months, and shows each arrow only when there is a month to move to.
     */
    private void updateMonthHeader(int firstPos, int lastPos) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(slotDates.get(0).getDate());
        int firstMonth = calendar.get(Calendar.MONTH);
        int firstYear = calendar.get(Calendar.YEAR);
        calendar.setTime(slotDates.get(slotDates.size() - 1).getDate());
        int lastMonth = calendar.get(Calendar.MONTH);

        calendar.setTime(slotDates.get(firstPos).getDate());
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);

        TextView monthText = findViewById(R.id.SlotsView_MonthText);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            monthText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        // set visibility and enable for next/prev month buttons
        if (currentMonth == firstMonth && currentYear == firstYear) {
            // first few dates are displayed, set previous month button invisible
            previousMonthButton.setVisibility(View.INVISIBLE);
            previousMonthButton.setEnabled(false);
        }
        else {
            previousMonthButton.setVisibility(View.VISIBLE);
            previousMonthButton.setEnabled(true);
        }

        // Month alone is compared here, so the last-position check also hides the button when the
        // list ends in view.
        if (currentMonth == lastMonth || lastPos == slotDates.size() - 1) {
            // last few dates are displayed, set next month button invisible
            nextMonthButton.setVisibility(View.INVISIBLE);
            nextMonthButton.setEnabled(false);
        }
        else {
            nextMonthButton.setVisibility(View.VISIBLE);
            nextMonthButton.setEnabled(true);
        }

        String output = DateUtil.formatWithPattern(calendar.getTime(), "MMMM");
        // A negative lastPos means no last visible item is known, so only the first month is
        // shown.
        if (lastPos < 0) {
            monthText.setText(output);
            return;
        }

        calendar.setTime(slotDates.get(lastPos).getDate());
        // if both dates are not in the same month
        if (currentMonth != calendar.get(Calendar.MONTH)) {
            output = output + "/" + DateUtil.formatWithPattern(calendar.getTime(), "MMMM");
            // edge case where there is one month to scroll to
            if (firstPos > 0) {
                previousMonthButton.setVisibility(View.VISIBLE);
                previousMonthButton.setEnabled(true);
            }
        }

        monthText.setText(output);
    }
    @Override
    protected void saveState(Bundle outState) {
        // Add the selected date to the bundle so it can be restored later.
        outState.putInt(bundle_selected_date, selectedIndex);
        // Position of the first completely visible date, restored later as pendingScrollPosition.
        outState.putInt(scrollPositionKey, layoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected Object getRetainedState() {
        // The loaded slot dates are handed back through applyData after recreation, so
        // already-fetched slots need not be requested again.
        return slotDates;
    }

    public void onSlotDateChanged(SlotDate date)
    {
        showContent();
    }

    @Override
    protected void initialize() {
        setTitle(R.string.wp_slotsview_title);

        loadingView = findViewById(R.id.SlotsView_Loading);
        loadingView.setVisibility(View.VISIBLE);
        slotList = findViewById(R.id.SlotsView_SlotList);
        emptyView = findViewById(R.id.SlotsView_Empty);

        previousMonthButton = findViewById(R.id.SlotsView_PreviousMonth);
        UiUtil.tintDrawableWithTheme(this, previousMonthButton.getDrawable());

        nextMonthButton = findViewById(R.id.SlotsView_NextMonth);
        UiUtil.tintDrawableWithTheme(this, nextMonthButton.getDrawable());

        // Background color
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            findViewById(R.id.SlotsView_Container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        setupDateList();
        setupSlotList();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // Both keys are written in saveState; a missing key reads back as 0.
        selectedIndex = savedInstanceState.getInt(bundle_selected_date);
        pendingScrollPosition = savedInstanceState.getInt(scrollPositionKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleRetainedState(Object data)
    {
        if (data != null) {
            // An empty collection keeps the dates built in setupDateList.
            Collection<SlotDate> collection = (Collection<SlotDate>) data;
            if (!collection.isEmpty()) {
                slotDates.clear();
                slotDates.addAll(collection);
                // selectedIndex must already be restored before this runs, or the loader points at
                // the wrong date.
                slotsLoader.setSlotDate(slotDates.get(selectedIndex));
            }
        }

        return !slotDates.isEmpty();
    }

    /**
     * Update the UI to correctly show the current slot date's state.
     */
    @Override
    protected void showContent()
    {
        // Update the slot date currently being displayed
        final SlotDate date = slotsLoader.getSlotDate();
        if (loadAttempts == 0) {
            slots.clear();
            slots.addAll(date.getSlots());
            slotAdapter.notifyDataSetChanged();
        }

        // Count this load and any date that has slots.
        loadAttempts++;
        if (!date.getSlots().isEmpty()) {
            // Brings the first date with slots into view once, during the initial pass.
            if (initialLoad && nonEmptyCount == 0) {
                dateRecycler.smoothScrollToPosition(selectedIndex);
            }

            nonEmptyCount++;
        }

        // If we have an unavailable date and we're in our initial loading pass, progress to the next date.
        if (date.getStatus() == SlotDate.SlotStatus.Unavailable && initialLoad) {
            // Steps forward one date at a time until a date that is not Unavailable is found or
            // the list ends.
            selectDate(selectedIndex + 1, false);
        } else {
            initialLoad = false;

            // If we have found a couple non-empty dates or are in the process of loading, show the list of slots.
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            // If we have found upcoming non-empty dates, or are in the process of looking, load them.
            if (nonEmptyCount < 7 && loadAttempts < 21) {
                // loadAttempts has already been incremented, so this is the date after the last
                // one loaded.
                loadSlotsForDate(selectedIndex + loadAttempts, null);
            }
        }
        dateAdapter.notifyDataSetChanged();
    }

    /**
     * Load the slots for a given date
     *
     * @param index The index of the slot date to load.
     * @param date The slot date to load or null if its not already known.
     */
    private void loadSlotsForDate(int index, SlotDate date) {
        // If no more dates, no need to continue
        if (index >= dateAdapter.getItemCount() || index < 0){
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            return;
        }

        // If the date isn't already provided, load it from the date adapter.
        date = date == null ? dateAdapter.getSlotDateAt(index) : date;

        // Set the date, load existing slots, and short-circuit updating+running the API if it's not necessary.
        slotsLoader.setSlotDate(date);
        if (date.getStatus() == SlotDate.SlotStatus.Unknown) {
            date.setStatus(SlotDate.SlotStatus.Loading);
            slotsLoader.loadSlots(SlotsViewActivity.this, new SlotDateListener());
        } else {
            if (date.getStatus() != SlotDate.SlotStatus.Loading) {
                showContent();
            }
        }
    }

    /**
     * Makes position the current date, resets the preload counters, cancels any running load and
     * starts loading it. force reloads even the already selected date.
     */
    private void selectDate(int position, boolean force){
        if (position >= dateAdapter.getItemCount() || position < 0){
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            return;
        }

        SlotDate date = dateAdapter.getSlotDateAt(position);
        // If it is the same date, we don't need to do anything
        if (selectedIndex == position && !force) {
            return;
        }

        // Clear out the selected slot if we're not in our initial loading phase.
        if (!force && !initialLoad) {
            slotAdapter.setSelectedIndex(-1);
        }
        loadAttempts = 0;
        nonEmptyCount = 0;

        // Cancel any asynclients and create a new one if the date is valid
        selectedIndex = position;
        slotsLoader.cancel();
        dateAdapter.setSelectedPosition(position);

        // Sets the empty-view text to name the selected date.
        if (slotDates.get(position) != null) {
            ((TextView) emptyView).setText(getString(R.string.wp_slotsview_empty_with_date,
                    DateUtil.formatDate(this, slotDates.get(position).getDate(), DateUtil.DateFormatType.DATE)));
        }

        slotList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        loadSlotsForDate(position, date);
        dateAdapter.notifyDataSetChanged();
    }

    private void setupDateList() {
        // make the slot dates that are valid based on the date range set by the service
        if (slotDates.isEmpty()){
            // One date per day from startDate; skipped when dates were restored from saved state.
            for (int i = 0; i < dayRange; i++) {
                SlotDate slotDate = new SlotDate(DateUtil.addDays(startDate, i));
                slotDates.add(slotDate);
            }
        }

        final Snackbar snackbar = Snackbar.make(slotList, R.string.wp_more_scheduling_dates, Snackbar.LENGTH_SHORT);

        dateRecycler = findViewById(R.id.SlotsView_dateRecycle);
        dateRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        dateRecycler.setLayoutManager(layoutManager);

        dateAdapter = new SlotDateAdapter(this, slotDates);
        dateRecycler.setAdapter(dateAdapter);

        // when adapter is paused by recycler view, if at the end of list, display snackbar
        dateRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (extendedRange && scrollEnabled) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && !dateRecycler.canScrollHorizontally(1)) {

                        snackbar.show();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                updateMonthHeader(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
            }

        });

        // A tap ends the initial pass and suppresses the end-of-list snackbar while selecting.
        dateRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, dateRecycler, new ClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                initialLoad = false;
                scrollEnabled = false;
                selectDate(position, false);
                scrollEnabled = true;
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
            }

            @Override
            public void onItemDoubleClick(View view, int position)
            {
            }
        }));

        // Applied after the adapter is set so the restored position can be reached.
        if (pendingScrollPosition >= 0) {
            layoutManager.scrollToPositionWithOffset(pendingScrollPosition, 0);
            pendingScrollPosition = -1;
        }
    }

    private void setupSlotList() {

        // Create the adapter for the slot list
        slotAdapter = new SlotAdapter(SlotsViewActivity.this, slots);
        ListView slotListView = (ListView) slotList;
        slotListView.setAdapter(slotAdapter);

        // Hide the list for now
        slotListView.setVisibility(View.GONE);

        // Hook up the empty view
        slotListView.setEmptyView(emptyView);

        // Hook up for the click
        slotListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Set the selected slot
                slotAdapter.setSelectedIndex(position);

                // Get the slot
                Slot slot = slotAdapter.getItem(position);
                // Create the intent (to the next activity)
                Intent nextIntent = SlotReviewActivity.createIntent(SlotsViewActivity.this, slot, reasonIndex, providerIds, origin);
                // Results from later screens return to this activity's caller.
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(nextIntent);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            slotList.setNestedScrollingEnabled(true);
            slotList.startNestedScroll(View.SCROLL_AXIS_NONE);
        }
    }

    @Override
    protected boolean isContentLoaded()
    {
        return false;
    }

    @Override
    protected boolean hasData()
    {
        return false;
    }

    /**
     * Receives the slot date once its slots have been loaded.
     */
    private class SlotDateListener implements SlotDateSelectedListener
    {
        @Override
        public void onSlotDateSelected(Object slotDateObj)
        {
            onSlotDateChanged((SlotDate) slotDateObj);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        providerIds = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra(intent_extra_provider_ids);
        startDate = (Date) intent.getSerializableExtra(intent_extra_start_date);
        Date endDate = (Date) intent.getSerializableExtra(intent_extra_end_date);
        reasonIndex = intent.getLongExtra(intent_extra_reason_index, -1);
        Provider provider = intent.getParcelableExtra(intent_extra_provider);
        origin = (ScheduleStartActivity.Origin) intent.getSerializableExtra(EXTRA_ORIGIN);
        // Loader created before super.onCreate because initViews and applyData use it.
        slotsLoader = new SlotsLoader(reasonIndex, null, false, providerIds);

        // The date list shows at most 180 days; check whether the full range goes further.
        dayRange = DateUtil.daysBetween(startDate, endDate, 180);
        if(DateUtil.daysBetween(startDate, endDate, Integer.MAX_VALUE) > 180) {
            // the range goes past 180 days, so a snackbar is shown
            // when the date list is scrolled to its end
            extendedRange = true;
        }

        // Set before super.onCreate so the first loads skip unavailable dates.
        initialLoad = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_slots_view;
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void loadData() {
        // Forced so the same date is loaded again.
        selectDate(selectedIndex, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // a2 can be -1 before layout, so 0 is used then.
        updateMonthHeader(layoutManager.findFirstVisibleItemPosition() < 0 ? 0 : layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
    }

    /**
     * Scroll the date list to the next month
     *
     * @param view The nextMonth button.
     */
    public void nextMonth(View view) {
        scrollEnabled = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(slotDates.get(slotDates.size() - 1).getDate());
        // get the month of the last item in date list
        int lastMonth = calendar.get(Calendar.MONTH);

        // get the first visible month
        calendar.setTime((layoutManager.findFirstCompletelyVisibleItemPosition() >= 0? slotDates.get(layoutManager.findFirstCompletelyVisibleItemPosition()): slotDates.get(0)).getDate());
        int firstVisibleMonth = calendar.get(Calendar.MONTH);
        // this is the last visible month
        if (firstVisibleMonth == lastMonth || layoutManager.findLastCompletelyVisibleItemPosition() == slotDates.size() - 1) {
            scrollEnabled = true;
            return;
        }

        // scroll to next month
        scrollToDate((firstVisibleMonth + 1) % 12);
        scrollEnabled = true;

    }

    /**
     * Scroll to the previous month
     *
     * @param view The previousMonth button.
     */
    public void previousMonth(View view) {
        scrollEnabled = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(slotDates.get(0).getDate());
        // get the month of the first item in the date list
        int firstMonth = calendar.get(Calendar.MONTH);
        // get the year of first date
        int firstYear = calendar.get(Calendar.YEAR);

        // get first visible month
        calendar.setTime((layoutManager.findFirstVisibleItemPosition() >= 0 ? slotDates.get(layoutManager.findFirstVisibleItemPosition()) : slotDates.get(0)).getDate());
        int firstVisibleMonth = calendar.get(Calendar.MONTH);
        // get first visible year (handle next year edge case)
        int firstVisibleYear = calendar.get(Calendar.YEAR);

        // get last visible month
        calendar.setTime((layoutManager.findLastVisibleItemPosition() >= 0 ? slotDates.get(layoutManager.findLastVisibleItemPosition()) : slotDates.get(0)).getDate());
        int lastVisibleMonth = calendar.get(Calendar.MONTH);

        // we are already on the first possible month (or invalid date)
        if (firstVisibleMonth == firstMonth && firstVisibleYear == firstYear) {
            scrollEnabled = true;
            return;
        }

        // Only one month is visible, so going back means the month before it; otherwise the first
        // visible month starts before the view, and scrolling to it moves back.
        if (firstVisibleMonth == lastVisibleMonth) {
            // edge case - if first displayed date is the last date of the month,
            // the month could change depending on the last displayed date
            scrollToDate((firstVisibleMonth + 11) % 12);
        }
        else {
            // scroll to previous month
            scrollToDate(firstVisibleMonth);
        }
        scrollEnabled = true;
    }
}

package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.CustomListAdapter;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddFlowsheetReadingsFragment extends MyChartFragment {

    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_EPISODE_ID = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_EPISODE_ID";
    private static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_DATE";
    private static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_ROW_ID_READING_MAP";
    private static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_ROW_READONLY";

    private static final String KEY_NOT_SHOW_AGAIN = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#KEY_NOT_SHOW_AGAIN";

    private static final int NUMBER_OF_RETRY = 5;
    private int loadAttempts = 0;

    private boolean isEpisodeMode = false;
    private String episodeId;

    /**
     * Flowsheet to add readings for.
     */
    private Flowsheet flowsheet;

    /**
     * Date of the readings added on this fragment.
     */
    private Date selectedDate = null;

    private boolean suppressFocus;
    private boolean customListPending;
    private TextView focusedTextView;
    private View focusView;
    private TextView timeView;
    private TextView customListValueView;
    private TextView customListPlaceholderView;
    private FlowsheetRowWithReadings selectedRow;

    private final Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
    /**
     * True after a date was picked, until the following picker closes.
     */
    private boolean localeOverridden;

    /**
     * The scroll view that is dimmed while saving.
     */
    private View scrollView;

    /**
     * Text view for displaying info about the add readings page.
     */
    private TextView banner;

    /**
     * Text view to display general add readings info.
     */
    private TextView instructions;

    /**
     * The root of the date view. Tapping it lets the user pick a date when the date is editable.
     */
    private View dateRoot;

    /**
     * Display the date readings are added on.
     */
    private TextView dateText;

    /**
     * The linear layout to programmatically append all the rows to.
     */
    private LinearLayout rowsContainer;

    /**
     * Button to delete readings.
     */
    private CoreButton deleteButton;

    /**
     * The background container of the progress bar for when saving.
     */
    private View updateContainer;

    /**
     * Message to display when saving readings.
     */
    private TextView loadingMessage;

    /**
     * Readings for the rows from the latest date with readings.
     */
    private final Map<String, FlowsheetReading> readingsById = new HashMap<>();

    /**
     * Map of rowId to the selected option index of its custom list.
     */
    private final Map<String, Integer> customListSelections = new HashMap<>();

    /**
     * Map of rowId to the value entered for the row.
     */
    private final Map<String, String> valuesByRowId = new HashMap<>();

    /**
     * Map of rowId to the time at which the value is entered.
     */
    private final Map<String, Date> timesByRowId = new HashMap<>();

    /**
     * Map of rowId to flowsheet rows.
     */
    private final Map<String, FlowsheetRow> rowsById = new HashMap<>();

    /**
     * Map of rowId to text views where the value is displayed.
     */
    private final Map<String, TextView> readingViews = new HashMap<>();

    /**
     * Map of rowId to the empty reading indicator.
     * This corresponds to the empty state, i.e. no reading entered.
     */
    private final Map<String, TextView> emptyViews = new HashMap<>();

    private boolean hasRowInfo;

    /**
     * True if trying to delete readings, false if trying to update readings.
     */
    private boolean deleteMode;

    /**
     * False while an entered value is invalid.
     */
    private boolean canEdit = true;

    /**
     * True if there is some unsaved changes.
     */
    private boolean dirty;

    /**
     * True if the readings cannot be edited.
     */
    private boolean readOnly;

    /**
     * Avoid performing save or delete concurrently.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    /**
     * Listener to take actions when adding readings.
     */
    private AddReadingsListener listener;

    /**
     * Current custom list dialog.
     */
    private AlertDialog customListDialog;

    private Locale savedLocale;

    private float lastFontScale = -1;

    private FlowsheetInsulinRowWithReadings insulinRow;

    /**
     * Returns whether there are unsaved changes.
     * @return true or false
     */
    public boolean hasPendingChanges() {
        return dirty;
    }

    /**
     * Restores the user's preferred locale unless a date was just picked.
     */
    public void restoreLocale() {
        // While a date is picked the time picker still needs the app locale, so the default is not
        // restored until onPickerClosed.
        if(!localeOverridden) {
            Locale.setDefault(savedLocale);
        }
    }

    /**
     * Shows the time picker for the date provided.
     */
    public void onDateSelected(Date date) {
        // Marks that the time picker coming next still needs the app locale as default.
        localeOverridden = true;
        calendar.setTime(date);
        showTimePicker(date, selectedDate, flowsheet.getName(),
                getString(R.string.wp_flowsheet_select_time_message));
    }

    /**
     * Called when a picker closes. Leaves the screen if nothing was chosen and no date is selected yet.
     */
    public void onPickerClosed(boolean confirmed) {
        // Closing the first picker with nothing chosen leaves the screen, since the fragment
        // cannot work without a date.
        if (!confirmed && selectedDate == null) {
            // A date was not chosen, so pop the AddFlowsheetReadingsFragment off the stack
            getActivity().onBackPressed();
            return;
        }
        if (flowsheet.isDayEntryMode()) {
            // Set by onTimeSet so a confirmed time keeps the focus it has just set up.
            if (suppressFocus) {
                suppressFocus = false;
            } else {
                if (focusedTextView != null) {
                    focusedTextView.requestFocus();
                }
                if (focusView != null) {
                    focusView.clearFocus();
                }
            }
            if (customListPending) {
                customListPending = false;
            }
        }
        localeOverridden = false;
        Locale.setDefault(savedLocale);
    }

    /**
     * Handles the case where a time was selected
     */
    public void onTimeSet(int hourOfDay, int minute) {
        if (flowsheet.isDayEntryMode()) {
            // Keep the current focus when the picker closes.
            suppressFocus = true;
            // Construct date from the selected time.
            Calendar localCalendar = Calendar.getInstance(LocaleUtil.getLocale());
            localCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            localCalendar.set(Calendar.MINUTE, minute);
            localCalendar.set(Calendar.SECOND, 0);

            // Only the hour and minute are used; combineDateAndTime puts them on the selected day.
            Date time = localCalendar.getTime();
            Date date = DateUtil.combineDateAndTime(selectedDate, time);
            String text = DateUtil.format(getContext(), date, DateUtil.DateFormatType.TIME);
            // Both halves of a two-row reading share the picked time.
            timesByRowId.put(selectedRow.getRowId(), date);
            if (selectedRow instanceof FlowsheetTwoRowsWithReadings) {
                timesByRowId.put(((FlowsheetTwoRowsWithReadings) selectedRow).getSecondRow().getId(), date);
            }
            if (timeView != null) {
                timeView.setText(text);
                timeView.setVisibility(View.VISIBLE);
            }

            // A custom list row tapped without a time waits for the time first, then shows its
            // list.
            if (customListPending) {
                customListPending = false;
                if (customListValueView != null && customListPlaceholderView != null) {
                    showCustomListDialog(customListValueView, customListPlaceholderView, selectedRow.getRow());
                }
            } else if (focusView != null) {
                // Open the keyboard after a delay so that the picker has closed first.
                focusView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 500);
            }
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            Date date = calendar.getTime();
            if(FlowsheetUtil.isDateMissing(flowsheet, date)) {
                // A time with no readings becomes the new date; a time with readings asks whether
                // to edit them.
                if (FlowsheetUtil.getReadingsForDate(flowsheet, date).isEmpty()) {
                    selectedDate = date;
                    dateText.setText(DateUtil.format(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                } else {
                    pickDateTime(date);
                }
            } else {
                // A time whose readings cannot be edited makes the user pick another time.
                showPickTimeDialog(date);
            }
        }
    }

    /**
     * Creates a new instance of AddFlowsheetReadingsFragment.
     *
     * @param flowsheet      flowsheet.
     * @param date           the date to add readings.
     * @param readingsById   maps rowId to existing readings.
     * @param isNonEditable whether or not the fragment is non-editable
     * @return a new instance
     */
    public static AddFlowsheetReadingsFragment newInstance(
            Flowsheet flowsheet, Date date, HashMap<String, FlowsheetReading> readingsById, boolean isNonEditable) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        // Stored as milliseconds; onCreate treats 0 or a negative value as no date.
        args.putLong(EXTRA_DATE, date.getTime());
        // An empty map is not stored; onCreate treats a missing map the same way.
        if(readingsById != null && !readingsById.isEmpty()) {
            args.putSerializable(EXTRA_ROW_ID_READING_MAP, readingsById);
        }
        args.putBoolean(EXTRA_ROW_READONLY, isNonEditable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of the AddFlowsheetReadingsFragment with the flowsheet argument
     * bundled.
     * @return A configured AddFlowsheetReadingsFragment
     */
    public static AddFlowsheetReadingsFragment newInstanceForFlowsheet(Flowsheet flowsheet) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of the AddFlowsheetReadingsFragment with the episode ID argument
     * bundled.
     *
     * @param episodeId The episode ID of the flowsheet
     * @return A configured AddFlowsheetReadingsFragment
     */
    public static AddFlowsheetReadingsFragment newInstanceForEpisode(String episodeId) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_EPISODE_ID, episodeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddReadingsListener) {
            listener = (AddReadingsListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + AddReadingsListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            episodeId = getArguments().getString(EXTRA_EPISODE_ID);
            // Episode mode loads the flowsheet later in loadEpisode, so nothing else from the
            // arguments is read here.
            if ( episodeId != null && !episodeId.isEmpty()) {
                this.isEpisodeMode = true;
                return;
            }

            flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);
            long dateMillis = getArguments().getLong(EXTRA_DATE);
            if (dateMillis > 0) {
                selectedDate = new Date(dateMillis);
            }

            HashMap<String, FlowsheetReading> readingsMap = (HashMap<String, FlowsheetReading>) getArguments().getSerializable(EXTRA_ROW_ID_READING_MAP);
            if (readingsMap != null && !readingsMap.isEmpty()) {
                this.readingsById.clear();
                this.readingsById.putAll(readingsMap);
            }

            this.readOnly = getArguments().getBoolean(EXTRA_ROW_READONLY, false);
        }

        // In normal mode a flowsheet must be in the arguments, or this throws.
        flowsheet.addFakeMetadataRows(getContext());
        addMetadataReadings(this.readingsById);
        rebuildRowMap();

        // initSelectedDate may show dialogs that read selectedDate, so the locale is saved
        // afterwards.
        initSelectedDate();
        savedLocale = Locale.getDefault();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!this.readOnly) {
            inflater.inflate(R.menu.wp_tmh_add_flowsheet_readings, menu);
        }
        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_tmh_add_readings_fragment, container, false);

        scrollView = view.findViewById(R.id.wp_flowsheet_add_readings_scroll_view);

        banner = (TextView) view.findViewById(R.id.wp_flowsheet_add_readings_banner);
        instructions = (TextView) view.findViewById(R.id.wp_flowsheet_add_readings_instructions);

        dateRoot = view.findViewById(R.id.wp_flowsheet_add_readings_date_root);
        dateText = (TextView) view.findViewById(R.id.wp_flowsheet_add_readings_date);

        rowsContainer = (LinearLayout) view.findViewById(R.id.wp_flowsheet_add_reading_rows_container);
        deleteButton = (CoreButton) view.findViewById(R.id.wp_flowsheet_delete_readings);

        updateContainer = view.findViewById(R.id.wp_flowsheet_update_readings);
        loadingMessage = (TextView) updateContainer.findViewById(R.id.wp_loading_message);

        // Set background color.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            banner.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_tmh_save_readings) {
            if(!this.readOnly) {
                onSaveClicked();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if the user's font size preference changes while they are in this screen.
        // If so, we need to reset the font sizes of the text views.
        float currentFontScale = getResources().getConfiguration().fontScale;

        // Refresh the text views if the font scale changed.
        if (lastFontScale < 0) {
            // View did not get initialized yet.
            lastFontScale = currentFontScale;
        } else {
            // Reading views are refilled so values show at the new font scale.
            if (lastFontScale != currentFontScale) {
                refreshReadingViews();
            }
            lastFontScale = currentFontScale;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (flowsheet != null) {
            // Rows in the session store were changed for display, adding metadata rows and
            // splitting the insulin row; the order here undoes both so the store keeps only real
            // rows and the wrapper.
            flowsheet.removeFakeMetadataRows();
            List<FlowsheetRowWithReadings> rows = SessionStore.getRowsWithReadings(flowsheet.getEpisodeId());
            removeMetadataRows(rows);
            reinsertInsulinRow(rows);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isEpisodeMode) {
            populateViews();
        } else {
            updateContainer.setVisibility(View.VISIBLE);
            loadEpisode(episodeId);
        }
    }

    /**
     * Asynchronously loads the Flowsheet Info associated with the provided episode ID
     * then refreshes the view when the data has been loaded.
     *
     * @param episodeId The FlowsheetEpisodeID
     */
    private void loadEpisode(final String episodeId) {
        FlowsheetService.getFlowsheetInfo(episodeId, new FlowsheetService.FlowsheetInfoCallback() {
            @Override
            public void onError(ServiceError serviceError) {
                loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                updateContainer.setVisibility(View.GONE);
                onWebServiceTaskFailed(serviceError, true);
            }

            @Override
            public void onSuccess(Flowsheet flowsheet) {
                AddFlowsheetReadingsFragment.this.flowsheet = flowsheet;
                AddFlowsheetReadingsFragment.this.flowsheet.addFakeMetadataRows(getContext());
                addMetadataReadings(readingsById);
                rebuildRowMap();

                // For day entry the date is set from today's readings in applyLoadedReadings
                // instead.
                if(!AddFlowsheetReadingsFragment.this.flowsheet.isDayEntryMode()) {
                    initSelectedDate();
                }

                savedLocale = Locale.getDefault();
                buildRowGroups();

                // Each episode load starts a new count of at most NUMBER_OF_RETRY requests.
                loadAttempts = 0;
                // Loads every reading up to the end of today, newest page first.
                loadReadingsRange(episodeId, DateUtil.getMinimumDate(), DateUtil.getEndOfDay(new Date()), new LinkedList<>());
            }
        });
    }

    /**
     * Sets up required UI and view variables
     */
    private void populateViews() {
        updateBanner();
        updateInstructions();

        setupDateView();
        populateRows();

        if (this.readOnly) {
            showNonEditableSnackbar();
        } else {
            setupDeleteButton();
        }
    }

    /**
     * Sets up the reading edit text of a row: restricts the input, validates the value when focus
     * is lost, and asks for a time when focus is gained on a day-entry row without a time.
     */
    private void setupReadingEditText(
            final TextView rowNameView, final TextView timeTextView, final EditText readingEdit, final FlowsheetRowWithReadings rowWithReadings, final FlowsheetRow rowDefinition) {
        // Input is limited to 30 characters of the allowed character set.
        readingEdit.setFilters(new InputFilter[]{
            new CharacterSetInputFilter(getContext()),
            new InputFilter.LengthFilter(30)
        });

        readingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Values are trimmed, so a value of only spaces is treated as cleared.
                    String value = ((EditText) view).getText().toString().trim();
                    if (StringUtil.isNullOrEmpty(value)) {
                        if (valuesByRowId.containsKey(rowDefinition.getId())) {
                            valuesByRowId.remove(rowDefinition.getId());
                            dirty = true;
                        }
                    } else {
                        if (rowDefinition.isNumeric()) {
                            try {
                                // The value is rounded to the row's precision, shown back in the
                                // field, then parsed again, so it is checked and saved exactly as
                                // shown.
                                String formatted = SessionUtil.formatNumber(
                                        LocaleUtil.parseLocalizedDouble(value), rowDefinition.getDecimals());
                                ((EditText) view).setText(formatted);
                                double val = LocaleUtil.parseLocalizedDouble(formatted);
                                String validateText = validateValue(
                                        Double.toString(val),
                                        rowDefinition.isNumeric(),
                                        rowDefinition.hasMaxValue(),
                                        rowDefinition.getMaxValue(),
                                        rowDefinition.hasMinValue(),
                                        rowDefinition.getMinValue(),
                                        rowDefinition.getName(),
                                        rowDefinition.getDecimals());
                                if (validateText == null) {
                                    valuesByRowId.put(rowDefinition.getId(), SessionUtil.roundValue(val, rowDefinition.getDecimals()));
                                    readingEdit.setTextColor(FlowsheetUtil.getTextColor(getContext(), FlowsheetUtil.isOutOfRange(val, rowDefinition)));
                                    canEdit = true;
                                } else {
                                    // While false, onSaveClicked does nothing and refocusing does
                                    // not start a time picker, until a valid value is entered.
                                    canEdit = false;
                                    AlertDialogs.showMessageAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), validateText);
                                    // Posted so focus returns after the alert and the current
                                    // focus change end.
                                    readingEdit.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            readingEdit.requestFocus();
                                            readingEdit.setSelection(readingEdit.getText().length());
                                        }
                                    });
                                }
                            } catch (ParseException e) {
                                // On a parse error the value is neither stored nor flagged
                                // invalid; only dirty is set.
                                Log.e("PARSE ERROR", "Double: " + value + " Locale: " + LocaleUtil.getLocale());
                            }
                        } else {
                            valuesByRowId.put(rowDefinition.getId(), value);
                            canEdit = true;
                        }
                        dirty = true;
                    }
                } else {
                    if (canEdit) {
                        readingEdit.setTextColor(FlowsheetUtil.getNormalColor(getContext()));

                        readingEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                readingEdit.setSelection(readingEdit.getText().length());
                            }
                        });

                        focusedTextView = rowNameView;
                        focusView = view;

                        // Focusing a day-entry row with no time opens the time picker first;
                        // onTimeSet then opens the keyboard.
                        if (flowsheet.isDayEntryMode() && !timesByRowId.containsKey(rowDefinition.getId())) {
                            timeView = timeTextView;
                            selectedRow = rowWithReadings;

                            // Get current time or selected time, whenever it is offered to the user.
                            Date selectedTime = timesByRowId.get(rowWithReadings.getRowId());
                            // When no time is previously selected, use the default time.
                            Date defaultTime = selectedTime == null ?
                                    FlowsheetUtil.getLatestDate(flowsheet, rowWithReadings.getRowId()) : selectedTime;
                            showTimePicker(selectedDate, defaultTime, rowWithReadings.getName(), getString(R.string.wp_flowsheet_select_time_message));
                        }
                    }
                }
            }
        });
    }

    private void initSelectedDate() {
        // With no existing readings, the current time becomes the date if it is free; otherwise
        // the user picks an action.
        if (hasNoReadings()) {
            if (selectedDate == null) {
                Calendar currentLocalCalendar = Calendar.getInstance(LocaleUtil.getLocale());
                currentLocalCalendar.set(Calendar.SECOND, 0);

                Date currentLocalTime = currentLocalCalendar.getTime();
                if (FlowsheetUtil.getReadingsForDate(flowsheet, currentLocalTime).isEmpty()) {
                    selectedDate = currentLocalTime;
                } else if (FlowsheetUtil.isDateMissing(flowsheet, currentLocalTime)) {
                    pickDateTime(currentLocalTime);
                } else {
                    showPickTimeDialog(currentLocalTime);
                }
            }
        } else {
            // With existing readings, the date comes from them and the values are filled in as a
            // draft.
            selectedDate = loadDraftReadings();
        }
    }

    /**
     * Display the correct subtitle or unit in the right box.
     */
    private void setupSubtitle(FlowsheetRowWithReadings rowWithReadings, TextView subtitleView) {
        String subtitle = rowWithReadings.getRow().getUnit();
        if (StringUtils.isBlank(subtitle) && rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            subtitle = ((FlowsheetTwoRowsWithReadings) rowWithReadings).getSecondRowId();
        }
        if (!StringUtils.isBlank(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Put up more info button if there is row info, otherwise remove it.
     */
    private void setupMoreInfo(FlowsheetRowWithReadings rowWithReadings, ImageView moreInfoImage) {
        String rowInfo = rowWithReadings.getRow().getInstructions();
        if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            String rowInfo2 = ((FlowsheetTwoRowsWithReadings) rowWithReadings).getSecondRow().getInstructions();
            if (StringUtils.isBlank(rowInfo)) {
                rowInfo = rowInfo2;
            } else if (!StringUtils.isBlank(rowInfo2)) {
                rowInfo = rowInfo + " " + rowInfo2;
            }
        }

        if (!StringUtils.isBlank(rowInfo)) {
            UiUtil.tintDrawableWithTheme(getContext(), moreInfoImage.getDrawable());
            final String message = rowInfo;
            moreInfoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogs.showAlert(getContext(), message);
                }
            });
        } else {
            // INVISIBLE keeps the columns aligned when some other row has info; GONE is used when
            // no row has any.
            moreInfoImage.setVisibility(hasRowInfo ? View.INVISIBLE : View.GONE);
        }
    }

    private void setupTimeView(final FlowsheetRowWithReadings rowWithReadings, final TextView timeView) {
        if (flowsheet.isDayEntryMode()) {
            Date time = timesByRowId.get(rowWithReadings.getRowId());
            if (time != null) {
                timeView.setText(DateUtil.format(getContext(), time, DateUtil.DateFormatType.TIME));
                timeView.setVisibility(View.VISIBLE);
            }

            if (!this.readOnly)  {
                timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddFlowsheetReadingsFragment.this.timeView = timeView;
                        selectedRow = rowWithReadings;

                        // Get current time or selected time, whenever it is offered to the user.
                        Date selectedTime = timesByRowId.get(rowWithReadings.getRowId());
                        // When no time is previously selected, use the default time.
                        Date defaultTime = selectedTime == null ?
                                FlowsheetUtil.getLatestDate(flowsheet, rowWithReadings.getRowId()) : selectedTime;
                        showTimePicker(selectedDate, defaultTime, rowWithReadings.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    }
                });
            }
        }
    }

    /**
     * Takes care of click listener of the date view, which allows user to get a new date for saving new flowsheet data.
     * The date can only be changed when the flowsheet is not day entry and there are no readings.
     */
    private void setupDateView() {
        boolean isEditable = false;

        DateUtil.DateFormatType formatType;
        if (flowsheet.isDayEntryMode()) {
            formatType = DateUtil.DateFormatType.MEDIUM;
        } else {
            formatType = DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME;
            // The date can be changed only for a new entry that is not day entry.
            isEditable = hasNoReadings();
        }
        dateText.setText(DateUtil.format(getContext(),
                selectedDate, formatType));

        if (isEditable) {
            if(!this.readOnly) {
                dateRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Always force the date picker to the app locale
                        Locale.setDefault(LocaleUtil.getLocale());

                        DatePickerFragment picker;
                        if(selectedDate == null) {
                            picker = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
                        } else {
                            Calendar currentLocalCalendar = Calendar.getInstance(LocaleUtil.getLocale());
                            currentLocalCalendar.setTime(selectedDate);
                            int year = currentLocalCalendar.get(Calendar.YEAR);
                            int month = currentLocalCalendar.get(Calendar.MONTH);
                            int day = currentLocalCalendar.get(Calendar.DAY_OF_MONTH);
                            picker = new DatePickerFragment(year, month, day, DatePickerFragment.AllowedDateType.Past, null);
                        }
                        picker.setTitle(flowsheet.getName());
                        picker.setMessage(getString(R.string.wp_flowsheet_select_date_message));
                        picker.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
                        picker.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
                        picker.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#setupDateView");
                    }
                });
            }
        } else {
            dateText.setTextColor(ColorUtil2.getColor(getContext(), R.color.wp_tmh_add_readings_date_disabled));
        }

        // Move the focus to the date view once it is laid out.
        dateRoot.post(new Runnable() {
            @Override
            public void run() {
                dateRoot.requestFocus();
            }
        });
    }

    /**
     * Take care of the delete button. If there are no readings, delete button is invisible. Clicking this button
     * asks the user to confirm deleting the readings of the selected date.
     */
    private void setupDeleteButton() {
        if (!hasNoReadings()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogs.showYesNoFromResources(getContext(),
                            R.string.wp_flowsheet_delete_readings_dialog_title,
                            R.string.wp_flowsheet_delete_readings_dialog_message,
                            R.string.wp_flowsheet_delete_readings_dialog_positive,
                            R.string.wp_flowsheet_delete_readings_dialog_negative,
                            new AlertDialogs.YesNoListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    confirmDelete();
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                }
            });
        }
    }

    /**
     * Shows a snackbar notifying users that the row is non-editable.
     */
    private void showNonEditableSnackbar(){
        String dateString = DateUtil.format(getContext(), selectedDate, DateUtil.DateFormatType.LONG);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_exist_message, dateString);
        Snackbar snackbar = Snackbar.make(dateRoot, message, Snackbar.LENGTH_INDEFINITE);
        TextView snackbarMessage = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if(snackbarMessage != null){
            snackbarMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        snackbar.show();
    }

    /**
     * Starts deleting the readings of the selected date, unless an update is already running.
     */
    private void confirmDelete() {
        // getAndSet keeps a second tap from starting a save or delete while one is running; saving
        // is reset only on failure.
        if (!saving.getAndSet(true)) {
            loadingMessage.setText(R.string.wp_flowsheet_delete_readings_dialog);
            updateContainer.setVisibility(View.VISIBLE);
            DensityUtil.hideKeyboard(getActivity());
            deleteMode = true;
            submitRequest(buildEditRequest());
        }
    }

    /**
     * Pass in the time filter types [past or all]
     * Activate the time picker, setting defaults
     * based on passed in date and string values
     */
    private void showTimePicker(Date date, Date currentSelectedTime, String flowsheetName, String flowsheetTitle) {
        Locale.setDefault(LocaleUtil.getLocale());

        // Today allows only past times; other dates allow any time.
        TimePickerFragment.AllowedTimeType allowedTimeType = DateUtil.isToday(date) ?
                TimePickerFragment.AllowedTimeType.Past : TimePickerFragment.AllowedTimeType.All;
        int currentHour = -1;
        int currentMinute = -1;
        if (currentSelectedTime != null) {
            Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
            cal.setTime(currentSelectedTime);
            currentHour = cal.get(Calendar.HOUR_OF_DAY);
            currentMinute = cal.get(Calendar.MINUTE);
        }

        TimePickerFragment picker = TimePickerFragment.newInstance(currentHour, currentMinute, allowedTimeType, null);
        picker.setTitle(flowsheetName);
        picker.setMessage(flowsheetTitle);
        picker.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
        picker.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
        picker.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#showTimePicker");
    }

    /**
     * Confirm saving readings.
     */
    private void confirmSave() {
        if (!saving.getAndSet(true)) {
            loadingMessage.setText(R.string.wp_flowsheet_save_readings_dialog);
            updateContainer.setVisibility(View.VISIBLE);
            DensityUtil.hideKeyboard(getActivity());
            submitRequest(buildSaveRequest());
        }
    }

    /**
     * Shows a time picker for a date whose readings cannot be edited.
     */
    private void showPickTimeDialog(Date date) {
        String title = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_title);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_message);

        // Use the current selected as the default time.
        showTimePicker(selectedDate == null ? date : selectedDate, date, title, message);
    }

    /**
     * Removes the fake metadata rows from the rows.
     *
     * @param rows all the rows to display.
     */
    private void removeMetadataRows(List<FlowsheetRowWithReadings> rows) {
        // Iterates backwards so removals do not shift indexes still to be checked.
        for (int i = rows.size() - 1; i >= 0; --i) {
            FlowsheetRowWithReadings rowWithReadings = rows.get(i);
            if (rowWithReadings instanceof FlowsheetFakeMetadataRowWithReadings) {
                rows.remove(i);
            }
        }
    }

    /**
     * Removes the readings of fake metadata rows from the map of readings.
     * @param readingsById, our map of flowsheetReadings built up
     */
    private void removeMetadataFromMap(Map<String, FlowsheetReading> readingsById) {
        if (flowsheet != null && readingsById != null) {
            Map<String, FlowsheetRow> rowsById = flowsheet.getRowsByKey();
            ArrayList<String> deleteList = new ArrayList<>();
            for (String rowId : readingsById.keySet()) {
                FlowsheetRow row = rowsById.get(rowId);
                if (row instanceof FlowsheetFakeMetadataRow) {
                    deleteList.add(rowId);
                }
            }

            for (String rowId : deleteList) {
                readingsById.remove(rowId);
            }
        }
    }

    /**
     * Creates and shows the dialog for choosing an option of a custom list row.
     * @param valueView
     * @param customListInfoView
     * @param row
     */
    private void showCustomListDialog(final TextView valueView, final TextView customListInfoView, final FlowsheetRow row) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wp_tmh_custom_list_dialog, null);

        dialogBuilder.setTitle(row.getName())
                .setPositiveButton(R.string.wp_flowsheet_clear_custom_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unselected option.
                        customListSelections.remove(row.getId());
                        valuesByRowId.remove(row.getId());
                        valueView.setVisibility(View.GONE);
                        customListInfoView.setVisibility(View.VISIBLE);
                    }
                });

        customListDialog = dialogBuilder.create();

        String instructions = row.getInstructions();
        if (!StringUtils.isBlank(instructions)) {
            TextView instructionsTextView = (TextView) dialogView.findViewById(R.id.wp_Flowsheet_CustomListInstructions);
            instructionsTextView.setText(instructions);
        }

        CustomListAdapter<CustomListOption> adapter = new CustomListAdapter<>(getContext(), row.getCustomLists());
        ListView options = (ListView) dialogView.findViewById(R.id.wp_Flowsheet_CustomListOptions);
        options.setAdapter(adapter);

        // Highlight the selected option.
        final Integer selected = customListSelections.get(row.getId());
        if (selected != null) {
            options.setItemChecked(selected, true);
        }

        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Don't do anything if the user clicked on the currently selected option
                if (selected != null && position == selected) {
                    customListDialog.dismiss();
                    return;
                }

                customListSelections.put(row.getId(), position);
                CustomListOption customListOption = (CustomListOption) parent.getItemAtPosition(position);
                String value = customListOption.getValue();
                // An option with an empty value clears the row.
                if (StringUtil.isNullOrEmpty(value)) {
                    valuesByRowId.remove(row.getId());
                    valueView.setVisibility(View.GONE);
                    customListInfoView.setVisibility(View.VISIBLE);
                } else {
                    valuesByRowId.put(row.getId(), value);
                    valueView.setText(customListOption.getDisplayName());
                    customListInfoView.setVisibility(View.GONE);
                    valueView.setVisibility(View.VISIBLE);
                }
                dirty = true;
                customListDialog.dismiss();
            }
        });

        customListDialog.setView(dialogView);
        customListDialog.setOwnerActivity(getActivity());
        customListDialog.show();
    }

    /**
     * Inflates a view for each row and adds it to the rows container.
     */
    private void populateRows() {
        for (FlowsheetRow row : flowsheet.getRows()) {
            // One row with info is enough to reserve space for the info icon in every row.
            if (!StringUtils.isBlank(row.getInstructions())) {
                hasRowInfo = true;
                break;
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        List<FlowsheetRowWithReadings> rows = SessionStore.getRowsWithReadings(flowsheet.getEpisodeId());

        // Add metadata rows for blood glucose rows.
        addBloodGlucoseMetadata(getContext(), rows);
        // The insulin wrapper is split so the bolus and basal rows show as separate editable rows.
        moveInsulinRow(rows);

        for (final FlowsheetRowWithReadings rowWithReadings : rows) {
            // Section header
            if (rowWithReadings instanceof DummyRowWithReadings) {
                addSectionHeader(rowWithReadings, inflater);
            } else {
                View rowView = inflater.inflate(R.layout.wp_tmh_add_reading_cell, rowsContainer, false);
                final ImageView moreInfoImage = (ImageView) rowView.findViewById(R.id.wp_flowsheet_row_more_info);
                final TextView rowNameText = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_name);
                TextView timeText = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_time);
                final EditText readingEditText = (EditText) rowView.findViewById(R.id.wp_flowsheet_row_reading);
                TextView readingNonEditableText = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_reading_noneditable);
                TextView subtitleSlash = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_reading_slash);
                EditText reading2EditText = (EditText) rowView.findViewById(R.id.wp_flowsheet_row_reading2);
                TextView reading2NonEditableText = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_reading2_noneditable);
                TextView subtitleTextView = (TextView) rowView.findViewById(R.id.wp_flowsheet_row_reading_unit);

                rowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                subtitleSlash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                ViewCompat.setAccessibilityDelegate(moreInfoImage, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        info.setTraversalAfter(rowNameText);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });

                ViewCompat.setAccessibilityDelegate(readingEditText, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        info.setTraversalAfter(moreInfoImage);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });

                setupMoreInfo(rowWithReadings, moreInfoImage);

                rowNameText.setText(rowWithReadings.getDisplayName());
                setupTimeView(rowWithReadings, timeText);

                FlowsheetReading reading = readingsById.get(rowWithReadings.getRowId());
                // Custom list rows, including fake metadata rows, are chosen from a dialog, not
                // typed.
                if (rowWithReadings.getRow().isCustomList()) {
                    bindReadOnlyRow(rowWithReadings, reading, rowView, subtitleTextView, readingNonEditableText, timeText);
                } else {
                    setupSubtitle(rowWithReadings, subtitleTextView);
                    bindRow(rowWithReadings, reading, rowView, rowNameText, timeText, readingEditText,
                            readingNonEditableText, subtitleSlash, reading2EditText,
                            reading2NonEditableText, subtitleTextView);
                }
                rowsContainer.addView(rowView);
            }
        }
    }

    /**
     * Adds a metadata row after each blood glucose row (when not day entry) and each VO2 max row
     * that does not have one yet.
     */
    private void addBloodGlucoseMetadata(Context context, List<FlowsheetRowWithReadings> rows) {
        ArrayList<Integer> indexesToAddMetadata = new ArrayList<>();
        // Indexes are collected from the end, so an insertion at a later index never moves one
        // still to be processed.
        for (int i = rows.size() - 1; i >= 0; --i) {
            FlowsheetRowWithReadings rowWithReadings = rows.get(i);
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(rowWithReadings.getRow().getDataType());

            // If it is a blood glucose type or a VO2 max type and we are not editing readings on a day entry
            boolean containsMetaDataRow = rows.size() > i + 1 && rows.get(i + 1) instanceof FlowsheetFakeMetadataRowWithReadings;
            // Blood glucose gets a metadata row only outside day entry; VO2 max always gets one.
            if (((dataType == FlowsheetDataType.BLOOD_GLUCOSE && !flowsheet.isDayEntryMode()) || dataType == FlowsheetDataType.VO2_MAX) && !containsMetaDataRow) {
                indexesToAddMetadata.add(i);
            }
        }

        // The indexes are collected from the end, so inserting does not move the ones still to come.
        for(int index: indexesToAddMetadata){
            FlowsheetRowWithReadings rowWithReadings = rows.get(index);
            FlowsheetRow metadataRow = rowWithReadings.getRow();
            FlowsheetFakeMetadataRowWithReadings metaDataReading = null;
            if (FlowsheetDataType.toDataType(metadataRow.getDataType()) == FlowsheetDataType.BLOOD_GLUCOSE) {
                // Add a metadata row.
                metaDataReading = createMetadataRow(context, metadataRow, GraphLegend.MetadataType.BLOOD_GLUCOSE);
            } else if (FlowsheetDataType.toDataType(metadataRow.getDataType()) == FlowsheetDataType.VO2_MAX) {
                metaDataReading = createMetadataRow(context, metadataRow, GraphLegend.MetadataType.VO2_MAX);
            }

            if (metaDataReading != null) {
                // Inserted right after its parent so the metadata row shows under it.
                rows.add(index + 1, metaDataReading);
            }
        }
    }

    /**
     * Creates and returns a new FlowsheetFakeMetadataRowWithReadings
     *
     * @param context Used to get string resources
     * @param metadataRow The original row to build off of
     * @param metaDataType The metaDataType (Blood Glucose, VO2Max)
     * @return A FlowsheetFakeMetadataRowWithReadings
     */
    private FlowsheetFakeMetadataRowWithReadings createMetadataRow( Context context, FlowsheetRow metadataRow, GraphLegend.MetadataType metaDataType) {
        FlowsheetFakeMetadataRow fakeBloodGlucoseRow = new FlowsheetFakeMetadataRow(context, metaDataType, metadataRow);
        return new FlowsheetFakeMetadataRowWithReadings(fakeBloodGlucoseRow);
    }

    /**
     * Adds readings for the metadata rows, built from the metadata of the existing readings.
     *
     * @param rowsWithReadings the map of rowId to readings to add the metadata readings to.
     */
    private void addMetadataReadings(final Map<String, FlowsheetReading> rowsWithReadings) {
        if (rowsWithReadings == null) {
            return;
        }

        Map<String, FlowsheetReading> fakeReadings = new HashMap<>();
        for (FlowsheetReading reading : rowsWithReadings.values()) {
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(reading.getDataType());
            FlowsheetReading fakeReading = null;
            if (dataType == FlowsheetDataType.BLOOD_GLUCOSE) {
                // The strict metadata key used here must match the one buildStrictMetadata writes
                // for the same data type, so loaded metadata round-trips on save.
                fakeReading = createMetadataReading(reading, "2", "bloodGlucose", GraphLegend.MetadataType.BLOOD_GLUCOSE);
                if (fakeReading != null) {
                    fakeReadings.put(fakeReading.getRowId(), fakeReading);
                }
            }
            else if (dataType == FlowsheetDataType.VO2_MAX) {
                // Same pairing as above for VO2 max, with the other strict metadata key.
                fakeReading = createMetadataReading(reading, "5", "VO2MaxTestType", GraphLegend.MetadataType.VO2_MAX);
                if (fakeReading != null) {
                    fakeReadings.put(fakeReading.getRowId(), fakeReading);
                }
            }
        }
        // Fake readings are gathered first and added after the loop, because putting into the map
        // while iterating its values would break the iteration.
        rowsWithReadings.putAll(fakeReadings);
    }

    /**
     * Creates and returns a new FlowsheetReading
     *
     * @param associatingReading the reading to build off of
     * @param strictKey The strictMetadataKey to look for in the associated reading
     * @param rowIdIdentifier The identifier for the new FlowsheetRow
     * @param metaDataType The metaDataType (Blood Glucose, VO2Max)
     * @return A FlowsheetReading to serve as an associatingReading with metadata
     */
    private FlowsheetReading createMetadataReading(FlowsheetReading associatingReading, String strictKey, String rowIdIdentifier, GraphLegend.MetadataType metaDataType){
        FlowsheetReading fakeReading = null;
        String bloodGlucoseType = associatingReading.getStrictMetadata().get(strictKey);
        // No metadata reading is made when the parent reading has no value for the strict key.
        if (!StringUtil.isNullOrEmpty(bloodGlucoseType)) {
            fakeReading = new FlowsheetReading();
            fakeReading.setRowId(rowIdIdentifier);
            fakeReading.setCustomListOption(FlowsheetFakeMetadataRow.getOption(getContext(), bloodGlucoseType, metaDataType));
            fakeReading.setIsFake(true);
            fakeReading.setValueType(FlowsheetRowValueType.CUSTOM_LIST);
            fakeReading.setInstantTaken(associatingReading.getInstantTaken());
            fakeReading.setOriginalInstantTaken(associatingReading.getOriginalInstantTaken());
        }
        return fakeReading;
    }

    /**
     * Get or build row groups.
     */
    private void buildRowGroups() {
        // Make sure we don't duplicate.
        List<FlowsheetRowWithReadings> rowWithReadings = SessionStore.getRowsWithReadings(flowsheet.getEpisodeId());
        // Rows are added to the session store only the first time for an episode; if rows already
        // exist, building again would duplicate them.
        boolean needsToSave = rowWithReadings.isEmpty();

        Map<String, FlowsheetRow> flowsheetRowMap = new HashMap<>();
        List<FlowsheetRow> flowsheetRowList = flowsheet.getRows();
        for (FlowsheetRow row : flowsheetRowList) {
            flowsheetRowMap.put(row.getId(), row);
        }

        List<FlowsheetRowGroup> groups = flowsheet.getDisplayRowGroups();
        for (FlowsheetRowGroup group : groups) {
            if (flowsheet.hasSplitLayout()) {
                String name = group.isUnassigned() ? getString(R.string.wp_flowsheet_naked_group) : group.getName();

                if (needsToSave) {
                    SessionStore.addRowWithReadings(flowsheet.getEpisodeId(), new DummyRowWithReadings(name));
                }
            }

            FlowsheetRowWithReadings wrapper1 = null;
            FlowsheetRowWithReadings wrapper2 = null;

            FlowsheetRowWithReadings bolusRow = null;
            FlowsheetRowWithReadings basalRow = null;

            for (String rowId : group.getRowIds()) {
                FlowsheetRow row = flowsheetRowMap.get(rowId);
                FlowsheetRowWithReadings rowWithReading = new FlowsheetRowWithReadings(row);
                // Blood pressure, if there are pressure sub rows.
                if (flowsheet.hasRowPairInGroup() && (rowWithReading.getRow().isSystolic() || rowWithReading.getRow().isDiastolic())) {
                    if (rowWithReading.getRow().isSystolic()) {
                        wrapper1 = rowWithReading;
                    } else {
                        wrapper2 = rowWithReading;
                    }

                    // The pressure wrapper is added once both sub rows are seen, at the position
                    // of whichever of the pair came second.
                    if (wrapper1 != null && wrapper2 != null) {
                        FlowsheetTwoRowsWithReadings bpWrapper = new FlowsheetTwoRowsWithReadings(wrapper1, wrapper2,
                                "52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        if (needsToSave) {
                            SessionStore.addRowWithReadings(flowsheet.getEpisodeId(), bpWrapper);
                        }
                    }
                } else if(flowsheet.hasSecondRowPairInGroup() && (rowWithReading.getRow().isBolusInsulin() || rowWithReading.getRow().isBasalInsulin())){
                    if(rowWithReading.getRow().isBolusInsulin()) {
                        bolusRow = rowWithReading;
                    } else {
                        basalRow = rowWithReading;
                    }
                    // Same pairing as for blood pressure: the insulin wrapper takes the place of
                    // the second of bolus and basal.
                    if(bolusRow != null && basalRow != null) {
                        FlowsheetInsulinRowWithReadings insulinWrapper = new FlowsheetInsulinRowWithReadings(bolusRow,
                                basalRow, getString(R.string.wp_trackmyhealth_insulin_delivery), "");
                        if (needsToSave) {
                            SessionStore.addRowWithReadings(flowsheet.getEpisodeId(), insulinWrapper);
                        }
                    }
                } else {
                    if (needsToSave) {
                        SessionStore.addRowWithReadings(flowsheet.getEpisodeId(), rowWithReading);
                    }
                }
            }
        }
    }

    private void bindReadOnlyRow(final FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading, final View row,
                                 final TextView rowSubtitle, TextView readingNonEditableText, final TextView rowTimeText) {
        final TextView readingTextView = readingNonEditableText; // More readable code below.
        if (reading == null) {
            rowSubtitle.setVisibility(View.VISIBLE);
            // The non-tappable empty text is used only when read-only; otherwise the layout's
            // default text shows.
            if(readOnly) {
                rowSubtitle.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            }
        } else {
            readingNonEditableText.setText(reading.formatValue(true, rowWithReadings.getRow().getDecimals()));
            readingNonEditableText.setVisibility(View.VISIBLE);
        }

        if (!readOnly) {
            readingViews.put(rowWithReadings.getRowId(), readingNonEditableText);
            emptyViews.put(rowWithReadings.getRowId(), rowSubtitle);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A day-entry reading without a time picks a time first, then shows the list.
                    if (flowsheet.isDayEntryMode() && !timesByRowId.containsKey(rowWithReadings.getRowId())) {
                        timeView = rowTimeText;
                        customListValueView = readingTextView;
                        customListPlaceholderView = rowSubtitle;
                        selectedRow = rowWithReadings;
                        customListPending = true;
                        showTimePicker(selectedDate, FlowsheetUtil.getLatestDate(flowsheet, rowWithReadings.getRowId()),
                                rowWithReadings.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    } else {
                        showCustomListDialog(readingTextView, rowSubtitle, rowWithReadings.getRow());
                    }
                }
            });
        }
    }

    /**
     * Sets up the views of a row that is not a custom list row.
     *
     * @param rowWithReadings row with reading information.
     * @param reading reading.
     * @param row row.
     * @param rowName row name.
     * @param rowTime row time.
     * @param readingEditText reading edit text.
     * @param readingNonEditableText reading non-editable text.
     * @param subtitleSlash two row slash.
     * @param reading2EditText secondary reading edit text.
     * @param reading2NonEditableText secondary reading non-editable text.
     * @param rowSubtitle row subtitle.
     */
    private void bindRow(final FlowsheetRowWithReadings rowWithReadings, final FlowsheetReading reading,
                         final View row, final TextView rowName, final TextView rowTime,
                         final EditText readingEditText,final TextView readingNonEditableText,
                         final TextView subtitleSlash, final EditText reading2EditText,
                         final TextView reading2NonEditableText, final TextView rowSubtitle) {

        // True if the reading exists, or the second reading of a two-row exists
        boolean readingExists = reading != null ||
                ((rowWithReadings instanceof FlowsheetTwoRowsWithReadings) &&
                        readingsById.get(((FlowsheetTwoRowsWithReadings)rowWithReadings).getSecondRow().getId()) != null);

        boolean isNonEditable = this.readOnly;
        if (isNonEditable && !readingExists){
            rowSubtitle.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            rowSubtitle.setVisibility(View.VISIBLE);
        } else {
            if (isNonEditable){
                readingNonEditableText.setVisibility(View.VISIBLE);
            } else {
                readingEditText.setVisibility(View.VISIBLE);
                readingViews.put(rowWithReadings.getRowId(), readingEditText);
                setupReadingEditText(rowName, rowTime, readingEditText, rowWithReadings, rowWithReadings.getRow());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        readingEditText.requestFocus();
                        // For day entry, focusing the edit text opens the time picker,
                        // so the keyboard is not opened in that case.
                        if (!flowsheet.isDayEntryMode()) {
                            readingEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readingEditText.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(readingEditText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }, 500);
                        }
                    }
                });
            }
            if (reading != null) {
                String value = valuesByRowId.get(rowWithReadings.getRowId());
                // Uses the draft value from loadDraftReadings; the reading only decides the color.
                if (rowWithReadings.getRow().isNumeric() && FlowsheetUtil.isNumeric(value)) {
                    if (isNonEditable) {
                        readingNonEditableText.setTextColor(FlowsheetUtil.getTextColor(getContext(),reading.isAbnormal()));
                    } else {
                        readingEditText.setTextColor(FlowsheetUtil.getTextColor(getContext(),reading.isAbnormal()));
                    }
                    value = SessionUtil.formatNumber(Double.parseDouble(value), rowWithReadings.getRow().getDecimals());
                }
                if (isNonEditable) {
                    readingNonEditableText.setText(displayValue(value));
                } else {
                    readingEditText.setText(displayValue(value));
                }
            }
            if (!isNonEditable) {
                if (rowWithReadings.getRow().isNumeric()) {
                    DensityUtil.applyNumericInput(readingEditText);

                    if (rowWithReadings.getRow().isSystolic() || rowWithReadings.getRow().isDiastolic()) {
                        readingEditText.setMaxWidth(readingEditText.getMinWidth());
                    }
                } else {
                    // Text row.
                    readingEditText.setMaxWidth(Integer.MAX_VALUE);
                    readingEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }

            if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
                subtitleSlash.setVisibility(View.VISIBLE);
                FlowsheetTwoRowsWithReadings rows = (FlowsheetTwoRowsWithReadings) rowWithReadings;
                if (isNonEditable) {
                    reading2NonEditableText.setVisibility(View.VISIBLE);
                } else {
                    setupReadingEditText(rowName, rowTime, reading2EditText, rowWithReadings, rows.getSecondRow());
                    reading2EditText.setVisibility(View.VISIBLE);
                    readingViews.put(rows.getSecondRow().getId(), reading2EditText);
                    // Moving down from the first value goes to the second value of the pair.
                    readingEditText.setNextFocusDownId(reading2EditText.getId());
                }

                // If we have data for the reading, then use it to fill out the fields
                FlowsheetReading reading2 = readingsById.get(rows.getSecondRow().getId());
                if (reading2 != null) {
                    String value2 = valuesByRowId.get(rows.getSecondRow().getId());
                    if (rows.getSecondRow().isNumeric() && FlowsheetUtil.isNumeric(value2)) {
                        if (isNonEditable) {
                            reading2NonEditableText.setTextColor(FlowsheetUtil.getTextColor(getContext(),reading2.isAbnormal()));
                        } else {
                            reading2EditText.setTextColor(FlowsheetUtil.getTextColor(getContext(), reading2.isAbnormal()));
                        }
                        value2 = SessionUtil.formatNumber(Double.parseDouble(value2), rows.getSecondRow().getDecimals());
                    }

                    if (isNonEditable) {
                        reading2NonEditableText.setText(displayValue(value2));
                    } else {
                        reading2EditText.setText(displayValue(value2));
                    }
                }
                if (!isNonEditable) {
                    if (rows.getSecondRow().isNumeric()) {
                        DensityUtil.applyNumericInput(reading2EditText);

                        if (rows.getSecondRow().isSystolic() || rows.getSecondRow().isDiastolic()) {
                            reading2EditText.setMaxWidth(reading2EditText.getMinWidth());
                        }
                    } else {
                        // Text row.
                        reading2EditText.setMaxWidth(Integer.MAX_VALUE);
                        reading2EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                }
            }
        }

        ViewCompat.setAccessibilityDelegate(rowName, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if(rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
                    String systolicLabel;
                    String diastolicLabel;

                    if(StringUtil.isNullOrEmpty(readingEditText.getText().toString())) {
                        systolicLabel = getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    } else {
                        systolicLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text), readingEditText.getText().toString(), rowWithReadings.getRow().getUnit());
                    }

                    if(StringUtil.isNullOrEmpty(reading2EditText.getText().toString())) {
                        diastolicLabel = getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    } else {
                        diastolicLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text), reading2EditText.getText().toString(), rowWithReadings.getRow().getUnit());
                    }
                    String bloodPressureReadingsLabel = getString(R.string.wp_trackmyhealth_acc_bp_readings_label, rowName.getText().toString(), systolicLabel, diastolicLabel);
                    info.setContentDescription(bloodPressureReadingsLabel);
                } else {
                    if(StringUtil.isNullOrEmpty(readingEditText.getText().toString())){
                        info.setText(getString(R.string.wp_trackmyhealth_acc_no_reading_value, rowWithReadings.getName()));
                    } else {
                        String numericReadingLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, rowWithReadings.getName(), readingEditText.getText().toString(), rowWithReadings.getRow().getUnit());
                        info.setText(numericReadingLabel);
                    }
                }
            }
        });

        ViewCompat.setAccessibilityDelegate(readingEditText, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
                    String systolicLabel;
                    if (StringUtil.isNullOrEmpty(readingEditText.getText().toString())) {
                        systolicLabel = getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    } else {
                        systolicLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text), readingEditText.getText().toString(), rowWithReadings.getRow().getUnit());
                    }
                    info.setText(systolicLabel);
                } else {
                    if (StringUtil.isNullOrEmpty(readingEditText.getText().toString())) {
                        info.setText(getString(R.string.wp_trackmyhealth_acc_no_reading_value, rowWithReadings.getName()));
                    } else {
                        String numericReadingLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, rowWithReadings.getName(), readingEditText.getText().toString(), rowWithReadings.getRow().getUnit());
                        info.setText(numericReadingLabel);
                    }
                }
            }
        });

        if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            ViewCompat.setAccessibilityDelegate(reading2EditText, new AccessibilityDelegateCompat(){
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String diastolicLabel;
                    if (StringUtil.isNullOrEmpty(reading2EditText.getText().toString())) {
                        diastolicLabel = getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    } else {
                        diastolicLabel = getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text), reading2EditText.getText().toString(), rowWithReadings.getRow().getUnit());
                    }
                    info.setText(diastolicLabel);
                }
            });
        }
    }

    /**
     * Sends the add readings request and handles the response.
     *
     * @param requestBody request body.
     */
    private void submitRequest(String requestBody) {
        scrollView.setAlpha(0.25f);
        FlowsheetService.addReadings(requestBody, new FlowsheetService.AddReadingsCallback(){
            @Override
            public void onError(ServiceError error) {
                showAddFailed();
            }

            @Override
            public void onPartialSuccess() {
                // Partial success passes true, so the partial messages and alert are used.
                handleDeleteResult(true);
            }

            @Override
            public void onSuccess() {
                handleDeleteResult(false);
            }
        });
    }

    /**
     * Handles a successful save or delete. After a delete the readings are removed from the session store and the
     * result is shown; after a save the readings are loaded again.
     * @param isPartialSuccess
     */
    private void handleDeleteResult(boolean isPartialSuccess) {
        if (deleteMode) {
            removeReadingsAfter();
            deleteMode = false;
            updateLastReadings();
            showResultMessage(isPartialSuccess,
                    isPartialSuccess ?
                            R.string.wp_flowsheet_addreadingdeleted_partial :
                            R.string.wp_flowsheet_addreadingdeleted);
        } else {
            // After a save the old readings of the date are removed and reloaded from the server
            // at the same position.
            reloadReadingsAfterSave(removeReadingsAfter(), isPartialSuccess);
        }
    }

    /**
     * Loads the readings of the selected date again after saving and puts them into the session store.
     *
     * @param index            the index to insert the readings at, or a negative value to look it up.
     * @param isPartialUpdate  whether the save was a partial success.
     */
    private void reloadReadingsAfterSave(int index, boolean isPartialUpdate) {
        List<FlowsheetReading> entries = SessionStore.getReadings(flowsheet.getEpisodeId());
        // Without cached readings nothing is reloaded and no result message is shown.
        if (entries == null) {
            return;
        }
        boolean isDayEntry = flowsheet.isDayEntryMode();
        // With no removed readings the insertion point is searched for; findReadingIndex returns
        // the last matching index, so one is added to insert after it. An empty list gives -1 + 1
        // = 0.
        int insertIndex = index < 0 ? findReadingIndex(entries, 0, entries.size(), selectedDate, isDayEntry) + 1 : index;
        Date startDate;
        Date endDate;
        if (isDayEntry) {
            startDate = DateUtil.getStartOfDay(selectedDate);
            endDate = DateUtil.getEndOfDay(selectedDate);
        } else {
            startDate = selectedDate;
            // Not day entry: the reading has a single instant, so the range is that instant.
            endDate = startDate;
        }
        loadReadings(startDate, endDate, entries, insertIndex, isPartialUpdate);
    }

    /**
     * Metadata rows only carry metadata of their parent rows. When saving, the metadata is sent with the
     * parent reading, so the metadata row values are taken out of the map.
     *
     * @param readingsById the map of all values (both metadata and otherwise).
     * @return the metadata we collect. The map is not ordered or sorted in any way and is just collection.
     */
    private Map<String, String> extractMetadataRows(Map<String, String> readingsById) {
        Map<String, String> metadataReadings = new HashMap<>();
        if (flowsheet != null && readingsById != null) {
            // Determine if there are metadata rows.
            Map<String, FlowsheetRow> rowByRowIds = flowsheet.getRowsByKey();

            for (String rowId : readingsById.keySet()) {
                FlowsheetRow row = rowByRowIds.get(rowId);
                String value = readingsById.get(rowId);
                if (row instanceof FlowsheetFakeMetadataRow && value != null) {
                    // Collect metadata readings.
                    metadataReadings.put(rowId, value);
                }
            }

            // Remove those.
            for (String rowId : metadataReadings.keySet()) {
                readingsById.remove(rowId);
            }
        }

        return metadataReadings;
    }

    /**
     * Updates the last reading dates in the session store.
     */
    private void updateLastReadings() {
        Map<String, Date> rowIdDateMap =
                SessionStore.getLastReadingDates(flowsheet.getEpisodeId());
        // The stored map is cleared and refilled; the newest reading per row wins because entries
        // are walked from the end.
        rowIdDateMap.clear();

        List<FlowsheetReading> entries = SessionStore.getReadings(flowsheet.getEpisodeId());
        for (int i = entries.size() - 1; i >= 0; --i) {
            FlowsheetReading reading = entries.get(i);
            if (!rowIdDateMap.containsKey(reading.getRowId())) {
                rowIdDateMap.put(reading.getRowId(), reading.getInstantTaken());
            }
        }
    }

    /**
     * Removes the readings of the selected date from the session store.
     *
     * @return the index the readings were at, or -1 if there are no readings.
     */
    private int removeReadingsAfter() {
        List<FlowsheetReading> entries = SessionStore.getReadings(flowsheet.getEpisodeId());
        if (entries == null) {
            return -1;
        }
        boolean isDayEntry = flowsheet.isDayEntryMode();
        int index = findReadingIndex(entries, 0, entries.size(), selectedDate, isDayEntry);
        if (index < 0) {
            return -1;
        }
        // The index equals entries.size() when the date falls after every reading; that position
        // has no element, so nothing is removed.
        if (index != entries.size() && compareReadingTimes(entries.get(index).getInstantTaken(), selectedDate, isDayEntry)) {
            // findReadingIndex points at the last matching reading, so walking backwards removes
            // every reading of the date; the first non-matching index plus one is where the
            // reloaded readings go.
            for (int i = index; i >= 0; --i) {
                FlowsheetReading reading = entries.get(i);
                if (!compareReadingTimes(reading.getInstantTaken(), selectedDate, isDayEntry)) {
                    return i + 1;
                } else {
                    entries.remove(i);
                }
            }

            // Every reading down to index 0 matched and was removed, so new readings go at the
            // start.
            index = 0;
        }

        return index;
    }

    /**
     * Show the result message after update.
     *
     * @param isPartialSuccess whether it is a partial success.
     * @param messageId        the message to show.
     */
    private void showResultMessage(boolean isPartialSuccess, int messageId) {
        if (isPartialSuccess) {
            AlertDialogs.showAlertFromResources(getContext(), 0, messageId, 0, new AlertDialogs.OkListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {}

                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onPartialUpdateDismissed();
                }
            });
        } else {
            Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
            listener.onReadingsUpdated();
        }
    }

    /**
     * Asks the user whether to edit the existing readings of the date or to pick another time.
     */
    private void pickDateTime(final Date date) {
        String title = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_title);
        String formatedDate = DateUtil.format(getContext(), date, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
        String message = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_message, formatedDate);
        String pickNow = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_positive);
        String autoFill = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_negative);
        AlertDialogs.showYesNoAlert(getContext(), title, message, pickNow, autoFill, new AlertDialogs.YesNoListener() {

            // True once the user chose to pick another time, so dismissing the dialog does not leave the screen.
            private boolean hasAnswered = false;

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                selectedDate = date;
                dateText.setText(DateUtil.format(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                readingsById.clear();
                readingsById.putAll(FlowsheetUtil.getReadingsForDate(flowsheet, selectedDate));
                addMetadataReadings(readingsById);
                loadDraftReadings();
                refreshReadingViews();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                showTimePicker(date, date, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
                // Marks that the user chose another time, so the dismiss that follows does not
                // leave the screen.
                hasAnswered = true;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Leaves the screen only when the dialog is dismissed with no date and no choice
                // made.
                if (selectedDate == null && !hasAnswered) {
                    // No date was chosen, so leave the screen.
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Generate the update request string if readings are being deleted
     *
     * @return update request that would be used in web service call.
     */
    private String buildEditRequest() {
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");

        requestBody.append("<EpisodeID>");
        requestBody.append(flowsheet.getEpisodeId());
        requestBody.append("</EpisodeID>");

        requestBody.append("<Readings>");

        for (Map.Entry<String, FlowsheetReading> entry : readingsById.entrySet()) {
            String rowId = entry.getKey();
            FlowsheetReading reading = entry.getValue();

            FlowsheetRow row = rowsById.get(rowId);
            // A reading whose row is not in rowsById is skipped; later entries in the map's order
            // are still sent.
            if (row == null) {
                continue;
            }

            requestBody.append("<NewFlowsheetReading>");

            requestBody.append("<RowID>");
            requestBody.append(rowId);
            requestBody.append("</RowID>");
            if (row.isString()) {
                requestBody.append("<StringValue i:nil=\"true\"></StringValue>");
            }
            if (row.isNumeric()) {
                requestBody.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }

            if(row.isCustomList()){
                requestBody.append("<CustomListValue>");
                requestBody.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                requestBody.append("</CustomListValue>");
            }

            String date = DateUtil.format(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.SERVER);
            requestBody.append("<InstantTaken>");
            requestBody.append(date);
            requestBody.append("</InstantTaken>");

            date = DateUtil.format(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
            requestBody.append("<OriginalInstantTaken>");
            requestBody.append(date);
            requestBody.append("</OriginalInstantTaken>");

            requestBody.append("<IsEdited>true</IsEdited>");

            requestBody.append("<Line>");
            requestBody.append(reading.getLine());
            requestBody.append("</Line>");

            requestBody.append("</NewFlowsheetReading>");
        }
        requestBody.append("</Readings>");
        requestBody.append("</AddReadingsRequest>");
        return requestBody.toString();
    }

    /**
     * Generate the update request string if readings are being added.
     *
     * @return update request that would be used in web service call.
     */
    private String buildSaveRequest() {
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");

        requestBody.append("<EpisodeID>");
        requestBody.append(flowsheet.getEpisodeId());
        requestBody.append("</EpisodeID>");

        requestBody.append("<Readings>");

        // Metadata row values are sent as strict metadata of their parent rows.
        Map<String, String> valuesToSave = new HashMap<>(valuesByRowId);
        Map<String, String> metadata = extractMetadataRows(valuesToSave);

        // Get rid of metadata entries.
        removeMetadataFromMap(readingsById);

        //
        // Go through the modified, or saved readings.
        //
        for (Map.Entry<String, String> entry : valuesToSave.entrySet()) {
            String rowId = entry.getKey();
            String value = entry.getValue();

            FlowsheetRow row = rowsById.get(rowId);
            FlowsheetReading reading = readingsById.get(rowId);
            // The middle term is always false inside this loop because rowId comes from
            // valuesByRowId, so a value is edited only when readings exist for the date and this
            // row already had one.
            boolean isEdited = !hasNoReadings() && (!valuesByRowId.containsKey(rowId) || readingsById.containsKey(rowId));

            requestBody.append("<NewFlowsheetReading>");

            requestBody.append("<RowID>");
            requestBody.append(rowId);
            requestBody.append("</RowID>");

            if (row.isString()) {
                requestBody.append("<StringValue>");
                // String and custom list values are XML-escaped; numeric values are sent as
                // entered because they passed numeric validation.
                requestBody.append(XmlUtil.escape(value, false));
                requestBody.append("</StringValue>");
            }
            if (row.isNumeric()) {
                requestBody.append("<NumericValue>");
                requestBody.append(value);
                requestBody.append("</NumericValue>");
            }
            if(row.isCustomList()){
                requestBody.append("<CustomListValue>");
                requestBody.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\">");
                requestBody.append(XmlUtil.escape(value, false));
                requestBody.append("</Value>");
                requestBody.append("</CustomListValue>");
            }
            Date time = timesByRowId.get(rowId);
            // Day-entry rows carry their own picked time; other rows use the selected date and
            // time shared by the whole screen.
            String date = time == null ?
                    DateUtil.format(getContext(), selectedDate, DateUtil.DateFormatType.SERVER) :
                    DateUtil.format(getContext(), time, DateUtil.DateFormatType.SERVER);
            requestBody.append("<InstantTaken>");
            requestBody.append(date);
            requestBody.append("</InstantTaken>");

            if (!hasNoReadings() && reading != null) {
                date = DateUtil.format(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
                requestBody.append("<OriginalInstantTaken>");
                requestBody.append(date);
                requestBody.append("</OriginalInstantTaken>");
            }

            requestBody.append("<IsEdited>");
            requestBody.append(isEdited);
            requestBody.append("</IsEdited>");

            if (!hasNoReadings() && reading != null) {
                requestBody.append("<Line>");
                requestBody.append(reading.getLine());
                requestBody.append("</Line>");
            }

            appendMetadata(buildStrictMetadata(rowId, metadata), "StrictMetadata", requestBody);

            requestBody.append("</NewFlowsheetReading>");
        }

        //
        // Go through the existing readings whose values were cleared.
        //
        for (Map.Entry<String, FlowsheetReading> entry : readingsById.entrySet()) {
            String rowId = entry.getKey();
            FlowsheetReading reading = entry.getValue();

            // Readings that still have a value were added above.
            FlowsheetRow row = rowsById.get(rowId);
            // Rows that still have a value were written by the first loop; rows absent from
            // rowsById are skipped because their value type is not known.
            if (valuesByRowId.containsKey(rowId) || row == null) {
                continue;
            }

            requestBody.append("<NewFlowsheetReading>");

            requestBody.append("<RowID>");
            requestBody.append(rowId);
            requestBody.append("</RowID>");
            if (row.isString()) {
                requestBody.append("<StringValue i:nil=\"true\"></StringValue>");
            }
            if (row.isNumeric()) {
                requestBody.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }
            if(row.isCustomList()){
                requestBody.append("<CustomListValue>");
                requestBody.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                requestBody.append("</CustomListValue>");
            }

            String date = DateUtil.format(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.SERVER);
            requestBody.append("<InstantTaken>");
            requestBody.append(date);
            requestBody.append("</InstantTaken>");

            date = DateUtil.format(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
            requestBody.append("<OriginalInstantTaken>");
            requestBody.append(date);
            requestBody.append("</OriginalInstantTaken>");

            requestBody.append("<IsEdited>true</IsEdited>");

            requestBody.append("<Line>");
            requestBody.append(reading.getLine());
            requestBody.append("</Line>");

            requestBody.append("</NewFlowsheetReading>");
        }

        requestBody.append("</Readings>");
        requestBody.append("</AddReadingsRequest>");
        return requestBody.toString();
    }

    /**
     * Add metadata to an XML.
     *
     * @param metadata    the metadata map.
     * @param tagName     the metadata XML tag name.
     * @param requestBody the request body to append metadata XML to.
     */
    public static void appendMetadata(Map<String, String> metadata,
                                      String tagName, StringBuilder requestBody) {
        // Disregard if no metadata exists.
        if (metadata == null || metadata.size() == 0) {
            return;
        }

        requestBody.append("<");
        requestBody.append(tagName);
        requestBody.append(">");
        requestBody.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");

        for (String key : metadata.keySet()) {
            requestBody.append("<Key>");
            requestBody.append(key);
            requestBody.append("</Key>");
            String value = metadata.get(key);

            requestBody.append("<Value>");
            // Keys and values are appended without escaping, so they must contain no XML-special
            // characters.
            requestBody.append(value);
            requestBody.append("</Value>");
        }
        requestBody.append("</KeyValueOfstringstring>");
        requestBody.append("</");
        requestBody.append(tagName);
        requestBody.append(">");
    }

    /**
     * Shows that saving or deleting the readings failed.
     */
    private void showAddFailed() {
        AlertDialogs.showAlertFromResource(getContext(), R.string.wp_flowsheet_addreadingfail);
        updateContainer.setVisibility(View.GONE);
        scrollView.setAlpha(1.0f);
        saving.set(false);
        listener.onUpdateFailed();
    }

    /**
     * Copies the existing readings into the entered values, times and custom list selections.
     *
     * @return the time of the first reading.
     */
    private Date loadDraftReadings() {
        valuesByRowId.clear();
        timesByRowId.clear();
        customListSelections.clear();

        Date latestReadingDate = null;
        // Map order decides which reading sets the returned date; any reading of the date is valid
        // because all share it.
        for (FlowsheetReading reading : readingsById.values()) {
            // A reading whose row is unknown is skipped; later readings still get draft values.
            if (rowsById.get(reading.getRowId()) == null) {
                continue;
            }
            int precision = rowsById.get(reading.getRowId()).getDecimals();

            valuesByRowId.put(reading.getRowId(), reading.formatValue(false, precision));
            Date time = reading.getInstantTaken();
            timesByRowId.put(reading.getRowId(), time);
            if (latestReadingDate == null) {
                latestReadingDate = time;
            }

            //pre-select Custom list options if there is already a reading
            if(reading.isCustomList()) {
                List<CustomListOption> options = rowsById.get(reading.getRowId()).getCustomLists();
                int index = 0;
                // When no option matches, the index ends at options.size(), one past the last
                // option, and no item is checked.
                for (CustomListOption option: options) {
                    if (option.getValue().equals(reading.formatValue(false, precision)))
                        break;
                    index++;
                }
                customListSelections.put(reading.getRowId(), index);
            }
        }

        return latestReadingDate;
    }

    private void updateInstructions() {
        String instructionText = flowsheet.getInstructions();
        if (!StringUtils.isBlank(instructionText)) {
            instructions.setText(instructionText);
            instructions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a string for the reading from the server, or the string for a dummy value.
     *
     * @param valueFromServer value of the reading from server or null.
     * @return the value from the server or a dummy value if the value from the server is null
     * or empty.
     */
    private String displayValue(String valueFromServer) {
        return StringUtils.isBlank(valueFromServer) ? getString(R.string.wp_flowsheet_dummy_reading) : valueFromServer;
    }

    /**
     * Validates the user input.
     *
     * @return null if the numeric reading is valid.
     */
    private String validateInput() {
        if (!hasAnyRow()) {
            return getString(R.string.wp_flowsheet_add_reading_no_rows);
        } else if (flowsheet.hasRowPairInGroup() && !isBloodPressureComplete(valuesByRowId)) {
            return getString(R.string.wp_flowsheet_blood_pressure_incomplete);
        } else {
            for (Map.Entry<String, String> entry : valuesByRowId.entrySet()) {
                String rowId = entry.getKey();
                String value = entry.getValue();
                FlowsheetRow row = rowsById.get(rowId);
                String validateText = validateValue(value, row.isNumeric(), row.hasMaxValue(),
                        row.getMaxValue(), row.hasMinValue(), row.getMinValue(),
                        row.getName(), row.getDecimals());

                if (validateText != null) {
                    return validateText;
                }
            }

            // All the numeric entries are valid.
            return null;
        }
    }

    private boolean hasAnyRow() {
        for (String rowId : valuesByRowId.keySet()) {
            FlowsheetRow row = rowsById.get(rowId);
            if (!(row instanceof FlowsheetFakeMetadataRow)) {
                return true;
            }
        }

        return false;
    }

    private boolean isBloodPressureComplete(Map<String, String> valuesByRowId) {
        if (!flowsheet.hasRowPairInGroup()) {
            return true;
        }

        byte checked = 0;
        for (String rowId : valuesByRowId.keySet()) {
            FlowsheetRow row = rowsById.get(rowId);
            // Assumes every key in valuesByRowId has a row in rowsById; a missing row would throw
            // here.
            if (row.isSystolic()) {
                checked |= 0x01;
            } else if (row.isDiastolic()){
                checked |= 0x02;
            }

            if (checked == 0x03) {
                break;
            }
        }

        // Bit 0x01 marks a systolic value and 0x02 a diastolic one; both absent (0) or both
        // present (0x03) is complete, while only one of the pair fails.
        return checked == 0 || checked == 0x03;
    }

    private boolean hasNoReadings() {
        return readingsById.isEmpty();
    }

    /**
     * Checks the entered numeric values against the abnormal limits of their rows. If any value is abnormal the
     * user is asked to confirm before saving, otherwise the readings are saved.
     */
    private void confirmAbnormalValues() {
        List<String> badRowNames = new ArrayList<String>();
        for (String key : valuesByRowId.keySet()) {
            String rowValue = valuesByRowId.get(key);
            FlowsheetRow row = rowsById.get(key);
            // Only numeric values are checked against the abnormal limits; these only warn, unlike
            // the maximum and minimum.
            if (row.isNumeric() && FlowsheetUtil.isNumeric(rowValue)) {
                double val = Double.parseDouble(rowValue);
                if ((row.hasWarningMaxValue() && val > row.getWarningMaxValue())
                        || (row.hasWarningMinValue() && val < row.getWarningMinValue())) {
                    //keep track of the rows with abnormal values
                    badRowNames.add(row.getName());
                }
            }
        }

        //if there are values out of the accepted range, warn the user
        if (badRowNames.size() != 0) {
            Map<String, String> keysAndValues = new HashMap<String, String>();
            keysAndValues.put("AbnormalRowNames", joinAbnormalNames(badRowNames));
            String replacedCustomString = CustomStrings.getStringWithReplacements(getContext(), CustomStrings.StringType.ABNORMAL_FLOWSHEET_READING_ALERT, keysAndValues);
            String continueButton = getString(R.string.wp_flowsheet_add_readings_continue_saving);
            String backButton = getString(R.string.wp_flowsheet_add_readings_go_back);
            AlertDialogs.showYesNoAlert(getContext(), "", replacedCustomString, continueButton,
                    backButton, new AlertDialogs.YesNoListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            confirmSave();
                        }
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {}
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    });

        }
        else {
            confirmSave();
        }
    }

    private String joinAbnormalNames(List<String> rowNames) {
        return StringUtil.join(rowNames, CustomStrings.getString(getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
    }

    /**
     * When the save button is clicked, make editText lose the focus to remove keyboard.
     * Validates the input, then saves the readings.
     */
    public void onSaveClicked() {
        // Moving focus away from the edit text runs its focus-lost validation before the checks
        // below.
        dateRoot.requestFocus();

        if (focusView != null) {
            focusView.clearFocus();
        }

        // While the last entered value is invalid, saving does nothing.
        if (canEdit) {
            // For day entry, every entered value needs a time.
            if (flowsheet.isDayEntryMode()) {
                // Day entry needs a time for every value; the first row without one is reported.
                String errorMessage = validateTimes();
                if (errorMessage != null) {
                    AlertDialogs.showAlert(getContext(), errorMessage);
                    return;
                }
            }

            // Check if they exceed maximums or minimums
            String validateText = validateInput();
            if(validateText == null) {
                confirmAbnormalValues();
            } else {
                AlertDialogs.showMessageAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), validateText);
            }
        }
    }

    private String validateTimes() {
        for (String rowId : valuesByRowId.keySet()) {
            if (timesByRowId.get(rowId) == null) {
                FlowsheetRow row = rowsById.get(rowId);
                return getString(R.string.wp_flowsheet_day_entry_missing_time, row.getName());
            }
        }

        return null;
    }

    private Map<String, String> buildStrictMetadata(String rowId, Map<String, String> allMetadata) {
        Map<String, String> metadata = new HashMap<>();
        if (flowsheet == null) {
            return metadata;
        }

        Map<String, FlowsheetRow> rows = flowsheet.getRowsByKey();
        FlowsheetRow row = rows.get(rowId);
        if (row == null) {
            return metadata;
        }

        FlowsheetDataType rowType = FlowsheetDataType.toDataType(row.getDataType());
        if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BOLUS) {
            // Insulin bolus and basal rows always send the same fixed strict metadata pair and
            // ignore metadata rows.
            metadata.put("3", "2");
        } else if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BASAL) {
            metadata.put("3", "1");
        } else if (allMetadata != null) {
            for (String metadataRowId : allMetadata.keySet()) {
                // The cast holds because extractMetadataRows only collects IDs of
                // FlowsheetFakeMetadataRow rows.
                FlowsheetFakeMetadataRow metadataRow = (FlowsheetFakeMetadataRow) rows.get(metadataRowId);
                if (metadataRow != null) {
                    // Same type.
                    FlowsheetDataType metadataType =
                            FlowsheetDataType.toDataType(metadataRow.getWrappedRow().getDataType());
                    // A metadata value is attached only to a parent row of the same data type as
                    // the row the metadata row wraps.
                    if (rowType == FlowsheetDataType.BLOOD_GLUCOSE &&
                            metadataType == FlowsheetDataType.BLOOD_GLUCOSE) {
                        metadata.put("2", allMetadata.get(metadataRowId));
                    } else if (rowType == FlowsheetDataType.VO2_MAX &&
                            metadataType == FlowsheetDataType.VO2_MAX) {
                        metadata.put("5", allMetadata.get(metadataRowId));
                    }
                }
            }
        }

        return metadata;
    }

    /**
     * Validates that the value is the appropriate numeric format. If the value is
     * not numeric or out of range, this method returns an error message. Otherwise,
     * it will return null.
     */
    public String validateValue(String value, boolean isNumeric, boolean hasMax, double maximumValue,
                                boolean hasMin, double minimumValue, String rowName, int precisionPoint) {
        if (isNumeric) {
            if (!FlowsheetUtil.isNumeric(value)) {
                return getString(R.string.wp_flowsheet_valuenotnumeric, value, rowName);
            } else {
                double v = Double.parseDouble(value);
                // With both limits, an out-of-range value shows the full range message instead of
                // a one-sided one.
                if (hasMax && hasMin && (v > maximumValue || v < minimumValue)) {
                    return getString(R.string.wp_flowsheet_valueoutofrange, SessionUtil.formatNumber(v, precisionPoint),
                            rowName,
                            SessionUtil.formatNumber(minimumValue, precisionPoint),
                            SessionUtil.formatNumber(maximumValue, precisionPoint));
                } else if (hasMax && v > maximumValue) {
                    return getString(R.string.wp_flowsheet_valueabovemaximum,
                            SessionUtil.formatNumber(v, precisionPoint),
                            rowName, SessionUtil.formatNumber(maximumValue, precisionPoint));
                } else if (hasMin && v < minimumValue) {
                    return getString(R.string.wp_flowsheet_valuebelowminimum,
                            SessionUtil.formatNumber(v, precisionPoint),
                            rowName, SessionUtil.formatNumber(minimumValue, precisionPoint));
                }
            }
        }
        return null;
    }

    /**
     * Binary search for the index of the readings at the date, or the index the date would be inserted at.
     */
    private int findReadingIndex(List<FlowsheetReading> readings, int start, int end,
                                 Date date, boolean isDayEntry) {
        if (readings == null || readings.size() == 0) {
            return -1;
        }
        // Example: start 0, end 5 gives index 2; once start equals end the midpoint equals end and
        // the search stops there.
        int index = (start + end) / 2;

        // Got past the terminator index.
        if (index == end) {
            return end;
        }

        Date currentReadingDate = readings.get(index).getInstantTaken();
        if (compareReadingTimes(currentReadingDate, date, isDayEntry)) {
            // Move to the last of the matching readings.
            while (index + 1 < readings.size()) {
                Date next = readings.get(index + 1).getInstantTaken();
                if (compareReadingTimes(next, date, isDayEntry)) {
                    ++index;
                } else {
                    return index;
                }
            }

            return index;
        } else if (index == start) {
            // The date is not in the list; return the insertion point.
            return currentReadingDate.after(date) ? index : index + 1;
        }

        if (currentReadingDate.after(date)) {
            return findReadingIndex(readings, start, index, date, isDayEntry);
        }

        return findReadingIndex(readings, index + 1, end, date, isDayEntry);
    }

    /**
     * Compares two readings. For day entry the dates are compared by day, otherwise the whole date is compared.
     *
     * @param date1      first date to compare.
     * @param date2      second date to compare.
     * @param isDayEntry whether it is compared in day entry way or the regular way.
     * @return true if it is equal, false otherwise.
     */
    private boolean compareReadingTimes(Date date1, Date date2, boolean isDayEntry) {
        return isDayEntry ? DateUtil.isSameDay(date1, date2) : DateUtil.isSameInstant(date1, date2);
    }

    private void updateBanner() {
        String bannerText = CustomStrings.getString(getContext(), CustomStrings.StringType.TRACK_MY_HEALTH_HEADER);
        if (!StringUtils.isBlank(bannerText)) {
            banner.setText(bannerText);
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the reading views from the current readings.
     */
    private void refreshReadingViews () {
        // Set default with no reading text on all
        for (String key : emptyViews.keySet()) {
            if (!readingsById.containsKey((key))) {
                emptyViews.get(key).setVisibility(View.VISIBLE);
            }
        }

        // Clear all reading views.
        for (TextView textView : readingViews.values()) {
            // Every view is cleared first, so rows with no reading are left empty rather than
            // showing an old value.
            textView.setText("");
        }

        for (Map.Entry<String, FlowsheetReading> entry : readingsById.entrySet()) {
            String rowId = entry.getKey();
            TextView textView = readingViews.get(rowId);
            FlowsheetRow row = rowsById.get(rowId);
            if (row == null) {
                // break here also ends the loop at the first unknown row, leaving the remaining
                // reading views blank.
                break;
            }

            if (textView != null) {
                String textValue = entry.getValue().formatValue(true, row.getDecimals());
                textView.setText(displayValue(textValue));

                if (row.isNumeric()) {
                    try {
                        double parsedValue = LocaleUtil.parseLocalizedDouble(textValue);
                        textView.setTextColor(FlowsheetUtil.getTextColor(getContext(), FlowsheetUtil.isOutOfRange(parsedValue, row)));
                    } catch (ParseException e) {
                        Log.e("PARSE ERROR", "Double: " + textValue + " Locale: " + LocaleUtil.getLocale());
                    }
                } else if (row.isCustomList()) {
                    emptyViews.get(rowId).setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores the loaded readings and populates the views.
     *
     * @param flowsheetEpisodeId episode ID of the flowsheet.
     * @param tmhReadings          the loaded readings.
     */
    private void applyLoadedReadings(String flowsheetEpisodeId, List<FlowsheetReading> tmhReadings) {
        if (flowsheet.isDayEntryMode()) {
            // Day entry edits only today's readings, so other days are left out of readingsById.
            Date today = new Date();
            readingsById.clear();

            for (FlowsheetReading reading : tmhReadings) {
                // Only readings from today.
                if (DateUtil.isSameDay(reading.getInstantTaken(), today)) {
                    readingsById.put(reading.getRowId(), reading);
                }
            }

            addMetadataReadings(readingsById);
            initSelectedDate();
        }

        // A copy is stored so later changes to the loaded list do not change the session store.
        SessionStore.putReadings(flowsheetEpisodeId, new ArrayList<>(tmhReadings));
        updateContainer.setVisibility(View.GONE);
        populateViews();
    }

    /**
     * In the case of partial data being loaded from Flowsheets Service, this will continue to make requests until
     * all have been loaded. After {@value #NUMBER_OF_RETRY} requests the loaded readings are shown and a dialog
     * tells the user that not all readings were loaded.
     *
     * @param flowsheetEpisodeId episode ID of the flowsheet.
     * @param startDate starting date.
     * @param lastLoadedDate the last date that has been loaded and will be used as the end of this chunk.
     * @param tmhReadings the readings loaded from all previous requests.
     */
    private void loadReadingsRange(final String flowsheetEpisodeId, final Date startDate, final Date lastLoadedDate, final List<FlowsheetReading> tmhReadings) {
        // When the request limit is reached, the readings loaded so far are shown and the user is
        // told loading was incomplete.
        if (shouldRetryLoad()) {
            applyLoadedReadings(flowsheetEpisodeId, tmhReadings);
            showIncompleteLoadDialog(lastLoadedDate);
            return;
        }

        FlowsheetService.getReadings(flowsheetEpisodeId, startDate, lastLoadedDate, new FlowsheetService.ReadingsCallback(){
            @Override
            public void onError(ServiceError serviceError) {
                loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                updateContainer.setVisibility(View.GONE);
                onWebServiceTaskFailed(serviceError, true);
            }

            @Override
            public void onSuccess(GetReadingsResponse response) {
                // Add to the readings loaded so far.
                tmhReadings.addAll(0, response.getReadings());
                Date endDate = response.getNextEndInstant();

                // Request the next chunk if there is more data, otherwise show what was loaded.
                if (response.getHasMoreData() && endDate != null) {
                    loadReadingsRange(flowsheetEpisodeId, startDate, endDate, tmhReadings);
                } else {
                    applyLoadedReadings(flowsheetEpisodeId, tmhReadings);
                }
            }
        });
    }

    /**
     * Tells the user that not all readings were loaded, unless they asked not to be told again.
     *
     * @param date the last date that was loaded.
     */
    private void showIncompleteLoadDialog(Date date) {
        // The key is prefixed per store so the preference is kept separately for each prefix.
        if (!PreferenceStore.getBooleanOrDefault(getNotShowAgainKey(), false)) {
            String alertTitle = getString(R.string.wp_flowsheet_incomplete_load_title);
            String alertMessage = getString(R.string.wp_flowsheet_incomplete_load_message,
                    DateUtil.format(getContext(), date, DateUtil.DateFormatType.DATE));
            String neutralButtonText = getString(R.string.wp_flowsheet_too_many_readings_ok);
            String checkboxText = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);
            AlertDialogs.showYesNoAlert(getContext(), alertTitle, alertMessage, neutralButtonText, checkboxText,
                    new AlertDialogs.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {

                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    PreferenceStore.putBoolean(getNotShowAgainKey(), true);
                }

                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
    }

    /**
     * Counts a load request and guards against loading forever.
     *
     * @return true if the request limit is reached and no more requests should be made, false otherwise
     */
    private boolean shouldRetryLoad() {
        // Post-increment counts this call even when it returns true; with NUMBER_OF_RETRY at 5,
        // calls 1 to 5 see 0..4 and return false, so at most five getReadings requests are made
        // before the sixth call stops loading.
        return loadAttempts++ >= NUMBER_OF_RETRY;
    }

    /**
     * Loads the readings between the dates and inserts them into the readings list when all are loaded.
     *
     * @param startDate the starting instant.
     * @param endDate the ending instant.
     */
    private void loadReadingsPage(final Date startDate, final Date endDate, final List<FlowsheetReading> tmhReadings, final int index, final List<FlowsheetReading> temporaryBatch, final boolean isPartialUpdate) {
        FlowsheetService.getReadings(flowsheet.getEpisodeId(), startDate, endDate, new FlowsheetService.ReadingsCallback(){
            @Override
            public void onError(ServiceError error) {
                showAddFailed();
            }

            @Override
            public void onSuccess(GetReadingsResponse response) {
                // Put the readings in the temp holding list.
                temporaryBatch.addAll(0, response.getReadings());

                Date newEndDate = response.getNextEndInstant();
                if (response.getHasMoreData() && newEndDate != null) {
                    loadReadingsPage(startDate, newEndDate, tmhReadings, index, temporaryBatch, isPartialUpdate);
                } else {
                    // The whole batch is inserted at once only after the last page, so the session
                    // list never holds a half-loaded date.
                    tmhReadings.addAll(index, temporaryBatch);
                    int messageId = isPartialUpdate ?
                            R.string.wp_flowsheet_addreadingsaved_partial :
                            R.string.wp_flowsheet_addreadingsaved;
                    updateLastReadings();
                    showResultMessage(isPartialUpdate, messageId);
                }
            }
        });
    }

    /**
     * Loads the readings between the dates, in as many requests as needed.
     */
    private void loadReadings(final Date startDate, final Date endDate, final List<FlowsheetReading> tmhReadings, final int index, boolean isPartialUpdate) {
        List<FlowsheetReading> temporaryBatch = new LinkedList<>();
        loadReadingsPage(startDate, endDate, tmhReadings, index, temporaryBatch, isPartialUpdate);
    }

    /**
     * Replaces the insulin row with its two rows so they can be edited separately.
     */
    private void moveInsulinRow(List<FlowsheetRowWithReadings> rowsList) {
        int firstIndex = -1;
        for (int i = 0; i < rowsList.size(); ++i) {
            FlowsheetRowWithReadings rowWithReadings = rowsList.get(i);
            if (rowWithReadings instanceof FlowsheetInsulinRowWithReadings) {
                insulinRow = (FlowsheetInsulinRowWithReadings) rowWithReadings;
                firstIndex = i;
            }
        }

        // Only the last insulin wrapper found is split; insulinRow keeps it so onStop can put it
        // back.
        if (firstIndex >= 0) {
            rowsList.remove(firstIndex);
            rowsList.add(firstIndex, insulinRow.getFirstRow());
            rowsList.add(firstIndex + 1, insulinRow.getSecondRow());
        }
    }

    /**
     * Adds a section header for a group.
     */
    private void addSectionHeader(FlowsheetRowWithReadings rowWithReadings, LayoutInflater inflater) {
        TextView sectionHeader = (TextView) inflater.inflate(R.layout.wp_section_header_view_holder, rowsContainer, false);
        DummyRowWithReadings headerData = (DummyRowWithReadings) rowWithReadings;
        sectionHeader.setText(headerData.getValue());

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            sectionHeader.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        rowsContainer.addView(sectionHeader);
    }

    /**
     * Move the insulin rows back into the correct ordering in our row list.
     */
    private void reinsertInsulinRow(List<FlowsheetRowWithReadings> rows) {
        if(insulinRow == null){
            return;
        }
        FlowsheetRowWithReadings bolusRow = null;
        FlowsheetRowWithReadings basalRow = null;

        int bolusRowIndex = -1;
        int basalRowIndex = -1;
        for(int i = 0; i < rows.size(); ++ i) {
            FlowsheetDataType type = FlowsheetDataType.toDataType(rows.get(i).getRow().getDataType());
            if (type == FlowsheetDataType.INSULIN_DELIVERY_BOLUS) {
                bolusRowIndex = i;
            } else if (type == FlowsheetDataType.INSULIN_DELIVERY_BASAL) {
                basalRowIndex = i;
            }
            if (bolusRowIndex >= 0 && basalRowIndex >= 0) {
                break;
            }
        }

        if (bolusRowIndex >= 0 && basalRowIndex >= 0) {
            bolusRow = rows.get(bolusRowIndex);
            basalRow = rows.get(basalRowIndex);

            // Removed by object so the second removal is not thrown off by the shift from the
            // first.
            rows.remove(bolusRow);
            rows.remove(basalRow);
            // The wrapper returns to where the bolus row was; this assumes bolus comes before
            // basal, the order moveInsulinRow inserts them.
            rows.add(bolusRowIndex, insulinRow);

            // Cleared so a later onStop does not reinsert it a second time.
            insulinRow = null;
        }
    }

    /**
     * Rebuilds the map of rows by row ID from the flowsheet.
     */
    private void rebuildRowMap() {
        if (flowsheet != null) {
            rowsById.clear();
            for (FlowsheetRow row : flowsheet.getRows()) {
                rowsById.put(row.getId(), row);
            }
        }
    }

    private String getNotShowAgainKey() {
        return PreferenceStore.getKeyPrefix() + KEY_NOT_SHOW_AGAIN;
    }

    /**
     * Callback to let the parent activity know certain things need to happen.
     */
    interface AddReadingsListener {
        /**
         * Called when the readings were saved or deleted.
         */
        void onReadingsUpdated();

        /**
         * Called when the partial success message is dismissed.
         */
        void onPartialUpdateDismissed();

        /**
         * Called when saving or deleting the readings failed.
         */
        void onUpdateFailed();
    }
}

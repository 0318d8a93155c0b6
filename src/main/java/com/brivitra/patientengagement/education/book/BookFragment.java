/*
 * Shows one education title as a paged book. The title id and either a patient or an encounter
 * context come from the arguments. A fragment-scoped book view model supplies the chapter's pages,
 * and an activity-scoped titles view model supplies the title's saved progress. Nothing renders
 * until both have arrived; then the page at currentIndex is loaded into a child MyChart web view.
 * Buttons, the seek bar and the table of contents dialog all change pages through showPage. Status
 * broadcasts from the web content are recorded on the current page and, for encounters only,
 * queued in a StatusSyncManager that is flushed on pause and detach.
 */
package com.brivitra.patientengagement.education.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.brivitra.patientengagement.education.models.EducationChapter;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.EducationTitle;
import com.brivitra.patientengagement.education.models.StatusChange;
import com.brivitra.patientengagement.education.models.TitleCatalog;
import com.brivitra.patientengagement.education.titles.TitlesViewModel;
import com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the table of contents dialog, giving it the book and title progress and receiving the page
 * the user picks; the component host is required at attach time and gets the activity title and
 * load errors.
 */
public class BookFragment extends Fragment implements TableOfContentsFragment.TableOfContentsHost, IComponentFragment {

    /**
     * constant key to access the title id from the Fragment arguments.
     */
    private static final String KEY_TITLE_ID = "BookFragment.KEY_TITLE_ID";

    /**
     * constant key to save the current index in the instance state.
     */
    private static final String KEY_CURRENT_INDEX = "BookFragment.KEY_CURRENT_INDEX";

    /**
     * constant argument key to access the activity title string.
     */
    private static final String KEY_ACTIVITY_TITLE = "BookFragment.KEY_ACTIVITY_TITLE";

    /**
     * The patient context of the current fragment.
     */
    private PatientContext patientContext;

    /**
     * The encounter context, if there is one.
     */
    private EncounterContext encounterContext;

    /**
     * constant argument key to access the patient context.
     */
    private static final String KEY_PATIENT_CONTEXT = "BookFragment.KEY_PATIENT_CONTEXT";

    /**
     * constant argument key to access the encounter context.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "BookFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * The id of the title, fetched from the arguments.
     */
    private String titleId;

    /**
     * The page flip back button.
     */
    private ImageButton backButton;

    /**
     * The page flip forward button.
     */
    private ImageButton forwardButton;

    /**
     * The webview fragment that contains the my chart web content for the current fragment.
     */
    private MyChartWebViewFragment webViewFragment;

    /**
     * The text view that shows the current page number.
     */
    private TextView pageIndexLabel;

    /**
     * The table of contents menu item for the book.
     */
    private MenuItem contentsMenuItem;

    /**
     * The seek bar that manages showing and moving the current page.
     */
    private SeekBar pageSeekBar;

    /**
     * string to hold the passed in original Activity title.
     */
    private String activityTitle;

    /**
     * the component host of this fragment.
     */
    private IComponentHost host;

    /**
     * The currently selected page.
     */
    private int currentIndex = -1;

    /**
     * The currently loaded book.
     */
    private EducationChapter book;

    /**
     * The status parent for the book.
     */
    private EducationTitle bookProgress;

    /**
     * The sync'd status manager
     */
    private StatusSyncManager statusSync;

    /**
     * The loading view.
     */
    private View loadingView;

    /**
     * The parent for the page controls and label.
     */
    private View controlsHolder;

    /**
     * A null value from the LiveData is ignored, so a book already shown is never cleared by an
     * empty emission.
     */
    private void onBookChanged(EducationChapter bookChanged) {
        if (bookChanged != null) {
            setBook(bookChanged);
        }
    }

    private void onBackClicked(View view) {
        goToPreviousPage();
    }

    private void onForwardClicked(View view) {
        goToNextPage();
    }

    /**
     * Builds the "patienteducation" web request for one page: element id, response button style
     * "2" with an encounter or "0" without, and the page's status code. When the organization has
     * EMMI_EDUCATION it also adds the element key and, for encounter contexts, the encounter CSN
     * and UCI. Without a context or a page nothing is loaded.
     */
    private void loadEducationPage(EducationElement page) {
        String statusCode;
        PatientContext patientContextLocal = getPatientContext();

        if (patientContextLocal != null && page != null) {
            statusCode = EducationStatusEnum.getStatusCode(page.getStatus());

            List<Parameter> parameters = new ArrayList<>();

            parameters.add(new Parameter("iedID", page.getElementId()));
            parameters.add(new Parameter("ResponseButtonStyle", this.encounterContext == null ? "0" : "2"));
            parameters.add(new Parameter("PointStatus", statusCode));

            // getPatientContext returns the encounter context first, so the instanceof check below
            // is true only for a fragment created for an encounter.
            IPEOrganization organization = getPatientContext().getOrganization();
            if (organization != null && organization.isFeatureAvailable(SupportedFeature.EMMI_EDUCATION)) {
                parameters.add(new Parameter("iedKey", page.getElementKey()));

                if (getPatientContext() instanceof EncounterContext) {
                    parameters.add(new Parameter("nowEncounterCSN" ,((EncounterContext) getPatientContext()).getEncounter().getIdentifier()));
                    parameters.add(new Parameter("nowEncounterUCI" ,((EncounterContext) getPatientContext()).getEncounter().getUci()));
                }
            }

            // The same context object is passed for both context arguments.
            MyChartWebArgs webArgs = new MyChartWebArgs(patientContextLocal, patientContextLocal, "patienteducation", parameters);

            webViewFragment.setWebArgs(webArgs);
        }
    }

    /**
     * Disables navigation while the page loads; updateBookState re-enables it right after through
     * updatePageIndicator. The index falls back in order: a restored or selected index, then the
     * sortIndex saved in the title progress, then 0. For a new title with sortIndex -1 and no
     * saved state, page 0 is shown.
     */
    private void showCurrentPage() {
        setNavigationEnabled(false);

        if (currentIndex < 0 && this.bookProgress != null) {
            currentIndex = this.bookProgress.getSortIndex();
        }

        if (currentIndex < 0) {
            currentIndex = 0;
        }

        EducationElement page = getCurrentPage();

        loadEducationPage(page);
    }

    /**
     * Opens the table of contents automatically only for encounters, and only on a first visit: no
     * saved position (sortIndex < 0), no started elements and more than one point. A fresh
     * three-page title opens it; a one-page title does not.
     */
    private void maybeOpenTableOfContents() {
        if (this.encounterContext != null) {
            EducationChapter chapterForTitle = getBook();

            if (this.bookProgress != null && chapterForTitle != null && this.bookProgress.getSortIndex() < 0 && !chapterForTitle.hasStartedElements() && chapterForTitle.getAllPoints().size() > 1) {
                showTableOfContents();
            }
        }
    }

    /**
     * Observes the book for the current title through the view model.
     */
    private void observeBook() {

        // The view model is scoped to this fragment. The encounter context wins over the patient
        // context; with neither, nothing is observed and the fragment stays in its loading state.
        // A value already cached is applied at once instead of waiting for the observer's first
        // delivery.
        BookViewModel viewModel = ViewModelProviders.of(this).get(BookViewModel.class);

        LiveData<EducationChapter> foundBook = null;

        if (encounterContext != null) {
            foundBook = viewModel.getForEncounter(titleId, encounterContext);
        } else if (patientContext != null) {
            foundBook = viewModel.getForPatient(titleId, patientContext);
        }

        if (foundBook != null) {
            foundBook.observe(this, this.bookObserver);
            if (foundBook.getValue() != null) {
                setBook(foundBook.getValue());
            }
        }

    }

    /**
     * Both view models report failures to onLoadError. The titles view model is scoped to the
     * activity, so its catalog is shared with other fragments there; it is skipped when there is
     * no activity.
     */
    private void observeViewModels() {
        if (getActivity() != null) {
            ViewModelProviders.of(getActivity()).get(TitlesViewModel.class).setErrorListener(error -> {
                onLoadError(error);
            });

            observeTitles();
        }

        ViewModelProviders.of(this).get(BookViewModel.class).setErrorListener(error -> {
            onLoadError(error);
        });

        observeBook();
    }

    private void observeTitles() {
        if (getActivity() == null) {
            return;
        }

        // Same encounter-first choice as observeBook. The progress entry is looked up by titleId
        // in the catalog and may be null if the catalog lacks it.
        TitlesViewModel viewModel = ViewModelProviders.of(getActivity()).get(TitlesViewModel.class);

        LiveData<TitleCatalog> titleCatalog = null;

        if (encounterContext != null) {
            titleCatalog = viewModel.getEncounterTitles(encounterContext);
        } else if (patientContext != null) {
            titleCatalog = viewModel.getPatientTitles(patientContext);
        }

        if (titleCatalog != null) {

            titleCatalog.observe(this, this.statusObserver);
            if (titleCatalog.getValue() != null) {
                setBookProgress(titleCatalog.getValue().getTitle(titleId));
            }
        }
    }

    /**
     * Update the status for the book as whole, if all points are complete then the full book is marked as complete.
     */
    private void updateBookCompletion() {
        // The title counts as complete only when every point is Done, and a null status counts as
        // Unread. With statuses [Done, null, Done] the loop stops at the second point and marks
        // the title incomplete; an empty point list marks it complete.
        EducationChapter book = this.book;
        if (book != null && this.bookProgress != null) {
            for (EducationElement point : book.getAllPoints()) {
                EducationStatusEnum status = point.getStatus() == null ? EducationStatusEnum.Unread : point.getStatus();
                if (status != EducationStatusEnum.Done) {
                    this.bookProgress.setTitleComplete(false);
                    return;
                }
            }

            this.bookProgress.setTitleComplete(true);
        }
    }

    /**
     * Only the encounter context is stored, so onCreate builds a StatusSyncManager for this
     * instance.
     */
    public static BookFragment newInstanceForEncounter(EducationTitle title, EncounterContext encounterContext, String activityTitle) {
        BookFragment fragment = new BookFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE_ID, title.getElementId());
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(arguments);
        arguments.putString(KEY_ACTIVITY_TITLE, activityTitle);
        return fragment;
    }

    /**
     * No StatusSyncManager is created for a patient-only instance, so status changes are recorded
     * on the page but never queued for submission here.
     */
    public static BookFragment newInstanceForPatient(EducationTitle title, PatientContext patientContext, String activityTitle){
        BookFragment fragment = new BookFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE_ID, title.getElementId());
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Observers are held in fields so each observe call registers the same instance for the
     * fragment's lifecycle.
     */
    private final Observer<EducationChapter> bookObserver = this::onBookChanged;

    /**
     * Each new catalog replaces bookProgress with its entry for titleId, possibly null, and
     * re-runs updateBookState.
     */
    private final Observer<TitleCatalog> statusObserver = new Observer<TitleCatalog>() {
        @Override
        public void onChanged(TitleCatalog catalog) {
            if (catalog != null) {
                setBookProgress(catalog.getTitle(titleId));
            }
        }
    };

    /**
     * Gate for rendering: whichever of book or progress arrives second triggers the first render,
     * and later updates render again. It is skipped while the web view fragment is in embedded
     * mode. showCurrentPage disables navigation before updatePageIndicator turns it back on.
     */
    private void updateBookState() {
        if (book != null && bookProgress != null && webViewFragment != null && !webViewFragment.isEmbeddedMode()) {
            showCurrentPage();

            updatePageIndicator(currentIndex, true);
            maybeOpenTableOfContents();
        }
    }

    private void setBook(EducationChapter book) {
        this.book = book;
        updateBookState();
    }

    /**
     * Forward is enabled only before the last page and back only after the first. With 5 points
     * and currentIndex 4, forward is off and back is on. Invalidating the options menu redraws the
     * contents item with its new state.
     */
    private void setNavigationEnabled(boolean isEnabled) {
        if (pageSeekBar != null) {
            pageSeekBar.setEnabled(isEnabled);
        }

        if (forwardButton != null) {
            if (isEnabled && book != null) {
                forwardButton.setEnabled(currentIndex < book.getAllPoints().size() - 1);
            } else {
                forwardButton.setEnabled(false);
            }
        }

        if (backButton != null) {
            if (isEnabled) {
                backButton.setEnabled(currentIndex > 0);
            } else {
                backButton.setEnabled(false);
            }
        }

        if (contentsMenuItem != null) {
            contentsMenuItem.setEnabled(isEnabled);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * While loading, the page controls and the contents menu item are hidden; either may still be
     * null before the view or menu exists.
     */
    private void setLoadingState(boolean isLoading) {
        if (this.controlsHolder != null) {
            this.controlsHolder.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        if (this.contentsMenuItem != null) {
            this.contentsMenuItem.setVisible(!isLoading);
        }
    }

    /**
     * Appends a timestamped StatusChange to the current page's own list, queues it for submission
     * when a sync manager exists, then recomputes title completion from the updated statuses.
     */
    private void recordStatusChange(EducationStatusEnum newStatus) {
        EducationElement page = getCurrentPage();

        if (page == null) { // Can't change status without the current page!
            return;
        }

        StatusChange change = new StatusChange(newStatus, new Date());

        page.getStatusList().add(change);

        // Schedule a sync of the new status
        if (this.statusSync != null) {
            this.statusSync.recordStatus(newStatus, page);
        }
        updateBookCompletion();
    }

    private void setBookProgress(EducationTitle titleStatus) {
        this.bookProgress = titleStatus;
        updateBookState();
    }

    /**
     * Requires title progress. The flag is true for encounters. The "TableOfContents" tag is how
     * dismissTableOfContents finds the dialog again.
     */
    private void showTableOfContents() {
        if (this.bookProgress == null) {
            return;
        }

        TableOfContentsFragment tableOfContentsFragment;

        if (this.encounterContext != null) {
            tableOfContentsFragment = TableOfContentsFragment.newInstance(this.encounterContext, true);
        } else {
            tableOfContentsFragment = TableOfContentsFragment.newInstance(patientContext, false);
        }

        tableOfContentsFragment.show(getChildFragmentManager(), "TableOfContents");
    }

    /**
     * An encounter context takes precedence over a plain patient context; null only when the
     * arguments held neither.
     */
    private PatientContext getPatientContext() {
        if (this.encounterContext != null) {
            return this.encounterContext;
        } else if (this.patientContext != null) {
            return this.patientContext;
        }

        return null;
    }

    /**
     * Nothing to restore when the dialog closes without a pick.
     */
    @Override
    public void onTableOfContentsDismissed() {
    }

    /**
     * index is passed separately from currentIndex so that while the seek bar is dragged the label
     * follows the thumb without changing the page. The seek bar range 0..size-1 matches zero-based
     * point indices. The label is one-based: index 2 of 7 points reads "3" and "7".
     */
    private void updatePageIndicator(int index, boolean shouldUpdateSeekBar) {
        if (book == null) {
            setLoadingState(true);
            return;
        }

        setLoadingState(false);

        setNavigationEnabled(true);

        int size = book.getAllPoints().size();

        pageSeekBar.setMax(size - 1);

        if (shouldUpdateSeekBar) {
            //noinspection ConstantConditions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pageSeekBar.setProgress(currentIndex, true);
            } else {
                pageSeekBar.setProgress(currentIndex);
            }
        }

        Context context = getContext();

        if (context != null) {
            String currentPage = String.format(Locale.getDefault(), "%d", index + 1);
            String totalPages = String.format(Locale.getDefault(), "%d", book.getAllPoints().size());
            String currentPageText = context.getString(R.string.wp_education_book_navigation_current_page_number_label, currentPage, totalPages);
            pageIndexLabel.setText(currentPageText);
        }
    }

    /**
     * The host gets the first chance to handle the error; a generic toast appears only when it
     * declines and the fragment is still attached.
     */
    private void onLoadError(WebServiceFailedException error) {
        loadingView.setVisibility(View.GONE);
        if (host == null || !host.handleError(error)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null without a book or when currentIndex is past the end of the point list.
     */
    @SuppressWarnings("ConstantConditions")
    private EducationElement getCurrentPage() {
        if (this.book == null) {
            return null;
        }

        List<EducationElement> allPoints = this.book.getAllPoints();
        if (allPoints != null && allPoints.size() > this.currentIndex) {
            return allPoints.get(this.currentIndex);
        }

        return null;
    }

    /**
     * Linear scan comparing element keys; returns the first matching position, or null when
     * nothing matches or there is no book.
     */
    private Integer findPageIndex(String pageKey) {
        if (this.book != null) {
            List<EducationElement> allPoints = this.book.getAllPoints();

            for (int i = 0; i < allPoints.size(); i++) {
                EducationElement point = allPoints.get(i);
                if (StringUtils.areEqual(point.getElementKey(), pageKey)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Stays put on the first page.
     */
    private void goToPreviousPage() {
        if (this.currentIndex > 0) {
            showPage(this.currentIndex - 1);
        }
    }

    /**
     * Stays put on the last page or without a book.
     */
    private void goToNextPage() {
        if (this.book != null && this.currentIndex < this.book.getAllPoints().size() - 1) {
            showPage(this.currentIndex + 1);
        }
    }

    /**
     * Ignores the current index and any index outside the book. The new index is stored as the
     * title's sortIndex so a later visit resumes there. The page is loaded only once the web view
     * fragment exists.
     */
    private void showPage(int index) {
        if (index == this.currentIndex || index < 0 || this.book == null || this.book.getAllPoints().size() <= index) {
            return; // No need to change pages or there is no book on which to change pages between.
        }
        this.currentIndex = index;

        EducationElement page = getCurrentPage();

        if (page == null) {
            return;
        }

        if (this.webViewFragment != null) {
            loadEducationPage(page);
        }

        if (this.bookProgress != null) {
            // Store the last position we were on
            this.bookProgress.setSortIndex(index);
        }

        updatePageIndicator(index, true);
    }

    private void dismissTableOfContents() {
        // Looks up the dialog by the tag used in showTableOfContents; it is absent if already
        // closed.
        TableOfContentsFragment tableOfContents = (TableOfContentsFragment) getChildFragmentManager().findFragmentByTag("TableOfContents");

        if (tableOfContents != null) {
            tableOfContents.dismiss();
        }
    }

    @Override
    public void onTocPageClicked(String pageId) {
        // The picked id is matched against element keys. An unknown key leaves the page unchanged,
        // but the dialog is still dismissed.
        Integer index = findPageIndex(pageId);

        if (index != null) {
            showPage(index);
        }

        dismissTableOfContents();
    }

    @Override
    public EducationChapter getBook() {
        return this.book;
    }

    @Override
    public EducationTitle getTitleElement() {
        return this.bookProgress;
    }

    @Override
    public void onAttach(Context context) {
        // Fails fast when the context is not an IComponentHost, since errors and the activity
        // title are routed through it.
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            this.host = (IComponentHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // -1 means no saved position, so showCurrentPage falls back to the title's sortIndex.
            this.currentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX, -1);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            this.titleId = arguments.getString(KEY_TITLE_ID);
            this.patientContext = arguments.getParcelable(KEY_PATIENT_CONTEXT);
            this.encounterContext = arguments.getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.activityTitle = arguments.getString(KEY_ACTIVITY_TITLE);
            // Status syncing exists only for encounters.
            if(this.encounterContext != null)
                this.statusSync = new StatusSyncManager(this.encounterContext);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("EDUCATION_POINT_STATUS_UPDATE");

        if (getActivity() != null) {
            // This receiver is unregistered in onDestroy.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
        }

        setLoadingState(true);
        observeViewModels();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only when the item is missing, so rebuilding the menu does not add a second
        // contents item. The item is visible only once the book has at least one point.
        if (menu.findItem(R.id.wp_education_book_menu_contents) == null) {
            inflater.inflate(R.menu.wp_education_book_menu, menu);
        }

        this.contentsMenuItem = menu.findItem(R.id.wp_education_book_menu_contents);
        if (book != null && book.getAllPoints().size() >= 1) {
            this.contentsMenuItem.setVisible(true);
        } else {
            this.contentsMenuItem.setVisible(false);
        }


        UiUtil.tintMenuIcons(getContext(), menu, ContextProvider.getCurrentTheme());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_book_fragment, container, false);

        this.controlsHolder = view.findViewById(R.id.wp_education_book_controlsholder);

        backButton = view.findViewById(R.id.wp_education_book_pageflipbackbutton);
        forwardButton = view.findViewById(R.id.wp_education_book_pageflipforwardbutton);
        pageIndexLabel = view.findViewById(R.id.wp_education_book_pageindex);
        pageSeekBar = view.findViewById(R.id.wp_education_book_seekbar);
        loadingView = view.findViewById(R.id.wp_education_book_loading);

        // The web view is a child fragment declared in the layout; the education manager is set
        // before any page is loaded into it.
        webViewFragment = (MyChartWebViewFragment) getChildFragmentManager().findFragmentById(R.id.wp_education_book_webviewfragment);

        if (webViewFragment != null) {
            webViewFragment.setManager(new EducationWebViewFragmentManager());
        }

        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            IPETheme theme = getPatientContext().getOrganization().getTheme();
            //noinspection ConstantConditions
            if (theme != null) {
                int brandedColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                // The disabled tint is the branded color at alpha 128, about half opacity.
                int desaturatedColor = ColorUtils.setAlphaComponent(brandedColor, 128);

                // A negative attribute means "not enabled"; ColorStateList uses the first matching
                // state set, so disabled buttons get the faded color.
                int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}};

                int[] colors = new int[]{desaturatedColor, brandedColor};

                ColorStateList iconTintStates = new ColorStateList(states, colors);

                backButton.setImageTintList(iconTintStates);
                forwardButton.setImageTintList(iconTintStates);

                pageSeekBar.getProgressDrawable().setColorFilter(brandedColor, PorterDuff.Mode.SRC_IN);
                pageSeekBar.getThumb().setColorFilter(brandedColor, PorterDuff.Mode.SRC_IN);
            }
        }

        backButton.setOnClickListener(this::onBackClicked);
        forwardButton.setOnClickListener(this::onForwardClicked);

        // While dragging only the label moves; the page changes on release, and only if the thumb
        // ends on a different index.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updatePageIndicator(seekBar.getProgress(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() != currentIndex) {
                    showPage(seekBar.getProgress());
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // Balances the registration made in onCreate.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Stops any page load and sends queued statuses once, without scheduling a retry.
        super.onDetach();
        if (this.webViewFragment != null) {
            this.webViewFragment.stopLoading();
        }
        if (statusSync != null) {
            statusSync.flushPending();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The contents item opens the table of contents; other items go to the superclass.
        if (item.getItemId() == R.id.wp_education_book_menu_contents) {
            showTableOfContents();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.statusSync != null) {
            // Flushes queued statuses, with a retry scheduled if the request fails.
            this.statusSync.flushOnPause();
        }

        if (webViewFragment != null) { // Pause media playback
            // Media in the current page is paused through its own script hook.
            webViewFragment.evaluateJavascript("$$WP.Education.Utilities.PauseMedia()", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the activity title that was passed in when this book opened.
        if (host != null && activityTitle != null) {
            host.showMessage(activityTitle);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can resume on the same page after recreation.
        outState.putInt(KEY_CURRENT_INDEX, this.currentIndex);
    }

    /**
     * Maps a numeric flag from the web content to a status: 0 Unread, 1 Read, 2 Done, 3 Hidden, 4
     * Question. Any other value is ignored. Flag 2 records Done on the current page.
     */
    public void onStatusUpdate(int flag) {
        EducationStatusEnum status = null;

        switch (flag) {
            case 0:
                status = EducationStatusEnum.Unread;
                break;

            case 1:
                status = EducationStatusEnum.Read;
                break;

            case 2:
                status = EducationStatusEnum.Done;
                break;

            case 3:
                status = EducationStatusEnum.Hidden;
                break;

            case 4:
                status = EducationStatusEnum.Question;
                break;
        }

        if (status != null) {
            recordStatusChange(status);
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action is treated as an empty string so the comparison below cannot fail
            // on null.
            String receivedAction = intent.getAction() == null ? "" : intent.getAction();

            if ("EDUCATION_POINT_STATUS_UPDATE".equals(receivedAction) && getCurrentPage() != null) {
                // A broadcast without a "status" extra defaults to 0, which maps to Unread.
                int status = intent.getIntExtra("status", 0);
                String id = intent.getStringExtra("iedID");

                String currentPageId = getCurrentPage().getElementId();

                // Ids are compared case-insensitively against the current page's element id.
                if (id != null && id.equalsIgnoreCase(currentPageId)) { // Change the status of the current page only
                    onStatusUpdate(status);
                }

            }
        }
    };

    /**
     * Handles back presses: when the web view fragment is in embedded mode, navigates the web view back if it can.
     *
     * @return true if the web view fragment handles the back press.
     */
    @Override
    public boolean handleBackPressed() {
        WebView webView = this.webViewFragment.getWebView();
        if (this.webViewFragment.isEmbeddedMode()) {
            this.webViewFragment.setHtmlBlobLoaded(false);
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        // Outside embedded mode, or with no web history left, the press is left to the host.
        return false;
    }

}

/*
 * Loads and displays the details of one test result, either as native section views or inside an
 * embedded web page. The static factory methods check the patient's "LABDETAILS" security point
 * before building the launch intent. loadData reads the intent extras and query parameters and
 * calls getTestResultDetail, which sends one of two request forms depending on a feature flag. A
 * successful response stores the detail, sets detailsReady and calls showContent. Scroll callbacks
 * from the scroll view then move a sticky copy of the current section's header. The activity also
 * serves as a component host for navigation and messaging, and writes a loaded scan to a
 * user-chosen file.
 */
package epic.mychart.android.library.testresults;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSingleComponentSection;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemTestHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An Activity to show a list of all pertinent details for a given test result.
 */
public class TestResultDetailActivity extends TitledMyChartActivity implements TestResultDetailActionListener, ViewTreeObserver.OnScrollChangedListener, IComponentHost {

    /**
     * Query parameter name that loadData compares case-insensitively against each
     * "queryparameters" entry. A match replaces the intent's "id" value with the parameter's value
     * and turns on ID encryption in the request.
     */
    static public String ORDER_ID_PARAM = "orderid";
    /**
     * Optional query parameter whose value, read with Boolean.valueOf, overrides the encryption
     * flag that a matching ORDER_ID_PARAM sets. For example, "TRUE" gives true, while "yes" or
     * "false" gives false.
     */
    private static String ORDER_ID_ENCRYPTED_PARAM = "isOrderIdEncrypted";

    /**
     * Read from the "overrideUri" extra in loadData, or taken from the current patient's web
     * service URL when both that extra and a patient context are missing. It is passed to both
     * request forms and to the section formatter.
     */
    private String overrideUri;

    private LinearLayout contentLayout;
    private NestedScrollView scrollView;
    private TestResultDetailSectionStickyHeader stickyHeader;
    /**
     * The section whose title the sticky header currently shows. updateStickyHeader compares
     * against it so the header is not rebound for the same section, and hideStickyHeader resets it
     * to null so the next update rebinds.
     */
    private TestResultDetailSection currentSection;
    private View loadingContainer;
    private EncounterContext encounterContext;

    private TestResultDetail testResultDetail;
    private String activityTitle;
    /**
     * Stays null until loadDetailSections runs. findSectionAtScrollOffset checks for null because
     * scroll callbacks can arrive before the detail has loaded.
     */
    private List<TestResultDetailSection> detailSections;

    private PatientContext patientContext;
    /**
     * Set to true only after the native sections have been built in showContent. isContentLoaded
     * returns it, and the success callbacks check it so showContent is not run twice. The web view
     * branch leaves it false.
     */
    private boolean noDetailsAvailable;
    /**
     * True when handleRetainedState receives a non-null retained detail. hasData combines it with
     * detailsReady.
     */
    private boolean hasDetail;
    /**
     * Set to true by either success callback once a detail has been parsed and is not hidden.
     */
    private boolean detailsReady;
    /**
     * The most recent scan passed to onScanLoaded. handleActivityResult writes its bytes once the
     * user has picked a destination.
     */
    private TestScan testScan;
    private boolean logEncounterCsn;

    /**
     * Returns null, not an intent, when the ID is null or empty or when the patient in the given
     * slot lacks the "LABDETAILS" security point, so callers must check for null before starting
     * the activity.
     */
    public static Intent createIntent(Context context, int patientSlot, String id) {
        if (StringUtil.isNullOrEmpty(id))
            return null;
        if (!ServiceLocator.hasSecurityPoint("LABDETAILS", patientSlot)) {
            return null;
        }
        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * Builds the intent through createIntent, so the same null cases apply. The encounter is
     * attached only when an intent was created and the encounter is non-null, and loadData later
     * reads it from the "encounterContext" extra.
     */
    public static Intent createIntentWithEncounter(Context context, int patientSlot, String id, EncounterContext encounterContext) {
        Intent intent = createIntent(context, patientSlot, id);
        if (intent != null && encounterContext != null) {
            intent.putExtra("encounterContext", encounterContext);
        }
        return intent;
    }

    /**
     * Same as createIntent, except that isTest skips the security point check and the override URI
     * is stored as an extra. For example, isTest true with a non-empty ID always yields an intent.
     */
    public static Intent createIntentWithOverride(Context context, int patientSlot, String id, String overrideUri, boolean isTest) {
        if (StringUtil.isNullOrEmpty(id))
            return null;
        if (!isTest && !ServiceLocator.hasSecurityPoint("LABDETAILS", patientSlot)) {
            return null;
        }
        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("overrideUri", overrideUri);
        return intent;
    }

    @Override
    protected void initialize() {
        // The title comes from the "activityTitle" extra and falls back to the test results list
        // feature name when it is missing or empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityTitle = extras.getString("activityTitle");
        }
        if (StringUtils.isNullOrEmpty(activityTitle)) {
            activityTitle = BaseFeatureType.TEST_RESULTS_LIST.getName(this);
        }

        setTitle(activityTitle);

        // The root view is null-checked before being tinted, but the sticky header and scroll view
        // below are used directly.
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.wp_testdetail_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        loadingContainer = findViewById(R.id.Loading_Container);
        scrollView = findViewById(R.id.wp_testdetail_scrollview);
        contentLayout = findViewById(R.id.wp_testdetail_content_linearlayout);
        stickyHeader = findViewById(R.id.wp_testdetail_stickyheader);
        stickyHeader.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        stickyHeader.setListener(this);
        // Registering here routes every scroll of the scroll view to onScrollChanged, which drives
        // the sticky header.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    protected Object getRetainedState() {
        // Handing the parsed detail to the base class lets handleRetainedState restore it without
        // a new request.
        return testResultDetail;
    }

    @Override
    protected boolean handleRetainedState(Object detail) {
        // Returns true only when a non-null detail was retained. Once hasDetail has been set, it
        // stays true for the life of this instance.
        testResultDetail = (TestResultDetail) detail;
        if (testResultDetail != null) {
            hasDetail = true;
        }
        return hasDetail;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_tes_test_detail;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // do nothing
    }

    /**
     * Adds a section to the activity's content view.
     *
     * @param section
     *      The section to add.
     */
    private void addSectionView(TestResultDetailSection section) {
        // A section that returns a null view is skipped, so it adds neither a view nor padding.
        View view = section.getView(this);
        // Skip over empty sections.
        if (view == null) {
            return;
        }

        // Give the previous section 8 dp of padding at the bottom
        int numViews = contentLayout.getChildCount();
        // Padding is applied to the current last child before the new view is appended. Each
        // section except the final one therefore ends with 8 dp of bottom space, converted to
        // pixels for the device density.
        if (numViews > 0) {
            int padding = (int) DensityUtil.dpToPx(this, 8);
            contentLayout.getChildAt(numViews - 1).setPadding(0, 0, 0, padding);
        }

        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows an alert to the user letting them know that details are not available.
     *
     * @param org
     *      The organization.
     * @param testResultsName
     *      The test result's name.
     */
    private void showDetailsNotAvailableAlert(OrganizationInfo org, String testResultsName) {
        // The wording depends on who is viewing. The first branch is for a patient viewing their
        // own record (patient index 0), and the other branch is for proxy access, which adds the
        // patient's nickname to the message.
        if (ServiceLocator.getCurrentUser().isPatient() && ServiceLocator.getCurrentPatientIndex() == 0) {
            if (org != null && !StringUtils.isNullOrEmpty(org.getOrganizationName())) {
                String body = getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org,
                        org.getOrganizationName(),
                        testResultsName);
                String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                showCustomAlert(body,
                        title,
                        true,
                        false);
            } else {
                showCustomAlert(getString(R.string.wp_alert_message_test_details_not_available), getString(R.string.wp_alert_title_details_not_available), true, false);
            }
        } else {
            // The proxy message with the organization also needs a non-empty test name. Otherwise
            // the shorter proxy message naming only the patient is used.
            if (org != null && !StringUtils.isNullOrEmpty(org.getOrganizationName()) && !StringUtils.isNullOrEmpty(testResultsName)) {
                String body = getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org_proxy,
                        org.getOrganizationName(),
                        ServiceLocator.getCurrentPatient().getNickname(),
                        testResultsName);
                String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                showCustomAlert(body, title,
                        true,
                        false);
            } else {
                String body = getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_proxy, ServiceLocator.getCurrentPatient().getNickname());
                String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                showCustomAlert(body,
                        title,
                        true,
                        false);
            }
        }
    }

    /**
     * Finds the {@link TestResultDetailSection} which is currently displayed at the specified scroll offset, if any.
     *
     * @param scrollOffset
     *      The vertical offset which determines whether or not a section has been scrolled out of view.
     *
     * @return
     *      The {@link TestResultDetailSection} which is currently displayed at the specified scroll offset.
     */
    private TestResultDetailSection findSectionAtScrollOffset(int scrollOffset) {
        // Walks the sections in order and returns the first whose cached view spans the offset,
        // with the top inclusive and the bottom exclusive. For example, a view from 400 to 500
        // matches an offset of 400 but not 500.
        if (detailSections == null) {
            return null;
        }
        for (TestResultDetailSection section : detailSections) {
            View sectionHeader = section.getCachedView();
            if (sectionHeader.getTop() <= scrollOffset && sectionHeader.getBottom() > scrollOffset) {
                return section;
            }
        }
        return null;
    }

    /**
     * Returns the {@link TestResultDetailSection} which contains the specified header view.
     *
     * @param headerView
     *      The header view to find.
     *
     * @return
     *      The {@link TestResultDetailSection} which contains the specified header view.
     */
    private TestResultDetailSection findSectionForHeader(View headerView) {
        // A tap on the floating sticky header maps to whichever section it is currently showing.
        if (headerView instanceof TestResultDetailSectionStickyHeader) {
            return currentSection;
        }
        if (!(headerView instanceof TestResultDetailSectionHeader)) {
            return null;
        }
        TestResultDetailSectionHeader sectionHeaderView = (TestResultDetailSectionHeader) headerView;
        // Only sections that have a header are checked, and the first match is returned.
        for (TestResultDetailSection section : detailSections) {
            if (section.hasHeader() && section.matchesHeader(sectionHeaderView)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Returns the height of the sticky header currently being shown on the screen.
     *
     * @return
     *      The height of the sticky header currently being shown on the screen.
     */
    private int getStickyHeaderHeight() {
        return stickyHeader.getHeight();
    }

    /**
     * Hides the sticky header that floats at the top of the screen.
     */
    private void hideStickyHeader() {
        // Setting the offset to the full height gives a top margin of minus that height, which
        // moves the hidden header wholly above the view.
        stickyHeader.setVisibility(View.GONE);
        setStickyHeaderOffset(stickyHeader.getHeight());
        // Clearing the current section makes the next updateStickyHeader call rebind the titles
        // even if the same section comes back.
        currentSection = null;
    }

    /**
     * Hides the loading indicator and shows the sections of the loaded test result.
     */
    private void showLoadedDetail() {
        // Hiding the loading container happens before the sections are added.
        loadingContainer.setVisibility(View.GONE);
        loadDetailSections(testResultDetail);
    }

    /**
     * To be called when a request to load the test result's details has completed successfully.
     * Loads the details into the activity's content view.
     */
    @Override
    protected void showContent() {
        // The web page is used only when the organization is not external, the detail's custom
        // report flag is set and web content is enabled. All other details are built as native
        // sections.
        if (!testResultDetail.getOrganization().isExternal()
            && testResultDetail.shouldUseCustomReportFlag()
            && ServiceLocator.isMyChartWebEnabled()) {
            // Show the details in a web view
            UserContext userContext = ContextProvider.getInstance().createUserContext(ServiceLocator.getCurrentOrganization(), ServiceLocator.getCurrentUser());
            // If no user context can be created, the method returns with nothing shown and the
            // loading state unchanged.
            if (userContext == null) {
                return;
            }
            ArrayList<Parameter> parameters = new ArrayList<>();
            try {
                // The encrypted order ID is URL-encoded as UTF-8 and passed as "eorderid" to the
                // "labdetail" page. If the encoding is reported as unsupported, the method returns
                // without showing anything.
                parameters.add(new Parameter("eorderid", URLEncoder.encode(testResultDetail.getEncryptedOrderId(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return;
            }

            Fragment fragment = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(userContext, patientContext, "labdetail", parameters), null, null, MyChartWebViewFragment.ButtonStyle.NONE);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The fragment replaces the content of the root view, which also covers the native
            // scroll view and loading container.
            ft.replace(R.id.wp_testdetail_root, fragment).commit();
        } else {
            showLoadedDetail();
            // The flag is set after the sections are built so that isContentLoaded returns true
            // and later success callbacks skip showContent.
            noDetailsAvailable = true;
        }
    }

    /**
     * To be called when a request to load the test result's details has failed.
     * Displays the error to the user.
     *
     * @param error
     *      A ServiceError object which contains information about what went wrong.
     * @param shouldPop
     *      Whether the current activity should be removed.
     */
    @Override
    public void showServiceError(ServiceError error, boolean shouldPop) {
        // An error code of 500 shows the "no details" alert instead of the generic handling.
        if (error != null && error.getErrorCode() == 500) {
            showAlert(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available, shouldPop);
        } else if (error != null && error.getThrowable() != null && error.getThrowable().getClass().equals(OutOfMemoryError.class)){
            showAlert(R.string.wp_test_results_outofmemory_error, R.string.wp_alert_title_details_not_available, shouldPop);
        } else {
            super.showServiceError(error, shouldPop);
        }
    }

    @Override
    protected boolean hasData() {
        // Data counts as present if a retained detail was restored or a request completed
        // successfully.
        return hasDetail || detailsReady;
    }

    @Override
    protected boolean isContentLoaded() {
        return noDetailsAvailable;
    }

    @Override
    protected void showUnavailable() {
        loadingContainer.setVisibility(View.GONE);
        // A title resource of 0 is passed, and the final true is the same pop flag that the other
        // alert calls pass.
        showAlert(R.string.wp_testdetail_no_details, 0, true);
    }

    /**
     * Scrolls the content to the passed-in section.
     *
     * @param section
     *      The section to be scrolled to.
     */
    private void scrollToSection(TestResultDetailSection section) {
        // Scrolls so that the section's cached view lines up with the top of the scroll view.
        scrollView.smoothScrollTo(0, section.getCachedView().getTop());
    }

    /**
     * Sets the vertical offset for the sticky header.
     *
     * @param offset
     *      The amount of the sticky header that's out of view.
     */
    private void setStickyHeaderOffset(int offset) {
        // We set a negative top margin so that we can show a portion of the sticky
        // header that was cut off by the bottom of the section which had been floating
        // at the top.
        offset = offset > 0 ? -offset : 0;
        // With an offset of 12, the top margin becomes -12, so the top 12 pixels of the header are
        // cut off. An offset of 0 or less leaves the margin at 0.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) stickyHeader.getLayoutParams();
        layoutParams.setMargins(0, offset, 0, 0);
        stickyHeader.setLayoutParams(layoutParams);
    }

    /**
     * Retrieves the necessary sections from the test result detail object, and adds them to the view.
     *
     * @param detail
     *      The test result detail object which sections will be created from.
     */
    private void loadDetailSections(TestResultDetail detail) {
        if (detail == null) {
            return;
        }
        // This activity is passed as the context and as each listener, so taps on section headers
        // and scan loads come back to this class.
        detailSections = TestResultFormatter.getDetailSections(detail, this, this, this, overrideUri, patientContext);
        for (TestResultDetailSection detailSection : detailSections) {
            addSectionView(detailSection);
        }
        // The test header is added after the sections but at index 0, so it appears above them and
        // does not get the padding that addSectionView adds to the previous child.
        TestResultDetailItemTestHeader header = new TestResultDetailItemTestHeader(this, this);
        header.bind(detail, this, this, null, patientContext);
        contentLayout.addView(header, 0);
    }

    /**
     * Only the resource-ID form is suppressed. initialize calls the String overload, so that title
     * is still applied.
     */
    @Override
    public void setTitle(int resId) {
        // do nothing
    }

    @Override
    public void setComponentTitle(String title) {
        // do nothing
    }

    /**
     * Updates the the sticky header to match the specified section, if necessary.
     *
     * @param section
     *      The section that will be shown in the sticky header.
     */
    private void updateStickyHeader(TestResultDetailSection section) {
        // The identity check means rebinding happens only when the section changes or after
        // hideStickyHeader has cleared currentSection.
        if (section == currentSection) {
            return;
        }

        // Single-component sections show their summary next to the name. Every other section shows
        // only its title, and both forms keep the highlight state.
        if (section instanceof TestResultDetailSingleComponentSection) {
            TestResultDetailSingleComponentSection component = (TestResultDetailSingleComponentSection) section;
            stickyHeader.setSectionNameAndUnits(component.getTitle(this), component.getSummary(), component.isHighlighted());
        } else {
            stickyHeader.setSectionName(section.getTitle(this), section.isHighlighted());
        }
        currentSection = section;
    }

    /**
     * Updates the position of the sticky header to match the specified section, if necessary.
     *
     * @param section
     *      The section that will be shown in the sticky header.
     */
    private void updateStickyHeaderPosition(TestResultDetailSection section) {
        // The titles are bound before the null check, so a section with no cached view still
        // becomes currentSection until hideStickyHeader clears it.
        updateStickyHeader(section);

        LinearLayout contentView = (LinearLayout) section.getCachedView();
        if (contentView == null) {
            hideStickyHeader();
            return;
        }

        // headerBottom is how far the section view's bottom lies below the top of the visible
        // area. For example, a bottom at 900 with scrollY 850 gives 50.
        int scrollPosition = scrollView.getScrollY();
        int headerBottom = section.getCachedView().getBottom() - scrollPosition;
        int stickyHeaderHeight = getStickyHeaderHeight();

        int headerHeight = section.getCachedView().getHeight();
        // contentView is the same cached view, so its height equals headerHeight and this value
        // works out to headerBottom. With a bottom at 900 and scrollY 700 it is 200, which is more
        // than a 60-pixel sticky header, so the header is hidden.
        int contentsVisibleHeight = contentView.getHeight() - (headerHeight - headerBottom);
        if (contentsVisibleHeight > stickyHeaderHeight) {
            hideStickyHeader();
            return;
        }

        // When less than the header's height is visible, the header is pushed up by the
        // difference. For example, headerBottom 50 with a 60-pixel header gives an offset of 10
        // and a -10 top margin.
        if (headerBottom < stickyHeaderHeight) {
            setStickyHeaderOffset(stickyHeaderHeight - headerBottom);
        } else {
            setStickyHeaderOffset(0);
        }

        stickyHeader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollChanged() {
        // The scroll position is the top edge of the visible area, so the section under that edge
        // decides what the sticky header shows.
        TestResultDetailSection section = findSectionAtScrollOffset(scrollView.getScrollY());
        if (section == null || !section.hasHeader()) {
            hideStickyHeader();
        } else {
            updateStickyHeaderPosition(section);
        }
    }

    @Override
    public void onSectionHeaderTapped(View headerView) {
        // Headers that belong to no known section are ignored, and otherwise the view
        // smooth-scrolls to the section.
        TestResultDetailSection section = findSectionForHeader(headerView);
        if (section == null) {
            return;
        }
        scrollToSection(section);
    }

    @Override
    public void onScanLoaded(TestScan pdfScan) {
        // Storing the scan allows a later save result to write its data.
        testScan = pdfScan;
    }

    @Override
    public void onScanLoadFailed() {
        showErrorMessage(R.string.wp_test_results_unable_to_load_scan);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 733 marks the result of choosing where to save the scan. The file is
        // written only when the result is RESULT_OK, a URI came back, and a scan with data has
        // been loaded.
        super.handleActivityResult(requestCode, resultCode, data);
        // Result of choosing where to save the scan
        if (requestCode == 733 && resultCode == RESULT_OK) {
            Uri fileUri = null;
            if (data != null) {
                fileUri = data.getData();
            }
            if (fileUri != null && testScan != null && testScan.getData() != null) {
                try {
                    // The file is opened in "w" mode. On success, a toast is shown and a
                    // notification with id 50001 is posted that opens the system downloads view.
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileUri, "w");
                    DeviceUtil.writeToFileDescriptor(pfd, testScan.getData());
                    ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();

                    NotificationUtil.sendNotification(this, getString(R.string.app_name),
                            getString(R.string.wp_file_download_success_message), 50001,
                            new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (FileNotFoundException e) {
                    // Only a missing or unopenable file is caught here, and it shows an error
                    // toast.
                    ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Retrieves the detail for test result.
     *
     * @param detailID
     *            The ID of the test result to get the details for.
     * @param org
     *            The organization the test result came from, if any.
     * @param testResultName
     *            The test result's name.
     */
    private void getTestResultDetail(final String detailID, final OrganizationInfo org, final String testResultName, String h2gOrgId, boolean shouldEncryptDetailId, String encounterCsn, String encounterUci) {
        // With the feature flag on, a SOAP request built by buildDetailRequest is sent and an XML
        // payload is parsed from the response. Otherwise a legacy request that carries only the
        // detail ID is sent.
        if (ServiceLocator.isFeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            // The success callback reads this copy to fill in the organization ID when no
            // organization was passed in.
            final String orgId = h2gOrgId;
            CustomAsyncTask<CareTeamResponse> task = new CustomAsyncTask<CareTeamResponse>(this,
                new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onError(ServiceError error) {
                    AlertManager.getInstance().refreshPatient(TestResultDetailActivity.this, ServiceLocator.getCurrentPatient());
                    showServiceError(error, true);
                }

                @Override
                public void onSuccess(CareTeamResponse response) {

                    // A response with no detail XML shows the "not available" alert. This path
                    // neither sets detailsReady nor refreshes alerts.
                    if (StringUtils.isNullOrEmpty(response.getDetailXml())) {
                        showDetailsNotAvailableAlert(org, testResultName);
                    } else {
                        // The "TestDetail" element of the returned XML is parsed into a
                        // TestResultDetail, which then replaces any retained detail.
                        testResultDetail = (TestResultDetail) XmlUtil.parseObject(
                                response.getDetailXml(),
                                "TestDetail",
                                TestResultDetail.class);

                        // Show a "no details" message when the details are unavailable
                        if (testResultDetail.isHideDetails()) {
                            // The server's warning message is shown when present, and the generic
                            // "no details" text is used otherwise.
                            String message = StringUtils.isNullOrEmpty(testResultDetail.getWarningMessage())
                                    ? getBaseContext().getString(R.string.wp_testdetail_no_details) :
                                    testResultDetail.getWarningMessage();

                            showAlert(message,
                            getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                            true);
                        } else {
                            // An organization passed in from the intent replaces the parsed one.
                            // Otherwise, a non-empty query parameter org ID is written into the
                            // parsed organization only if one exists.
                            if (org != null) {
                                testResultDetail.setOrganization(org);
                            } else if (!StringUtils.isNullOrEmpty(orgId) && testResultDetail.getOrganization() != null) {
                                testResultDetail.getOrganization().setOrganizationId(orgId);
                            }
                            detailsReady = true;
                            // showContent runs only while isContentLoaded is false, so a detail
                            // that is already displayed is not built a second time.
                            if (!isContentLoaded()) {
                                showContent();
                            }
                            AlertManager.getInstance().refreshPatient(TestResultDetailActivity.this, ServiceLocator.getCurrentPatient());
                            // When an encounter was supplied, the registered component, if any, is
                            // opened for it with the "WB_RESULTS" key after the detail has been
                            // shown.
                            if (encounterContext != null) {
                                IMyChartNowComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                                if (component != null) {
                                    component.openNowForEncounter(TestResultDetailActivity.this, encounterContext, "WB_RESULTS");
                                }
                            }
                        }
                    }
                }
            });

            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setShowProgress(false);
                task.setResponseClass(CareTeamResponse.class);
                // Building the request can throw IOException. That failure is reported like a
                // service error with the pop flag set, and no request is sent.
                String request = buildDetailRequest(detailID, org, h2gOrgId, shouldEncryptDetailId, encounterCsn, encounterUci);
                task.sendRequest("testDetail", request, ServiceLocator.getCurrentPatientIndex(), overrideUri);
            } catch (IOException e) {
                ServiceError error = new ServiceError();
                error.setThrowable(e);
                showServiceError(error, true);
            }
        } else {

            // In this legacy path the organization, test name, query parameter values and
            // encounter identifiers are not sent.
            CustomAsyncTask<TestResultDetail> task = new CustomAsyncTask<TestResultDetail>(this,
                new ResponseCallback<TestResultDetail>() {
                @Override
                public void onError(ServiceError error) {
                    AlertManager.getInstance().refreshPatient(TestResultDetailActivity.this, ServiceLocator.getCurrentPatient());
                    showServiceError(error, true);
                }

                @Override
                public void onSuccess(TestResultDetail response) {
                    testResultDetail = response;
                    detailsReady = true;
                    if (!isContentLoaded()) {
                        showContent();
                    }
                    AlertManager.getInstance().refreshPatient(TestResultDetailActivity.this, ServiceLocator.getCurrentPatient());
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.setShowProgress(false);
            // The response is deserialized from its "TestDetail" element into TestResultDetail
            // before onSuccess receives it.
            task.sendLegacyRequest("testDetail", new String[]{detailID}, TestResultDetail.class, "TestDetail", overrideUri);
        }
    }

    @Override
    public void loadData() {
        // The extras are used without a null check, so the activity expects to be started with at
        // least the "id" extra.
        Bundle extras = getIntent().getExtras();
        String detailID = extras.getString("id");
        overrideUri = extras.getString("overrideUri");
        OrganizationInfo org =
                (OrganizationInfo) extras.getParcelable("fromOrganization");
        String testResultName = extras.getString("testResultName");
        patientContext = extras.getParcelable("patientContext");
        encounterContext = extras.getParcelable("encounterContext");
        // The encounter identifiers default to empty strings and are filled only when
        // "logencountercsn" is true and an encounter was passed. The request therefore always
        // carries both elements.
        String csn = "";
        String uci = "";
        logEncounterCsn = extras.getBoolean("logencountercsn");
        if (logEncounterCsn && encounterContext != null) {
            csn = encounterContext.getEncounter().getIdentifier();
            uci = encounterContext.getEncounter().getUci();
        }

        // The fallback runs only when neither an override URI nor a patient context was passed. It
        // adopts the current patient context and derives the URL only if that context is not an
        // EncounterContext and has a patient.
        if (StringUtils.isNullOrEmpty(overrideUri) && patientContext == null) {
            patientContext = ServiceLocator.getCurrentPatientContext();
            if (patientContext != null && !(patientContext instanceof EncounterContext) && patientContext.getPatient() != null) {
                overrideUri = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
        }
        boolean shouldEncryptDetailId = false;
        String h2gOrgId = null;
        String orderIdEncrypted = null;

        List<epic.mychart.android.library.webapp.Parameter> qParams = null;
        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            qParams = getIntent().getParcelableArrayListExtra("queryparameters");
            // Each parameter is checked against all three names, so for a duplicated name the last
            // value wins. For example, orderid=A followed by orderid=B sends B.
            for (epic.mychart.android.library.webapp.Parameter qparam : qParams) {
                if (qparam.getName().equalsIgnoreCase(ORDER_ID_PARAM)) {
                    detailID = qparam.getValue();
                    shouldEncryptDetailId = true;
                }
                if (qparam.getName().equalsIgnoreCase(ORDER_ID_ENCRYPTED_PARAM)) {
                    orderIdEncrypted = qparam.getValue();
                }
                if (qparam.getName().equalsIgnoreCase("h2g_org_id")) {
                    h2gOrgId = qparam.getValue();
                }
            }
            // If parameter isOrderIdEncrypted is present, then override the default
            if (orderIdEncrypted != null) {
                // The explicit parameter takes precedence over the default set by a matching order
                // ID. For example, orderid=ABC with isOrderIdEncrypted=false sends ABC as
                // unencrypted.
                shouldEncryptDetailId = Boolean.valueOf(orderIdEncrypted);
            }
        }
        // The organization and test name from the extras are passed through so the callbacks can
        // attach the organization and word the alert.
        getTestResultDetail(detailID, org, testResultName, h2gOrgId, shouldEncryptDetailId, csn, uci);
    }

    /**
     * Creates and returns an XML document for use in an API request to the Cache to get
     * information about a specific test result detail.
     *
     * @param testId
     *            The testID of the test to be detailed.
     *
     * @return an SOAP XML document.
     */
    private String buildDetailRequest(String testId, OrganizationInfo organization, String h2gOrgId, boolean shouldEncryptDetailId, String csn, String uci) throws IOException {
        // Builds a GetTestDetailsRequest element under the newer service namespace that
        // getTestResultDetail sets on the task.
        SoapRequestBuilder xml = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.writeStartDocument();
            xml.writeStartElement("GetTestDetailsRequest");
                xml.writeElement("TestDetailID", testId);
                // A passed-in organization takes priority. It sends its own ID and external flag,
                // and asks for cached data only when its link type is Dxr.
                if (organization != null) {
                    xml.writeElement("OrganizationID", organization.getOrganizationId());
                    xml.writeElement("IsExternal", String.valueOf(organization.isExternal()));
                    xml.writeElement("loadCachedH2GData", Boolean.toString(organization.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr));
                }
                else if (!StringUtils.isNullOrEmpty(h2gOrgId)) {
                    xml.writeElement("OrganizationID", h2gOrgId);
                    xml.writeElement("IsExternal", "true");
                    xml.writeElement("loadCachedH2GData", "false");
                }
                else {
                    // With neither source available, an empty organization ID is sent and the test
                    // is marked as not external.
                    xml.writeElement("OrganizationID", "");
                    xml.writeElement("IsExternal", "false");
                    xml.writeElement("loadCachedH2GData", "false");
                }
                // The encryption flag and both encounter elements are always written, and the
                // encounter values are empty strings unless loadData filled them.
                xml.writeElement("IsTestDetailIDEncrypted", Boolean.toString(shouldEncryptDetailId));
                xml.writeElement("NowEncounterCSN", csn);
                xml.writeElement("NowEncounterUCI", uci);
            xml.writeEndElement("GetTestDetailsRequest");
        xml.writeEndDocument();

        return xml.toString();
    }

    @Override
    public void onDetailSelected(String detailId) {
        // do nothing
    }

    @Override
    public void onSendMessageTapped() {
        // If no messaging component is registered, access stays null, which leads to the plain
        // compose screen below.
        IMessagingComponentAPI messagingComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        ComponentAccessResult haveMessagingAccess = null;
        if (messagingComponent != null) {
            haveMessagingAccess = messagingComponent.getMessagingAccess(ContextProvider.getInstance().createPatientContext(ServiceLocator.getCurrentOrganization(), ServiceLocator.getCurrentUser(), ServiceLocator.getCurrentPatient()));
        }
        // The deep link is used only when messaging access is allowed and the result comes from an
        // internal organization or carries the comm-center flag. For example, an external result
        // without the flag opens the compose activity.
        if ((!testResultDetail.getOrganization().isExternal()
                || testResultDetail.hasAccessToCommCenterFlag())
                && haveMessagingAccess == ComponentAccessResult.ACCESS_ALLOWED) {
            Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
            HashMap<String, String> queryParamsMap = new HashMap<>();
            // The subject is the formatted compose-subject string with the test's name.
            // "fromActivity" is sent as the fixed value "2".
            String subject = String.format(getString(R.string.wp_testdetail_composesubject), testResultDetail.getName());
            queryParamsMap.put("subject", subject);
            queryParamsMap.put("fromActivity", Integer.toString(2));
            // For external organizations, the remote organization ID is passed so the deep link
            // can target that organization.
            if (testResultDetail.getOrganization().isExternal()) {
                String orgId = testResultDetail.getOrganization().getOrganizationId();
                deepLinkParams.put(DeepLinkParam.RemoteOrgId, orgId);
            }
            Set<DeepLinkOption> options = new HashSet<>();
            // The SwitchPersonContext option is added to the deep link before it is executed.
            options.add(DeepLinkOption.SwitchPersonContext);
            DeepLinkRouter.executeUrlWithOptions(
                    this,
                    DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.MEDICAL_ADVICE, queryParamsMap),
                    deepLinkParams, options);
        } else {
            // This fallback hands the whole detail to the compose screen.
            Intent intent = ComposeActivity.createIntent(this, testResultDetail);
            startActivity(intent);
        }
    }

    @Override
    public void showMessage(String message) {
        // If no organization context can be created, the message is not shown.
        OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
        if (organizationContext == null) {
            return;
        }
        AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialogForOrganization(this, organizationContext, null, message, Boolean.TRUE);
        alert.setOkButton(this, null);
        alert.show(getSupportFragmentManager(), null);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // The navigation type is ignored, and the fragment always opens in a new component
        // activity.
        Intent intent = ComponentActivity.createIntent(this, fragment);
        startActivity(intent);
    }

    public boolean hasMultipleFragments() {
        // Always returns true.
        return true;
    }

    @Override
    public void setLoading(boolean loading) {
        // do nothing
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        // Returns false to report that this host does not handle the failure itself. handleError
        // below does the same.
        return false;
    }

    @Override
    public boolean handleError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>... pairs) {
        // The shared-element pairs and navigation type are ignored, so this behaves exactly like
        // navigateTo.
        Intent intent = ComponentActivity.createIntent(this, fragment);
        startActivity(intent);
    }
}

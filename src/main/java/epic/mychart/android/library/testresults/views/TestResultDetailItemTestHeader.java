/*
 * Renders the header of one test result: optional custom pre-text with a show-more control, the
 * test name, ordered-by, collection and resulted-on lines, an outside-organization banner in one
 * of two styles, and an inline education link. Construction inflates the layout, caches the child
 * views and applies the branded header color. bind then fills them from a TestResultDetail,
 * calling bindPreText first and bindOrganization partway through. It also assembles accessibility
 * descriptions for the info block and the name row while it binds. The action listener is held
 * weakly and is only called when a show-more tap asks to display the full pre-text.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultFormatter;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.lang.ref.WeakReference;

public class TestResultDetailItemTestHeader extends LinearLayout {
    private LinearLayout preTextContainer;
    private TextView preText;
    private Button showMoreButton;
    private TextView testName;
    private TextView orderedBy;
    private TextView collectionInfo;
    private TextView resultedOn;

    /**
     * Two alternative banners for outside data, a general one and a Dxr-style one;
     * bindOrganization shows at most one of them.
     */
    private View externalContainer;
    private TextView receivedFrom;
    private ImageView externalDataIcon;

    private View dxrContainer;
    private TextView dxrReceivedFrom;
    private ImageView dxrDataIcon;
    private TextView dxrWarning;

    private InlineEducationView inlineEducation;
    private ConstraintLayout nameContainer;
    private View spacerView;
    private LinearLayout infoContainer;

    /**
     * Weak so this view does not keep the listener alive. It stays null with the AttributeSet
     * constructor or a null argument, and pre-text taps then do nothing.
     */
    private WeakReference<TestResultDetailActionListener> listener;

    public TestResultDetailItemTestHeader(Context context, TestResultDetailActionListener listener) {
        super(context);
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
        initViews(context);
    }

    /**
     * Inflation-from-XML constructor; no listener is set here.
     */
    public TestResultDetailItemTestHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root attaches the layout to this view and returns this, so the
        // lookups below search the inflated children.
        View view = LinearLayout.inflate(context, getItemLayoutId(), this);

        this.preTextContainer = (LinearLayout) view.findViewById(R.id.wp_testdetail_pretext_container);
        this.preText = (TextView) view.findViewById(R.id.wp_testdetail_pretext);
        this.showMoreButton = (Button) view.findViewById(R.id.wp_testdetail_pretext_showmorebutton);
        this.testName = (TextView) view.findViewById(R.id.wp_testdetail_name);
        this.orderedBy = (TextView) view.findViewById(R.id.wp_testdetail_ordered_by);
        this.collectionInfo = (TextView) view.findViewById(R.id.wp_testdetail_collection_info);
        this.resultedOn = (TextView) view.findViewById(R.id.wp_testdetail_resulted_on);
        this.externalContainer = view.findViewById(R.id.wp_external_container);
        this.receivedFrom = (TextView) view.findViewById(R.id.wp_testdetail_received_from);
        this.externalDataIcon = (ImageView) view.findViewById(R.id.wp_external_data_icon);
        this.dxrContainer = view.findViewById(R.id.wp_external_dxr_container);
        this.dxrReceivedFrom = (TextView) view.findViewById(R.id.wp_testdetail_dxr_received_from);
        this.dxrDataIcon = (ImageView) view.findViewById(R.id.wp_external_dxr_data_icon);
        this.dxrWarning = (TextView) view.findViewById(R.id.wp_testdetail_dxr_warning);
        this.inlineEducation = (InlineEducationView) view.findViewById(R.id.wp_testdetail_inlineeducation);
        this.nameContainer = (ConstraintLayout) view.findViewById(R.id.wp_testdetail_name_container);
        this.spacerView = view.findViewById(R.id.spacer);
        this.infoContainer = (LinearLayout) view.findViewById(R.id.wp_testdetail_info);

        // With no current theme, the test name keeps the color from the layout.
        IPETheme brandTheme = ContextProvider.getCurrentTheme();
        if (brandTheme != null) {
            testName.setTextColor(brandTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_header;
    }

    /**
     * Bind a TestResultDetail instance to this class
     * @param testDetail The instance to bind
     */
    public void bind(final TestResultDetail testDetail, IComponentHost componentHost, FragmentActivity activity, String linkedEpicId, PatientContext linkedRecord) {
        // Pre-text is bound first and may hide its container independently of everything below.
        bindPreText(testDetail);

        // Collects the text of each info line that is shown, in the order ordered-by, collection,
        // resulted-on, joined with no separator. For example, if only the result date is present,
        // the description is exactly the resulted-on text.
        String contentDescriptionString = "";
        // This local shadows the TextView field of the same name. The local can later gain the
        // education accessibility text and becomes the name row's description.
        String testName = testDetail.getName();

        this.testName.setText(testName);

        // A blank ordered-by value hides the line and adds nothing to the description.
        if (!StringUtils.isBlank(testDetail.getOrderedBy())) {
            this.orderedBy.setText(
                getContext().getString(R.string.wp_testdetail_orderedby, testDetail.getOrderedBy()));
            contentDescriptionString += orderedBy.getText().toString();
        } else {
            orderedBy.setVisibility(GONE);
        }

        // The formatter builds the specimen text; a blank result hides the collection line.
        String collectionText = TestResultFormatter.getSpecimensText(getContext(), testDetail);
        if (!StringUtils.isBlank(collectionText)) {
            collectionInfo.setText(collectionText);
            contentDescriptionString += collectionInfo.getText().toString();
        } else {
            collectionInfo.setVisibility(GONE);
        }

        // A null result date hides the resulted-on line; otherwise the date is formatted through
        // DateUtil for the current context.
        if (testDetail.getResultDate() != null) {
            this.resultedOn.setText(
                getContext().getString(R.string.wp_testdetail_resultedon,
                    DateUtil.formatDate(getContext(),
                        testDetail.getResultDate())));
            contentDescriptionString += resultedOn.getText().toString();
        } else {
            resultedOn.setVisibility(GONE);
        }

        bindOrganization(testDetail);
        // The URL stays empty when there is no record, or when the chosen encounter or patient is
        // null.
        String url = "";
        // For an EncounterContext the URL comes only from its encounter. If that encounter is
        // null, the URL stays empty rather than falling back to the patient.
        EncounterContext encounterContext = (linkedRecord instanceof EncounterContext) ? (EncounterContext)linkedRecord : null;
        if ( encounterContext != null ) {
            if ( encounterContext.getEncounter() != null) {
                url = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
            }
        }
        else {
            if (linkedRecord != null && linkedRecord.getPatient() != null) {
                url = linkedRecord.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
        }
        if (linkedRecord != null && testDetail.isEducationAvailable()) {
            // An empty URL allows education without checking the linked id argument. Otherwise the
            // id must appear as a segment of the URL.
            if (StringUtil.isNullOrEmpty(url) || StringUtil.containsSegment(url, linkedEpicId)) {
                // bindSourceWithActivity reports whether binding succeeded. Only then is the name
                // row made tappable to open the education link.
                if (inlineEducation.bindSourceWithActivity(testDetail, componentHost, linkedRecord, encounterContext, activity)) {
                    nameContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inlineEducation.openEducationLink();
                        }
                    });
                    // Appends the education accessibility text so the name row's description
                    // announces the link along with the name.
                    testName = testName + inlineEducation.getAccessibilityText();
                    inlineEducation.setVisibility(VISIBLE);
                    spacerView.setVisibility(VISIBLE);
                } else {
                    inlineEducation.setVisibility(GONE);
                    spacerView.setVisibility(GONE);
                }
            }
        } else {
            inlineEducation.setVisibility(GONE);
            spacerView.setVisibility(GONE);
        }
        // Descriptions are set last, after every shown line has contributed its text.
        infoContainer.setContentDescription(contentDescriptionString);
        nameContainer.setContentDescription(testName);

    }

    /**
     * Shows a header above the test name with the outside organization the result was received from
     * @param testDetail The detail object to the load values from
     */
    private void bindOrganization(TestResultDetail testDetail) {
        // If this is external data, show that in the outside header
        if (testDetail.getOrganization().isExternal() && !StringUtils.isBlank(testDetail.getOrganization().getOrganizationName())) {
            // The Dxr link type gets a banner tinted with the informational background color and a
            // warning string that embeds the organization name. Any other link type uses the
            // general banner.
            if (testDetail.getOrganization().getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                externalContainer.setVisibility(View.GONE);
                dxrContainer.setVisibility(View.VISIBLE);
                IPETheme brandTheme = ContextProvider.getCurrentTheme();
                if (brandTheme != null) {
                    dxrContainer.setBackgroundColor(brandTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
                dxrReceivedFrom.setText(testDetail.getOrganization().getOrganizationName());

                // CommunityUtil loads the organization's image into the Dxr icon.
                CommunityUtil.loadOrganizationImage(getContext(), testDetail.getOrganization(), dxrDataIcon);

                dxrWarning.setText(getContext().getString(R.string.wp_community_organization_dxr_warning, testDetail.getOrganization().getOrganizationName()));
            } else {
                dxrContainer.setVisibility(View.GONE);
                externalContainer.setVisibility(View.VISIBLE);
                receivedFrom.setText(testDetail.getOrganization().getOrganizationName());

                CommunityUtil.loadOrganizationImage(getContext(), testDetail.getOrganization(), externalDataIcon);

                // Makes the container one focusable accessibility node described by the
                // organization name. Its text and icon are excluded, so a screen reader reads the
                // name once from the container.
                externalContainer.setFocusable(true);
                externalContainer.setFocusableInTouchMode(true);
                externalContainer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                externalContainer.setContentDescription(testDetail.getOrganization().getOrganizationName());
                receivedFrom.setFocusable(false);
                receivedFrom.setFocusableInTouchMode(false);
                receivedFrom.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                externalDataIcon.setFocusable(false);
                externalDataIcon.setFocusableInTouchMode(false);
                externalDataIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        } else {
            // Internal data, or an external organization with a blank name, hides both banners.
            externalContainer.setVisibility(GONE);
            dxrContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the custom pre-text only when it is non-blank and the result is not from an external
     * organization; otherwise the whole container is hidden.
     */
    private void bindPreText(final TestResultDetail testDetail) {
        String preTextString = CustomStrings.getString(getContext(), CustomStrings.StringType.TEST_RESULTS_PRE_TEXT);
        boolean hasPreTextToDisplay = !StringUtils.isBlank(preTextString);
        boolean isNotExternalOrg = !testDetail.getOrganization().isExternal();
        if (hasPreTextToDisplay && isNotExternalOrg) {
            preText.setText(preTextString);
            // The final copy is captured by the click listener. Inside the anonymous classes it
            // shadows the preText TextView field, so the field is reached through the outer
            // instance.
            final String preText = preTextString;
            showMoreButton.setText(R.string.wp_generic_show_more);

            IPETheme theme = ContextProvider.getCurrentTheme();
            if (theme != null) {
                showMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
            }

            // Preregister callback to determine if the preText is getting resized,
            // in which case the receiver's method will be called before any drawing occurs
            this.preText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UiUtil.isEllipsized(TestResultDetailItemTestHeader.this.preText)) {
                        showMoreButton.setVisibility(View.VISIBLE);
                        // One shared handler makes both the container and the button pass the full
                        // pre-text to the listener's showMessage.
                        OnClickListener clickListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps are ignored when no reference was set or the listener has
                                // been collected.
                                if (listener != null && listener.get() != null) {
                                    listener.get().showMessage(preText);
                                }
                            }
                        };
                        preTextContainer.setOnClickListener(clickListener);
                        showMoreButton.setOnClickListener(clickListener);
                    } else {
                        // When the text fits, the button is hidden and both click handlers are
                        // cleared, so taps on the container do nothing.
                        showMoreButton.setVisibility(View.GONE);
                        preTextContainer.setOnClickListener(null);
                        showMoreButton.setOnClickListener(null);
                    }
                }
            });
        } else {
            preTextContainer.setVisibility(View.GONE);
        }
    }
}

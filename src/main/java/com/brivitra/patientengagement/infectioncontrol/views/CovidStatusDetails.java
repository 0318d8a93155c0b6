/*
 * Builds a COVID status screen as a FrameLayout that inflates its layout once in the constructor
 * and fills it later when bind is called with an InfectionControlStatus, PatientContext, theme and
 * listener. bind stores those inputs and reads the patient's security points into flags. It then
 * calls applyTheme and bindContent, and bindContent decides the visibility of each section: the
 * prelogin banner, patient header, QR and share buttons, the vaccination, test and screening cards
 * with their detail rows, resource links, the H2G error banner and the quick access options. Most
 * taps are forwarded to the InfectionControlListener. The quick access switch instead runs a web
 * service and only flips after the call succeeds. The view also observes a VideoResponse LiveData
 * to decide whether the video card shows.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardUnavailableBannerType;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;

import java.util.List;

/**
 * Listens to the H2G error banner for clicks and dismissals, and observes VideoResponse updates
 * for the video card.
 */
public class CovidStatusDetails extends FrameLayout implements H2GErrorBannerView.IH2GErrorBannerListener,
        Observer<VideoResponse> {

    /**
     * Root returned by inflating the layout into this FrameLayout; every other view field is
     * looked up from it in initViews.
     */
    private View rootView;
    private ViewGroup preloginBannerHolder;
    private ViewGroup scrollContainer;

    private View preloginBanner;
    private CoreButton preloginDismissButton;
    private CoreButton preloginLearnMoreButton;

    private PersonImageView patientPhoto;
    private TextView patientName;
    private TextView patientDob;

    private CoreButtonSet mainButtonSet;
    private CoreButton qrCodesButton;
    private CoreButton shareButton;

    private LinearLayout animatedContent;
    private CardView vaccinationsCard;
    private CardView testResultsCard;
    private CardView screeningsCard;

    private LinearLayout screeningsList;
    private LinearLayout vaccinationsHolder;
    private LinearLayout testResultsHolder;
    private LinearLayout screeningsHolder;

    /**
     * Detail rows are rebuilt on each bindContent call, so these fields always point at the most
     * recently added row.
     */
    private VaccineStatusDetailRow vaccinationRow;
    private TestStatusDetailRow testResultRow;
    private ScreeningStatusDetailRow screeningRow;

    private CardView screeningLinkCard;
    private ImageView screeningLinkImage;
    private TextView screeningLinkText;

    private VideoCardView videoCard;

    private LinearLayout quickAccessOptions;
    private View quickAccessDivider;
    private TextView quickAccessHeader;
    private TextView quickAccessLabel;
    private SwitchCompat quickAccessToggle;
    private SwitchCompat previewToggle;
    private LinearLayout previewContainer;
    private LinearLayout quickAccessContainer;
    private ImageLoaderImageView quickAccessIcon;

    private TextView resourcesHeader;
    private RecyclerView resourcesList;
    private H2GErrorBannerView h2gBanner;

    private PatientContext patientContext;
    /**
     * When true, bindContent hides the prelogin banner, QR and share buttons, screenings, resource
     * links and quick access, and shows the multi-organization error banner instead.
     */
    private boolean h2gMode;
    /**
     * Passed to the vaccination row's bindStatus; false until bind supplies a value.
     */
    private boolean canExport = false;
    /**
     * Source data for every section; every method that reads it depends on bind having run first.
     */
    private InfectionControlStatus status;
    /**
     * Receives most user actions; several click handlers call it without a null check, so bind
     * must supply it before those buttons are tappable.
     */
    private InfectionControlListener listener;
    /**
     * Backing list for resourceLinkAdapter, set in bindContent from the status before the adapter
     * is notified.
     */
    private List<ResourceLink> resourceLinks;
    /**
     * Set in bind from the patient's GENERALQUESTIONNAIRE security point; one of three conditions
     * for showing the screenings card.
     */
    private boolean hasGeneralQuestionnaire;
    /**
     * Set in bind from the patient's IMMUNIZATIONS security point; the vaccinations card also
     * needs the status to report a vaccine status.
     */
    private boolean hasImmunizations;
    /**
     * Set in bind from InfectionControlUtilities.canViewLabDetails; on its own this decides
     * whether the test results card shows.
     */
    private boolean showTestResults;
    /**
     * May be null when bind receives none; applyTheme then falls back to the current theme from
     * ContextProvider.
     */
    private IPETheme theme;

    /**
     * resourceLinkAdapter is a field initializer, and Java runs field initializers after super()
     * returns but before the rest of the constructor body, so initViews can already attach it to
     * the RecyclerView.
     */
    public CovidStatusDetails(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Loads the local QR drawable into the quick access icon and tints it with the patient's
     * colour when a patient is present; the secondary icon gets a plain background circle with no
     * processing.
     */
    private void setupQuickAccessIcons() {
        quickAccessIcon.loadImage(new LocalImageDataSource(getContext(), R.drawable.qr_code),
                null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    // Runs on the loaded bitmap before display, so the tint is applied to the
                    // drawable that is actually shown.
                    @Nullable
                    @Override
                    public Drawable processImage(@Nullable BitmapDrawable drawable) {
                        if(patientContext.getPatient() != null) {
                            UiUtil.applyTint(drawable, patientContext.getPatient().getColor(getContext()));
                        }

                        return drawable;
                    }
                });
        quickAccessIcon.setVisibility(View.VISIBLE);

        ImageLoaderImageView quickAccessSecondaryIcon = (ImageLoaderImageView) rootView.findViewById(R.id.wp_covid_quick_access_secondary_icon);
        quickAccessSecondaryIcon.loadImage(new LocalImageDataSource(getContext(), R.drawable.covid_status_white_circle_background),
                null, null, null, null);
        quickAccessSecondaryIcon.setVisibility(View.VISIBLE);
    }

    private int getLayoutId() {
        return R.layout.covid_status_details;
    }

    /**
     * The banner is shown only outside H2G mode and when the utilities say the prelogin status
     * applies; theme colours are applied only when a theme is set.
     */
    private void updatePreloginBanner() {
        if (!h2gMode && InfectionControlUtilities.shouldShowPreloginCovidStatus(patientContext, status)) {
            preloginBannerHolder.setVisibility(VISIBLE);
            if (theme != null) {
                preloginBannerHolder.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

                Drawable backgroundDrawable = preloginBanner.getBackground();
                // The informational colour can be set only when the banner background is a
                // GradientDrawable; any other drawable keeps its layout colour.
                if(backgroundDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) backgroundDrawable).setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
            }
        } else {
            preloginBannerHolder.setVisibility(GONE);
        }
    }

    /**
     * In H2G mode the button is hidden and gets no click listener. Otherwise it shows only when
     * the patient can view at least one health card.
     */
    private void setupQrCodesButton() {
        if (h2gMode) {
            qrCodesButton.setVisibility(GONE);
        } else {
            boolean hasCredentials = InfectionControlUtilities.canViewAnyHealthCard(status, patientContext);

            if (hasCredentials) {
                qrCodesButton.setVisibility(VISIBLE);
            } else {
                qrCodesButton.setVisibility(GONE);
            }

            // The listener is attached even when the button is GONE, so it works if the button is
            // shown again later.
            qrCodesButton.setOnClickListener(this::onQrCodesClick);
        }
    }

    /**
     * Shows the share button when either a PDF or any health card is viewable. For example, a PDF
     * with no health cards still shows it, while neither hides it.
     */
    private void setupShareButton() {
        if (h2gMode) {
            shareButton.setVisibility(GONE);
        } else {
            boolean pdfAvailable = InfectionControlUtilities.canViewCovidPdf(status, patientContext);
            boolean credentialsAvailable = InfectionControlUtilities.canViewAnyHealthCard(status, patientContext);
            if (pdfAvailable || credentialsAvailable) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }

            shareButton.setOnClickListener(this::onShareClick);
        }
    }

    /**
     * Changes the visibility only when both patientContext and status are set; otherwise the card
     * keeps whatever visibility it had.
     */
    private void updateVideoCard(){
        if (patientContext != null && status != null) {
            // Needs both health-card access and a non-null organization; losing either hides the
            // card.
            if (InfectionControlUtilities.canViewAnyHealthCard(status, patientContext) && patientContext.getOrganization() != null) {
                videoCard.setVisibility(VISIBLE);
            } else {
                videoCard.setVisibility(GONE);
            }
        }
    }

    /**
     * Builds the quick access section from two independent items, the quick access switch and the
     * status preview switch, and counts how many are visible to decide on the divider.
     */
    private void setupQuickAccess() {
        IInfectionControlComponentAPI infectionControlComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        // Without the infection control component the whole options block is hidden and nothing
        // else is configured.
        if (infectionControlComponentAPI == null) {
            quickAccessOptions.setVisibility(View.GONE);
            return;
        }

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Without the MyChartRef component the method returns with the options block left at its
        // current visibility.
        if (myChartRefComponentAPI == null) {
            return;
        }

        int visibleQuickAccessItems = 0;
        boolean passcodeSet = myChartRefComponentAPI.isPasscodeSet();

        // Quick Access
        if (!passcodeSet) {
            quickAccessContainer.setVisibility(GONE);
        } else if (status.getCovidDisplayOptions() != null) {
            boolean quickAccessHidden = status.getCovidDisplayOptions().getHideQuickAccess();

            quickAccessOptions.setVisibility(View.VISIBLE);
            quickAccessToggle.setChecked(!quickAccessHidden);
            quickAccessContainer.setVisibility(View.VISIBLE);
            quickAccessContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning quick access off needs a Yes in a confirmation dialog, while turning
                    // it on sends the update straight away.
                    if (quickAccessToggle.isChecked()) {
                        // Ask for confirmation before turning quick access off
                        Context context = getContext();
                        // The organization's custom COVID title is put into both the alert title
                        // and the message.
                        String covidString = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);
                        String disableQuickAccessAlertTitle = context.getString(R.string.wp_infection_control_disable_quick_access_alert_title, covidString);
                        String disableQuickAccessAlertMessage = context.getString(R.string.wp_infection_control_disable_quick_access_alert_message, covidString);

                        AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialog(context,
                                ContextProvider.getCurrentTheme(),
                                disableQuickAccessAlertTitle,
                                disableQuickAccessAlertMessage,
                                true);
                        // A Yes answer runs onDisableConfirmed, which sends the same update as the
                        // unconfirmed path. No has no handler and leaves the switch unchanged.
                        alertDialog.setPositiveButton(context.getString(R.string.wp_core_generic_yes), (dialog, which) -> onDisableConfirmed(dialog, which));
                        alertDialog.setNegativeButton(getContext().getString(R.string.wp_core_generic_no), null);

                        // The dialog needs a support FragmentManager, so it is shown only when the
                        // context is an AppCompatActivity; in any other context the tap does
                        // nothing.
                        if (getContext() instanceof AppCompatActivity) {
                            alertDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
                        }
                    } else {
                        sendQuickAccessUpdate();
                    }
                }
            });

            visibleQuickAccessItems++;
        } else {
            quickAccessContainer.setVisibility(GONE);
        }

        // Preview Status
        ComponentAccessResult componentAccessResult = infectionControlComponentAPI.checkInfectionFormAccess(patientContext);
        // The preview switch is offered only when infection form access is ACCESS_ALLOWED. Its
        // checked state comes from the prelogin COVID setting.
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            previewContainer.setVisibility(GONE);
        } else {
            quickAccessOptions.setVisibility(View.VISIBLE);
            previewToggle.setChecked(getPreloginCovidSwitchValue());
            previewContainer.setVisibility(VISIBLE);
            previewContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does not toggle the switch here; it only calls listener.onRefresh, and
                    // setPreviewChecked or setPreloginEnabled set the checked state from outside.
                    listener.onRefresh();
                }
            });

            visibleQuickAccessItems++;
        }

        // The divider separates two items, so it appears only when both are visible. For example,
        // a passcode set with form access denied gives a count of 1, which leaves the divider
        // hidden but the block visible.
        if (visibleQuickAccessItems == 0) {
            quickAccessOptions.setVisibility(GONE);
        } else if (visibleQuickAccessItems == 2) {
            quickAccessDivider.setVisibility(VISIBLE);
            quickAccessOptions.setVisibility(View.VISIBLE);
        } else {
            quickAccessDivider.setVisibility(GONE);
            quickAccessOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the switch's current checked state as the hide value. A checked switch asks for quick
     * access to be hidden, and the switch flips only when the server confirms.
     */
    private void sendQuickAccessUpdate() {
        // Disabling the container blocks further taps while the request is in flight, so
        // overlapping updates are not sent; both listeners enable it again.
        quickAccessContainer.setEnabled(false);

        boolean isChecked = quickAccessToggle.isChecked();
        // The factory result is cast to WebService<Void>, matching the Void completion listener
        // below.
        final WebService<Void> webService = (WebService<Void>) CovidDocumentServiceFactory.getInstance().setQuickAccessHidden(patientContext, isChecked);

        webService.setCompleteListener(new OnWebServiceCompleteListener<Void>() {
            @Override
            public void onWebServiceComplete(Void aVoid) {
                // Example: the switch was checked, so true was sent, and on success it becomes
                // unchecked. The announcement then reads the switch's text after the change.
                quickAccessToggle.setChecked(!isChecked);

                if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                    quickAccessToggle.announceForAccessibility(quickAccessToggle.getText());
                }

                quickAccessContainer.setEnabled(true);

                // After a change the home page, if present, is asked to show its notifications
                // again.
                IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (getContext() != null && homePage != null) {
                    homePage.showHomeNotifications(getContext());
                }
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wse) {
                if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                    quickAccessToggle.announceForAccessibility(quickAccessToggle.getText());
                }

                // On failure the switch is set back to the state captured before the request, so
                // it still matches the server.
                quickAccessToggle.setChecked(isChecked);
                quickAccessContainer.setEnabled(true);
            }
        });

        webService.run();
    }

    /**
     * The link is wired only when a listener exists, because its click handler calls the listener
     * directly.
     */
    private void setupScreeningLink() {
        if (listener == null) {
            return;
        }
        screeningLinkCard.setOnClickListener(this::onScreeningLinkClick);
    }

    /**
     * Fills every section from status in a fixed order. The prelogin banner and icons come first,
     * then the header and buttons, the three cards, resource links, the H2G banner and finally
     * quick access, which reads status display options and component APIs.
     */
    private void bindContent() {
        updatePreloginBanner();

        // Quick access
        setupQuickAccessIcons();

        patientName.setText(status.getPatientDisplayName());
        // A missing date of birth hides the label. Otherwise both the visible text and an
        // accessibility description are built from the same medium month, date and year format.
        if (status.getPatientDob() != null) {
            String formattedDob = DateUtil.formatDate(status.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDob.setText(getResources().getString(R.string.wp_infection_control_dateofbirth_label, formattedDob));

            String dobContentLabel = getResources().getString(R.string.wp_infection_control_dateofbirth_accessibility_label, formattedDob);
            patientDob.setContentDescription(dobContentLabel);
        } else {
            patientDob.setVisibility(GONE);
        }

        setupQrCodesButton();
        setupShareButton();

        // The button set is hidden only when both buttons ended up GONE after their setup methods
        // ran.
        if (qrCodesButton.getVisibility() == GONE && shareButton.getVisibility() == GONE) {
            mainButtonSet.setVisibility(GONE);
        }

        // Clearing the holders first keeps rows from piling up when bind is called more than once.
        vaccinationsHolder.removeAllViews();
        testResultsHolder.removeAllViews();
        screeningsHolder.removeAllViews();

        boolean hasTestResults = showTestResults;
        // Screenings need the questionnaire security point, a screening status in the data, and
        // non-H2G mode; missing any one hides the card.
        boolean hasScreenings = hasGeneralQuestionnaire && status.hasScreeningStatus() && !h2gMode;
        boolean hasVaccinations = hasImmunizations && status.hasVaccineStatus();

        if (hasVaccinations) {
            vaccinationsCard.setVisibility(VISIBLE);
            addVaccinationRow(status);
        } else {
            vaccinationsCard.setVisibility(GONE);
        }

        if (hasTestResults) {
            testResultsCard.setVisibility(VISIBLE);
            addTestRow(status);
        } else {
            testResultsCard.setVisibility(GONE);
        }

        if (hasScreenings) {
            screeningsCard.setVisibility(VISIBLE);
            addScreeningRow(status);
            // The screening link is wired only when the screenings card is shown.
            setupScreeningLink();
        } else {
            screeningsCard.setVisibility(GONE);
        }

        resourceLinks = status.getResourceLinks();
        // Links show only outside H2G mode and when the list is non-empty; the adapter then
        // rereads resourceLinks through getItemCount and onBindViewHolder.
        if (!resourceLinks.isEmpty() && !h2gMode) {
            resourceLinkAdapter.notifyDataSetChanged();
        } else {
            resourcesHeader.setVisibility(GONE);
            resourcesList.setVisibility(GONE);
        }

        List<PEOrganizationInfo> errorOrgs = status.getOrganizationInfos();
        // The plural is chosen by the number of failed organizations, with the first one's name
        // filled in. For example, three organizations pick the plural form for 3 and name only the
        // first.
        if (h2gMode && errorOrgs != null && errorOrgs.size() > 0) {
            String orgName = errorOrgs.get(0).getOrganizationName();
            String bannerText = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error, errorOrgs.size(), orgName);
            h2gBanner.setBannerText(bannerText);
            h2gBanner.setVisibility(VISIBLE);
        } else {
            h2gBanner.setVisibility(GONE);
        }

        if (!h2gMode) {
            setupQuickAccess();
        } else {
            quickAccessOptions.setVisibility(GONE);
        }
    }

    /**
     * Calls listener.onSelectVaccine if a listener is set, then hides the banner either way.
     */
    private void onPreloginDismissClick(View v) {
        if (listener != null) {
            listener.onSelectVaccine();
        }
        preloginBannerHolder.setVisibility(GONE);
    }

    /**
     * Calls listener.onClose if a listener is set, then hides the banner either way.
     */
    private void onPreloginLearnMoreClick(View view) {
        if (listener != null) {
            listener.onClose();
        }
        preloginBannerHolder.setVisibility(GONE);
    }

    /**
     * Posted after the H2G banner is dismissed so accessibility focus moves to the patient name.
     */
    private void sendNameAccessibilityEvent() {
        patientName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Calls listener.onViewPdf; attached only outside H2G mode.
     */
    private void onQrCodesClick(View view) {
        listener.onViewPdf();
    }

    /**
     * Calls listener.onDone; attached only outside H2G mode.
     */
    private void onShareClick(View view) {
        listener.onDone();
    }

    /**
     * Calls listener.onRetry; attached only when a listener is present.
     */
    private void onScreeningLinkClick(View v) {
        listener.onRetry();
    }

    /**
     * Builds a fresh vaccine row, binds it with the theme and export flag, and adds it to the
     * holder. It then decides whether the row starts expanded.
     */
    private void addVaccinationRow(InfectionControlStatus status) {
        vaccinationRow = new VaccineStatusDetailRow(getContext(), patientContext, listener, h2gMode);
        vaccinationRow.bindStatus(status, theme, canExport);
        vaccinationsHolder.addView(vaccinationRow);

        // A banner counts as present only when it is non-null and not NoBanner.
        boolean bannerPresent = status.getVaccinationHealthCardBanner() != null && status.getVaccinationHealthCardBanner() != HealthCardUnavailableBannerType.NoBanner;
        boolean hasAccess = InfectionControlUtilities.canViewAnyHealthCard(status, patientContext);
        boolean defaultExpanded = bannerPresent && hasAccess;

        // The row expands in H2G mode, or when a banner is present and some health card is
        // viewable. A banner without access stays collapsed.
        if (h2gMode || defaultExpanded) {
            vaccinationRow.expand(false);
        }
    }

    /**
     * Builds and adds the test summary row. In H2G mode its subtext is toggled once, right after
     * it is added.
     */
    private void addTestRow(InfectionControlStatus status) {
        testResultRow = new TestStatusDetailRow(getContext(), patientContext, listener, h2gMode);
        testResultRow.bindTestingSummary(status, theme);
        testResultsHolder.addView(testResultRow);

        if (h2gMode) {
            testResultRow.toggleSubtext();
        }
    }

    /**
     * Builds and adds the screening row. Its subtext is toggled only in H2G mode, although
     * bindContent adds no screenings row in that mode.
     */
    private void addScreeningRow(InfectionControlStatus status) {
        screeningRow = new ScreeningStatusDetailRow(getContext(), patientContext, listener, h2gMode);
        screeningRow.bindScreeningStatus(status, theme);
        screeningsHolder.addView(screeningRow);

        if (h2gMode) {
            screeningRow.toggleSubtext();
        }
    }

    /**
     * Inflates the layout into this view and looks up every child. It runs once from the
     * constructor, before bind supplies any data.
     */
    private void initViews(Context context) {
        rootView = FrameLayout.inflate(context, getLayoutId(), this);

        preloginBannerHolder = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder);
        preloginBanner = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner);
        preloginDismissButton = preloginBanner.findViewById(R.id.wp_covid_status_enable_prelogin_dismiss_button);
        preloginLearnMoreButton = preloginBanner.findViewById(R.id.wp_covid_status_enable_prelogin_learnmore_button);
        // The prelogin buttons are styled and wired only if the banner layout contains them.
        if (preloginDismissButton != null) {
            preloginDismissButton.setPriority(ButtonPriority.SECONDARY);
            preloginDismissButton.setTone(ButtonTone.NEUTRAL);
            preloginDismissButton.setOnClickListener(this::onPreloginDismissClick);
        }
        if (preloginLearnMoreButton != null) {
            preloginLearnMoreButton.setTone(ButtonTone.NEUTRAL);
            preloginLearnMoreButton.setOnClickListener(this::onPreloginLearnMoreClick);
        }
        scrollContainer = rootView.findViewById(R.id.wp_covid_status_content_root);

        LinearLayout contentList = rootView.findViewById(R.id.wp_covid_status_content_list);

        patientPhoto = rootView.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientName = rootView.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDob = rootView.findViewById(R.id.wp_covid_status_card_patient_dob);
        mainButtonSet = rootView.findViewById(R.id.wp_covid_status_main_button_holder);
        qrCodesButton = rootView.findViewById(R.id.wp_covid_status_qr_codes_button);
        shareButton = rootView.findViewById(R.id.wp_covid_status_share_button);

        animatedContent = rootView.findViewById(R.id.wp_covid_status_animated_content);
        vaccinationsCard = rootView.findViewById(R.id.wp_covid_vaccinations_card);
        testResultsCard = rootView.findViewById(R.id.wp_covid_test_results_card);
        screeningsCard = rootView.findViewById(R.id.wp_covid_screenings_card);

        screeningsList = rootView.findViewById(R.id.wp_covid_screenings_list);
        vaccinationsHolder = rootView.findViewById(R.id.wp_covid_status_vaccinations_holder);
        testResultsHolder = rootView.findViewById(R.id.wp_covid_status_test_results_holder);
        screeningsHolder = rootView.findViewById(R.id.wp_covid_status_screenings_holder);

        screeningLinkCard = rootView.findViewById(R.id.wp_covid_status_screening_link);
        screeningLinkText = rootView.findViewById(R.id.wp_covid_status_screening_link_text);
        screeningLinkImage = rootView.findViewById(R.id.wp_covid_status_screening_link_image);

        videoCard = rootView.findViewById(R.id.wp_video_card_container);
        // The video card is given the component host only when the hosting context implements
        // IComponentHost.
        if (getContext() instanceof IComponentHost) {
            videoCard.setComponentHost(((IComponentHost) getContext()));
        }

        // Quick access
        quickAccessOptions = rootView.findViewById(R.id.wp_covid_status_quick_access_options);
        quickAccessDivider = rootView.findViewById(R.id.wp_quick_access_menu_divider);
        quickAccessHeader = rootView.findViewById(R.id.wp_covid_quick_access_header);
        quickAccessLabel = rootView.findViewById(R.id.wp_covid_status_quick_access_label);
        quickAccessToggle = rootView.findViewById(R.id.wp_covid_status_quick_access_toggle);
        previewToggle = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_toggle);
        previewContainer = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_container);
        quickAccessContainer = rootView.findViewById(R.id.wp_covid_status_quick_access_container);
        quickAccessIcon = rootView.findViewById(R.id.wp_covid_quick_access_icon);

        resourcesHeader = rootView.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = rootView.findViewById(R.id.wp_covid_status_resources_list);
        // The adapter can be attached before resourceLinks is set, because items are only
        // requested once data is bound and notified.
        resourcesList.setAdapter(resourceLinkAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));

        h2gBanner = rootView.findViewById(R.id.wp_covid_status_h2g_banner);
        // This view receives the banner's click and dismiss callbacks through onBannerClicked and
        // onDismissClicked.
        h2gBanner.setListener(this);
    }

    /**
     * Sets the preview switch directly, the same as setPreviewChecked.
     */
    public void setPreloginEnabled(boolean enabled) {
        previewToggle.setChecked(enabled);
    }

    /**
     * Returns false when the MyChartRef component is unavailable, so the preview switch then shows
     * unchecked.
     */
    private boolean getPreloginCovidSwitchValue() {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            return myChartRefComponentAPI.isPreloginCovidEnabled();
        }
        return false;
    }

    /**
     * Called from bind before bindContent, so the fallback theme chosen here is also the one
     * passed to the detail rows and the prelogin banner.
     */
    private void applyTheme() {
        if (theme == null) {
            theme = ContextProvider.getCurrentTheme();
        }

        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
            screeningLinkText.setTextColor(linkColor);
            screeningLinkImage.setColorFilter(linkColor);

            int headerTextColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            resourcesHeader.setTextColor(headerTextColor);
            quickAccessHeader.setTextColor(headerTextColor);

            int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            // Each card background is the theme background blended with white at ratio 0.5, and
            // all three cards share the same colour.
            int cardColor = ColorUtil.blendColors(Color.WHITE, backgroundColor, 0.5f);
            vaccinationsCard.setCardBackgroundColor(cardColor);
            testResultsCard.setCardBackgroundColor(cardColor);
            screeningsCard.setCardBackgroundColor(cardColor);
        }
    }

    /**
     * Shows the organization popup titled with a plural based on the number of failed
     * organizations. The popup appears only when the context is an AppCompatActivity.
     */
    @Override
    public void onBannerClicked() {
        int numOrgs = status.getOrganizationInfos().size();
        String title = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error_title, numOrgs);
        DialogFragment popup = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class)
                .createOrgPopup(status.getOrganizationInfos(), title, false);
        FragmentManager fragmentManager = null;
        if (getContext() instanceof AppCompatActivity) {
            fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            popup.show(fragmentManager, "h2g_error");
        }
    }

    /**
     * Positive-button callback of the disable confirmation dialog; dialog and which are unused.
     */
    private void onDisableConfirmed(DialogInterface dialog, int which) {
        sendQuickAccessUpdate();
    }

    public void setPreviewChecked(boolean checked) {
        previewToggle.setChecked(checked);
    }

    public ViewGroup getScrollView() {
        return scrollContainer;
    }

    /**
     * Hides the error banner and, when accessibility is on, moves focus to the patient name after
     * a 500 ms delay so the layout change is finished first.
     */
    @Override
    public void onDismissClicked() {
        h2gBanner.setVisibility(GONE);

        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            postDelayed(this::sendNameAccessibilityEvent, 500);
        }
    }

    /**
     * Entry point that must run before the view shows data. It stores all inputs, reads the
     * patient's permissions, registers the video observer, then applies the theme and binds
     * content, in that order.
     */
    public void bind(InfectionControlStatus status, PatientContext patientContext, IPETheme theme, boolean h2gMode, InfectionControlListener listener, boolean canExport, CovidStatusFragment fragment) {
        this.status = status;
        this.patientContext = patientContext;
        this.theme = theme;
        this.h2gMode = h2gMode;
        this.listener = listener;
        this.canExport = canExport;

        // Animated layout changes are enabled only outside H2G mode, so expanding rows animates
        // there and H2G content changes without animation.
        if (!this.h2gMode) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

            animatedContent.setLayoutTransition(layoutTransition);
            screeningsList.setLayoutTransition(layoutTransition);
        }

        // Without a patient, the photo, colours, permission flags and video observer are all
        // skipped, and the three flags keep their previous values, which are false on a fresh
        // view.
        if (this.patientContext != null && this.patientContext.getPatient() != null) {
            patientPhoto.setPerson(this.patientContext.getPatient(), 64);
            patientName.setTextColor(this.patientContext.getPatient().getColor(getContext()));
            showTestResults = InfectionControlUtilities.canViewLabDetails(this.patientContext);
            hasGeneralQuestionnaire = this.patientContext.getPatient().hasSecurityPoint("GENERALQUESTIONNAIRE");
            hasImmunizations = this.patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");

            quickAccessLabel.setText(R.string.wp_infection_control_quick_access_toggle_label);

            // The video observer is registered only when a fragment is supplied and the
            // organization offers the how-to video feature. It is tied to the fragment's view
            // lifecycle so updates stop when the view is destroyed.
            if (fragment != null && this.patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO)) {
                // The cast requires the hosting context to be a FragmentActivity so the ViewModel
                // is shared at activity scope.
                ViewModelProviders.of((FragmentActivity) getContext()).get(VideoResponseViewModel.class)
                        .getVideoResponse(this.patientContext, "COVIDCredentialsHowToMobile")
                        .observe(fragment.getViewLifecycleOwner(), this);

            }
        }

        applyTheme();
        bindContent();
    }

    /**
     * Anonymous adapter that reads the enclosing view's resourceLinks; each item shows the link
     * name and an icon, and opens the link's URL on tap.
     */
    private RecyclerView.Adapter resourceLinkAdapter = new RecyclerView.Adapter<CovidResourceLinkHolder>() {
        @NonNull
        @Override
        public CovidResourceLinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.covid_resource_link, parent, false);

            return new CovidResourceLinkHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull CovidResourceLinkHolder holder, int position) {
            ResourceLink link = resourceLinks.get(position);

            holder.textView.setText(link.getName());

            // In right-to-left locales the icon is mirrored horizontally with a scale of -1.
            if (LocaleUtil.isRightToLeft(getContext())) {
                holder.icon.setScaleX(-1);
            }

            // The accessibility label joins the external-link notice and the generic link
            // description into one string.
            String axLabel = getResources().getString(R.string.wp_infection_control_covid_link_external_ax_notice);
            axLabel += getResources().getString(R.string.wp_core_link_content_description);
            holder.icon.setContentDescription(axLabel);
            holder.icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.wp_Grey69, null));

            holder.root.setOnClickListener(view -> openLink(link, view));
        }

        private void openLink(ResourceLink link, View view) {
            Context context = getContext();
            // The view intent is built from the link's URL.
            Intent i = IntentUtil.createViewIntent(link.getUrl());
            // NOTE: The following are some of the exceptions that can be thrown:
            // ActivityNotFoundException: Thrown when there are no applications on the device to handle the intent
            // SecurityException: Thrown when an app tries to start a component that is not exported or hasn't included
            //                    the appropriate permissions in its manifest
            try {
                context.startActivity(i);
            } catch (Exception e) {
                String messageStr = getResources().getString(R.string.wp_infection_control_covid_link_failed);
                ToastUtil.makeText(context, messageStr, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }
    };

    /**
     * LiveData callback for the how-to video response. If the card accepts the response,
     * visibility then depends on health-card access; otherwise the card is hidden.
     */
    @Override
    public void onChanged(VideoResponse videoResponse) {
        if (videoCard.bindResponse(videoResponse)) {
            updateVideoCard();
        } else {
            videoCard.setVisibility(GONE);
        }
    }

    /**
     * Holds the row root, label and icon of one resource link so onBindViewHolder does not repeat
     * view lookups.
     */
    public static class CovidResourceLinkHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private TextView textView;
        private ImageView icon;

        /**
         * The item view must be the LinearLayout inflated from covid_resource_link, which contains
         * the text and icon ids used below.
         */
        public CovidResourceLinkHolder(@NonNull LinearLayout itemView) {
            super(itemView);

            root = itemView;
            textView = itemView.findViewById(R.id.wp_covid_resource_link_textview);
            icon = itemView.findViewById(R.id.wp_covid_resource_link_icon);
        }
    }
}

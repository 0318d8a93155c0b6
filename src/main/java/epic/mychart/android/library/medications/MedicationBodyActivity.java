/*
 * Shows a detail screen for one medication that arrives parceled in the launching intent's extras.
 * onCreate reads that medication and the refill flags, gives it a non-external organization when
 * it has none, logs an audit item and measures iconSize. initialize caches the views and calls
 * bindMedication, which fans out to the organization, refill, pharmacy and status-warning binders.
 * Those binders share the cached view fields, iconSize and the canRefill, isAdmittedForRefill and
 * isH2gEnabled flags, so onCreate and the view caching must both have run before any binder.
 * Warnings are inflated as cards into one container, and the refill button opens a refill list for
 * the same medication.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;

public class MedicationBodyActivity extends TitledMyChartActivity {

    /**
     * True only when the session allows refills and holds the MEDSREFILL access key. onCreate also
     * forces it false for a medication from an external organization when isH2gEnabled is set.
     * bindRefillSection reads it to decide whether the refill button appears.
     */
    private boolean canRefill;
    /**
     * Read from an intent extra in onCreate. When true, the refill button is shown disabled, and
     * the flag is also handed to MedicationTextUtil.updateRefillView.
     */
    private boolean isAdmittedForRefill;
    /**
     * Pixel size taken from wp_textview_icon_size at the end of onCreate. It sizes the tinted
     * call, directions and refill icons.
     */
    private int iconSize;

    /**
     * The medication on display. onCreate ensures it has an organization, so bindMedication and
     * bindRefillSection call getOrganization() on it without a null check.
     */
    private Medication medication;
    /**
     * Holds warning cards in the order they are added: the pending-update or future-start warning
     * first, then the possible-duplicate warning.
     */
    private LinearLayout warningsContainer;
    private TextView prescribedDateText;
    private ProviderImageView prescriberImage;
    private TextView refillsText;
    private View pharmacyLayout;
    private TextView receivedFromText;
    private ImageView externalDataIcon;
    /**
     * Picks the community wording of the duplicate warning, and blocks refills for medications
     * from external organizations.
     */
    private boolean isH2gEnabled;

    /**
     * Inflates a warning card with attachToRoot false, so the container's layout params apply but
     * the card is not yet added; the caller must add it. When the explanation is non-blank, a help
     * icon is drawn after the text and the whole card opens the explanation in an alert. Otherwise
     * the card shows plain text and gets no click listener here.
     */
    private View createWarningRow(LayoutInflater inflater, String warningText,
                                  final String explanation) {
        //Inflate the layout.
        final CardView warningView = (CardView) inflater.inflate(R.layout.wp_med_body_warnings,
                warningsContainer, false);

        //Add the text, and possibly an icon to reveal extra information.
        TextView warningTextView = (TextView) warningView.findViewById(R.id.wp_medicationbody_warningtext);
        if (!StringUtils.isBlank(explanation)) {
            SpannableStringBuilder textString = new SpannableStringBuilder();
            Drawable icon = ColorUtil2.getDrawable(this, R.drawable.wp_icon_help);
            // This local shadows the iconSize field and uses the smaller row-icon dimension
            // instead.
            int iconSize = getResources().getDimensionPixelSize(R.dimen.wp_general_row_icon_small_size);
            // An ImageSpan draws the drawable at its bounds, so without this call the icon would
            // have zero size.
            icon.setBounds(0, 0, iconSize, iconSize);
            UiUtil.applyTint(icon, ColorUtil2.getColor(this, R.color.wp_text_tertiary));
            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
            textString.append(warningText);
            textString.append("  ");
            // Only the last of the two appended spaces is replaced by the icon, which keeps a gap
            // after the text. For example, "Abc" plus two spaces has length 5, so the span covers
            // index 4 to 5.
            textString.setSpan(imageSpan, textString.length() - 1, textString.length(), 0);
            warningTextView.setText(textString);

            warningView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogs.showAlert(MedicationBodyActivity.this, explanation);
                }
            });

        } else {
            warningTextView.setText(warningText);
        }

        return warningView;
    }

    /**
     * Binds the pharmacy information to the pharmacy layout.
     *
     * @param med The medication containing the pharmacy information.
     */
    private void bindPharmacy(Medication med) {
        // A null pharmacy hides the whole pharmacy section. Otherwise the name, phone and
        // directions rows are filled or hidden one by one, and the section is hidden only if all
        // three end up empty.
        final Pharmacy pharmacy = med.getPharmacy();
        if (pharmacy != null) {
            TextView pharmacyNameText = (TextView) findViewById(R.id.wp_medicationbody_pharmacyname);
            SessionUtil.setTextOrHide(pharmacyNameText, pharmacy.getName());

            final TextView phoneTextView = (TextView) findViewById(R.id.wp_medicationbody_pharmacyphone);
            View callView = findViewById(R.id.wp_medicationbody_pharmacycallbutton);
            TextView callTextView = (TextView) callView.findViewById(R.id.wp_medicationbody_pharmacycalltext);
            final String phoneNumber = pharmacy.getPhone();
            if (!StringUtils.isBlank(phoneNumber)) {
                // The icon is tinted only when a theme is present; with no theme it keeps the
                // drawable's own color.
                IPETheme theme = ContextProvider.getCurrentTheme();
                if (theme != null) {
                    int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                    DensityUtil.setIconTint(this, callTextView, R.drawable.wp_icon_call, iconSize, tintColor);
                }
                phoneTextView.setText(phoneNumber);
                // The number text and the call button do the same thing: each marks itself clicked
                // and dials the same number.
                phoneTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DensityUtil.markClicked(v);
                        SessionUtil.dialPhone(MedicationBodyActivity.this, phoneNumber);
                    }
                });
                callView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DensityUtil.markClicked(v);
                        SessionUtil.dialPhone(MedicationBodyActivity.this, phoneNumber);
                    }
                });
            } else {
                // A blank number hides both the number text and the call button.
                phoneTextView.setVisibility(View.GONE);
                callView.setVisibility(View.GONE);
            }

            final TextView directionsTextView = (TextView) findViewById(R.id.wp_medicationBody_pharmacydirection);
            View directionsView = findViewById(R.id.wp_medicationbody_pharmacydirectionbutton);
            TextView directionTextView = (TextView) directionsView.findViewById(R.id.wp_medicationbody_pharmacydirectiontext);
            String address = pharmacy.getAddress();
            if (!StringUtils.isBlank(address)) {
                IPETheme theme = ContextProvider.getCurrentTheme();
                if (theme != null) {
                    int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                    DensityUtil.setIconTint(this, directionTextView, R.drawable.wp_icon_directions, iconSize, tintColor);
                }
                // The formatted address is only what the user sees; the click handlers pass the
                // raw address from the pharmacy.
                directionsTextView.setText(StringUtil.formatAddress(address));
                directionsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DensityUtil.markClicked(v);
                        SessionUtil.openDirections(MedicationBodyActivity.this, pharmacy.getAddress(), v);
                    }
                });
                directionsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DensityUtil.markClicked(v);
                        SessionUtil.openDirections(MedicationBodyActivity.this, pharmacy.getAddress(), v);
                    }
                });
            } else {
                directionsTextView.setVisibility(View.GONE);
                directionsView.setVisibility(View.GONE);
            }

            // This check relies on the visibilities set just above in this same call. The whole
            // pharmacy section is hidden only when the name is blank and both the directions and
            // phone rows were hidden.
            if (StringUtils.isBlank(pharmacy.getName()) && directionsTextView.getVisibility() == View.GONE
                    && phoneTextView.getVisibility() == View.GONE) {
                pharmacyLayout.setVisibility(View.GONE);
            }
        } else {
            pharmacyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the prescriber image to the view.
     *
     * @param providerImageView provider image view with prescriber info
     */
    private void bindPrescriberImage(ProviderImageView providerImageView) {
        // Reads the medication field rather than a parameter, so the image always reflects the
        // medication on display.
        if (ProviderImageView.canLoad(medication)) {
            providerImageView.setVisibility(View.VISIBLE);
            providerImageView.loadImage(medication, medication.getProvider());
        } else {
            providerImageView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Passes the current medication under the "SelectMedication" key.
     */
    private void openRefillList() {
        Intent intent = new Intent(this, MedRefillListActivity.class);
        intent.putExtra("SelectMedication", medication);
        startActivity(intent);
    }
    
    /**
     * Shows the warnings/prescriber info etc based on the status of the medication.
     */
    private void bindStatusWarnings(Medication med) {
        // Chooses between two branches. A pending update hides the pharmacy, instructions and
        // prescriber cards and shows only its own warning. Otherwise the screen shows any
        // future-start warning, the instructions, the prior-auth help and the prescriber line. The
        // duplicate warning is checked last in either case.
        LayoutInflater inflater = getLayoutInflater();
        View instructionsCardView = findViewById(R.id.wp_medicationbody_instructionscard);
        View priorAuthHelpTextView = findViewById(R.id.wp_medicationbody_priorauthhelp);

        //Prioritize the 'pending update' warning.
        if (med.hasPendingUpdate()) {
            // In this branch the start date, instructions, prior-auth help and prescriber text are
            // never bound.
            pharmacyLayout.setVisibility(View.GONE);
            instructionsCardView.setVisibility(View.GONE);
            findViewById(R.id.wp_medicationbody_prescribercard).setVisibility(View.GONE);
            View warningView = createWarningRow(inflater, getString(R.string.wp_medicationbody_pendUpdateWarning),
                                                getString(R.string.wp_medicationbody_pendUpdateHelp));
            warningsContainer.addView(warningView);
        } else {
            //Otherwise, show the future start date, if it exists.
            if (!med.isIgnoreFutureStartDate() && med.getStartDate() != null &&
                    med.getStartDate().after(new Date())) {
                // Reached only when the future start date is not ignored, is non-null and lies
                // after the current time. For example, a medication starting next week hides the
                // pharmacy section and shows the formatted long date. The warning passes a null
                // explanation, so its card has no help icon and cannot be tapped.
                pharmacyLayout.setVisibility(View.GONE);
                String formattedStartDate = DateUtil.formatDate(this, med.getStartDate(),
                                                                DateUtil.DateFormatType.LONG);
                View warningView = createWarningRow(inflater,
                        getString(R.string.wp_medicationbody_futureStartDateWarning,
                                  formattedStartDate),
                        null);
                warningsContainer.addView(warningView);
            }

            //Show the instructions.
            View instructionsView = findViewById(R.id.wp_medicationbody_instructionscard);
            // This looks up the same card as instructionsCardView above. SessionUtil fills it with
            // the text from MedicationTextUtil.getInstructions.
            TextView instructionsTextView =
                (TextView) findViewById(R.id.wp_medicationbody_instructions);
            String instructions = MedicationTextUtil.getInstructions(med, this);
            SessionUtil.setInstructionsView(instructionsView, instructionsTextView, instructions);

            //Check for a prior auth.
            if (med.isWaitingForInsuranceAuthorization()) {
                // The help text is only ever made visible here, never hidden. If the medication is
                // not waiting for authorization, the view keeps whatever visibility the layout
                // gives it.
                priorAuthHelpTextView.setVisibility(View.VISIBLE);
            }

            // Stays null when there is no ordering date, in which case bindApprovedDate uses the
            // wording without a date.
            Date oDate = null;
            if (med.getOrderingDate() != null) {
                oDate = med.getOrderingDate();
            }
            if (med.getMedicationReportedType() != null) {
                switch (med.getMedicationReportedType()) {
                    // A patient-reported medication shows "documented by" with the provider
                    // instead of an approval date. The image is still bound.
                    case kWPMedReportedPatient:
                        this.prescribedDateText.setText(getString(R.string.wp_medicationbody_documented_by, med.getProvider()));
                        bindPrescriberImage(prescriberImage);
                        break;
                    default:
                        bindApprovedDate(oDate);
                        break;
                }
            } else {
                // A null reported type is treated like any non-patient type.
                bindApprovedDate(oDate);
            }
        }

        //Finally, show the 'Possible Duplicate' warning, if necessary.
        if (med.isPossibleDuplicate()) {
            // Added after any other warning, and also in the pending-update branch. The text
            // depends on isH2gEnabled, but the explanation is the same either way.
            View warningView =
                createWarningRow(inflater, getString(isH2gEnabled ? R.string.wp_medicationbody_community_possibleduplicate_warning : R.string.wp_medicationbody_possibleduplicate_warning),
                                 getString(R.string.wp_medicationbody_possibleduplicate_explanation));
            warningsContainer.addView(warningView);
        }


    }

    /**
     * With a date, the line reads as approved on that long-format date by the provider; without
     * one, it reads as approved by the provider. Both then bind the prescriber image. The provider
     * comes from the medication field.
     */
    private void bindApprovedDate(Date oDate) {
        if (oDate != null) {
            prescribedDateText.setText(getString(R.string.wp_medicationbody_approved_on_date,
                                          DateUtil.formatDate(this, oDate,
                                                              DateUtil.DateFormatType.LONG),
                                          medication.getProvider()));
        } else {
            prescribedDateText.setText(getString(R.string.wp_medicationbody_approved_by,
                                                 medication.getProvider()));
        }

        bindPrescriberImage(prescriberImage);
    }

    private void bindOrganization(OrganizationInfo organizationInfo){
        // The views then keep their layout defaults. onCreate sets a default organization, so the
        // call from bindMedication does not pass null.
        if (organizationInfo == null) {
            return;
        }

        // Only an external organization shows its name and the external-data icon.
        if(organizationInfo.isExternal()){
            receivedFromText.setText(organizationInfo.getOrganizationName());
            receivedFromText.setVisibility(View.VISIBLE);
            externalDataIcon.setVisibility(View.VISIBLE);
        }
        else{

            receivedFromText.setVisibility(View.GONE);
            externalDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Bind the refill section of the card.
     *
     * @param med The medication to bind to.
     */
    private void bindRefillSection(Medication med) {
        // Combines the main refill line with the optional subtitle. updateRefillView decides
        // whether the main line shows. It is told the user can refill only when there is no
        // subtitle and canRefill is set.
        View refillSectionView = findViewById(R.id.wp_medicationbody_refilltextcontainer);

        //Handle the 'refill info' line.
        TextView refillSubText = (TextView) findViewById(R.id.wp_medicationbody_refills_subtext);
        String subText = MedicationTextUtil.getRefillSubtitle(med, this);
        boolean noSubText = StringUtils.isBlank(subText);
        boolean showRefillLine = MedicationTextUtil.updateRefillView(refillsText, med, noSubText && canRefill, this, isAdmittedForRefill);
        // A subtitle always keeps the section visible. If the main line is shown, the subtitle
        // goes in the secondary text. Otherwise the subtitle replaces the main text, in the
        // notification color when there is a refill warning or the medication is expired with a
        // known expiration date.
        if (!noSubText) {
            if (showRefillLine) {
                refillSubText.setVisibility(View.VISIBLE);
                refillSubText.setText(subText);
            } else {
                refillsText.setText(subText);
                if (MedicationTextUtil.hasRefillWarning(med) || (med.isExpired() && med.getExpirationDate() != null)) {
                    refillsText.setTextColor(ColorUtil2.getColor(this, R.color.wp_notification));
                } else {
                    refillsText.setTextColor(ColorUtil2.getColor(this, R.color.wp_refilltextcolor));
                }
            }
            showRefillLine = true;
        }

        //Handle the button, if it is shown
        if (showRefillLine) {
            // Runs when either the main line or the subtitle is shown. When neither is shown, the
            // else branch below hides the whole refill section.
            View refillButtonView = findViewById(R.id.wp_medicationbody_refillsframe);
            TextView refillButtonText =
                (TextView) findViewById(R.id.wp_medicationbody_refillbutton_text);
            IPETheme theme = ContextProvider.getCurrentTheme();
            if (theme != null) {
                refillButtonText.setTextColor(
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            // The button appears only when refills are allowed and the organization is not
            // external. Otherwise only the button frame is hidden and the refill text stays.
            if (canRefill && !medication.getOrganization().isExternal()) {
                PatientAccess access = SessionStore.getCurrentPatientAccess();
                // The button is disabled when the current patient access is admitted, when the
                // admitted-for-refill extra was set, or when the medication itself cannot be
                // refilled. Both the frame and the text are disabled, and the icon is drawn in the
                // disabled color.
                if ((access != null && access.isAdmitted()) || isAdmittedForRefill || !med.isCanRefill()) {
                    refillButtonText.setText(
                        CustomStrings.getCustomString(this, CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_DISABLED));
                    DensityUtil.setIconTint(this, refillButtonText, R.drawable.wp_icon_refresh_alt,
                                            iconSize,
                                            ColorUtil2.getColor(this,
                                                                 R.color.wp_DisabledButtonColor));
                    refillButtonView.setEnabled(false);
                    refillButtonText.setEnabled(false);
                } else {
                    // When enabled, the icon is tinted with the theme tint only if a theme exists.
                    refillButtonText.setText(
                        CustomStrings.getCustomString(this, CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_ENABLED));
                    if (theme != null) {
                        int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
                        DensityUtil.setIconTint(this, refillButtonText,
                                                R.drawable.wp_icon_refresh_alt, iconSize,
                                                tintColor);
                    }
                    refillButtonView.setEnabled(true);
                    refillButtonText.setEnabled(true);
                }
            } else {
                refillButtonView.setVisibility(View.GONE);
            }

        } else {
            //Hide the refill section if it's blank.
            refillSectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the text in the UI for the medication name, common name, pharmacy, and refill info.
     *
     * @param med The medication model object used to get the details.
     */
    private void bindMedication(Medication med) {
        //Set the product and common names.
        TextView productNameText = (TextView) findViewById(R.id.wp_medicationbody_productname);
        // Names, prescription number and organization are bound first, then refills and pharmacy.
        // Status warnings come last because the pending-update and future-start cases hide the
        // pharmacy section after bindPharmacy may have filled it.
        productNameText.setText(MedicationTextUtil.getProductName(med, this));
        String commonName = MedicationTextUtil.getCommonName(med, this);
        final TextView commonNameText = (TextView) findViewById(R.id.wp_medicationbody_commonname);
        if (!StringUtils.isBlank(commonName)) {
            commonNameText.setText(commonName);
        } else {
            commonNameText.setVisibility(View.GONE);
        }


        // Set the rxNumber
        SessionUtil.setPrescriptionNumber((TextView) findViewById(R.id.wp_medicationbody_prescriptionnumber),
                                          med.getPrescriptionNumber(),
                                          getString(R.string.wp_medicationbody_rxlabel,
                                                    med.getPrescriptionNumber()));

        // Uses the medication field; initialize passes the same object in as med.
        bindOrganization(medication.getOrganization());

        bindRefillSection(med);

        //Handle the pharmacy information.
        bindPharmacy(med);

        //Ensure that the product name is the same color as the header bar.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // Uses the theme's header text color so the product name matches the header bar.
            productNameText.setTextColor(
                theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // Status-related information:
        // - If it's pending update, the user shouldn't see the pharmacy, instructions, and prescriber information.
        // - Show a warning about upcoming activation
        // - Show a warning if it's being considered a duplicate.
        bindStatusWarnings(med);
    }

    /**
     * Only reads the extras and sets the flags here; the views are bound later in initialize.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the selected med from the bundle extras.
        Bundle extras = getIntent().getExtras();
        // The medication is read from the "Medication" extra, which is different from the
        // "SelectMedication" key sent on to the refill list.
        medication = extras.getParcelable("Medication");

        //Determine whether or not the med is refillable
        canRefill = SessionStore.isAllowRxRefill() && SessionStore.hasAccessKey("MEDSREFILL");
        // Bundle.getBoolean returns false when this extra is absent.
        isAdmittedForRefill = getIntent().getExtras().getBoolean(".medications.MedicationBodyActivity#isAdmittedForMedRefill");
        isH2gEnabled = SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);

        // Gives a medication with no organization a non-external one. That way isExternal() can be
        // called here, in bindMedication and in bindRefillSection without null checks.
        if (medication.getOrganization() == null) {
            OrganizationInfo organizationInfo = new OrganizationInfo();
            organizationInfo.setIsExternal("false");
            medication.setOrganization(organizationInfo);
        }

        //If this is h2g and the medication comes from an external organization, don't allow refills.
        if (isH2gEnabled && medication.getOrganization().isExternal()) {
            // This is the only place canRefill changes after it is first set, and it happens
            // before any binder reads it.
            canRefill = false;
        }

        SessionUtil.logAuditItem(new AuditLogItem(AuditLogItem.LogType.Medication, AuditLogItem.CommandActionType.Get, "medication details"));

        // getDimension returns a float of pixels, and the cast truncates it.
        iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    /**
     * Left empty: everything this screen shows comes from the intent extras read in onCreate.
     */
    @Override
    protected void loadData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_medication_body;
    }

    @Override
    protected void showUnavailable() {}

    /**
     * Every view field must be assigned before bindMedication runs, because the binders use them
     * directly.
     */
    @Override
    protected void initialize() {
        //Set the action bar title.
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));

        //Cache the views we'll need.
        warningsContainer = (LinearLayout) findViewById(R.id.wp_medicationbody_warningsholder);
        prescribedDateText = (TextView) findViewById(R.id.wp_medicationbody_prescribeddate);
        prescriberImage = (ProviderImageView) findViewById(R.id.wp_medicationbody_prescriberimage);
        refillsText = (TextView) findViewById(R.id.wp_medicationbody_refills);
        pharmacyLayout = findViewById(R.id.wp_medicationbody_pharmacylayout);
        receivedFromText = (TextView) findViewById(R.id.wp_medication_received_from);
        externalDataIcon = (ImageView) findViewById(R.id.wp_external_data_icon);

        // Set background to the theme's background color
        IPETheme theme = ContextProvider.getCurrentTheme();
        // The container background is set only when a theme is present.
        if (theme != null) {
            int themeBackgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
            findViewById(R.id.wp_medicationbody_container).setBackgroundColor(themeBackgroundColor);
        }

        bindMedication(medication);
    }

    /**
     * Marks the view clicked, then opens the refill list for the medication on display.
     */
    public void onRefillButtonClick(View v) {
        DensityUtil.markClicked(v);
        openRefillList();
    }

    /**
     * Returns null, and the save and restore hooks below do nothing, because the screen rebuilds
     * from its intent extras.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected boolean handleRetainedState(Object extraState) { return false; }

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    /**
     * Both this and isContentLoaded report false, and showContent is empty; the content is bound
     * directly in initialize.
     */
    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showContent() {
    }

    public static Intent createIntent(Context context, String id, int integration) {
        return null;
    }
}

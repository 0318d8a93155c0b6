/*
 * Shows the receipt for a completed card payment, built entirely from intent extras. onCreate
 * reads the payment response, the card and the payment context into fields, and for refill
 * payments also the medication list, the refill response and the authorized amount. initialize
 * then fills the views from those fields, so they must be set before it runs. In the RX_REFILL
 * context the screen adds a table of refilled and renewal medications, shows a refill-specific
 * message and the authorized amount, and both Done and finish lead back to the medications list.
 * The loading hooks only flip two flags, and no state is saved or retained.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationLookupUtil;
import epic.mychart.android.library.medications.MedicationRefillResponse;
import epic.mychart.android.library.medications.MedicationTextUtil;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StreamUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * An activity responsible for displaying the details of a payment that has gone through. The
 * parameters needed to populate this activity are passed in through the intent extras.
 * When the user clicks "Done", this activity finishes, or for refill payments returns to the
 * medications list.
 */
public class PaymentConfirmationActivity extends TitledMyChartActivity
{
    /**
     * Read from the ConfirmationDetails extra; supplies the result status and the authorization
     * code, and outside refill payments also the amount shown.
     */
    private PaymentResponse paymentResponse;
    /**
     * Read from the CreditCard extra; supplies the holder name, expiration, last four digits and
     * brand logo code.
     */
    private CreditCard creditCard;

    /**
     * Picked by ordinal from the PaymentContext extra; RX_REFILL is the only value that changes
     * what the screen shows or where Done leads.
     */
    private BillingUtils.PaymentContext paymentContext;

    /**
     * Full medication list from ServiceLocator, set only for refill payments; the refilled and
     * renewal entries are looked up in it by id to get their display names.
     */
    private ArrayList<Medication> medications;

    /**
     * Set only for refill payments; splits the medications into those listed under the refill
     * label and those listed under the renew label.
     */
    private MedicationRefillResponse medicationRefillResponse;
    /**
     * Parsed from the RefillAuthAmount string extra; for refill payments it is shown in place of
     * paymentResponse's amount.
     */
    private BigDecimal refillAuthAmount;

    /**
     * Set to true by loadData and returned by hasData; it has no other use in this class.
     */
    private boolean isBackEnabled = false;
    /**
     * Set to true by showContent and returned by isContentLoaded.
     */
    private boolean isHomeEnabled = false;

    /**
     * Takes the received ArrayLists of medications and renewals and creates views for each, then sets them up so
     * they appear to the user
     */
    private void populateMedicationRows()
    {
        // The table is made visible only here, and initialize calls this method only for refill
        // payments.
        TableLayout table = ((TableLayout) findViewById(R.id.PaymentConfirmation_MedicationsTable));
        table.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getLayoutInflater();
        // May be null; the labels then keep the color their layout gives them.
        IPETheme theme = ContextProvider.getCurrentTheme();

        ArrayList<Medication> refillMeds = medicationRefillResponse.getRefilledMedications();
        // The refill header and its rows are added only when at least one medication was refilled,
        // so an empty list adds nothing to the table.
        if (refillMeds.size() > 0)
        {
            // Inflated with attachToRoot false so the table supplies layout params; the row is
            // then added explicitly once its label is in place.
            TableRow headerRow = (TableRow) inflater.inflate(R.layout.wp_med_refill_meds_row, table, false);

            //Add refill label header to the table
            View inflateRefillMedsLabel = inflater.inflate(R.layout.wp_med_refill_meds_label, headerRow, false);
            TextView labelTv = (TextView) inflateRefillMedsLabel.findViewById(R.id.PaymentConfirmation_RefillMedsLabel);
            if (theme != null)
            {
                labelTv.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            labelTv.setText(CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_BILLING_MEDICATION_LABEL));
            headerRow.addView(inflateRefillMedsLabel);
            table.addView(headerRow);

            for (Medication fullRefillMedication : refillMeds)
            {
                // The refill response only supplies the id; the name shown comes from the entry
                // with that id in medications, so each refilled id is expected to be in that list.
                Medication existingMed = MedicationLookupUtil.findMedicationById(fullRefillMedication.getId(), medications);

                //Add the medication to the existing table
                TableRow medNameRow = (TableRow) inflater.inflate(R.layout.wp_med_name_row, table, false);
                TextView medNameField = (TextView)medNameRow.findViewById(R.id.confirmation_medname);
                TextView commonBrandField = (TextView)medNameRow.findViewById(R.id.confirmation_medcommonname);
                medNameField.setText(MedicationTextUtil.getDisplayName(existingMed, this));
                // The brand line is GONE rather than INVISIBLE when the helper returns blank text,
                // so a row without a brand takes no space.
                String commonBrandText = MedicationTextUtil.getCommonBrandText(existingMed, this);
                if (!StringUtils.isBlank(commonBrandText))
                {
                    commonBrandField.setVisibility(View.VISIBLE);
                    commonBrandField.setText(commonBrandText);
                }
                else
                {
                    commonBrandField.setVisibility(View.GONE);
                }
                table.addView(medNameRow);
            }
        }

        ArrayList<Medication> rarMeds = medicationRefillResponse.getRarMedications();
        // The renewal section mirrors the refill one under its own header, and it is skipped when
        // the list is empty.
        if (rarMeds.size() > 0)
        {
            TableRow headerRow = (TableRow) inflater.inflate(R.layout.wp_med_renew_meds_row, table, false);

            //Add renew label header to the table
            View inflateRenewMedsLabel = inflater.inflate(R.layout.wp_med_renew_meds_label, headerRow, false);
            TextView labelTv = (TextView) inflateRenewMedsLabel.findViewById(R.id.PaymentConfirmation_RenewMedsLabel);
            if (theme != null)
            {
                labelTv.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            }
            labelTv.setText(CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_BILLING_RENEW_LABEL));
            headerRow.addView(inflateRenewMedsLabel);
            table.addView(headerRow);

            for (Medication fullRarMedication : rarMeds)
            {
                Medication existingMed = MedicationLookupUtil.findMedicationById(fullRarMedication.getId(), medications);

                //Add the medication to the existing table
                TableRow medNameRow = (TableRow) inflater.inflate(R.layout.wp_med_name_row, table, false);
                TextView medNameField = (TextView)medNameRow.findViewById(R.id.confirmation_medname);
                TextView commonBrandField = (TextView)medNameRow.findViewById(R.id.confirmation_medcommonname);
                medNameField.setText(MedicationTextUtil.getDisplayName(existingMed, this));
                // Unlike the refill loop, this loop builds the brand line from getCommonBrandName
                // with the wp_medicationrefill_medcommonname format, not from
                // MedicationTextUtil.getCommonBrandText.
                if (!StringUtils.isBlank(existingMed.getCommonBrandName()))
                {
                    commonBrandField.setVisibility(View.VISIBLE);
                    commonBrandField.setText(getString(R.string.wp_medicationrefill_medcommonname, existingMed.getCommonBrandName()));
                }
                else
                {
                    commonBrandField.setVisibility(View.GONE);
                }
                table.addView(medNameRow);
            }
        }
    }

    private void openMedicationsActivity()
    {
        Intent openAgain = new Intent (this, MedicationsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MedicationsActivity in the task to the front
        // and finishes the activities above it, this one included; if there is none in the task, a
        // new one starts.
        openAgain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(openAgain);
    }

    /**
     * Uses the fields held in this class as state to populate the view with pertinent information.
     */
    @Override
    protected void initialize()
    {
        setTitle(getString(R.string.wp_billing_paymentconfirmationtitle));

        //Default message; replaced for refill payments or when posting the payment failed
        int confirmationMessage = R.string.wp_billing_paymentconfirmationmessage;

        // Only RX_REFILL adds the medication rows and switches the message; every other context
        // keeps the default message.
        switch (paymentContext)
        {
            case RX_REFILL:
                //Fill in the medications the user selected
                populateMedicationRows();
                confirmationMessage = R.string.wp_billing_paymentconfirmationrefillauthmessage;
                break;
            default:
                break;
        }

        //Display the appropriate result message
        TextView messageView = (TextView) findViewById(R.id.PaymentConfirmation_SuccessMessage);
        // The posting-failure message overrides both the default and the refill message. For
        // example, a refill payment with status 101 still lists its medications but shows
        // wp_billing_paymentpostingfailed in the error color.
        if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.SuccessButFailedToPostToCache)
        {
            confirmationMessage = R.string.wp_billing_paymentpostingfailed;
            messageView.setTextColor(ColorUtil2.getColor(getResources(), R.color.wp_ErrorTextColor));
        }
        else if (paymentResponse.getResultStatus() == PaymentResponse.ResultStatus.SuccessButFailedToSaveCreditCard)
        {
            // A failed card save keeps the chosen message and only reveals the extra notice view.
            findViewById(R.id.PaymentConfirmation_SaveCardFailed).setVisibility(View.VISIBLE);
        }
        messageView.setText(getString(confirmationMessage));
        messageView.setVisibility(View.VISIBLE);

        //Now fill in the payment details -- payment amount first. For refill payments the
        // pre-authorized amount is shown.
        if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
        {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(StreamUtil.formatCurrency(refillAuthAmount));
        }
        else
        {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(StreamUtil.formatCurrencyString(paymentResponse.getAmount()));
        }

        //Authorization code
        ((TextView) findViewById(R.id.PaymentConfirmation_Code)).setText(paymentResponse.getAuthorizationCode());

        //And today's date
        Date todaysDate = new Date();
        ((TextView) findViewById(R.id.PaymentConfirmation_Date)).setText(DateUtil.formatDate(getBaseContext(), todaysDate, DateUtil.DateFormatType.DATE));

        Button doneButton = (Button) findViewById(R.id.PaymentConfirmation_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Refill payments return to the medications list through openMedicationsActivity,
                // and other payments just finish; finish itself also sends refill payments to that
                // list.
                if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
                {
                    openMedicationsActivity();
                }
                else
                {
                    finish();
                }
            }
        });

        ImageView creditCardBrandLogo = (ImageView) findViewById(R.id.PaymentConfirmation_CardBrand);
        TextView creditCardTitle = (TextView) findViewById(R.id.PaymentConfirmation_CardTitle);
        TextView creditCardLast4Digits = (TextView) findViewById(R.id.PaymentConfirmation_CardLast4Digits);
        TextView creditCardExpirationDate = (TextView) findViewById(R.id.PaymentConfirmation_CardExpirationDate);
        ImageView cardCheckmark = (ImageView) findViewById(R.id.PaymentConfirmation_CardCheckmark);

        creditCardTitle.setText(creditCard.getCardHolderName());

        NumberFormat monthFormat = LocaleUtil.getNumberFormat();
        // Pads the month to two digits, so a month string "3" shows as 03. The month must be a
        // numeric string, or parseInt throws.
        monthFormat.setMinimumIntegerDigits(2);
        String creditCardExpiration = getString(R.string.wp_billing_creditcardexpirationdate, monthFormat.format(Integer.parseInt(creditCard.getExpirationMonth())), creditCard.getExpirationYear());
        creditCardExpirationDate.setText(creditCardExpiration);
        creditCardExpirationDate.setVisibility(View.VISIBLE);
        // The expiration, last four digits and checkmark are made visible unconditionally; the
        // last four is hidden again just below when it is blank.
        creditCardLast4Digits.setVisibility(View.VISIBLE);
        cardCheckmark.setVisibility(View.VISIBLE);

        if (StringUtils.isBlank(creditCard.getLastFourDigits()))
        {
            creditCardLast4Digits.setVisibility(View.GONE);
        }
        else
        {
            creditCardLast4Digits.setText(getString(R.string.wp_billing_creditcardlastfour, creditCard.getLastFourDigits()));
        }
        // The brand code is parsed as an integer to pick the logo. A result of 0 means there is no
        // drawable, and the logo view then keeps its layout visibility.
        int creditCardLogoId = BillingUtils.getCardBrandDrawable(Integer.parseInt(creditCard.getBrand().getCode()));

        if (creditCardLogoId != 0)
        {
            creditCardBrandLogo.setVisibility(View.VISIBLE);
            creditCardBrandLogo.setImageResource(creditCardLogoId);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a theme, the background, section titles and checkmark keep the colors from the
        // layout.
        if (theme != null)
        {
            View root = findViewById(R.id.PaymentConfirmation_Root);

            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            int tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            ((TextView) findViewById(R.id.PaymentConfirmation_TableTitle)).setTextColor(tintColor);
            ((TextView) findViewById(R.id.PaymentConfirmation_CardDetailsTitle)).setTextColor(tintColor);
            // Tints the checkmark with the same color as the two section titles.
            cardCheckmark.setColorFilter(tintColor);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_bil_payment_confirmation;
    }

    @Override
    protected boolean handleRetainedState(Object data)
    {
        // Nothing is retained across configuration changes: this returns false and
        // getRetainedState returns null.
        return false;
    }

    @Override
    protected void loadData()
    {
        // Nothing is fetched here because the screen's data arrives in the extras read by
        // onCreate; loading only marks the data as present for hasData.
        isBackEnabled = true;
    }

    @Override
    protected void showContent()
    {
        // Only marks the content as shown for isContentLoaded; the views themselves are filled by
        // initialize.
        isHomeEnabled = true;
    }

    @Override
    protected boolean hasData()
    {
        return isBackEnabled;
    }

    @Override
    protected boolean isContentLoaded()
    {
        return isHomeEnabled;
    }

    /**
     * Nothing is saved; when the activity is recreated, onCreate reads the same intent extras
     * again.
     */
    @Override
    protected void saveState(Bundle outState)
    {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    public void finish()
    {
        // For refill payments, finish first opens the medications list and then finishes this
        // activity, so every finish call in that context lands there.
        if (paymentContext == BillingUtils.PaymentContext.RX_REFILL)
        {
            openMedicationsActivity();
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (null != extras)
        {
            // A missing parcel leaves the field null; the keys must match the ones the launching
            // code uses.
            paymentResponse = (PaymentResponse)extras.getParcelable("ConfirmationDetails");
            creditCard = (CreditCard)extras.getParcelable("CreditCard");

            // getInt returns 0 when the key is absent, which selects the first PaymentContext
            // constant. Because the index is an ordinal, reordering the enum changes which context
            // a sent value means.
            int paymentContextIndex = extras.getInt("PaymentContext");
            paymentContext = BillingUtils.PaymentContext.values()[paymentContextIndex];
            switch(paymentContext)
            {
                case RX_REFILL:
                    medications = ServiceLocator.getMedicationList();
                    medicationRefillResponse = (MedicationRefillResponse)extras.getParcelable("RefillPaymentResponse");
                    // Parsed from its string form into a BigDecimal, so "25.00" keeps scale 2. A
                    // missing or non-numeric string throws here.
                    refillAuthAmount = new BigDecimal(extras.getString("RefillAuthAmount"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void showUnavailable()
    {
    }
}

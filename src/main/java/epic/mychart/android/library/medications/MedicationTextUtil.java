/*
 * Static helpers that turn a Medication's fields into display strings and text-view state. The
 * name helpers chain: getDisplayName and getNameText return getProductName, and getCommonName
 * compares the brand against it. For refills, getRefillStatusText maps a pending request's status
 * to text that setRefillStatusText and getRefillSubtitle show, while isRefillDue and
 * hasRefillWarning choose the warning color. Nothing is cached; each call reads the medication
 * again.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds the texts shown for a medication: its names, dosage, instructions and refill state.
 */
public final class MedicationTextUtil {

    /**
     * The number of days from now within which an expiration makes isRefillDue true.
     */
    private static final int REFILL_DUE_DAYS = 7;

    private MedicationTextUtil() {
    }

    /**
     * The product name, or the medication name when the product name is blank.
     */
    public static String getProductName(Medication medication, Context context) {
        // For example, a blank product name with name "X" gives "X", and when both are blank the
        // result is "" rather than the blank value.
        if (!StringUtils.isBlank(medication.getProductName())) {
            return medication.getProductName();
        }
        return StringUtils.isBlank(medication.getName()) ? "" : medication.getName();
    }

    /**
     * The patient-friendly name when the organization gives one, else the common brand name when
     * it differs from the product name; "" when there is neither.
     */
    public static String getCommonName(Medication medication, Context context) {
        // The first friendly name with text that is not blank wins; null entries and blank texts
        // are skipped, and the brand name is considered only when none qualifies.
        if (medication.getPatientFriendlyNames() != null) {
            for (PatientFriendlyName friendlyName : medication.getPatientFriendlyNames()) {
                if (friendlyName != null && !StringUtils.isBlank(friendlyName.getText())) {
                    return friendlyName.getText();
                }
            }
        }
        String brandName = medication.getCommonBrandName();
        // The brand is dropped when it only repeats the product name, compared ignoring case; for
        // example, brand "Xa" with product "XA" gives "".
        if (StringUtils.isBlank(brandName) || brandName.equalsIgnoreCase(getProductName(medication, context))) {
            return "";
        }
        return brandName;
    }

    public static String getDisplayName(Medication medication, Context context) {
        return getProductName(medication, context);
    }

    public static CharSequence getNameText(Medication medication, Context context) {
        return getDisplayName(medication, context);
    }

    /**
     * The common name in the form used under the medication name, or "" when there is none.
     */
    public static String getCommonBrandText(Medication medication, Context context) {
        String commonName = getCommonName(medication, context);
        // A blank common name gives "" instead of the format string with nothing in it.
        return StringUtils.isBlank(commonName) ? "" : context.getString(R.string.wp_medications_common_name, commonName);
    }

    public static String getDosageText(Medication medication, Context context) {
        // Trimming happens after the blank check, so " 5 mg " shows as "5 mg".
        return StringUtils.isBlank(medication.getDosageInfo()) ? "" : medication.getDosageInfo().trim();
    }

    public static String getInstructions(Medication medication, Context context) {
        return StringUtils.isBlank(medication.getInstructions()) ? "" : medication.getInstructions().trim();
    }

    public static String getInstructionsText(Medication medication, Context context) {
        return getInstructions(medication, context);
    }

    /**
     * Refills left, for example "2 refills remaining"; "" when the server sent no count.
     */
    public static String getRefillText(Medication medication, Context context) {
        String remaining = medication.getRefillsRemaining();
        if (StringUtils.isBlank(remaining)) {
            return "";
        }
        // The count is inserted as trimmed text, not parsed as a number, so the sentence shows
        // whatever the server sent.
        return context.getString(R.string.wp_medications_refills_remaining, remaining.trim());
    }

    /**
     * A refillable medication whose prescription has expired or expires within a week.
     */
    public static boolean isRefillDue(Medication medication) {
        // Checks run in order: not refillable always gives false, then the expired flag gives
        // true, then the date decides; a missing date without the flag is not due.
        if (!medication.isCanRefill()) {
            return false;
        }
        if (medication.isExpired()) {
            return true;
        }
        Date expirationDate = medication.getExpirationDate();
        if (expirationDate == null) {
            return false;
        }
        // The cutoff is now plus seven days, including the time of day. Run at noon on the 1st, an
        // expiration at 11:00 on the 8th is due and one at 13:00 is not.
        Calendar dueFrom = Calendar.getInstance();
        dueFrom.add(Calendar.DATE, REFILL_DUE_DAYS);
        return expirationDate.before(dueFrom.getTime());
    }

    /**
     * A refill that needs attention: waiting for insurance, needing a new prescription or
     * rejected by the pharmacy.
     */
    public static boolean hasRefillWarning(Medication medication) {
        Medication.WPMedicationRefillStatus status = medication.getRefillPendingStatus();
        // Waiting for insurance counts even when there is no pending status; a null status matches
        // neither constant.
        return medication.isWaitingForInsuranceAuthorization()
                || status == Medication.WPMedicationRefillStatus.kWPMedRefillNeedsRx
                || status == Medication.WPMedicationRefillStatus.kWPMedRefillFillRejected;
    }

    /**
     * Text for a pending refill request, or null when there is none.
     */
    private static String getRefillStatusText(Medication medication, Context context) {
        // Without a pending refill nothing is returned, whatever the status; with one, a null
        // status falls back to the generic requested text.
        if (!medication.hasPendingRefill()) {
            return null;
        }
        Medication.WPMedicationRefillStatus status = medication.getRefillPendingStatus();
        if (status == null) {
            return context.getString(R.string.wp_medications_refill_requested);
        }
        // Several statuses share a text: sent and fill initiated both read as sent, filled and
        // verified both read as filled, and any status not listed reads as requested.
        switch (status) {
            case kWPMedRefillNeedsRx:
                return context.getString(R.string.wp_medications_refill_needs_rx);
            case kWPMedRefillSent:
            case kWPMedRefillFillInitiated:
                return context.getString(R.string.wp_medications_refill_sent);
            case kWPMedRefillFilled:
            case kWPMedRefillVerified:
                return context.getString(R.string.wp_medications_refill_filled);
            case kWPMedRefillFillRejected:
                return context.getString(R.string.wp_medications_refill_rejected);
            case kWPMedRefillReadyForDispense:
                return context.getString(R.string.wp_medications_refill_ready);
            case kWPMedRefillDispensed:
                return context.getString(R.string.wp_medications_refill_dispensed);
            default:
                return context.getString(R.string.wp_medications_refill_requested);
        }
    }

    /**
     * Shows the state of a pending refill request in the view.
     *
     * @return true when the medication has a pending request and the view was set
     */
    public static boolean setRefillStatusText(TextView textView, Medication medication, boolean isDetail, Context context, boolean isReadOnly) {
        // The view is left untouched when no request is pending, so the caller must hide or reset
        // it.
        String statusText = getRefillStatusText(medication, context);
        if (statusText == null) {
            return false;
        }
        textView.setText(statusText);
        // The warning color is used for insurance waits, fills needing a new prescription and
        // rejected fills; the normal refill color is used otherwise.
        textView.setTextColor(ContextCompat.getColor(context, hasRefillWarning(medication) ? R.color.wp_notification : R.color.wp_refilltextcolor));
        return true;
    }

    /**
     * The line under the refill count: the state of a pending request, a waiting prior
     * authorization, or when the prescription expires; "" when there is nothing to add.
     */
    public static String getRefillSubtitle(Medication medication, Context context) {
        // A pending request's text comes first, then a waiting prior authorization, then the
        // expiration date. For example, no pending request and an expired date give the expired-on
        // text with the long date.
        String statusText = getRefillStatusText(medication, context);
        if (statusText != null) {
            return statusText;
        }
        if (medication.isWaitingForInsuranceAuthorization()) {
            return context.getString(R.string.wp_medications_refill_prior_auth);
        }
        Date expirationDate = medication.getExpirationDate();
        if (expirationDate != null) {
            String date = DateUtil.formatDate(context, expirationDate, DateUtil.DateFormatType.LONG);
            // The isExpired flag, not a comparison with today, chooses between the expired-on and
            // expires-on wording.
            return context.getString(medication.isExpired() ? R.string.wp_medications_expired_on : R.string.wp_medications_expires_on, date);
        }
        return "";
    }

    /**
     * Puts the refill count in the view.
     *
     * @return whether the refill line is shown: there is a count, or the medication can be
     * refilled and the patient is not admitted
     */
    public static boolean updateRefillView(TextView refillsText, Medication medication, boolean canRefill, Context context, boolean isAdmitted) {
        // A count that is not blank is shown and makes the line visible; its color changes to the
        // warning color when isRefillDue holds.
        String refillText = getRefillText(medication, context);
        if (!StringUtils.isBlank(refillText)) {
            refillsText.setText(refillText);
            refillsText.setTextColor(ContextCompat.getColor(context, isRefillDue(medication) ? R.color.wp_notification : R.color.wp_refilltextcolor));
            return true;
        }
        // With no count nothing is written to the view, yet the line still shows for a refillable
        // medication when the patient is not admitted, so the caller must fill or clear it.
        return canRefill && !isAdmitted;
    }

    /**
     * The display name of a delivery method, or "" for an unknown one.
     */
    public static String getDeliveryMethodName(Context context, DeliveryMethod.DeliveryMethodType type) {
        // A null type, or any type other than Pickup, Mail and Courier, gives "".
        if (type == null) {
            return "";
        }
        switch (type) {
            case Pickup:
                return context.getString(R.string.wp_medications_delivery_pickup);
            case Mail:
                return context.getString(R.string.wp_medications_delivery_mail);
            case Courier:
                return context.getString(R.string.wp_medications_delivery_courier);
            default:
                return "";
        }
    }
}

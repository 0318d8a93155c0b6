/*
 * Turns COVID test and vaccine states into localized display strings. getTestStatusText maps a
 * test state to its label. getTestStatusWithTime puts that label above a second line that gives
 * the result's age: in hours when the supporting result has a parsable hour count, otherwise in
 * days from its result date. getVaccineStatusText picks a vaccine label from the status, the dose
 * counts and two flags, and feeds the counts either to format arguments or to a plural quantity.
 * All methods are static and read only their arguments and the Context resources.
 */
package com.brivitra.patientengagement.infectioncontrol.utilities;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;

public class CovidStatusText {


    /**
     * The status must be non-null, because a switch on a null enum throws NullPointerException.
     * Unknown and any unlisted constant share the unknown label.
     */
    public static String getTestStatusText(Context context, CovidTestingStatus status) {
        String statusString;
        switch (status) {
            case Detected:
                statusString = context.getString(R.string.wp_infection_control_covid_test_status_detected);
                break;
            case NotDetected:
                statusString = context.getString(R.string.wp_infection_control_covid_test_status_not_detected);
                break;
            case Pending:
                statusString = context.getString(R.string.wp_infection_control_covid_test_status_pending);
                break;
            case Unknown:
            default:
                statusString = context.getString(R.string.wp_infection_control_covid_test_status_unknown);
                break;
        }
        return statusString;
    }

    public static String getTestStatusWithTime(Context context, CovidTestingStatus status, @Nullable SupportingTestResult result) {
        String statusString = getTestStatusText(context, status);

        String daysText;
        // A null result goes straight to the day-based line, because the empty text counts as
        // blank.
        String text = result != null ? result.getStatusHoursAgo() : "";
        boolean isHoursAgoDataPresent = !StringUtils.isBlank(text);
        int hoursAgo = 0;
        // A parse failure such as "abc" or "2.5" does not throw; it clears the flag so the days
        // branch runs instead. An input of "5" sets hoursAgo to 5 and selects the hours plural
        // with count 5.
        if (isHoursAgoDataPresent) {
            try {
                hoursAgo = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                isHoursAgoDataPresent = false;
            }
        }

        if (isHoursAgoDataPresent) {
            // The count is passed twice, once to choose the plural form and once as the format
            // argument.
            daysText = context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_hoursago, hoursAgo, hoursAgo);
        } else {
            // With no result the line reads as zero days, since days starts at 0.
            int days = result != null ? DateUtil.getDaysAgo(result.getResultDate()) : 0;
            // Clamp negative day counts to zero
            if (days < 0) days = 0;
            daysText = context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, days, days);
        }
        // The label and the age text come back as two lines joined by a newline.
        return TextUtils.join("\n", new String[]{statusString, daysText});
    }

    /**
     * Format strings get the total first and the completed count second. Plural variants use the
     * total as both the quantity and the argument. Any status outside the four handled cases
     * returns null.
     */
    public static String getVaccineStatusText(Context context, CovidVaccineStatus status, int totalNumOfDoses, int completedDoses, boolean showDoses, boolean showNumberClause) {
        String completedDoseText = String.valueOf(completedDoses);
        String totalNumOfDosesText = String.valueOf(totalNumOfDoses);
        String displayString;

        // True when completed doses reach the total: 2 of 2 and 3 of 2 are true, and 1 of 2 is
        // false. A total of 0 makes it true for any non-negative completed count.
        boolean retrievedNumOfDosesSatisfiesRequirement = completedDoses >= totalNumOfDoses;

        switch (status) {
            case NotStarted:
                displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_not_started);
                break;

            case InProgress:
                if (retrievedNumOfDosesSatisfiesRequirement) {
                    displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, totalNumOfDosesText, completedDoseText);
                } else {
                    displayString = context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses, totalNumOfDoses, totalNumOfDoses);
                }
                break;
            case Completed:
                // For Completed with showNumberClause false, the in-progress strings are reused.
                // showDoses matters only when showNumberClause is true, and when false it drops
                // the dose counts entirely.
                if (!showNumberClause) {
                    if (retrievedNumOfDosesSatisfiesRequirement) {
                        displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, totalNumOfDosesText, completedDoseText);
                    } else {
                        displayString = context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses, totalNumOfDoses, totalNumOfDoses);
                    }
                } else if (showDoses) {
                    if (retrievedNumOfDosesSatisfiesRequirement) {
                        displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_completed, totalNumOfDosesText, completedDoseText);
                    } else {
                        displayString = context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_vaccine_status_completed_no_total, totalNumOfDoses, totalNumOfDoses);
                    }
                } else {
                    displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_completed_no_doses);
                }
                break;
            case Unknown:
                displayString = context.getString(R.string.wp_infection_control_covid_vaccine_status_unknown);
                break;

            default:
                displayString = null;
                break;
        }
        return displayString;
    }
}

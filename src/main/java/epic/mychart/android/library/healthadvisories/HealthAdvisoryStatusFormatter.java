/*
 * Turns an advisory's status into display text and a colour resource, writing through the
 * StringBuilder and MutableInt arguments rather than returning them. A due date override on a due
 * or overdue advisory wins outright. Otherwise each status picks its colour and, through
 * appendStatus, a label with or without a formatted date. getLastDoneText gives the separate
 * last-done line, staying empty when the status line already carries that date.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * Builds the status line of a health advisory row and picks its colour.
 */
public final class HealthAdvisoryStatusFormatter {

    private HealthAdvisoryStatusFormatter() {
    }

    /**
     * Writes the status label into status and the date it refers to into statusDate, and sets
     * statusColor to the colour resource of the status. A due date override replaces the label of
     * due and overdue advisories ("&lt;blank&gt;" hides it); a pending update adds a note to the
     * detail text.
     */
    public static void formatStatus(HealthAdvisory advisory, Context context, StringBuilder status, StringBuilder statusDate,
                                    MutableInt statusColor, StringBuilder detailText) {
        HealthAdvisory.Status advisoryStatus = advisory.getStatus();
        String dueDateOverride = advisory.getDueDateOverride();

        // The override applies only to Due and Overdue; other statuses ignore it. On this path
        // statusDate is left untouched.
        if (!StringUtils.isBlank(dueDateOverride)
                && (advisoryStatus == HealthAdvisory.Status.Overdue || advisoryStatus == HealthAdvisory.Status.Due)) {
            // The literal "<blank>", in any case, suppresses the label while the colour is still
            // set.
            if (!dueDateOverride.equalsIgnoreCase("<blank>")) {
                status.append(dueDateOverride);
            }
            statusColor.value = advisoryStatus == HealthAdvisory.Status.Overdue
                    ? R.color.wp_HealthAdvisory_Overdue : R.color.wp_HealthAdvisory_Due;
            return;
        }

        switch (advisoryStatus) {
            case Overdue:
                statusColor.value = R.color.wp_HealthAdvisory_Overdue;
                appendStatus(context, status, statusDate, advisory.getDueDate(),
                        R.string.wp_advisory_status_overdue, R.string.wp_advisory_status_overdue_since);
                break;
            case Due:
                statusColor.value = R.color.wp_HealthAdvisory_Due;
                appendStatus(context, status, statusDate, advisory.getDueDate(),
                        R.string.wp_advisory_status_due, R.string.wp_advisory_status_due_on);
                break;
            case DueSoon:
                statusColor.value = R.color.wp_HealthAdvisory_DueSoon;
                appendStatus(context, status, statusDate, advisory.getDueDate(),
                        R.string.wp_advisory_status_due_soon, R.string.wp_advisory_status_due_on);
                break;
            case Postponed:
                statusColor.value = R.color.wp_HealthAdvisory_Postponed;
                appendStatus(context, status, statusDate, advisory.getPostponedDate(),
                        R.string.wp_advisory_status_postponed, R.string.wp_advisory_status_postponed_until);
                break;
            case NotDue:
                statusColor.value = R.color.wp_HealthAdvisory_NotDue;
                appendStatus(context, status, statusDate, advisory.getDueDate(),
                        R.string.wp_advisory_status_not_due, R.string.wp_advisory_status_not_due_until);
                break;
            case Addressed:
                statusColor.value = R.color.wp_HealthAdvisory_Addressed;
                appendStatus(context, status, statusDate, advisory.getLastDoneDate(),
                        R.string.wp_advisory_status_addressed, R.string.wp_advisory_status_addressed_on);
                break;
            case Completed:
                statusColor.value = R.color.wp_HealthAdvisory_Completed;
                appendStatus(context, status, statusDate, advisory.getLastDoneDate(),
                        R.string.wp_advisory_status_completed, R.string.wp_advisory_status_completed_on);
                break;
            // These get the not-due label with no date and the never-due colour.
            case AgedOut:
            case Excluded:
                statusColor.value = R.color.wp_HealthAdvisory_NeverDue;
                status.append(context.getString(R.string.wp_advisory_status_not_due));
                break;
            case Pending:
                statusColor.value = R.color.wp_HealthAdvisory_Unknown;
                status.append(context.getString(R.string.wp_advisory_status_pending));
                // A newline is added only when detail text exists, so an empty detail does not
                // start with a blank line.
                if (detailText.length() > 0) {
                    detailText.append("\n");
                }
                detailText.append(context.getString(R.string.wp_advisory_status_pending_detail));
                break;
            // Any other status uses the server's text, and statusColor is left as the caller set
            // it.
            default:
                if (!StringUtils.isBlank(advisory.getStatusText())) {
                    status.append(advisory.getStatusText());
                }
                break;
        }
    }

    /**
     * Appends the formatted date, if any, to statusDate and then chooses the label by whether
     * statusDate is empty. Example: a null date with an empty statusDate gives the plain label; a
     * present date gives withDateResId formatted with that date. Text already in statusDate also
     * counts as a date.
     */
    private static void appendStatus(Context context, StringBuilder status, StringBuilder statusDate, Date date,
                                     int withoutDateResId, int withDateResId) {
        if (date != null) {
            statusDate.append(DateUtil.formatDate(context, date));
        }
        if (statusDate.length() == 0) {
            status.append(context.getString(withoutDateResId));
        } else {
            status.append(context.getString(withDateResId, statusDate));
        }
    }

    /**
     * The "last done" line, left empty when there is no last-done date or the status line already
     * shows it (addressed or completed).
     */
    public static String getLastDoneText(HealthAdvisory advisory, Context context) {
        HealthAdvisory.Status status = advisory.getStatus();
        // Addressed and Completed already show the last-done date in their status line, so it is
        // not repeated here.
        if (advisory.getLastDoneDate() == null
                || status == HealthAdvisory.Status.Addressed || status == HealthAdvisory.Status.Completed) {
            return "";
        }
        return context.getString(R.string.wp_advisory_last_done_on, DateUtil.formatDate(context, advisory.getLastDoneDate()));
    }
}

package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Health advisory parsed from JSON; sorted by priority key and never grouped with another item.
 */
public class HealthAdvisory implements Comparable<HealthAdvisory>, Groupable {
    @SerializedName(value = "Name")
    private String name;

    @SerializedName(value = "TopicId")
    private String topicId;

    @SerializedName(value = "Status")
    private String statusCode;

    @SerializedName(value = "DueDate")
    private Date dueDate;

    @SerializedName(value = "PostponedDate")
    private Date postponedDate;

    @SerializedName(value = "UpdateInformation")
    private GraphData updateInformation;

    @SerializedName(value = "LastDoneDate")
    private Date lastDoneDate;

    @SerializedName(value = "DueDateOverride")
    private String dueDateOverride;

    @SerializedName(value = "StatusText")
    private String statusText;

    @SerializedName(value = "PriorityKey")
    private int priorityKey;

    @SerializedName(value = "SchedReasonForVisitId")
    private String reasonForVisitId;

    @SerializedName(value = "HasScheduledOrder")
    private Boolean hasScheduledOrder;

    @SerializedName(value = "SchedAppointmentDate")
    private Date schedAppointmentDate;

    /**
     * Set once from the status code by getStatus and reused afterwards, though a pending update
     * overrides it on each call.
     */
    private Status status; // cached

    public enum Status {
        UNKNOWN,
        OVERDUE,
        DUE,
        DUE_SOON,
        POSTPONED,
        NOT_DUE,
        ADDRESSED,
        COMPLETED,
        AGED_OUT,
        EXCLUDED,
        PENDING,
    }

    /**
     * Each check below can veto; all must pass to allow scheduling.
     */
    public boolean canSchedule(PatientContext ctx) {
        // if the advisory has a scheduled appointment, you cannot schedule one again
        if (hasSchedAppointment()) {
            return false;
        }

        // if the advisory is pending an update, scheduling is not allowed
        if (getStatus() == Status.PENDING) {
            return false;
        }

        // if direct scheduling is not enabled you cannot schedule hm notes
        if (!ctx.getOrganization().isFeatureAvailable(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        // if they user is not enabled directly schedule permission, they cannot schedule hm notes
        if (!ToDoUtils.canViewHealthReminderSchedule(ctx)) {
            return false;
        }

        return true;
    }

    public boolean canRequest(PatientContext ctx) {
        // if the advisory has a scheduled appointment, you cannot request one again
        if (hasSchedAppointment()) {
            return false;
        }

        // if the advisory is pending an update, requested appointments are not allowed
        if (getStatus() == Status.PENDING) {
            return false;
        }

        // if direct scheduling is not enabled you cannot request hm appointments
        if (!ctx.getOrganization().isFeatureAvailable(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        // if they user is not enabled directly schedule permission, they cannot request hm appointments
        if (!ToDoUtils.canMakeAppointment(ctx)) {
            return false;
        }

        // harder requirement: if we dont have a RFVI we cannot request a reminder either
        if (getReasonForVisitId().isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(HealthAdvisory another) {
        // Lower priority key sorts first; subtraction can overflow for keys far apart in sign.
        return this.priorityKey - another.priorityKey;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }

    public Date getEffectiveDueDate() {
        // A postponed date, when present, replaces the original due date.
        return (postponedDate == null) ? dueDate : postponedDate;
    }

    public Date getLastDoneDate() {
        return lastDoneDate;
    }

    public String getName() {
        return name;
    }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public String getReasonForVisitId() {
        return (StringUtils.isBlank(reasonForVisitId)) ? "" : reasonForVisitId;
    }

    public Date getSchedAppointmentDate() {
        return schedAppointmentDate;
    }

    public Status getStatus() {
        // Pending is checked before the cache so a pending update always wins, and it sticks in
        // the cached value.
        if (updateInformation != null && updateInformation.isPending()) {
            status = Status.PENDING;
        }

        if (status == null) {
            // Throws if the status code is null and nothing has been cached yet; unrecognized
            // codes map to UNKNOWN.
            switch (statusCode) {
                case "100_OVERDUE":
                    status = Status.OVERDUE;
                    break;
                case "200_DUE":
                    status = Status.DUE;
                    break;
                case "300_DUESOON":
                    status = Status.DUE_SOON;
                    break;
                case "400_POSTPONED":
                    status = Status.POSTPONED;
                    break;
                case "500_NOTDUE":
                    status = Status.NOT_DUE;
                    break;
                case "600_ADDRESSED":
                    status = Status.ADDRESSED;
                    break;
                case "700_SATISFIED":
                    status = Status.COMPLETED;
                    break;
                case "800_AGED_OUT":
                    status = Status.AGED_OUT;
                    break;
                case "900_EXCLUDED":
                    status = Status.EXCLUDED;
                    break;
                default:
                    status = Status.UNKNOWN;
                    break;
            }
        }

        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTopicId() {
        return topicId;
    }

    public GraphData getUpdateInformation() {
        return updateInformation;
    }

    /**
     * @return true if this advisory has a scheduled order
     */
    public boolean hasScheduledOrderFlag() {
        // A missing flag in the JSON counts as false.
        return hasScheduledOrder == null ? false : hasScheduledOrder;
    }

    /**
     * DUE_SOON counts as due here alongside OVERDUE and DUE.
     */
    public boolean isDueOrOverdue() {
        switch (this.getStatus()) {
            case OVERDUE:
            case DUE:     // intentional fallthrough
            case DUE_SOON:
                return true;
        }
        return false;
    }

    /**
     *
     * @return Whether this advisory has a scheduled appointment
     */
    public boolean isAddressed() {
        return getStatus() == Status.ADDRESSED;
    }

    public boolean hasSchedAppointment() {
        return schedAppointmentDate != null;
    }

    @Override
    public boolean isSameGroup(Groupable bucket) {
        return false;
    }
}

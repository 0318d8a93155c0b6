/*
 * Models the details of an inpatient nursing-task event as parsed by Gson and turns its completion
 * state into an icon, a completion line and a frequency line. The complete flag gates both the
 * icon and the completion text, and the status then picks the variant.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientTaskEventDetails {
    /**
     * Gson maps the server's numeric status strings to these constants.
     */
    public enum Status {
        @SerializedName("0")
        INCOMPLETE,
        @SerializedName("1")
        COMPLETED,
        @SerializedName("2")
        CANCELED,
        @SerializedName("3")
        REMOVED,
        @SerializedName("4")
        FORWARDED,
        @SerializedName("5")
        SKIPPED
    }

    @SerializedName("Status")
    private Status status;

    @SerializedName("Frequency")
    private String frequency;

    @SerializedName("Comments")
    private String comments;

    @SerializedName("IsComplete")
    private Boolean complete;

    @SerializedName("CompletedInstant")
    private Date completedInstant;

    @SerializedName("CompletedInstantISO")
    private String completedInstantIso;

    @SerializedName("CompletedByProvider")
    private ProviderInfo completedByProvider;

    public String getComments() {
        return comments;
    }

    public ProviderInfo getCompletedByProvider() {
        return completedByProvider;
    }

    public Boolean getComplete() {
        return complete;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusIconResId() {
        // A task that is not complete returns -1, meaning no icon; complete tasks get the
        // completed icon only when the status is COMPLETED.
        if (complete) {
            if(status == Status.COMPLETED) {
                return R.drawable.complete_task_or_med;
            }
            return R.drawable.incomplete_task_or_med;
        } else {
            return -1;
        }
    }

    public String getCompletionText(Context context) {
        if (complete) {
            // Canceled and skipped tasks get their own wording before any completion time is
            // considered.
            if(status == Status.CANCELED) {
                return context.getString(R.string.wp_happening_soon_task_details_canceled);
            }
            if (status == Status.SKIPPED) {
                return context.getString(R.string.wp_happening_soon_task_details_skipped);
            }
            // The time line needs the completedInstant field even when the ISO string alone could
            // supply the time.
            if (completedInstant != null) {
                Date date = DateUtil.parseIsoDate(completedInstantIso);
                if (date == null) date = completedInstant;
                return context.getString(R.string.wp_happening_soon_task_details_completed, (DateUtil.formatDate(date, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES)));
            }
        }
        return "";
    }

    public String getFrequencyText(Context context) {
        if (!StringUtils.isBlank(frequency)) {
            // The frequency is lowercased to fit inside the sentence; for example Every 4 Hours
            // becomes every 4 hours.
            return context.getString(R.string.wp_happening_soon_task_details_frequency, frequency.toLowerCase());
        } else {
            return "";
        }
    }
}

package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.DateUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * View model for an appointment request list item. This class can also represent a scheduling placeholder item.
 */

public class AppointmentRequestViewModel implements ListItemViewModel {
    //The appointment request to create a view model for.
    @Nullable private AppointmentRequest request;
    //Whether there are any open requests.
    private Boolean hasRequests = false;

    @Nullable private RequestListener listener;
    @Nullable private LocalizedText pendingLabel;
    @Nullable private LocalizedText submittedDateText;
    @Nullable private LocalizedText statusText;
    @Nullable private LocalizedText responsiblePhoneText;
    @Nullable private LocalizedText additionalActionsText;
    @Nullable private LocalizedText additionalActionsDetailsText;
    @Nullable private LocalizedText scheduleText;

    /**
     * Constructor for creating the appointment request view model for a scheduling placeholder
     * @param count the number of open requests
     */
    public AppointmentRequestViewModel(final int count, @Nullable RequestListener listener) {
        // With a zero or negative count the constructor returns early, so hasRequests stays false
        // and listener and scheduleText stay null; the item then resolves no text and ignores
        // schedule taps.
        if (count <= 0) {
            return;
        }

        // Set only in this constructor, so it separates the placeholder item from a real request
        // item, whose request field is non-null instead.
        hasRequests = true;

        this.listener = listener;
        scheduleText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                // The quantity string picks its plural form from count, for example one form for 1
                // and another for 3, so count must be the real number of open requests.
                return context.getResources().getQuantityString(R.plurals.wp_appointments_list_appointment_requests_schedule_text, count);
            }
        });
    }


    //region AppointmentRequestViewModel

    public interface RequestListener {
        /**
         * Fired by notifyScheduleRequested from the placeholder item.
         */
        void onSchedule();
        /**
         * Fired by notifyRequestSelected with this item's request, which is null on the
         * placeholder item.
         */
        void onRequestSelected(AppointmentRequest request);
    }

    /**
     * Constructor for creating the appointment request view model for an appointment request.
     * @param request the appointment request to create the view model for.
     */
    public AppointmentRequestViewModel(final AppointmentRequest request, @Nullable RequestListener listener) {
        // The request is read lazily inside the text sources below, so later changes to its fields
        // show up the next time the text resolves.
        this.request = request;

        this.listener = listener;

        // Pending Label
        pendingLabel = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                // A non-empty custom label wins over the standard pending label.
                if (!StringUtil.isNullOrEmpty(request.getName())) {
                    return request.getName();
                }
                return context.getString(R.string.wp_appointments_list_appointment_requests_pending_label);
            }
        });

        // Submitted Date Text
        final String fullDate = DateUtil.formatStyledDate(request.getOrderedDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // Without a formattable submitted date the field stays null and its getter returns null,
        // so the view can hide the line.
        if (!StringUtil.isNullOrEmpty(fullDate)) {
            submittedDateText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_submitted_date_text, fullDate);
                }
            });
        }

        // Status Text
        if (!StringUtil.isNullOrEmpty(request.getStatus())) {
            // Status, phone and additional action texts are built only when their source value is
            // non-empty; otherwise their getters return null.
            statusText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_status_text, request.getStatus());
                }
            });
        }

        // Responsible Phone Text
        if (!StringUtil.isNullOrEmpty(request.getResponsiblePhone())) {
            responsiblePhoneText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_responsible_phone_instructions, request.getResponsiblePhone());
                }
            });
        }

        // Additional Actions Text
        if (!StringUtil.isNullOrEmpty(request.getFdiID())) {
            // Both additional action texts are fixed strings; the request's own additional action
            // value only decides whether they exist.
            additionalActionsText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_additional_actions_instructions);
                }
            });
            additionalActionsDetailsText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointments_list_appointment_requests_additional_actions_details);
                }
            });
        }
    }

    /**
     * Gets the text to show as the label for the request.
     * @return the pending label text or a custom label text if one is present
     */
    @Nullable
    public String getPendingLabelText(Context context) {
        // Each getter resolves against the given context at call time, so locale or resource
        // changes are picked up without rebuilding the item.
        return pendingLabel == null ? null : pendingLabel.getString(context);
    }

    /**
     * Gets the text to show in place of a status for the request
     * @return the status text for the request
     */
    @Nullable
    public String getStatusText(Context context) {
        return statusText == null ? null : statusText.getString(context);
    }

    /**
     * Gets the text to show for the date the request was submitted
     * @return the date the request was submitted
     */
    @Nullable
    public String getSubmittedDateText(Context context) {
        return submittedDateText == null ? null : submittedDateText.getString(context);
    }

    /**
     * Gets the text to show for the responsible phone for the request
     * @return the responsible phone for the request
     */
    @Nullable
    public String getResponsiblePhoneText(Context context) {
        return responsiblePhoneText == null ? null : responsiblePhoneText.getString(context);
    }

    /**
     * Gets the text to show for the additional actions for the request
     * @return the additional actions for the request
     */
    @Nullable
    public String getAdditionalActionsText(Context context) {
        return additionalActionsText == null ? null : additionalActionsText.getString(context);
    }

    /**
     * Gets the text to show for the details of the additional actions
     * @return the details of the additional actions
     */
    @Nullable
    public String getAdditionalActionsDetailsText(Context context) {
        return additionalActionsDetailsText == null ? null : additionalActionsDetailsText.getString(context);
    }

    /**
     * Gets the request being represented by this view model
     * @return the appointment request being represented by this view model
     */
    @Nullable
    public AppointmentRequest getRequest() {
        return request;
    }

    /**
     * Gets whether this view model represents a scheduling placeholder for open requests
     * @return whether there are open requests
     */
    public Boolean getHasRequests() {
        // Is true only for a placeholder built with a count above zero.
        return hasRequests;
    }

    /**
     * Gets the text to show for the schedule item view
     * @return the text to show for the schedule button
     */
    @Nullable
    public String getScheduleText(Context context) {
        return scheduleText == null ? null : scheduleText.getString(context);
    }


    /**
     * Does nothing without a listener; on the placeholder item it would pass a null request.
     */
    public void notifyRequestSelected() {
        if (listener == null) {
            return;
        }

        listener.onRequestSelected(request);
    }

    /**
     * Does nothing without a listener.
     */
    public void notifyScheduleRequested() {
        if (listener == null) {
            return;
        }
        listener.onSchedule();
    }

    //endregion
}

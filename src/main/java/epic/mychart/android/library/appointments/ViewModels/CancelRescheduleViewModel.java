/*
 * Builds the display state for one appointment's change-appointment card and turns taps into calls
 * on a CancelRescheduleListener. The constructor fills title, content and subtitle. It then asks
 * AppointmentService for the cancel/reschedule availability and picks the primary button and
 * accessibility label from it. It adds a calendar button only for standard visits. Texts are kept
 * as LocalizedText and resolved against a Context by the getters. The tap-handling and notify
 * methods send nothing when the listener is null, so the model can be built without one.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

public class CancelRescheduleViewModel {

    /**
     * Implemented by AppointmentActionsViewModel. Each method receives the appointment this model
     * was built for.
     */
    public interface CancelRescheduleListener {
        void onRequestCancel(Appointment appointment);
        void onCallToCancel(Appointment appointment);
        void onCancelReschedule(Appointment appointment);
        void onShowCancelInfo(Appointment appointment);
        void onReschedule(Appointment appointment);
        void onAddToCalendar(Appointment appointment);
        void onContactDetails(String header, String body);
        void onDirectCancel(Appointment appointment);
    }

    /**
     * Both the listener and the appointment are set once in the constructor and have no setters.
     * The listener may be null.
     */
    private CancelRescheduleListener listener;

    private Appointment appointment;

    private LocalizedText title;

    private LocalizedText subtitle;

    private LocalizedText content;

    private LocalizedText accessibilityLabel;

    private ButtonViewModel primaryButton;

    private ButtonViewModel calendarButton;

    public CancelRescheduleViewModel(Appointment appointment, CancelRescheduleListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // Title and content are deferred: AppointmentDisplayUtils runs each time the text is
        // resolved with a Context, not once here.
        setTitle(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtils.getExpectedTimeText(context, appointment);
            }
        }));

        setContent(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtils.getFutureAppointmentTime(context, appointment);
            }
        }));

        setSubtitle(AppointmentDisplayUtils.createDurationLabel(appointment));

        // Availability is computed once here to choose the button. handleButtonClick computes it
        // again when tapped.
        final AppointmentService.CancelRescheduleAvailability availability = AppointmentService.getCancelRescheduleAvailability(appointment);
        onAvailabilityChanged(availability);

        // An availability with no case here leaves primaryButton and accessibilityLabel null, and
        // their getters then return null.
        switch (availability) {
            case CANCEL_RESCHEDULE:
                setPrimaryButton(new ButtonViewModel(
                        new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_change_appointment_button_title_cancel_reschedule),
                        R.drawable.wp_icon_change_appointment));
                accessibilityLabel = new LocalizedText.FormattedResourceText(R.string.wp_appointment_acc_cancel_reschedule_appointment_button);
                break;
            case CANCEL:
                // This is the quantity for the plural strings: the number of components, or 1 for
                // a single appointment. For example, a visit with 3 components gets the plural
                // form for 3.
                final int count = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size()
                        : 1;
                setPrimaryButton(new ButtonViewModel(
                        new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                            @Override
                            public String resolve(Context context) {
                                // The order matters. An upcoming ED visit takes the visit wording
                                // even if it also has an e-visit. An e-visit inserts the custom
                                // EVISIT_TITLE string. Everything else uses the plural chosen by
                                // count.
                                if (appointment != null && appointment.isUpcomingED()) {
                                    return context.getResources().getString(R.string.wp_future_visit_change_visit_button_title_cancel);
                                } else if (appointment != null && appointment.hasEVisit()) {
                                    return context.getResources().getString(R.string.wp_future_appointment_change_appointment_button_title_cancel_evisit,
                                            CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE));
                                } else {
                                    return context.getResources().getQuantityString(R.plurals.wp_future_appointment_change_appointment_button_title_cancel, count);
                                }
                            }
                        }),
                        R.drawable.wp_icon_cancel));

                //this accessibility message only has cancel and count in it
                accessibilityLabel = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        // Unlike the button text there is no e-visit branch: the label uses either
                        // the ED wording or the counted plural.
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_visit_acc_cancel_visit_button);
                        }
                        else {
                            return context.getResources().getQuantityString(R.plurals.wp_appointment_acc_cancel_appointment_button, count);
                        }
                    }
                });
                break;
            case RESCHEDULE:
                setPrimaryButton(new ButtonViewModel(
                        new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_change_appointment_button_title_reschedule),
                        R.drawable.wp_icon_change_appointment));
                accessibilityLabel = new LocalizedText.FormattedResourceText(R.string.wp_appointment_acc_reschedule_appointment_button);
                break;
        }

        // For visits that are not standard, calendarButton stays null, so getCalendarButton can
        // return null.
        if (AppointmentDisplayUtils.isStandardVisit(appointment)) {
            setCalendarButton(new ButtonViewModel(
                    new LocalizedText.FormattedResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title),
                    R.drawable.wp_icon_add_to_cal));
        }
    }

    public void onAvailabilityChanged(AppointmentService.CancelRescheduleAvailability availability) {
    }

    /**
     * Maps the cancellation type to exactly one listener call. DIRECT and REQUEST pass straight
     * through. CALL uses onCallToCancel only when a department or provider name is present. NONE,
     * or CALL with a blank name, falls back to onShowCancelInfo.
     */
    private void performCancellation() {
        if (listener == null) {
            return;
        }

        AppointmentService.AppointmentCancellationType type = AppointmentService.getCancellationType(appointment);

        switch (type) {
            case DIRECT:
                listener.onDirectCancel(appointment);
                break;
            case REQUEST:
                listener.onRequestCancel(appointment);
                break;
            case CALL:
                if (StringUtils.isBlank(appointment.getDepartmentOrProviderName())) {
                    listener.onShowCancelInfo(appointment);
                } else {
                    listener.onCallToCancel(appointment);
                }
                break;
            case NONE:
                listener.onShowCancelInfo(appointment);
                break;
        }
    }

    /**
     * The header is the early-arrival reason and the body is the resolved content. Nothing is sent
     * if either is blank by StringUtils.isBlank.
     */
    public void notifyContactDetails(Context context) {
        if (listener == null) {
            return;
        }

        String header = appointment.getEarlyArrivalReason();
        String body = getContent(context);

        if (!StringUtils.isBlank(header) && !StringUtils.isBlank(body)) {
            listener.onContactDetails(header, body);
        }
    }

    /**
     * These getters resolve the stored LocalizedText with the given Context on each call, and
     * return null if no text was set.
     */
    public String getContent(Context context) {
        return content == null ? null : content.getString(context);
    }

    public ButtonViewModel getCalendarButton() {
        return calendarButton;
    }

    public String getAccessibilityLabel(Context context) {
        return accessibilityLabel == null ? null : accessibilityLabel.getString(context);
    }

    public ButtonViewModel getPrimaryButton() {
        return primaryButton;
    }

    public String getSubtitle(Context context) {
        return subtitle == null ? null : subtitle.getString(context);
    }

    public String getTitle(Context context) {
        return title == null ? null : title.getString(context);
    }

    public void setContent(LocalizedText content) {this.content = content;}

    public void setCalendarButton(ButtonViewModel calendarButton) {this.calendarButton = calendarButton;}

    public void setPrimaryButton(ButtonViewModel primaryButton) {this.primaryButton = primaryButton;}

    public void setSubtitle(LocalizedText subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(LocalizedText title) {
        this.title = title;
    }

    /**
     * Uses the same two sources as notifyContactDetails but takes the body directly from
     * getFutureAppointmentTime. The two agree while content is the constructor's text, but
     * replacing content through setContent can make them differ.
     */
    public boolean isContactAvailable(Context context) {
        String headerTitle = appointment.getEarlyArrivalReason();
        String bodyText = AppointmentDisplayUtils.getFutureAppointmentTime(context, appointment);

        return !StringUtils.isBlank(headerTitle) && !StringUtils.isBlank(bodyText);
    }

    public void notifyAddToCalendar() {
        if (listener == null) {
            return;
        }

        listener.onAddToCalendar(appointment);
    }

    public void handleButtonClick() {
        // Reads availability again instead of reusing the constructor's value. CANCEL goes through
        // performCancellation, which picks the specific cancel route.
        AppointmentService.CancelRescheduleAvailability availability = AppointmentService.getCancelRescheduleAvailability(appointment);

        switch (availability) {
            case CANCEL_RESCHEDULE:
                if (listener != null) {
                    listener.onCancelReschedule(appointment);
                }
                break;
            case CANCEL:
                performCancellation();
                break;
            case RESCHEDULE:
                if (listener != null) {
                    listener.onReschedule(appointment);
                }
                break;
        }
    }
}

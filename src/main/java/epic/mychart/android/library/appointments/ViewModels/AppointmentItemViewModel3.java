/*
 * Builds every display value for one appointment once, in the constructor, from an Appointment
 * that is never swapped afterwards. Time texts are wrapped as LocalizedText sources, so they are
 * formatted against a Context only when a view resolves them. The two click handlers forward to
 * the listener given at construction; when that listener is null, clicks do nothing.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

/**
 * One appointment of a visit made of several appointments: its title, times, duration, provider
 * and department.
 */
public class AppointmentItemViewModel3 {

    public final PEChangeObservable<LocalizedText> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> subtitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> compositeTitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> detailText = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> locationText = new PEChangeObservable<>(null);
    /**
     * Built with the same listener, so the provider and department row's own actions reach the
     * same receiver as this item's.
     */
    public final PEChangeObservable<ProviderDepartmentViewModel> videoVisit = new PEChangeObservable<>(null);
    /**
     * True only when the appointment has a non-blank early arrival reason; this gates the contact
     * action that onContactClick handles.
     */
    public final PEChangeObservable<Boolean> hasContact = new PEChangeObservable<>(false);
    public final PEChangeObservable<Boolean> isVideoVisit = new PEChangeObservable<>(false);
    public final PEChangeObservable<ButtonViewModel> calendarButton = new PEChangeObservable<>(null);

    private final Appointment appointment;
    private final ComponentVisitSectionViewModel.AppointmentListener listener;

    public AppointmentItemViewModel3(@NonNull final Appointment appointment, ComponentVisitSectionViewModel.AppointmentListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        title.setValue(appointment.getVisitTypeDisplay());
        // A single StringText instance is shared by subtitle and compositeTitle, so both show the
        // same formatted time; a null display from the utility resolves to null rather than to the
        // text "null".
        LocalizedText time = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                CharSequence timeDisplay = AppointmentDisplayUtils.getAppointmentTimeDisplay(context, appointment);
                return timeDisplay == null ? null : timeDisplay.toString();
            }
        });
        subtitle.setValue(time);
        compositeTitle.setValue(time);
        // Resolves to null when shouldShowArrivalTime is false, so no detail line appears;
        // otherwise it shows the future appointment time.
        detailText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                if (AppointmentDisplayUtils.shouldShowArrivalTime(appointment)) {
                    return AppointmentDisplayUtils.getFutureAppointmentTime(context, appointment);
                }
                return null;
            }
        }));
        // locationText carries the duration label built from the appointment.
        locationText.setValue(AppointmentDisplayUtils.createDurationLabel(appointment));
        videoVisit.setValue(new ProviderDepartmentViewModel(appointment, listener));
        hasContact.setValue(!StringUtils.isBlank(appointment.getEarlyArrivalReason()));
        isVideoVisit.setValue(appointment.isTelemedicine());
        calendarButton.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal));
    }

    public void onContactClick(Context context) {
        if (listener != null) {
            // The reason is read again at click time rather than cached, so it matches what the
            // appointment holds then.
            listener.onContactDetails(context.getString(R.string.wp_future_appointment_early_arrival_reason_title), appointment.getEarlyArrivalReason());
        }
    }

    public void onItemClick() {
        if (listener != null) {
            // Tapping the item asks the listener to add this appointment to the calendar.
            listener.onAddToCalendar(appointment);
        }
    }
}

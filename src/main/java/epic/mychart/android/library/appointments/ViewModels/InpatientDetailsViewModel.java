/*
 * Fills a set of observables for an admission on each appointment event: a display name, expected
 * time, address, unit name, phone, and the call, directions and calendar buttons. Blank strings
 * become null through toText, so a view can hide any row whose value is null. The appointment from
 * the last event is kept and read again by the click handlers, which forward to the
 * DetailsListener set through setListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.sharedmodel.Department;

/**
 * Where and when to arrive for a hospital admission, with actions to call, get directions and add
 * the admission to the calendar.
 */
public class InpatientDetailsViewModel implements ViewModelBinder {

    public interface DetailsListener {
        void onContactDetails(String name, String content);
        void onLocationClick(String locationName, LatLng latlng);
        void onAddToCalendar(Appointment appointment);
        void onTextClick(String link);
    }

    public final PEChangeObservable<LocalizedText> locationName = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> timeText = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> addressText = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> extraText = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> phoneText = new PEChangeObservable<>(null);
    public final PEChangeObservable<ButtonViewModel> callButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> callAccessibilityText = new PEChangeObservable<>(null);
    public final PEChangeObservable<ButtonViewModel> directionsButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> mapAccessibilityText = new PEChangeObservable<>(null);
    public final PEChangeObservable<ButtonViewModel> calendarButton = new PEChangeObservable<>(null);

    /**
     * Replaced on every event, including by null; after a null event every click handler does
     * nothing.
     */
    private Appointment appointment;
    private DetailsListener listener;

    public static boolean shouldDisplaySection(AppointmentBinding binding) {
        // Only admissions show this section.
        return binding.appointment != null && binding.appointment.isAdmission();
    }

    @Override
    public void setListener(Object listener) {
        // Objects of other types are ignored, and the previous listener is kept.
        if (listener instanceof DetailsListener) {
            this.listener = (DetailsListener) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        appointment = appointmentBinding.appointment;
        // On a null appointment the observables keep their values from the previous event; only
        // the stored appointment is cleared.
        if (appointment == null) {
            return;
        }
        final Appointment admission = appointment;
        AppointmentLocation location = admission.getLocation();
        Department department = admission.getDepartment();
        // A non-blank location name wins, and otherwise the department name is used. For example,
        // a location named "" with a department named "Main" gives "Main". This same name feeds
        // both accessibility texts.
        final String name = location != null && !StringUtils.isBlank(location.getName()) ? location.getName()
                : (department == null ? null : department.getName());
        locationName.setValue(toText(name));
        timeText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtils.getExpectedTimeText(context, admission);
            }
        }));
        // The address follows a different rule from the name: any non-null location supplies it,
        // even one whose name was blank, and the department address is used only when there is no
        // location.
        addressText.setValue(toText(location != null ? location.formatAddress() : (department == null ? null : department.getDisplayAddress())));
        extraText.setValue(toText(AppointmentDisplayUtils.getInpatientUnitName(admission)));

        // The phone always comes from the department, even when the name came from the location.
        final String phone = department == null ? null : department.getBestPhone();
        phoneText.setValue(toText(phone));
        // A blank or missing phone clears both the call button and its accessibility text, so a
        // button from a previous admission cannot remain.
        if (StringUtils.isBlank(phone)) {
            callButton.setValue(null);
            callAccessibilityText.setValue(null);
        } else {
            callButton.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call));
            callAccessibilityText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    // Resolved at display time with the name and phone captured above.
                    return context.getString(R.string.wp_future_appointment_call_button_description, name, phone);
                }
            }));
        }

        // Directions need the department's coordinates; without them, both the button and its
        // description are cleared.
        if (department == null || department.getLatLng() == null) {
            directionsButton.setValue(null);
            mapAccessibilityText.setValue(null);
        } else {
            directionsButton.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_directions_button_title), R.drawable.wp_icon_directions));
            mapAccessibilityText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_future_appointment_directions_button_description, name);
                }
            }));
        }

        // The calendar button is set on every non-null event, whatever other data is present.
        calendarButton.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal));
    }

    @Nullable
    private static LocalizedText toText(@Nullable String value) {
        // Treats null and blank alike, returning null for both.
        return StringUtils.isBlank(value) ? null : new LocalizedText.PlainText(value);
    }

    /**
     * Sends the department's name and phone, not the displayed name, and does nothing without a
     * listener or a department; the Context is not used.
     */
    public void onPhoneClicked(Context context) {
        Department department = appointment == null ? null : appointment.getDepartment();
        if (listener != null && department != null) {
            listener.onContactDetails(department.getName(), department.getBestPhone());
        }
    }

    /**
     * Passes the department coordinates as they are, which can be null even when a department
     * exists.
     */
    public void onDirectionsClicked(Context context) {
        Department department = appointment == null ? null : appointment.getDepartment();
        if (listener != null && department != null) {
            listener.onLocationClick(department.getName(), department.getLatLng());
        }
    }

    public void onAddToCalendarClicked() {
        if (listener != null && appointment != null) {
            listener.onAddToCalendar(appointment);
        }
    }
}

/*
 * A get-ready item that opens the visit guide for an appointment. shouldShowVisitGuide decides
 * whether it appears, onVisitStatus stores the appointment and sets the title and button, and
 * onUpdate supplies the listener. onVisitGuideClick passes the appointment on only after both of
 * those have happened.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

/**
 * The get-ready item that opens the patient visit guide.
 */
public class VisitGuideDetailViewModel extends FutureDetailItemViewModel implements VisitStateListener {

    public interface VisitGuideListener {
        void onVisitGuideRequested(Appointment appointment);
    }

    /**
     * Null until onVisitStatus runs and replaced on every later call.
     */
    private Appointment appointment;
    private VisitGuideListener listener;

    /**
     * Expects the data to carry a non-null appointment.
     */
    public static boolean shouldShowVisitGuide(@NonNull AppointmentData appointmentData) {
        return appointmentData.appointment.hasPvg();
    }

    @Override
    public void onVisitStatus(AppointmentData appointmentData) {
        appointment = appointmentData.appointment;
        setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_appointments_list_view_visit_guide_label));
        setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_guide_button_title), (Integer) null));
        showButtonState();
    }

    /**
     * Only a VisitGuideListener is taken; anything else is ignored.
     */
    @Override
    public void onUpdate(Object data) {
        if (data instanceof VisitGuideListener) {
            listener = (VisitGuideListener) data;
        }
    }

    public void onVisitGuideClick() {
        // Clicks that come before onVisitStatus, or when there is no listener, are dropped.
        if (listener != null && appointment != null) {
            listener.onVisitGuideRequested(appointment);
        }
    }
}

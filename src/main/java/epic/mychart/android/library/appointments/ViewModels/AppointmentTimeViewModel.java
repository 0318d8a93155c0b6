/*
 * Exposes the formatted time of an on-demand telemedicine appointment as one observable text,
 * rebuilt on each appointment event. shouldDisplaySection decides separately whether the section
 * appears at all.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The queue time of an on-demand video visit.
 */
public class AppointmentTimeViewModel implements ViewModelBinder {

    public final PEChangeObservable<LocalizedText> timeText = new PEChangeObservable<>(null);

    /**
     * A null appointment, or one that is not both on-demand and telemedicine, hides the section.
     */
    public static boolean shouldDisplaySection(AppointmentBinding binding) {
        Appointment appointment = binding.appointment;
        return appointment != null && appointment.isOnDemand() && appointment.isTelemedicine();
    }

    /**
     * Nothing in this view model calls back, so any listener passed in is ignored.
     */
    @Override
    public void setListener(Object listener) {
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        final Appointment appointment = appointmentBinding.appointment;
        // Clearing on a null appointment keeps an earlier appointment's time from staying on
        // screen.
        if (appointment == null) {
            timeText.setValue(null);
            return;
        }
        timeText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                CharSequence time = AppointmentDisplayUtils.getAppointmentTimeDisplay(context, appointment);
                return time == null ? null : time.toString();
            }
        }));
    }
}

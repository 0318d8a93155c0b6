package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Decides how eCheck-in is started for an appointment.
 */
public final class ECheckInHelper {

    private ECheckInHelper() {
    }

    /**
     * A video visit whose eCheck-in is still to be done is checked in from the video visit prompt.
     */
    public static boolean usesVideoVisitFlow(@NonNull Appointment appointment) {
        return appointment.isVideoVisit() && AppointmentDisplayUtils.isECheckInEnabled(appointment)
                && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
    }
}

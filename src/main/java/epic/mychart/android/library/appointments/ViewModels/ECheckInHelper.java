package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Decides how eCheck-in is started for an appointment.
 */
public final class ECheckInHelper {

    private ECheckInHelper() {
    }

    /**
     * A panel with several parts to check in is checked in part by part, from the dialog listing its parts.
     */
    public static boolean usesVideoVisitFlow(@NonNull Appointment appointment) {
        return appointment.hasComponentAppointments();
    }
}

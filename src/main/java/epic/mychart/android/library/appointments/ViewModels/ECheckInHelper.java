/*
 * Holds one static check that chooses between the per-part selection flow and the direct eCheck-in
 * flow.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Decides how eCheck-in is started for an appointment.
 */
public final class ECheckInHelper {

    /**
     * Private, so the class is only used through its static method.
     */
    private ECheckInHelper() {
    }

    /**
     * A panel with several check-ins under way (one in progress and another in progress or not started) is checked in
     * part by part, from the dialog listing its parts; any other panel goes straight to its next part's eCheck-in.
     */
    public static boolean usesVideoVisitFlow(@NonNull Appointment appointment) {
        // The answer comes entirely from EcheckinSelectionViewModel.hasMultipleCheckins.
        return EcheckinSelectionViewModel.hasMultipleCheckins(appointment);
    }
}

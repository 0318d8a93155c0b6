/*
 * Immutable holder of an appointment and the location permission and location enabled flags, given
 * to onAppointmentEvent and shouldDisplaySection; a null appointment means there is none to show.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The appointment shown on the details screen, with the device location state the sections need.
 */
public class AppointmentBinding {
    /**
     * Public, final and nullable, so readers must check it, as shouldDisplaySection and
     * onAppointmentEvent do.
     */
    @Nullable
    public final Appointment appointment;
    private final boolean hasLocationPermission;
    private final boolean isLocationEnabled;

    public AppointmentBinding(@Nullable Appointment appointment, boolean hasLocationPermission, boolean isLocationEnabled) {
        this.appointment = appointment;
        this.hasLocationPermission = hasLocationPermission;
        this.isLocationEnabled = isLocationEnabled;
    }

    public boolean hasLocationPermission() {
        return hasLocationPermission;
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled;
    }
}

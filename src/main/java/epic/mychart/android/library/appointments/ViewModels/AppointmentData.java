/*
 * Immutable snapshot of a non-null appointment together with the location and Bluetooth enabled
 * states. Each get-ready item type uses it to decide whether it shows, and each item view model
 * receives it as its state.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The appointment that the get-ready items are tested against and built from, with the state of
 * the device services that arrival monitoring relies on.
 */
public class AppointmentData {
    @NonNull
    public final Appointment appointment;
    /**
     * Captured when the object is created, so these flags do not follow later changes to device
     * settings.
     */
    private final boolean isLocationEnabled;
    private final boolean isBluetoothEnabled;

    public AppointmentData(@NonNull Appointment appointment, boolean isLocationEnabled, boolean isBluetoothEnabled) {
        this.appointment = appointment;
        this.isLocationEnabled = isLocationEnabled;
        this.isBluetoothEnabled = isBluetoothEnabled;
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled;
    }

    public boolean isBluetoothEnabled() {
        return isBluetoothEnabled;
    }
}
